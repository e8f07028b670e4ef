/*
 * Collects a feedback message and up to three image files, then posts them to the feedback
 * service. The list mData is shared with MyAdapter by reference, so the activity changes it and
 * then calls notifyDataSetChanged to redraw the horizontal strip. The strip shows one thumbnail
 * per file, plus a trailing add slot while fewer than MAX_IMAGES are chosen. Tapping that slot
 * opens MultiImageSelectorActivity with REQUEST_IMAGE, and onActivityResult merges the returned
 * paths back into mData. commit sends the text, a checksum token and the existing files, and
 * finishes the activity once the server reports success.
 */
package com.bellalio.dahuoji;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bellalio.utils.CheckSum;
import com.bellalio.utils.OkHttpUtil;
import com.bellalio.utils.Utils;
import com.bellalio.view.MyActivity;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.zzwx.utils.HttpRequest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import net.steamcrafted.materialiconlib.MaterialIconView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends MyActivity {

    /**
     * Request code that onActivityResult uses to recognise the image picker's reply among other
     * results.
     */
    public static final int REQUEST_IMAGE = 0x101;
    /**
     * Caps both the picker's selection count and the adapter's add slot, so the strip never offers
     * more than three attachments.
     */
    private static final int MAX_IMAGES = 3;
    /**
     * Same list instance handed to MyAdapter; every change must be followed by
     * notifyDataSetChanged. Its order becomes the attachment index in commit.
     */
    private ArrayList<File> mData = new ArrayList<>();
    private EditText contentEditText;
    private TextView tipsTextView;
    private MyAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        contentEditText = (EditText) findViewById(R.id.content_text_field);
        tipsTextView = (TextView) findViewById(R.id.tips_text_view);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        contentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The counter is only refreshed while the text is at most 200 characters; past
                // that the label keeps its last value, e.g. "200/200".
                if (contentEditText.getText().length() <= 200) {
                    tipsTextView.setText(String.format("%d/200", contentEditText.getText().length()));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        mAdapter = new MyAdapter(this, mData);
        mAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // The last position is the add slot only while below the limit. With three files
                // getItemCount is 3, so tapping position 2 (a real image) still calls addNew,
                // which then shows the limit toast instead of opening the picker.
                if (position == mAdapter.getItemCount() - 1) {
                    addNew();
                }
            }

            @Override
            public void onDeleteClick(View view, int position) {
                // The delete icon is visible only on image slots, so position is below
                // mData.size() here.
                mData.remove(position);
                mAdapter.notifyDataSetChanged();
            }
        });
        recyclerView.setAdapter(mAdapter);
        findViewById(R.id.action_commit)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        commit();
                    }
                });
    }

    private void addNew() {
        // Guards the picker launch; reached through the full-strip case described in onItemClick.
        if (mData.size() >= MAX_IMAGES) {
            showToast("您最多可以传" + MAX_IMAGES + "张图片");
        } else {
            // Current paths go to the picker as default_list so it opens with them preselected;
            // the list is sent only when non-empty.
            ArrayList<String> files = new ArrayList<String>();
            for (File file : mData) {
                files.add(file.getAbsolutePath());
            }
            Intent intent = new Intent(FeedbackActivity.this, MultiImageSelectorActivity.class);
            intent.putExtra("select_count_mode", 1);
            intent.putExtra("max_select_count", MAX_IMAGES);
            if (!files.isEmpty()) {
                intent.putExtra("default_list", files);
            }
            intent.putExtra("show_camera", false);
            startActivityForResult(intent, REQUEST_IMAGE);
        }
    }

    private void commit() {
        // Text is required; attaching images alone is not enough to submit.
        if (TextUtils.isEmpty(contentEditText.getText())) {
            showToast("请给我们一些您的意见和建议吧！");
        } else {
            HashMap<String, String> headers = new HashMap<String, String>();
            // One checksum feeds two places: its check value is Base64-encoded into the
            // Authorization header and its token goes in the body.
            CheckSum checkSum = Utils.generateCheckSum();
            headers.put("Authorization", HttpRequest.Base64.encode(checkSum.getCheck()));
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("token", checkSum.getToken());
            params.put("platform", "android");
            params.put("content", contentEditText.getText().toString());
            HashMap<String, File> files = new HashMap<String, File>();
            // Keys use the list index, so a file deleted from disk leaves a gap; with three files
            // where the second is gone, only attachments0 and attachments2 are sent.
            for (int i = 0; i < mData.size(); i++) {
                File file = mData.get(i);
                if (file.exists()) {
                    files.put(String.format("attachments%d", i), file);
                }
            }
            OkHttpUtil.RequestParams requestParams = new OkHttpUtil.RequestParams(params, files, headers);
            // The post is asynchronous, so the toast after this call appears as soon as the
            // request is queued, before any reply.
            OkHttpUtil.post("https://service.example/index.php/Home/Api/saveFeedback", requestParams, new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    showToast("无法链接到服务器，请检查网络！");
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    if (response.isSuccessful()) {
                        String result = response.body().string();
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            // A missing or false status counts as rejection, and the server's info
                            // text is shown.
                            if (!jsonObject.optBoolean("status", false)) {
                                showToast("提交失败，原因:" + jsonObject.optString("info"));
                            } else {
                                // The text box and adapter are changed inside a Runnable handed to
                                // runOnUiThread.
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        contentEditText.setText("");
                                        mAdapter.notifyDataSetChanged();
                                        showToast("您的意见反馈成功，感谢您的支持！");
                                    }
                                };
                                runOnUiThread(runnable);
                                // The list is cleared and the activity closed right after posting
                                // the Runnable, without waiting for it to run.
                                mData.clear();
                                finish();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showToast("提交失败");
                        }
                    } else {
                        // Non-2xx replies show the HTTP status code, e.g. 500.
                        showToast("提交失败! " + response.code());
                    }
                }
            });
            showToast("正在提交您的反馈");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result extra is expected to be a JSON array of file paths. Each path is kept only if
        // the file exists and its absolute path is not already in mData. This matters because the
        // picker was given the current list as default_list and may return those paths again.
        if (requestCode == REQUEST_IMAGE) {
            if (resultCode == RESULT_OK) {
                String result = data.getStringExtra("result");
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONArray jsonArray = new JSONArray(result);
                        ArrayList<File> files = new ArrayList<File>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            File file = new File(jsonArray.optString(i));
                            if (file.exists()) {
                                boolean isExist = false;
                                for (File f : mData) {
                                    if (f.getAbsolutePath().equals(file.getAbsolutePath())) {
                                        isExist = true;
                                        break;
                                    }
                                }
                                if (!isExist)
                                    mData.add(file);
                            }
                        }
                        mAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        // If the JSON fails to parse, nothing is added and mData is left as it
                        // was.
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Separates taps on a thumbnail from taps on its delete icon, both reported with the adapter
     * position.
     */
    private interface OnItemClickListener {
        void onItemClick(View v, int position);

        void onDeleteClick(View view, int position);
    }

    /**
     * Holds the caller's list rather than a copy, so it reflects whatever the activity has put in
     * mData.
     */
    private static class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
        private List<File> mItems;
        private OnItemClickListener listener;
        private Context context;

        public MyAdapter(Context ctx, List<File> items) {
            mItems = items;
            context = ctx;
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(context).inflate(R.layout.layout_feed_item, viewGroup, false);
            return new ViewHolder(view);
        }

        /**
         * Inner, not static, so click handling can reach the adapter's listener.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public ImageView mImageView;
            public MaterialIconView deleteIcon;

            public ViewHolder(View v) {
                super(v);
                mImageView = (ImageView) v.findViewById(R.id.image);
                deleteIcon = (MaterialIconView) v.findViewById(R.id.delete);
                mImageView.setOnClickListener(this);
                deleteIcon.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Dispatches by view id, since the same handler is registered on both the
                    // image and the delete icon.
                    if (v.getId() == R.id.image) {
                        listener.onItemClick(v, getLayoutPosition());
                    } else if (v.getId() == R.id.delete) {
                        listener.onDeleteClick(v, getLayoutPosition());
                    }
                }
            }
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int i) {
            // Positions past the list are the add slot. With two files the count is 3 and position
            // 2 gets the placeholder drawable and no delete icon.
            if (i < mItems.size()) {
                Glide.with(context)
                        .load(mItems.get(i))
                        .centerCrop()
                        .into(viewHolder.mImageView);
                viewHolder.deleteIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.mImageView.setImageResource(R.drawable.add_feed_img);
                viewHolder.deleteIcon.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            int size = mItems.size();
            // extra slot for the "add image" button while below the limit
            if (mItems.size() < MAX_IMAGES) {
                size += 1;
            }
            // E.g. zero files give 1 item, two give 3, three give 3 with no add slot.
            return size;
        }
    }
}
