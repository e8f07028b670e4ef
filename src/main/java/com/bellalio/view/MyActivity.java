/*
 * Gives every page one lazily built ProgressDialog plus toast, transition and keyboard helpers.
 * Each dialog method wraps its work in runOnUiThread, which runs at once on the UI thread and
 * posts otherwise.
 */
package com.bellalio.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.bellalio.dahuoji.R;

/**
 * 各页面的基类：一个加载框（onCreateDialog 建好，showDialog 显示或改字，dimissDialog 关闭）、提示、页面切换动画。
 * 这些方法在任何线程调用都可以，界面操作都放到主线程。
 */
public class MyActivity extends Activity {

    private ProgressDialog dialog;

    /** 建好加载框；showDialog 之前未调用时由它补上。 */
    public void onCreateDialog(Context context) {
        // This overload takes a Context and is not Activity's onCreateDialog(int) callback, so the
        // system never calls it. Each call replaces the held dialog.
        dialog = new ProgressDialog(context);
        dialog.setCanceledOnTouchOutside(false);
    }

    /** 显示加载框，文字为 text；已显示时只改文字。 */
    public void showDialog(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialog == null) onCreateDialog(MyActivity.this);
                dialog.setMessage(text);
                // Showing is skipped while the activity is finishing.
                if (!dialog.isShowing() && !isFinishing()) dialog.show();
            }
        });
    }

    /** 改写正在显示的加载框的文字。 */
    public void updateDialog(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Unlike showDialog, this does nothing when no dialog is showing.
                if (dialog != null && dialog.isShowing()) dialog.setMessage(text);
            }
        });
    }

    public void dimissDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
            }
        });
    }

    protected void showToast(final String text) {
        // Off the UI thread the call reposts itself, and on the UI thread it takes the else
        // branch.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showToast(text);
                }
            });
        } else {
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
        }
    }

    /** 打开新页面后调用：新页面从右侧推入。 */
    public void showAnimation() {
        // This takes effect only right after startActivity or finish, as overridePendingTransition
        // requires.
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public void hideInputMethod(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 hides the keyboard whether it was opened implicitly or explicitly.
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
