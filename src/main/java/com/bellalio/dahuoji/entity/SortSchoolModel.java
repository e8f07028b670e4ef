/*
 * Adds only a section letter to SchoolBean. The constructor sets it, and setSortLetters can change
 * it afterwards.
 */
package com.bellalio.dahuoji.entity;

/**
 * A school or city as the two pickers list it: the data of SchoolBean plus its section letter.
 */
public class SortSchoolModel extends SchoolBean {

    private String sortLetters; // 显示数据拼音的首字母

    public SortSchoolModel(String chineseName, String allPin, String simplePin,
                           String stationTelecode, String sortLetters) {
        // The four remaining fields go to SchoolBean unchanged.
        super(chineseName, allPin, simplePin, stationTelecode);
        this.sortLetters = sortLetters;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }
}
