/*
 * Stand-in for com.cocosw.bottomsheet.BottomSheet, a locally modified copy of the BottomSheet library
 * (setTitleSize, setTitleGravity and the sheet forms below are not in the published one; not served).
 * A dialog at the bottom of the screen, built in code: an optional title, then the items (with their
 * icons) and dividers in the order added; a tap on an item closes the sheet and calls the listener with
 * the item's id.
 */
package com.cocosw.bottomsheet;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BottomSheet extends Dialog {

    private BottomSheet(Activity activity) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public static class Builder {
        private final Activity activity;
        private final BottomSheet sheet;
        private final LinearLayout list;
        private final int pad;
        private TextView title;
        private DialogInterface.OnClickListener listener;

        public Builder(Activity activity) {
            this.activity = activity;
            sheet = new BottomSheet(activity);
            list = new LinearLayout(activity);
            list.setOrientation(LinearLayout.VERTICAL);
            list.setBackgroundColor(Color.WHITE);
            pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        }

        public Builder title(CharSequence text) {
            titleView().setText(text);
            return this;
        }

        public Builder setTitleSize(int sp) {
            titleView().setTextSize(sp);
            return this;
        }

        public Builder setTitleGravity(int gravity) {
            titleView().setGravity(gravity);
            return this;
        }

        public Builder sheet(int id, CharSequence text) {
            return sheet(id, 0, text, Gravity.START | Gravity.CENTER_VERTICAL);
        }

        public Builder sheet(int id, int iconRes, CharSequence text) {
            return sheet(id, iconRes, text, Gravity.START | Gravity.CENTER_VERTICAL);
        }

        public Builder sheet(int id, CharSequence text, int gravity) {
            return sheet(id, 0, text, gravity);
        }

        private Builder sheet(final int id, int iconRes, CharSequence text, int gravity) {
            TextView item = new TextView(activity);
            item.setText(text);
            item.setTextSize(16);
            item.setTextColor(Color.BLACK);
            item.setGravity(gravity);
            item.setPadding(pad, pad, pad, pad);
            if (iconRes != 0) {
                item.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
                item.setCompoundDrawablePadding(pad);
            }
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sheet.dismiss();
                    if (listener != null) listener.onClick(sheet, id);
                }
            });
            list.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return this;
        }

        public Builder divider() {
            View line = new View(activity);
            line.setBackgroundColor(Color.LTGRAY);
            list.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, pad / 16)));
            return this;
        }

        public Builder listener(DialogInterface.OnClickListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The library's Builder also has show(), which this one lacks, so callers must build() and
         * then show(). It styles the sheet from themed layouts, where this one uses plain views
         * with fixed colours and 16dp padding.
         */
        public BottomSheet build() {
            if (title != null && TextUtils.isEmpty(title.getText())) title.setVisibility(View.GONE);
            sheet.setContentView(list);
            Window window = sheet.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            return sheet;
        }

        private TextView titleView() {
            if (title == null) {
                title = new TextView(activity);
                title.setTextColor(Color.GRAY);
                title.setPadding(pad, pad, pad, pad);
                list.addView(title, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            return title;
        }
    }
}
