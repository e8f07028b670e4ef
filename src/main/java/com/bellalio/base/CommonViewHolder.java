/*
 * Wraps one inflated row and remembers findViewById results by view id. getViewHolder either
 * returns the holder stored in a recycled row's tag or inflates a new row and attaches a new
 * holder to it.
 */
package com.bellalio.base;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Holds one inflated row and caches the views looked up in it. The holder rides on the row as its
 * tag, so a recycled row brings its holder back.
 */
public class CommonViewHolder {

    private final View convertView;
    /**
     * Lookups for this row, keyed by view id. An id that is not found is stored as null, so the
     * next call searches the row again.
     */
    private final SparseArray<View> views = new SparseArray<View>();

    private CommonViewHolder(Context context, int layoutId) {
        // The layout is inflated without a parent, so the layout parameters of its root element
        // are not applied here.
        convertView = LayoutInflater.from(context).inflate(layoutId, null);
        convertView.setTag(this);
    }

    /** A null convertView inflates a fresh layoutId. */
    public static CommonViewHolder getViewHolder(Context context, View convertView, int layoutId) {
        if (convertView != null && convertView.getTag() instanceof CommonViewHolder) {
            return (CommonViewHolder) convertView.getTag();
        }
        return new CommonViewHolder(context, layoutId);
    }

    @SuppressWarnings("unchecked")
    public <V extends View> V getView(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = convertView.findViewById(viewId);
            views.put(viewId, view);
        }
        return (V) view;
    }

    public <V extends View> V findViewById(int viewId) {
        return getView(viewId);
    }

    public View getConvertView() {
        return convertView;
    }
}
