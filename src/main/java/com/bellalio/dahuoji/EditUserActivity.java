/*
 * Shows the stored user's profile and lets it be edited: the avatar, nickname and gender can be
 * changed, while phone and points are shown as they are. A tap on a row opens a bottom sheet, a
 * single-line editor or another screen, and every result comes back through onActivityResult. A
 * photo from the camera or from the image selector is cropped to a square and then uploaded by
 * editIcon. The nickname and gender go as JSON to the update endpoint, each request signed with a
 * fresh checksum. On success the shared User is changed, saved with update() and announced on an
 * EventBus tag, and one progress dialog covers the requests, with its calls moved onto the main
 * thread.
 */
package com.bellalio.dahuoji;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.BitmapCache;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.cocosw.bottomsheet.BottomSheet;
import com.bellalio.dahuoji.entity.User;
import com.bellalio.utils.CheckSum;
import com.bellalio.utils.OkHttpUtil;
import com.bellalio.utils.Utils;
import com.bellalio.view.CircleImageView;
import com.bellalio.view.MyActivity;
import com.soundcloud.android.crop.Crop;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.zzwx.utils.HttpRequest;
import com.zzwx.utils.log;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;
import me.nereo.multi_image_selector.utils.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;

public class EditUserActivity extends MyActivity implements View.OnClickListener {

    /**
     * Request codes for startActivityForResult. They are 100, 257 and 258, and they share one
     * switch with Crop.REQUEST_CROP and Crop.REQUEST_PICK, so a code equal to one of those would
     * not compile.
     */
    private static final int REQUEST_CAMERA = 100;
    private static final int REQUEST_IMAGES = REQUEST_CAMERA + 157;
    private static final int REQUEST_EDIT = REQUEST_IMAGES + 1;

    /**
     * Not read in this class; the user always comes from User.getUser.
     */
    public static final String KEY_PARC_USER = "user";

    /**
     * Tags for EventBus posts. The payloads are the new Gender, the new nickname String and the
     * new icon URL String.
     */
    public static final String EVENT_USER_GENDER = "event_user_gender";
    public static final String EVENT_USER_UPDATE = "event_user_update";
    public static final String EVENT_USER_ICON = "event_user_icon_update";

    private CircleImageView iconImageView;
    private TextView nickNameTextView;
    private TextView phoneTextView;
    private TextView genderTextView;
    private TextView integralTextView;
    /**
     * Created the first time it is shown and reused after that, so one dialog covers the nickname
     * and avatar requests.
     */
    private ProgressDialog mProgressDialog;

    private File iconFile;

    /**
     * Volley loader used only once, to fill the avatar from the stored URL when the screen opens;
     * later avatar changes load through Glide.
     */
    private ImageLoader mImageLoader;

    private BottomSheet mSheet;
    private BottomSheet genderSheet;

    /**
     * The same User instance is changed by every edit flow and saved with update(this), so later
     * edits see the earlier ones.
     */
    private User mUser;
    /**
     * Created once in onCreate and given to the camera as its output file; REQUEST_CAMERA then
     * reads the photo back from this path.
     */
    private File mTmpFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_user);
        // Loads the stored user before any view is filled, because the rows, the sheets and the
        // requests below all read from mUser.
        mUser = User.getUser(this);
        String iconUrl = mUser.getHeaderIconUrl();
        // The icon, nickname, gender and points rows all go to onClick; the phone row has no
        // listener, so it can't be edited.
        int[] ids = new int[]{R.id.icon_layout, R.id.nick_name_layout, R.id.gender_layout, R.id.available_integral_layout};
        for (int id : ids)
            findViewById(id).setOnClickListener(this);
        iconImageView = (CircleImageView) findViewById(R.id.icon);
        nickNameTextView = (TextView) findViewById(R.id.nick_name);
        phoneTextView = (TextView) findViewById(R.id.contact_phone);
        integralTextView = (TextView) findViewById(R.id.available_integral);
        genderTextView = (TextView) findViewById(R.id.gender_text);

        log.e("iconURL: "+iconUrl);

        RequestQueue queue = Volley.newRequestQueue(this);
        mImageLoader = new ImageLoader(queue, new BitmapCache());

        // With no stored URL, the layout's own image stays and no request is made.
        if (!TextUtils.isEmpty(iconUrl)) {
            mImageLoader.get(iconUrl, ImageLoader.getImageListener(iconImageView, R.drawable.user_default, R.drawable.user_default));
        }

        // Made ahead of time so showCameraAction can pass its Uri straight to the camera intent.
        mTmpFile = FileUtils.createTmpFile(this);

        nickNameTextView.setText(mUser.getNickName());
        phoneTextView.setText(mUser.getPhone());
        integralTextView.setText(String.valueOf(mUser.getIntegral()));
        // Shows the enum constant's name, the same text that showGender writes after a choice.
        genderTextView.setText(mUser.getGender().toString());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.icon_layout:
            case R.id.icon:
                // The sheet is built on the first tap and reused. Option 0 opens the camera,
                // option 1 the image selector, and option 2 (cancel) only closes the sheet.
                if (mSheet == null) {
                    mSheet = new BottomSheet.Builder(this).sheet(0, "拍照").sheet(1, "相册选择").divider()
                            .sheet(2, "取消").setTitleSize(14).setTitleGravity(Gravity.CENTER)
                            .listener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == 0) {
                                        showCameraAction();
                                    } else if (which == 1) {
                                        // 选择相册
                                        showImageSelector();
                                    }
                                }
                            }).build();
                }
                mSheet.show();
                break;
            case R.id.nick_name_layout:
                // The editor returns the new nickname in the "data" extra, which REQUEST_EDIT
                // reads below.
                Intent intent = new Intent(EditUserActivity.this, SingleLineEditorActivity.class);
                intent.putExtra("key_title", "昵称");
                intent.putExtra("key_content", mUser.getNickName());
                startActivityForResult(intent, REQUEST_EDIT);
                break;
            case R.id.gender_layout:
                showGender();
                break;
            case R.id.available_integral_layout:
                // A logged-in user sees the points screen; anyone else is sent to register.
                if (mUser.isLogin()) {
                    intent = new Intent(this, JiFenActivity.class);
                    startActivity(intent);
                } else {
                    intent = new Intent(this, RegisterActivity.class);
                    startActivity(intent);
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled; a cancelled picker, camera or editor changes
        // nothing.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // The camera wrote into mTmpFile, so that file is the crop source. The crop output
                // goes to the cache directory, and its name takes the source path's text from its
                // last dot on.
                case REQUEST_CAMERA:
                    // 拍照后裁剪
                    String path = mTmpFile.getAbsolutePath();
                    Uri source = Uri.fromFile(new File(path));
                    String type = path.substring(path.lastIndexOf("."));
                    File tmpFile = new File(getCacheDir(), "cropped." + type);
                    Uri destination = Uri.fromFile(tmpFile);
                    Crop.of(source, destination).asSquare().start(this);
                    break;
                // The selector is started in single mode with no camera tile, so "result" holds
                // one file path. With no path, nothing happens.
                case REQUEST_IMAGES:
                    if (data != null) {
                        String result = data.getStringExtra("result");
                        if (result == null) return;
                        source = Uri.fromFile(new File(result));
                        tmpFile = new File(getCacheDir(), "cropped." + "jpg");
                        destination = Uri.fromFile(tmpFile);
                        Crop.of(source, destination).asSquare().start(this);
                    }
                    break;
                case REQUEST_EDIT:
                    String tmp = data.getStringExtra("data");
                    if (tmp != null) {
                        update(tmp);
                    }
                    break;
                // The cropped file is the only thing editIcon uploads. Both photo sources end
                // here, as does REQUEST_PICK after its own crop.
                case Crop.REQUEST_CROP:
                    Uri uri = Crop.getOutput(data);
                    log.e("url: " + uri.getPath());
                    editIcon(uri.getPath());
                    break;
                // A Uri from the crop library's picker is cropped into cache/cropped.jpg, like a
                // selector result.
                case Crop.REQUEST_PICK:
                    tmpFile = new File(getCacheDir(), "cropped." + "jpg");
                    destination = Uri.fromFile(tmpFile);
                    Crop.of(data.getData(), destination).asSquare().start(this);
                    break;
            }
        } else if (resultCode == Crop.RESULT_ERROR) {
            Toast.makeText(this, Crop.getError(data).getMessage(), Toast.LENGTH_SHORT).show();
        }

    }

    private void showCameraAction() {
        // 这里是跳到拍照界面
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Asks whether any app can take a picture first, because starting the intent with no
        // matching app would throw.
        if (intent.resolveActivity(getPackageManager()) != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTmpFile));
            startActivityForResult(intent, REQUEST_CAMERA);
        } else {
            showToast("没有系统相机");
        }
    }

    private void showImageSelector() {
        Intent intent = new Intent(EditUserActivity.this, MultiImageSelectorActivity.class);
        intent.putExtra("select_count_mode", 0);
        intent.putExtra("show_camera", false);
        startActivityForResult(intent, REQUEST_IMAGES);
    }

    /**
     * Sends the new nickname and changes the local user only after the server reports success, so
     * a failed request leaves the stored name as it was.
     */
    private void update(final String tmp) {

        // 对参数进行签名
        HashMap<String, String> header = new HashMap<>();
        // A fresh checksum is made for each request. Its check value, Base64-encoded, becomes the
        // Authorization header, and its token is also sent as a form field.
        CheckSum checkSum = Utils.generateCheckSum();
        header.put("Authorization", HttpRequest.Base64.encode(checkSum.getCheck()));
        // 构造参数
        HashMap<String, String> params = new HashMap<>();
        params.put("token", checkSum.getToken());
        params.put("platform", "android");

        // The payload pairs the new nickname with the user's own token and id. It is sent as the
        // "data" string, next to the checksum token.
        JSONObject object = new JSONObject();
        try {
            object
                    .put("nickname", tmp)
                    .put("token", mUser.getToken())
                    .put("id", mUser.getId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        params.put("data", object.toString());

        OkHttpUtil.post("https://admin.app-service.example/api/updateUserInfo", params, header, new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                dismissProgress();
                log.e("failue: " + e.getMessage());
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // The body can be read only once, so it is kept in result for both the log and the
                // parse.
                final String result = response.body().string();
                log.e("result: " + result);
                // Runs for every response, before parsing, so the dialog closes even if the body
                // is not valid JSON.
                dismissProgress();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    boolean status = jsonObject.optBoolean("status");
                    // A missing or non-boolean status counts as failure. The server's info is
                    // shown, or the fixed fallback text when info is empty.
                    if (!status) {
                        String info = jsonObject.optString("info");
                        if (TextUtils.isEmpty(info)) {
                            info = "更新失败";
                        }
                        showToast(info);
                    } else {
                        mUser.setNickName(tmp);
                        mUser.update(EditUserActivity.this);
                        EventBus.getDefault().post(tmp, EVENT_USER_UPDATE);

                        // The callback is not assumed to run on the main thread, so the view
                        // change is posted to it.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                nickNameTextView.setText(tmp);
                            }
                        });
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Called on the main thread after the request is handed off. showProgress shows the dialog
        // right away, while a callback's dismissProgress is queued behind it.
        showProgress();

    }

    /**
     * Choosing the gender the user already has does nothing. For a new gender, the local user is
     * changed, saved and announced before the request is sent, and a server failure only shows a
     * toast.
     */
    private void updateGender(User.Gender gender) {

        if (gender != mUser.getGender()) {
            mUser.setGender(gender);
            mUser.update(this);
            EventBus.getDefault().post(gender, EVENT_USER_GENDER);

            // 对参数进行签名
            HashMap<String, String> header = new HashMap<>();
            CheckSum checkSum = Utils.generateCheckSum();
            header.put("Authorization", HttpRequest.Base64.encode(checkSum.getCheck()));
            // 构造参数
            HashMap<String, String> params = new HashMap<>();
            params.put("token", checkSum.getToken());
            params.put("platform", "android");

            JSONObject object = new JSONObject();
            try {
                object
                        .put("gender", gender.toString())
                        .put("token", mUser.getToken())
                        .put("id", mUser.getId());
            } catch (Exception e) {
                e.printStackTrace();
            }
            params.put("data", object.toString());

            OkHttpUtil.post("https://admin.app-service.example/api/updateUserInfo", params, header, new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    log.e("failue: " + e.getMessage());
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    final String result = response.body().string();
                    // No progress dialog is shown for gender; this call only closes one that
                    // another request left open.
                    dismissProgress();
                    log.e("result: " + result);
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        boolean status = jsonObject.optBoolean("status");
                        if (!status) {
                            String info = jsonObject.optString("info");
                            if (TextUtils.isEmpty(info)) {
                                info = "更新失败";
                            }
                            showToast(info);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        }

    }

    private void showGender() {
        if (genderSheet == null) {
            // Built once, with the current gender drawn in blue. Row 0 picks 男, row 1 picks 女, and
            // row 2 only closes the sheet.
            genderSheet = new BottomSheet.Builder(this).
                    sheet(0, mUser.getGender() == User.Gender.男 ? Html.fromHtml("<font color='#0000ff'>男</font>") : "男").
                    sheet(1, mUser.getGender() == User.Gender.女 ? Html.fromHtml("<font color='#0000ff'>女</font>") : "女").
                    divider().
                    sheet(2, "取消").setTitleGravity(Gravity.CENTER).
                    listener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                // The label changes at once, before updateGender and whether or
                                // not the gender really changed.
                                genderTextView.setText("男");
                                updateGender(User.Gender.男);
                            } else if (which == 1) {
                                genderTextView.setText("女");
                                updateGender(User.Gender.女);
                            }
                        }
                    }).build();
        }
        genderSheet.show();
    }

    /**
     * Uploads the cropped image as a multipart request. If the file at path does not exist, no
     * request is sent and no dialog is shown.
     */
    private void editIcon(String path) {
        log.e("select path: " + path);

        final File file = new File(path);
        if (file.exists()) {
            // 对参数进行签名
            HashMap<String, String> header = new HashMap<>();
            CheckSum checkSum = Utils.generateCheckSum();
            header.put("Authorization", HttpRequest.Base64.encode(checkSum.getCheck()));
            // 构造参数
            HashMap<String, String> params = new HashMap<>();
            params.put("token", checkSum.getToken());
            params.put("platform", "android");

            JSONObject object = new JSONObject();
            try {
                object
                        .put("token", mUser.getToken())
                        .put("id", mUser.getId());
            } catch (Exception e) {
                e.printStackTrace();
            }
            params.put("data", object.toString());

            // The image goes in the multipart field head_icon, next to the same signed text fields
            // as the other requests.
            HashMap<String, File> files = new HashMap<>();
            files.put("head_icon", file);

            OkHttpUtil.RequestParams requestParams = new OkHttpUtil.RequestParams(params, files, header);

            OkHttpUtil.post("https://upload.app-service.example/index.php/Home/Api/updateHeadIcon", requestParams, new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    dismissProgress();
                    showToast("更新头像失败");
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    final String result = response.body().string();
                    dismissProgress();
                    log.e("result: " + result);

                    // 保存新头像地址并刷新界面
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // Status counts only when it is present and true. The new avatar is used
                        // only when the server also returns a non-empty url; with an empty url,
                        // the dialog just closes.
                        if (jsonObject.optBoolean("status", false)) {
                            final String iconURL = jsonObject.optString("url");
                            if (!TextUtils.isEmpty(iconURL)) {
                                log.e("iconURL: " + iconURL);
                                mUser.setHeaderIconUrl(iconURL);
                                mUser.update(EditUserActivity.this);
                                EventBus.getDefault().post(iconURL, EVENT_USER_ICON);

                                // Glide loads the server's copy, not the local crop, so the image
                                // shown is the one that was saved.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Glide.with(EditUserActivity.this).load(iconURL).centerCrop().into(iconImageView);
                                    }
                                });
                            }
                        } else {
                            // A failure shows the server's info with no fallback text, so an empty
                            // info gives an empty toast.
                            showToast(jsonObject.optString("info"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            showProgress();

        }
    }

    /**
     * Can be called from any thread. Off the main thread it re-posts itself through runOnUiThread,
     * because the dialog must be created and shown on the main thread.
     */
    private void showProgress() {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showProgress();
                }
            });
        } else {
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setTitle("更新个人信息");
            }
            // Skips show() when the dialog is already up, so overlapping requests share one
            // dialog.
            if (!mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }

        }
    }

    /**
     * Moves to the main thread the same way as showProgress. It does nothing when the dialog was
     * never made or is already hidden, so extra calls, such as the gender callback's, do no harm.
     */
    private void dismissProgress() {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                }
            });
        } else {
            if (mProgressDialog != null && mProgressDialog.isShowing())
                mProgressDialog.dismiss();
        }
    }

}
