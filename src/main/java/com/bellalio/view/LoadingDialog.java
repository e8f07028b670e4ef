/*
 * Builds a spinner-and-text dialog in code. Text changes and showing go through runOnMain, which
 * runs the work at once on the main thread and otherwise posts it to the main looper.
 */
package com.bellalio.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A small modal "loading" dialog: a spinner and a text. setContentText and show may be called
 * from any thread; they run on the main thread. (Dialog.dismiss already does so.)
 */
public class LoadingDialog extends Dialog {

    private final TextView contentText;
    /**
     * Bound to the main looper, so posted work runs on the UI thread whichever thread built the
     * dialog.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public LoadingDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 16 dp in pixels, e.g. 32 px at density 2, used for the outer padding and the gap before
        // the text.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(pad, pad, pad, pad);
        layout.addView(new ProgressBar(context));
        contentText = new TextView(context);
        contentText.setPadding(pad, 0, 0, 0);
        contentText.setText("请稍候");
        layout.addView(contentText);
        setContentView(layout);
        // Touches outside are ignored, but back still cancels, as a Dialog is cancelable by
        // default.
        setCanceledOnTouchOutside(false);
    }

    public void setContentText(final String text) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                contentText.setText(text);
            }
        });
    }

    @Override
    public void show() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // The qualified super call runs Dialog.show rather than entering this override
                // again.
                LoadingDialog.super.show();
            }
        });
    }

    private void runOnMain(Runnable r) {
        // Off the main thread the work is queued, so a show or text change takes effect later, in
        // posting order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            handler.post(r);
        }
    }
}
