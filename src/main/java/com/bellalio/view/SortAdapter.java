package com.bellalio.view;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.bellalio.dahuoji.entity.SortModel;

import java.util.List;

/**
 * Lists stations for the station picker. Rows of head type 1 are the recent stations, under one
 * "最近选择" header; the head type 5 row is the "清除历史" row, shown centred without a header.
 * Other rows sit under their section letter, and a city-group row (isRelation) shows the
 * stations it holds.
 */
public class SortAdapter extends BaseAdapter {

    static final int HEAD_RECENT = 1;
    static final int HEAD_CLEAR_HISTORY = 5;

    private final Context mContext;
    private List<SortModel> list;

    public SortAdapter(Context context, List<SortModel> list) {
        this.mContext = context;
        this.list = list;
    }

    /** Shows the given list (kept, not copied). */
    public void updateListView(List<SortModel> list) {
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
        SortModel model = list.get(position);
        SortRow row = SortRow.get(mContext, convertView);
        String header = null;
        if (model.getHeadType() == HEAD_RECENT) {
            if (position == 0 || list.get(position - 1).getHeadType() != HEAD_RECENT) {
                header = "最近选择";
            }
        } else if (model.getHeadType() != HEAD_CLEAR_HISTORY
                && position == getPositionForSection(model.getSortLetters().charAt(0))) {
            header = model.getSortLetters();
        }
        row.setHeader(header);
        row.title.setGravity(model.getHeadType() == HEAD_CLEAR_HISTORY ? Gravity.CENTER : Gravity.START);
        if (model.isRelation() && model.getRelation() != null) {
            row.title.setText(Html.fromHtml(model.getName() + "<font color=\"#c3c3c3\">(包含:"
                    + TextUtils.join(",", model.getRelation()) + ")</font>"));
        } else {
            row.title.setText(model.getName());
        }
        return row.view;
    }
}
