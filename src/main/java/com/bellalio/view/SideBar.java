/*
 * Draws 27 index letters in equal slices of the view's height and maps a touch's y to a slice.
 * choose holds the slice under the finger, or -1 when there is none, so a slide reports each
 * letter once and onDraw highlights it.
 */
package com.bellalio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * A vertical A–Z and # index. Touching or sliding over it reports each newly touched letter to the
 * OnTouchingLetterChangedListener and shows it in the TextView given to setTextView until the
 * finger lifts.
 */
public class SideBar extends View {

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
            "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private OnTouchingLetterChangedListener listener;
    private TextView textDialog;
    private int choose = -1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SideBar(Context context) {
        this(context, null);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTextView(TextView textDialog) {
        this.textDialog = textDialog;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float single = (float) getHeight() / LETTERS.length;
        // Text fills 80% of a slice, capped at 14 sp. Height 540 gives 20 px slices and at most 16
        // px text, with A's baseline at 16.
        paint.setTextSize(Math.min(single * 0.8f, 14 * getResources().getDisplayMetrics().scaledDensity));
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(i == choose ? Color.rgb(0x33, 0x99, 0xFF) : Color.rgb(0x66, 0x66, 0x66));
            float x = (getWidth() - paint.measureText(LETTERS[i])) / 2;
            canvas.drawText(LETTERS[i], x, single * i + single * 0.8f, paint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Overriding dispatch without calling super means this view consumes every touch, and
        // onTouchEvent or touch listeners are never reached.
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            setBackgroundColor(Color.TRANSPARENT);
            choose = -1;
            if (textDialog != null) {
                textDialog.setVisibility(View.INVISIBLE);
            }
        } else {
            setBackgroundColor(0x22000000);
            // Example: height 540 and y 100 give 100/540×27 = 5, which is 'F'. The cast truncates
            // toward zero, so a y slightly above the top still maps to 0. A y at or below the
            // bottom gives 27 and is ignored.
            int c = (int) (event.getY() / getHeight() * LETTERS.length);
            if (c != choose && c >= 0 && c < LETTERS.length) {
                if (listener != null) {
                    listener.onTouchingLetterChanged(LETTERS[c]);
                }
                if (textDialog != null) {
                    textDialog.setText(LETTERS[c]);
                    textDialog.setVisibility(View.VISIBLE);
                }
                choose = c;
            }
        }
        invalidate();
        return true;
    }
}
