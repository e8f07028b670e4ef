/*
 * Picker entry that extends CityStationBean with a section letter, a head type and a relation
 * flag. The full constructor derives the flag from the relation list. The copy constructor copies
 * every field, including a flag changed later.
 */
package com.bellalio.dahuoji.entity;

import java.util.ArrayList;

/**
 * A station as the station picker lists it: the station data of CityStationBean plus its section
 * letter, its head type (1 a recent station, 5 the "清除历史" row) and whether it stands for the
 * whole city group (isRelation) rather than the single station: a station made with more than one
 * related station stands for its city group, as the picker marks such entries.
 */
public class SortModel extends CityStationBean {

    private String sortLetters; // 显示数据拼音的首字母
    private int headType;
    private boolean isRelation;

    public SortModel() {
        // Every station field starts null, headType starts at 0 and the flag starts false.
        super(null, null, null, null, null, null);
    }

    public SortModel(String name, String pinyin, String spinyin, String code, String city,
                     ArrayList<String> relation, String sortLetters) {
        super(name, pinyin, spinyin, code, city, relation);
        this.sortLetters = sortLetters;
        // Only two or more related stations set the flag. A null list, an empty list or a single
        // entry leaves it false.
        this.isRelation = relation != null && relation.size() > 1;
    }

    public SortModel(SortModel model) {
        this(model.getName(), model.getPinyin(), model.getSpinyin(), model.getCode(),
                model.getCity(), model.getRelation(), model.sortLetters);
        // headType and isRelation are assigned after this(...), so values set through the setters
        // survive instead of being reset or recomputed from relation.
        this.headType = model.headType;
        this.isRelation = model.isRelation;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }

    public int getHeadType() {
        return headType;
    }

    public void setHeadType(int headType) {
        this.headType = headType;
    }

    public boolean isRelation() {
        return isRelation;
    }

    public void setIsRelation(boolean isRelation) {
        this.isRelation = isRelation;
    }

    @Override
    public String toString() {
        return getName() + "(" + getCode() + ", " + sortLetters + ", relation=" + isRelation + ")";
    }
}
