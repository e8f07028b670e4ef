/*
 * Applies PinyinComparator.compareLetters to SortSchoolModel letters, so school and station lists
 * order their sections the same way.
 */
package com.bellalio.view;

import com.bellalio.dahuoji.entity.SortSchoolModel;

import java.util.Comparator;

/**
 * Orders schools and cities as PinyinComparator orders stations: by section letter, "#" last.
 */
public class PinyinSchoolComparator implements Comparator<SortSchoolModel> {

    @Override
    public int compare(SortSchoolModel o1, SortSchoolModel o2) {
        return PinyinComparator.compareLetters(o1.getSortLetters(), o2.getSortLetters());
    }
}
