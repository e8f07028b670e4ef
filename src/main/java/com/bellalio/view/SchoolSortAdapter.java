/*
 * Binds each school or city row into a shared SortRow. A row is headed with its full sort letters
 * when it is the first row with that first letter.
 */
package com.bellalio.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.bellalio.dahuoji.entity.SortSchoolModel;

import java.util.List;

/**
 * Lists schools or cities sorted by section letter, each letter's first row under its letter.
 */
public class SchoolSortAdapter extends LetterSortAdapter<SortSchoolModel> {

    public SchoolSortAdapter(Context context, List<SortSchoolModel> list) {
        super(context, list);
    }

    @Override
    String letters(SortSchoolModel model) {
        return model.getSortLetters();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SortSchoolModel model = list.get(position);
        SortRow row = SortRow.get(mContext, convertView);
        String letters = model.getSortLetters();
        // Example: letters A, A, B give headers on rows 0 and 2 only. The header is cleared on
        // recycled rows that are not first.
        row.setHeader(position == getPositionForSection(letters.charAt(0)) ? letters : null);
        row.title.setText(model.getChineseName());
        return row.view;
    }
}
