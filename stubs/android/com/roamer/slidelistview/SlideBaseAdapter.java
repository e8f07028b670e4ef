/*
 * Stand-in for com.roamer.slidelistview.SlideBaseAdapter of the SlideListView library (not served here).
 * createConvertView(position) builds a row from the layouts that getFrontViewId, getLeftBackViewId and
 * getRightBackViewId name (0 = none): the back views lie under the front view at the row's left and right
 * ends. A horizontal swipe moves the front view and shows the back view it uncovers; on release the row
 * opens when dragged past half that back view's width, else it closes. A closed row's back views are
 * hidden and take no taps. notifyDataSetChanged closes every row.
 */
package com.roamer.slidelistview;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public abstract class SlideBaseAdapter extends BaseAdapter {
    private final Context context;
    private final List<SlideRow> rows = new ArrayList<>();

    public SlideBaseAdapter(Context context) {
        this.context = context;
    }

    public abstract int getFrontViewId(int position);

    public abstract int getLeftBackViewId(int position);

    public abstract int getRightBackViewId(int position);

    protected View createConvertView(int position) {
        SlideRow row = new SlideRow(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        row.left = addBack(inflater, row, getLeftBackViewId(position), Gravity.START);
        row.right = addBack(inflater, row, getRightBackViewId(position), Gravity.END);
        row.front = inflater.inflate(getFrontViewId(position), row, false);
        if (row.front.getBackground() == null) row.front.setBackgroundColor(Color.WHITE);
        row.addView(row.front);
        row.moveTo(0);
        rows.add(row);
        return row;
    }

    @Override
    public void notifyDataSetChanged() {
        for (SlideRow row : rows) row.moveTo(0);
        super.notifyDataSetChanged();
    }

    private static View addBack(LayoutInflater inflater, FrameLayout row, int layoutId, int gravity) {
        if (layoutId == 0) return null;
        View back = inflater.inflate(layoutId, row, false);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) back.getLayoutParams();
        lp.gravity = gravity | Gravity.CENTER_VERTICAL;
        lp.height = FrameLayout.LayoutParams.MATCH_PARENT;
        row.addView(back, lp);
        return back;
    }

    private static class SlideRow extends FrameLayout {
        private final int slop;
        View front, left, right;
        private float offset, startOffset, downX, downY;
        private boolean dragging;

        SlideRow(Context context) {
            super(context);
            slop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent e) {
            return track(e);
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            track(e);
            int action = e.getActionMasked();
            if (dragging && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
                dragging = false;
                int l = width(left), r = width(right);
                moveTo(offset > l / 2f ? l : offset < -r / 2f ? -r : 0);
            }
            return true;
        }

        private boolean track(MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = e.getX();
                    downY = e.getY();
                    startOffset = offset;
                    dragging = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dx = e.getX() - downX;
                    if (!dragging && Math.abs(dx) > slop && Math.abs(dx) > Math.abs(e.getY() - downY)) {
                        dragging = true;
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    if (dragging) moveTo(Math.max(-width(right), Math.min(width(left), startOffset + dx)));
                    break;
            }
            return dragging;
        }

        private static int width(View v) {
            return v == null ? 0 : v.getWidth();
        }

        void moveTo(float x) {
            offset = x;
            front.setTranslationX(x);
            if (left != null) left.setVisibility(x > 0 ? VISIBLE : INVISIBLE);
            if (right != null) right.setVisibility(x < 0 ? VISIBLE : INVISIBLE);
        }
    }
}
