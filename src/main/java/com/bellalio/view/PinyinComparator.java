/*
 * Sorts SortModel rows by getSortLetters through compareLetters, which PinyinSchoolComparator
 * shares.
 */
package com.bellalio.view;

import com.bellalio.dahuoji.entity.SortModel;

import java.util.Comparator;

/**
 * Orders stations by section letter, A to Z with "#" last, so each letter is one block. Equal
 * letters compare equal, so a stable sort keeps their order.
 */
public class PinyinComparator implements Comparator<SortModel> {

    @Override
    public int compare(SortModel o1, SortModel o2) {
        return compareLetters(o1.getSortLetters(), o2.getSortLetters());
    }

    static int compareLetters(String l1, String l2) {
        boolean last1 = "#".equals(l1), last2 = "#".equals(l2);
        // '#' (35) sorts below 'A' (65) in plain compareTo, so it is moved last here:
        // compareLetters("#", "A") gives 1.
        if (last1 != last2) {
            return last1 ? 1 : -1;
        }
        // When neither side is '#', this is plain UTF-16 order, so l1 must be non-null.
        return l1.compareTo(l2);
    }
}
