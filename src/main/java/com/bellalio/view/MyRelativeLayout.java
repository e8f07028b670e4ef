/*
 * Layout that places a marker image at each touch it handles and reports the marker to a listener
 * with the touch coordinates. Tapping a marker reports it again as unchecked and hides it.
 */
package com.bellalio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bellalio.dahuoji.R;
import com.zzwx.utils.log;

public class MyRelativeLayout extends RelativeLayout {

    public MyRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public MyRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    private Context context;
    private OnCheckPassCodeListener listener;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        log.i(x + "," + y);

        // Each handled event creates a new marker, positioned by left and top margins equal to the
        // touch point.
        final ImageView imageView = new ImageView(context);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        params.setMargins(x, y, 0, 0);
        imageView.setImageResource(R.drawable.passcode_selected);
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is the marker's toString, the same string sent when it was added, so the
                // listener can pair the two reports. The marker is hidden, not removed.
                listener.check(false, imageView.toString(), x, y);
                imageView.setVisibility(View.GONE);
            }
        });

        // A listener must be set before the first touch; it is called before the marker is added.
        listener.check(true, imageView.toString(), x, y);
        this.addView(imageView, params);
        return super.onTouchEvent(event);
    }

    public void setOnCheckPassCodeListener(OnCheckPassCodeListener listener) {
        this.listener = listener;
    }

    public interface OnCheckPassCodeListener {
        void check(boolean isChecked, String tag, int x, int y);
    }
}
