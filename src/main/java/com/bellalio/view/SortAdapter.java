/*
 * Binds each station into a SortRow and picks its header by head type. A run of recent rows shares
 * one header on its first row, and the clear-history row never has one. Every other row gets a
 * letter header on its letter's first row.
 */
package com.bellalio.view;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.bellalio.dahuoji.entity.SortModel;

import java.util.List;

/**
 * Lists stations for the station picker. Rows of head type 1 are the recent stations, under one
 * "最近选择" header; the head type 5 row is the "清除历史" row, shown centred without a header.
 * Other rows sit under their section letter, and a city-group row (isRelation) shows the
 * stations it holds.
 */
public class SortAdapter extends LetterSortAdapter<SortModel> {

    public static final int HEAD_RECENT = 1;
    public static final int HEAD_CLEAR_HISTORY = 5;

    public SortAdapter(Context context, List<SortModel> list) {
        super(context, list);
    }

    @Override
    String letters(SortModel model) {
        return model.getSortLetters();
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
        // The header is set on every bind, null included, so a recycled row drops a stale header.
        row.setHeader(header);
        // Gravity is set on every bind because rows are recycled between head types.
        row.title.setGravity(model.getHeadType() == HEAD_CLEAR_HISTORY ? Gravity.CENTER : Gravity.START);
        if (model.isRelation() && model.getRelation() != null) {
            // Example: name X with relation [a, b] shows "X(包含:a,b)", with the bracketed part in
            // grey. getRelation is joined with commas.
            row.title.setText(Html.fromHtml(model.getName() + "<font color=\"#c3c3c3\">(包含:"
                    + TextUtils.join(",", model.getRelation()) + ")</font>"));
        } else {
            row.title.setText(model.getName());
        }
        return row.view;
    }
}
