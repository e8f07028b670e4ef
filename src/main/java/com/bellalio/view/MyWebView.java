/*
 * WebView subclass adding no behaviour, offering only the constructor used by layout inflation.
 */
package com.bellalio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class MyWebView extends WebView {
    public MyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
