/*
 * Stand-in for me.nereo.multi_image_selector.MultiImageSelectorActivity of the multi-image-selector
 * library (a modified copy: it answers in the String extra "result"; not served). Lists the device's
 * images (MediaStore, newest first) in a grid built in code. Single mode (select_count_mode 0): a tap
 * answers RESULT_OK with "result" = that image's path. Multi mode (1, the default): taps select up to
 * max_select_count (default 9) images, starting from default_list; "完成" answers RESULT_OK with
 * "result" = a JSON array of the chosen paths.
 */
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import org.json.JSONArray;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MultiImageSelectorActivity extends Activity {
    public static final String EXTRA_SELECT_MODE = "select_count_mode";
    public static final String EXTRA_SELECT_COUNT = "max_select_count";
    public static final String EXTRA_DEFAULT_SELECTED_LIST = "default_list";
    public static final String EXTRA_RESULT = "result";
    public static final int MODE_SINGLE = 0;
    public static final int MODE_MULTI = 1;

    private final List<String> images = new ArrayList<>();
    private final ArrayList<String> selected = new ArrayList<>();
    private int mode, max;
    private TextView doneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mode = getIntent().getIntExtra(EXTRA_SELECT_MODE, MODE_MULTI);
        max = getIntent().getIntExtra(EXTRA_SELECT_COUNT, 9);
        Object defaults = getIntent().getSerializableExtra(EXTRA_DEFAULT_SELECTED_LIST);
        if (defaults instanceof List) {
            for (Object o : (List<?>) defaults) selected.add(String.valueOf(o));
        }
        // The grid has no camera cell and no folder list, unlike the library, whose grid can start
        // with a camera entry (extra show_camera) and can be filtered by folder.
        loadImages();

        int pad = dp(12);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(this);
        bar.setBackgroundColor(Color.rgb(36, 183, 237));
        TextView title = new TextView(this);
        title.setText("选择图片");
        title.setTextColor(Color.WHITE);
        title.setTextSize(18);
        title.setPadding(pad, pad, pad, pad);
        bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (mode == MODE_MULTI) {
            doneButton = new TextView(this);
            doneButton.setTextColor(Color.WHITE);
            doneButton.setTextSize(16);
            doneButton.setPadding(pad, pad, pad, pad);
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This answers even when nothing is chosen, giving the JSON array "[]"; the
                    // library's done button stays disabled while the selection is empty.
                    finishWith(new JSONArray(selected).toString());
                }
            });
            bar.addView(doneButton);
            updateDone();
        }
        root.addView(bar);

        final GridView grid = new GridView(this);
        grid.setNumColumns(3);
        grid.setAdapter(new ImageAdapter());
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = images.get(position);
                if (mode == MODE_SINGLE) {
                    finishWith(path);
                } else if (selected.contains(path)) {
                    selected.remove(path);
                } else if (selected.size() >= max) {
                    Toast.makeText(MultiImageSelectorActivity.this, "最多只能选择" + max + "张图片", Toast.LENGTH_SHORT).show();
                } else {
                    selected.add(path);
                }
                updateDone();
                ((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
            }
        });
        TextView empty = new TextView(this);
        empty.setText("没有图片");
        empty.setGravity(Gravity.CENTER);
        root.addView(empty, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        grid.setEmptyView(empty);
        setContentView(root);
    }

    /**
     * All images are read in one query on the main thread, unlike the library, which loads them
     * through a LoaderManager.
     */
    private void loadImages() {
        Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (c == null) return;
        try {
            while (c.moveToNext()) {
                String path = c.getString(0);
                if (path != null) images.add(path);
            }
        } finally {
            c.close();
        }
    }

    private void updateDone() {
        if (doneButton != null) doneButton.setText("完成(" + selected.size() + "/" + max + ")");
    }

    private void finishWith(String result) {
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESULT, result));
        finish();
    }

    private int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density);
    }

    private class ImageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public String getItem(int position) {
            return images.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FrameLayout cell = (FrameLayout) convertView;
            if (cell == null) {
                cell = new FrameLayout(MultiImageSelectorActivity.this);
                cell.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(110)));
                ImageView image = new ImageView(MultiImageSelectorActivity.this);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setBackgroundColor(Color.LTGRAY);
                cell.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                TextView mark = new TextView(MultiImageSelectorActivity.this);
                mark.setText("已选");
                mark.setTextColor(Color.WHITE);
                mark.setBackgroundColor(Color.rgb(36, 183, 237));
                cell.addView(mark, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
            }
            String path = images.get(position);
            Glide.with(MultiImageSelectorActivity.this).load(new File(path)).centerCrop().into((ImageView) cell.getChildAt(0));
            cell.getChildAt(1).setVisibility(selected.contains(path) ? View.VISIBLE : View.GONE);
            return cell;
        }
    }
}
