/*
 * Builds the row view once and stores itself in the view's tag, so get() can reuse a recycled
 * view's widgets without lookups. Both sort adapters bind through it.
 */
package com.bellalio.view;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of the letter-sorted pickers, built in code: a section header (shown on the first row of
 * a section) above the row's title.
 */
class SortRow {

    final View view;
    final TextView catalog;
    final TextView title;

    private SortRow(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // 10 dp, and the header uses a third of it vertically: 20 px at density 2 gives 6 px.
        int pad = (int) (10 * density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        catalog = new TextView(context);
        catalog.setBackgroundColor(0xFFE8E8E8);
        catalog.setTextColor(0xFF666666);
        catalog.setPadding(pad, pad / 3, pad, pad / 3);
        layout.addView(catalog);
        title = new TextView(context);
        title.setTextColor(Color.BLACK);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        title.setPadding(pad, pad, pad, pad);
        layout.addView(title);
        view = layout;
        view.setTag(this);
    }

    static SortRow get(Context context, View convertView) {
        // A non-null convertView must have come from this method, or the tag cast fails.
        return convertView != null ? (SortRow) convertView.getTag() : new SortRow(context);
    }

    /** A null header hides the section header of this row. */
    void setHeader(String header) {
        // GONE takes no space, so rows without a header keep only the title's height.
        catalog.setVisibility(header == null ? View.GONE : View.VISIBLE);
        catalog.setText(header);
    }
}
