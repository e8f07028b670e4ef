/*
 * Backs the station and school pickers' adapters. Rows come straight from the held list, and
 * getPositionForSection lets each subclass's getView put a section header only on a letter's first
 * row.
 */
package com.bellalio.view;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * The letter-sorted pickers' list: the caller's list itself (not a copy) and the first row of each section letter.
 */
abstract class LetterSortAdapter<T> extends BaseAdapter {

    protected final Context mContext;
    protected List<T> list;

    LetterSortAdapter(Context context, List<T> list) {
        this.mContext = context;
        this.list = list;
    }

    /** The row's section letters. */
    abstract String letters(T model);

    /** Shows the given list (kept, not copied). */
    public void updateListView(List<T> list) {
        // The list is kept by reference, so later edits to the caller's list appear on the next
        // notifyDataSetChanged.
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /** The first row whose section letter starts with the given char, or -1 if none. */
    public int getPositionForSection(int section) {
        // This is a linear scan from the top on every call. letters() must be non-empty, since
        // only its first char is compared with section as a char code.
        for (int i = 0; i < list.size(); i++) {
            if (letters(list.get(i)).charAt(0) == section) {
                return i;
            }
        }
        return -1;
    }
}
