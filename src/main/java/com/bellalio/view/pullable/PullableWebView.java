/*
 * Answers the Pullable questions from the page's scroll position, each gated by its own flag.
 */
package com.bellalio.view.pullable;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView that PullToRefreshLayout may pull: down when refresh is enabled and the page is at
 * its top, up when load-more is enabled and the page is at its bottom. Both are off until enabled.
 */
public class PullableWebView extends WebView implements Pullable {

    private boolean refreshEnabled, loadMoreEnabled;

    public PullableWebView(Context context) {
        super(context);
    }

    public PullableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullableWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void enableRefresh(boolean enable) {
        refreshEnabled = enable;
    }

    public void enableLoadMore(boolean enable) {
        loadMoreEnabled = enable;
    }

    @Override
    public boolean canPullDown() {
        // Top means no vertical scroll at all.
        return refreshEnabled && getScrollY() == 0;
    }

    @Override
    public boolean canPullUp() {
        // Content height in CSS px times scale gives pixels: 1000 × 2 = 2000, so with an 800 px
        // view the bottom is at scrollY 1200. A page shorter than the view passes at once.
        return loadMoreEnabled
                && getScrollY() >= getContentHeight() * getScale() - getMeasuredHeight();
    }
}
