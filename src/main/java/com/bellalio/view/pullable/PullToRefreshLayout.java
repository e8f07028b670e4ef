/*
 * Lays out a head, the content and a foot stacked together and shifted by pullY, which moves by
 * half the finger's travel. dispatchTouchEvent drives a state machine: INIT allows pulling, and a
 * release past barHeight moves to REFRESHING or LOADING and calls the listener. refreshFinish or
 * loadmoreFinish then moves to DONE, and a second later back to INIT with pullY 0.
 */
package com.bellalio.view.pullable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Holds one content view (its only child in the layout, normally a Pullable such as
 * PullableWebView) and adds a head above and a foot below it in code. Pulling the content down
 * while it canPullDown shows the head; released past the head's height it holds the head and
 * calls OnRefreshListener.onRefresh until refreshFinish. Pulling up while it canPullUp does the
 * same with the foot, onLoadMore and loadmoreFinish. The finish result (SUCCEED or FAIL) shows for
 * a second before the head or foot hides.
 */
public class PullToRefreshLayout extends ViewGroup {

    public interface OnRefreshListener {
        void onRefresh(PullToRefreshLayout pullToRefreshLayout);

        void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
    }

    public static final int SUCCEED = 0;
    /**
     * finish maps any result other than SUCCEED to the failure text.
     */
    public static final int FAIL = 1;

    private static final int INIT = 0, REFRESHING = 1, LOADING = 2, DONE = 3;
    private static final float RADIO = 2; // 拉动距离与移动距离之比

    private OnRefreshListener listener;
    private int state = INIT;
    /**
     * lastY is the previous y in this view's coordinates. pullY is the offset applied in onLayout.
     */
    private float lastY, pullY; // pullY > 0: head shown, < 0: foot shown
    /**
     * True once a pull has cancelled the content's gesture, until the finger lifts.
     */
    private boolean pulling;
    private View content;
    private final int barHeight;
    private final LinearLayout headView, footView;
    private final TextView headHint, footHint;
    private final ProgressBar headProgress, footProgress;

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        barHeight = (int) (60 * getResources().getDisplayMetrics().density);
        headProgress = new ProgressBar(context);
        headHint = new TextView(context);
        headView = bar(context, headProgress, headHint, "下拉刷新");
        footProgress = new ProgressBar(context);
        footHint = new TextView(context);
        footView = bar(context, footProgress, footHint, "上拉加载更多");
    }

    private LinearLayout bar(Context context, ProgressBar progress, TextView hint, String text) {
        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER);
        progress.setVisibility(View.GONE);
        bar.addView(progress, new LinearLayout.LayoutParams(barHeight / 2, barHeight / 2));
        hint.setText(text);
        bar.addView(hint);
        return bar;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The inflated first child is the content. Head and foot are added after it, so they are
        // children 1 and 2.
        content = getChildAt(0);
        addView(headView);
        addView(footView);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void refreshFinish(int refreshResult) {
        finish(REFRESHING, headProgress, headHint, refreshResult == SUCCEED ? "刷新成功" : "刷新失败");
    }

    public void loadmoreFinish(int refreshResult) {
        finish(LOADING, footProgress, footHint, refreshResult == SUCCEED ? "加载成功" : "加载失败");
    }

    private void finish(int from, ProgressBar progress, TextView hint, String text) {
        // A finish call that does not match the running operation, or that comes twice, is
        // ignored.
        if (state != from) {
            return;
        }
        state = DONE;
        progress.setVisibility(View.GONE);
        hint.setText(text);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // State goes back to INIT before setPullY(0) so that the hints return to their
                // pull text.
                state = INIT;
                setPullY(0);
            }
        }, 1000);
    }

    private void setPullY(float y) {
        pullY = y;
        // During a refresh, a load or the one-second result display, the hints are left alone.
        if (state == INIT) {
            headHint.setText(pullY >= barHeight ? "释放立即刷新" : "下拉刷新");
            footHint.setText(-pullY >= barHeight ? "释放立即加载" : "上拉加载更多");
        }
        // The new offset takes effect in onLayout.
        requestLayout();
    }

    private boolean canPull(boolean down) {
        // A content view that is not Pullable can never start a pull.
        return content instanceof Pullable
                && (down ? ((Pullable) content).canPullDown() : ((Pullable) content).canPullUp());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            lastY = ev.getY();
            pulling = false;
            break;
        case MotionEvent.ACTION_MOVE:
            // The distance is halved: a 240 px drag moves the content 120 px, which is barHeight
            // at density 2.
            float dy = (ev.getY() - lastY) / RADIO;
            lastY = ev.getY();
            // While busy or showing a result, moves pass straight to the content.
            if (state != INIT) {
                break;
            }
            // A pull already under way continues without asking canPull, but starting one needs
            // the content's consent. Clamping at 0 stops a single move from flipping a head pull
            // into a foot pull.
            if (pullY > 0 || (pullY == 0 && dy > 0 && canPull(true))) {
                setPullY(Math.max(0, pullY + dy));
            } else if (pullY < 0 || (pullY == 0 && dy < 0 && canPull(false))) {
                setPullY(Math.min(0, pullY + dy));
            }
            if (pullY != 0) {
                if (!pulling) {
                    pulling = true;
                    // The content gets one ACTION_CANCEL copy so it drops its own gesture, such as
                    // a tap or a scroll. Later moves are consumed here.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                return true;
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (state == INIT && pullY != 0) {
                // Example: with barHeight 120, pullY 130 starts a refresh and settles the head at
                // 120, while pullY 80 springs back to 0.
                if (pullY >= barHeight) {
                    state = REFRESHING;
                    headHint.setText("正在刷新...");
                    headProgress.setVisibility(View.VISIBLE);
                    setPullY(barHeight);
                    if (listener != null) {
                        listener.onRefresh(this);
                    }
                } else if (-pullY >= barHeight) {
                    state = LOADING;
                    footHint.setText("正在加载...");
                    footProgress.setVisibility(View.VISIBLE);
                    setPullY(-barHeight);
                    if (listener != null) {
                        listener.onLoadMore(this);
                    }
                } else {
                    setPullY(0);
                }
            }
            // The content has already seen a cancel, so the lift is consumed rather than sent to
            // it.
            if (pulling) {
                pulling = false;
                return true;
            }
            break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // View's default sizing from the specs gives this layout its own size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth(), height = getMeasuredHeight();
        int exactWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        if (content != null) {
            // The content fills the whole layout, and the head and foot get exactly barHeight.
            content.measure(exactWidth, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        int bar = MeasureSpec.makeMeasureSpec(barHeight, MeasureSpec.EXACTLY);
        headView.measure(exactWidth, bar);
        footView.measure(exactWidth, bar);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Example: pullY 50 and barHeight 120 put the head at -70..50 and the content at
        // 50..height+50. At pullY 0 the head and foot lie just outside the bounds.
        int width = r - l, height = b - t, offset = (int) pullY;
        headView.layout(0, offset - barHeight, width, offset);
        if (content != null) {
            content.layout(0, offset, width, offset + height);
        }
        footView.layout(0, offset + height, width, offset + height + barHeight);
    }
}
