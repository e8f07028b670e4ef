/*
 * Grows a header or footer as the finger drags past the list's top or bottom, scaled down by
 * OFFSET_RADIO. On release, a size beyond triggerHeight starts a refresh or load; otherwise the
 * bar collapses. refreshing and loading keep the header and footer from being pulled again until
 * the stop methods clear them. The header grows through its layout height and the footer through
 * its bottom padding.
 */
package com.bellalio.view.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A ListView with a pull-down header that calls IXListViewListener.onRefresh and a pull-up footer
 * that calls onLoadMore once released past their height. The header or footer stays shown until
 * stopRefresh or stopLoadMore. Pull-refresh is on and pull-load off until setPullLoadEnable(true).
 * Header and footer are built here; the header is the list's first header view.
 */
public class XListView extends ListView {

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    private static final float OFFSET_RADIO = 1.8f; // 拉动距离与显示高度之比

    private IXListViewListener listener;
    private boolean pullRefreshEnable = true, pullLoadEnable, refreshing, loading, footerAdded;
    private final int triggerHeight;
    private final LinearLayout headerContent, footerContent, footerView;
    private final TextView headerHint, footerHint;
    private final ProgressBar headerProgress, footerProgress;
    private float lastY = -1;
    private float headerHeight, footerHeight;

    public XListView(Context context) {
        this(context, null);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This is both the release threshold and the bar height: 60 dp, e.g. 120 px at density 2.
        triggerHeight = (int) (60 * getResources().getDisplayMetrics().density);

        headerProgress = new ProgressBar(context);
        headerHint = new TextView(context);
        headerContent = bar(context, headerProgress, headerHint, "下拉刷新");
        headerContent.setGravity(Gravity.CENTER);
        LinearLayout headerView = new LinearLayout(context);
        // Height 0 hides the header content until a pull sets it.
        headerView.addView(headerContent, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
        // The header is not selectable and carries no data.
        addHeaderView(headerView, null, false);

        footerProgress = new ProgressBar(context);
        footerHint = new TextView(context);
        footerContent = bar(context, footerProgress, footerHint, "上拉加载更多");
        footerContent.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        footerContent.setVisibility(View.GONE);
        footerView = new LinearLayout(context);
        footerView.addView(footerContent, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
    }

    private LinearLayout bar(Context context, ProgressBar progress, TextView hint, String text) {
        LinearLayout bar = new LinearLayout(context);
        int size = triggerHeight / 2;
        progress.setVisibility(View.GONE);
        bar.addView(progress, new LinearLayout.LayoutParams(size, size));
        hint.setText(text);
        hint.setGravity(Gravity.CENTER);
        bar.addView(hint, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, triggerHeight));
        return bar;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The footer is added once, before super.setAdapter, so the list wraps the adapter with
        // it. A later setAdapter does not add a second copy.
        if (!footerAdded) {
            footerAdded = true;
            addFooterView(footerView, null, false);
        }
        super.setAdapter(adapter);
    }

    public void setXListViewListener(IXListViewListener listener) {
        this.listener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnable = enable;
        if (!enable) {
            // Ends a refresh in progress, so the header cannot stay shown while pulling is off.
            stopRefresh();
        }
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
        footerContent.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    public void stopRefresh() {
        // Cleared before setHeaderHeight so that the hint goes back to the pull text.
        refreshing = false;
        headerProgress.setVisibility(View.GONE);
        setHeaderHeight(0);
    }

    public void stopLoadMore() {
        loading = false;
        footerProgress.setVisibility(View.GONE);
        setFooterHeight(0);
    }

    private void setHeaderHeight(float height) {
        headerHeight = Math.max(0, height);
        if (!refreshing) {
            // Hints change only while idle. A 121 px header over a 120 px threshold reads as
            // release-to-refresh.
            headerHint.setText(headerHeight > triggerHeight ? "松开刷新数据" : "下拉刷新");
        }
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) headerContent.getLayoutParams();
        lp.height = (int) headerHeight;
        headerContent.setLayoutParams(lp);
    }

    private void setFooterHeight(float height) {
        footerHeight = Math.max(0, height);
        if (!loading) {
            footerHint.setText(footerHeight > triggerHeight ? "松开载入更多" : "上拉加载更多");
        }
        // The footer grows by bottom padding rather than height, so its top-aligned content stays
        // in place.
        footerContent.setPadding(0, 0, 0, (int) footerHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            lastY = ev.getRawY();
            break;
        case MotionEvent.ACTION_MOVE:
            // -1 marks that there is no previous y, as when the gesture's ACTION_DOWN never
            // reached this list.
            if (lastY == -1) {
                lastY = ev.getRawY();
            }
            float deltaY = ev.getRawY() - lastY;
            lastY = ev.getRawY();
            // headerHeight > 0 lets an upward move shrink a header that is already shown, even
            // though deltaY is negative.
            if (pullRefreshEnable && !refreshing && getFirstVisiblePosition() == 0
                    && (headerHeight > 0 || deltaY > 0)) {
                // Example: a 216 px drag adds 120 px, so at density 2 the hint flips just past
                // that point.
                setHeaderHeight(headerHeight + deltaY / OFFSET_RADIO);
                // Keeps the list pinned at its top while the header grows.
                setSelection(0);
            } else if (pullLoadEnable && !loading && getLastVisiblePosition() == getCount() - 1
                    && (footerHeight > 0 || deltaY < 0)) {
                // deltaY is negative for an upward drag, so subtracting it grows the footer.
                setFooterHeight(footerHeight - deltaY / OFFSET_RADIO);
            }
            break;
        // Any other action, including up, cancel and extra-pointer events, ends the drag.
        default:
            lastY = -1;
            if (headerHeight > 0 && !refreshing) {
                if (headerHeight > triggerHeight) {
                    // Set before setHeaderHeight(triggerHeight), since at exactly the threshold
                    // the idle hint logic would replace the refreshing text with the pull text.
                    refreshing = true;
                    headerHint.setText("正在刷新...");
                    headerProgress.setVisibility(View.VISIBLE);
                    setHeaderHeight(triggerHeight);
                    if (listener != null) {
                        listener.onRefresh();
                    }
                } else {
                    setHeaderHeight(0);
                }
            }
            if (footerHeight > 0 && !loading) {
                if (footerHeight > triggerHeight) {
                    loading = true;
                    footerHint.setText("正在加载...");
                    footerProgress.setVisibility(View.VISIBLE);
                    // The footer collapses back while loading, and only its hint and spinner show
                    // the work.
                    setFooterHeight(0);
                    if (listener != null) {
                        listener.onLoadMore();
                    }
                } else {
                    setFooterHeight(0);
                }
            }
            break;
        }
        // The event is always passed on, so the list still scrolls as usual.
        return super.onTouchEvent(ev);
    }
}
