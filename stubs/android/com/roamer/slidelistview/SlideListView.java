/*
 * Stand-in for com.roamer.slidelistview.SlideListView of the SlideListView library (not served here):
 * a ListView for a SlideBaseAdapter, whose rows slide sideways to show their back views.
 */
package com.roamer.slidelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class SlideListView extends ListView {
    public SlideListView(Context context) {
        super(context);
    }

    public SlideListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlideListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
