package com.squareup.timessquare;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

public class ToastView {
	/**
     * Toast 提示
     * @param context
     * @param msg
     * @param timeTag
     */
    public static void toast(final Context context, final String msg, final String timeTag) {
    	
    	// Toast views must be built on the main thread, so off-main calls re-post this same call
    	// to the main looper.
    	if(Looper.myLooper() != Looper.getMainLooper()){
    		  Handler mHandler = new Handler(Looper.getMainLooper());
				mHandler.post(new Runnable() {
				    @Override
				    public void run() {
				    	toast(context, msg,timeTag);
				    }
				});
		}else{
    		
    		int time = Toast.LENGTH_SHORT;
    		if(timeTag == null || "l".equals(timeTag)){
    			time = Toast.LENGTH_LONG;
    		}
    		// Text is left empty because msg is added below through a custom TextView inside the
    		// toast's own layout; a toast without one (text toasts from Android 11 on) shows msg as its text.
    		final Toast toast = Toast.makeText(context, "", time);
        
    		LinearLayout layout = (LinearLayout)toast.getView();
    		if (layout == null) {
    			toast.setText(msg);
    			toast.show();
    			return;
    		}
    		layout.setBackgroundResource(R.drawable.toast_bg);
    		layout.setOrientation(LinearLayout.HORIZONTAL);
    		layout.setGravity(Gravity.CENTER);

    		TextView tv = new TextView(context);
    		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    		tv.setLayoutParams(params);
    		tv.setGravity(Gravity.CENTER);
    		tv.setTextColor(Color.parseColor("#ff4b351f"));
    		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
    		// setPadding takes pixels, so the horizontal spacing is 15px at any density, while the
    		// text size is in sp.
    		tv.setPadding(15, 0, 15, 0);
    		tv.setText(msg);
    		layout.addView(tv);
    		if(Looper.myLooper() == Looper.getMainLooper()){
    			toast.show();
    		}else{
    			new Handler().post(new Runnable() {
    			    @Override
    			    public void run() {
    			    	toast.show();
    			    }
    			});
    		}
    		
		}
    }
}
