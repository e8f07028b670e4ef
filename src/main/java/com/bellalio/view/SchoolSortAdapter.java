package com.bellalio.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.bellalio.dahuoji.entity.SortSchoolModel;

import java.util.List;

/**
 * Lists schools or cities sorted by section letter, each letter's first row under its letter.
 */
public class SchoolSortAdapter extends BaseAdapter {

    private final Context mContext;
    private List<SortSchoolModel> list;

    public SchoolSortAdapter(Context context, List<SortSchoolModel> list) {
        this.mContext = context;
        this.list = list;
    }

    /** Shows the given list (kept, not copied). */
    public void updateListView(List<SortSchoolModel> list) {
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
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getSortLetters().charAt(0) == section) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SortSchoolModel model = list.get(position);
        SortRow row = SortRow.get(mContext, convertView);
        String letters = model.getSortLetters();
        row.setHeader(position == getPositionForSection(letters.charAt(0)) ? letters : null);
        row.title.setText(model.getChineseName());
        return row.view;
    }
}
