/*
 * Base for list adapters that render each element of a held list into a row inflated from one
 * layout. Subclasses implement only fillItemData, which getView calls with a recycled or fresh
 * CommonViewHolder, the element at that position and the position itself.
 */
package com.bellalio.base;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * List adapter over the caller's own list (kept, not copied): a screen changes its list and calls
 * notifyDataSetChanged. Each row is the layout given to the constructor, filled by fillItemData.
 */
public abstract class CommonAdapter<T> extends BaseAdapter {

    protected Activity mContext;
    protected List<T> mData;
    private int layoutId;

    public CommonAdapter(Activity context, int layoutId, List<T> data) {
        this.mContext = context;
        this.layoutId = layoutId;
        this.mData = data;
    }

    protected abstract void fillItemData(CommonViewHolder viewHolder, T itemData, int position);

    /** Callers hand back the adapter's own list, so it is taken as it is, not cleared and refilled. */
    public void setDatas(List<T> data) {
        this.mData = data;
        notifyDataSetChanged();
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows instead of failing.
        return mData == null ? 0 : mData.size();
    }

    @Override
    public T getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an element's id changes whenever elements before it
        // are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The holder carried by a recycled convertView is reused, so fillItemData must set every
        // view it uses; otherwise the row keeps values from the element it showed before.
        CommonViewHolder viewHolder = CommonViewHolder.getViewHolder(mContext, convertView, layoutId);
        fillItemData(viewHolder, getItem(position), position);
        return viewHolder.getConvertView();
    }
}
