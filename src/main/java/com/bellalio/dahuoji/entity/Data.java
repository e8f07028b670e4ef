/*
 * Parses the "data" part of a ticket query response into a list of TicketInfo, a flag and a search
 * date string; TicketData builds it from its own "data" member. The "datas" value may be an array
 * of objects or a single object, and both shapes end up in the same list.
 */
package com.bellalio.dahuoji.entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Data {

    private ArrayList<TicketInfo> datas;
    private boolean flag;
    private String searchDate;

    public Data() {
    }

    /**
     * With a null json every field keeps its default, so getDatas returns null rather than an
     * empty list; with non-null json, datas is always a list, possibly empty.
     */
    public Data(JSONObject json) {
        if (json != null) {
            datas = new ArrayList<>();

            JSONArray arrayDatas = json.optJSONArray("datas");
            if (arrayDatas != null) {
                int                datasLength = arrayDatas.length();
                for (int           i           = 0; i < datasLength; i++) {
                    JSONObject tempDatas = arrayDatas.optJSONObject(i);
                    if (tempDatas != null) {
                        datas.add(new TicketInfo(tempDatas));
                    }
                }
            } else {
                JSONObject tempDatas = json.optJSONObject("datas");
                if (tempDatas != null) {
                    datas.add(new TicketInfo(tempDatas));
                }
            }
            // When the keys are missing, optBoolean gives false and optString gives an empty
            // string.
            flag = json.optBoolean("flag");
            searchDate = json.optString("searchDate");
        }
    }

    public ArrayList<TicketInfo> getDatas() {
        return datas;
    }

    public void setDatas(ArrayList<TicketInfo> datas) {
        this.datas = datas;
    }

    public boolean getFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public String getSearchDate() {
        return searchDate;
    }

    public void setSearchDate(String searchDate) {
        this.searchDate = searchDate;
    }

}
