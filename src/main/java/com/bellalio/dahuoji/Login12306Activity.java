/*
 * Signs a user in to 12306 in three server steps. A first GET opens the login page, then a captcha
 * picture is fetched and the user taps positions on it. The tapped positions are checked, and if
 * they are accepted, they are sent with the account and password to log in. On success the account
 * is stored in User, optionally bound to an app account and announced on EventBus under
 * "12306_login". The screen then starts any follow-up screen and finishes. Any failure after the
 * first GET shows a message and loads a new captcha.
 */
package com.bellalio.dahuoji;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.bellalio.dahuoji.entity.User;
import com.bellalio.utils.CheckSum;
import com.bellalio.utils.CommonPost;
import com.bellalio.utils.HuoCheApplication;
import com.bellalio.utils.OkHttpUtil;
import com.bellalio.utils.SharedPreferencesUtils;
import com.bellalio.utils.Utils;
import com.bellalio.utils.http.Request12306Client;
import com.bellalio.view.MyActivity;
import com.bellalio.view.MyRelativeLayout;
import com.bellalio.view.NavigationBar;
import com.loopj.android.http.AsynHttpResponse;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.zzwx.utils.HttpRequest;
import com.zzwx.utils.log;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;

/**
 * 简介:登录12306 (账号、密码、点选验证码),成功后保存账号并通知 "12306_login"
 */
public class Login12306Activity extends MyActivity implements View.OnClickListener {

    /**
     * Boolean extra. When true, a successful login also binds the account: by token if the user is
     * logged in, otherwise by the id stored in preferences.
     */
    public static final String KEY_BIND_ACCOUNT = "key_bind_account";
    /**
     * Parcelable extra holding an Intent to start after a successful login. It takes precedence
     * over the "intent" class-name extra.
     */
    public static final String KEY_PENDING_INTENT = "next_activity_pendding_intent";

    private EditText accountEditText;
    private EditText passwordEditText;
    private ImageView passCodeImageView;
    private MyRelativeLayout passCodeLayout;
    /** 验证码图片上点选的位置: 标记 -> "x,y" */
    private LinkedHashMap<String, String> passCodeMarks = new LinkedHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_12306_account);
        ((NavigationBar) findViewById(R.id.login12306_navigation_bar)).setTitle("登录12306");
        onCreateDialog(this);
        accountEditText = (EditText) findViewById(R.id.login12306_account);
        passwordEditText = (EditText) findViewById(R.id.login12306_password);
        passCodeImageView = (ImageView) findViewById(R.id.login12306_passcode_image);
        passCodeLayout = (MyRelativeLayout) findViewById(R.id.login12306_passcode_layout);
        passCodeLayout.setOnCheckPassCodeListener(new MyRelativeLayout.OnCheckPassCodeListener() {
            @Override
            public void check(boolean isChecked, String tag, int x, int y) {
                // Each tap on the captcha comes with a tag for its mark. A checked tap stores or
                // replaces that mark's point, and an unchecked tap drops it. LinkedHashMap keeps
                // the first-tap order even when a mark's point is replaced.
                if (isChecked) {
                    passCodeMarks.put(tag, x + "," + y);
                } else {
                    passCodeMarks.remove(tag);
                }
            }
        });
        findViewById(R.id.login12306_refresh_passcode).setOnClickListener(this);
        findViewById(R.id.login12306_action_login).setOnClickListener(this);

        String username = getIntent().getStringExtra("username");
        String password = getIntent().getStringExtra("password");
        if (username != null) accountEditText.setText(username);
        if (password != null) passwordEditText.setText(password);

        // 先打开登录页取得会话,再取验证码
        Request12306Client.get(HuoCheApplication.URL.loginInit, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(AsynHttpResponse response) {
                // The captcha is fetched only after the login page answers. If that request fails,
                // no captcha loads until the user taps refresh.
                loadPassCode();
            }

            @Override
            public void onFailure(Throwable error, String content) {
                showToast("网络请求失败，请稍后重试");
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login12306_refresh_passcode:
                loadPassCode();
                break;
            case R.id.login12306_action_login:
                login();
                break;
        }
    }

    private void loadPassCode() {
        // 清除上一张图上的标记,只留下图片本身
        if (passCodeLayout.getChildCount() > 1) {
            passCodeLayout.removeViews(1, passCodeLayout.getChildCount() - 1);
        }
        // Marks and stored points are cleared before the request, so taps on an old image are
        // never sent with the new one.
        passCodeMarks.clear();
        // The random number appended as a bare query parameter makes every URL distinct, so no
        // cached image is returned.
        String url = HuoCheApplication.URL.getPassCode + "?module=login&rand=sjrand&" + Math.random();
        Request12306Client.get(url, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(AsynHttpResponse response) {
                byte[] bytes = response.getResponseBytes();
                // Empty or undecodable bytes leave the previous image showing, although its marks
                // are already cleared.
                Bitmap bitmap = bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (bitmap != null) {
                    passCodeImageView.setImageBitmap(bitmap);
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                showToast("验证码获取失败，请点击刷新");
            }
        });
    }

    private void login() {
        // The account is trimmed, but the password is taken exactly as typed.
        final String account = accountEditText.getText().toString().trim();
        final String password = passwordEditText.getText().toString();
        if (TextUtils.isEmpty(account)) {
            showToast("请输入12306账号");
            return;
        }
        if (TextUtils.isEmpty(password)) {
            showToast("请输入密码");
            return;
        }
        if (passCodeMarks.isEmpty()) {
            showToast("请点击验证码图片");
            return;
        }
        // Points are joined in tap order. For marks at (40,50) and then (120,60), randCode is
        // "40,50,120,60".
        final String randCode = TextUtils.join(",", passCodeMarks.values());
        // The dialog stays up across both requests. It is closed either by a successful login or
        // by fail.
        showDialog("正在登录...");
        RequestParams params = new RequestParams();
        params.put("randCode", randCode);
        params.put("rand", "sjrand");
        Request12306Client.post(HuoCheApplication.URL.checkPassCode, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(AsynHttpResponse response) {
                JSONObject json = parse(response);
                JSONObject data = json.optJSONObject("data");
                // The captcha counts as accepted only when data.result is the string "1". A body
                // that is not JSON parses to an empty object and takes the error branch.
                if (data != null && "1".equals(data.optString("result"))) {
                    // The same randCode is sent again with the login request.
                    postLogin(account, password, randCode);
                } else {
                    fail(json, "验证码错误");
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                fail(null, "网络请求失败，请稍后重试");
            }
        });
    }

    private void postLogin(final String account, final String password, String randCode) {
        RequestParams params = new RequestParams();
        params.put("loginUserDTO.user_name", account);
        params.put("userDTO.password", password);
        params.put("randCode", randCode);
        Request12306Client.post(HuoCheApplication.URL.login, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(AsynHttpResponse response) {
                JSONObject json = parse(response);
                JSONObject data = json.optJSONObject("data");
                // Login succeeded only when data.loginCheck is "Y". Otherwise the server's message
                // is shown and a new captcha is loaded.
                if (data != null && "Y".equals(data.optString("loginCheck"))) {
                    dimissDialog();
                    onLoginSuccess(account, password);
                } else {
                    fail(json, "登录失败");
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                fail(null, "网络请求失败，请稍后重试");
            }
        });
    }

    /**
     * Never returns null: an unparsable or missing body yields an empty JSONObject, so callers can
     * use opt methods without checks.
     */
    private static JSONObject parse(AsynHttpResponse response) {
        try {
            return new JSONObject(response.getResponseBody());
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /** 显示服务器的提示 (messages 或 data.result_message),并换一张验证码 */
    private void fail(JSONObject json, String defaultMessage) {
        dimissDialog();
        String message = null;
        if (json != null) {
            JSONArray messages = json.optJSONArray("messages");
            // messages[0] takes precedence over data.result_message. An empty message still falls
            // back to defaultMessage.
            if (messages != null && messages.length() > 0) {
                message = messages.optString(0);
            } else if (json.optJSONObject("data") != null) {
                message = json.optJSONObject("data").optString("result_message");
            }
        }
        showToast(TextUtils.isEmpty(message) ? defaultMessage : message);
        // A new captcha is loaded after every failure, which also clears the user's marks.
        loadPassCode();
    }

    private void onLoginSuccess(String account, String password) {
        // If an account with the same name is already saved, its password is updated; otherwise
        // the account is added.
        User user = User.getUser(this);
        User.Account12306 account12306 = null;
        for (User.Account12306 item : user.getAccount12306s()) {
            if (item.getAccount().equals(account)) {
                account12306 = item;
                account12306.setPassword(password);
                break;
            }
        }
        if (account12306 == null) {
            // 第一个账号为默认账号
            account12306 = new User.Account12306(account, password, user.getAccount12306s().isEmpty());
            user.add12306Account(account12306);
        }
        // The user is saved before binding and before the event is posted, so listeners that read
        // User already see the account.
        user.update(this);
        SharedPreferencesUtils sp = new SharedPreferencesUtils(this, "APP_DATA");
        // Remembers this account as the active one under "actived_user_name" in the APP_DATA
        // preferences.
        sp.putString("actived_user_name", account);
        Intent result = null;
        // Binding needs KEY_BIND_ACCOUNT. A logged-in user binds by token through bindAccount, and
        // the result stays null. Otherwise a stored id binds through bindById, and the result
        // carries bind_12306.
        if (getIntent().getBooleanExtra(KEY_BIND_ACCOUNT, false) && user.isLogin()) {
            bindAccount(user, account12306);
        } else if (getIntent().getBooleanExtra(KEY_BIND_ACCOUNT, false) && sp.getObject("id", String.class) != null) {
            result = bindById(sp, account12306);
        }
        EventBus.getDefault().post(account12306, "12306_login");

        // A pending Intent from the caller wins. Otherwise the "intent" extra names a class in
        // this activity's package, so "MyOrdersActivity" becomes
        // com.bellalio.dahuoji.MyOrdersActivity. An unknown name is only logged, and no screen is
        // started.
        Intent next = getIntent().getParcelableExtra(KEY_PENDING_INTENT);
        String className = getIntent().getStringExtra("intent");
        if (next == null && !TextUtils.isEmpty(className)) {
            try {
                next = new Intent(this, Class.forName(getClass().getPackage().getName() + "." + className));
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        if (next != null) {
            startActivity(next);
        }
        // RESULT_OK is set even when no binding happened; in that case the result data is null.
        setResult(RESULT_OK, result);
        finish();
    }

    /** 旧用户中心(手机号和密码登录)的用户:绑定到 APP_DATA 的 id (api/bind),记下绑定,结果带上 bind_12306 */
    private Intent bindById(SharedPreferencesUtils sp, User.Account12306 account12306) {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", sp.getObject("id", String.class));
        params.put("username", account12306.getAccount());
        params.put("password", account12306.getPassword());
        CommonPost.postBind(params, this);
        // The binding is recorded in preferences right after the request is sent, without waiting
        // for its response.
        sp.setObject("bind_12306", true);
        sp.setObject("username_12306", account12306.getAccount());
        return new Intent().putExtra("bind_12306", true);
    }

    /** 把12306账号绑定到已登录的高铁旅行账号 */
    private void bindAccount(User user, User.Account12306 account12306) {
        HashMap<String, String> headers = new HashMap<>();
        // The checksum signs the request: its check goes Base64-encoded into the Authorization
        // header, and its token goes into the form.
        CheckSum checkSum = Utils.generateCheckSum();
        headers.put("Authorization", HttpRequest.Base64.encode(checkSum.getCheck()));
        HashMap<String, String> params = new HashMap<>();
        params.put("token", checkSum.getToken());
        params.put("platform", "android");
        params.put("udid", Utils.getDeviceUDID(this));
        JSONObject json = new JSONObject();
        try {
            json.put("username", account12306.getAccount());
            json.put("token", user.getToken());
            // 已加密的密码,与登录返回的 account_12306 相同
            json.put("password", account12306.getPassword());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The account fields travel as one JSON string in the data field, next to token, platform
        // and udid.
        params.put("data", json.toString());
        // The response is only logged; nothing on this screen waits for or reacts to the bind
        // result.
        OkHttpUtil.post("https://admin.app.example/api/bindAccount", params, headers, new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                log.e("请求失败:" + e.getMessage());
            }

            @Override
            public void onResponse(Response response) throws IOException {
                log.e("response: " + response.body().string());
            }
        });
    }
}
