/*
 * Turns a JSON array string of school entries into SchoolBean objects, one per array element and
 * in the same order. Each bean holds a Chinese name, full and short pinyin, and a station
 * telecode. The class offers only plain accessors for these four strings.
 */
package com.bellalio.dahuoji.entity;

import com.brivadex.web.JSONUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/*
学校列表实体类
 */
public class SchoolBean {
    private String chineseName;
    private String allPin;
    private String simplePin;
    private String stationTelecode;

    public SchoolBean(String chineseName, String allPin, String simplePin, String stationTelecode) {
        this.chineseName = chineseName;
        this.allPin = allPin;
        this.simplePin = simplePin;
        this.stationTelecode = stationTelecode;
    }

    public String getChineseName() {
        return chineseName;
    }

    public void setChineseName(String chineseName) {
        this.chineseName = chineseName;
    }

    public String getAllPin() {
        return allPin;
    }

    public void setAllPin(String allPin) {
        this.allPin = allPin;
    }

    public String getSimplePin() {
        return simplePin;
    }

    public void setSimplePin(String simplePin) {
        this.simplePin = simplePin;
    }

    public String getStationTelecode() {
        return stationTelecode;
    }

    public void setStationTelecode(String stationTelecode) {
        this.stationTelecode = stationTelecode;
    }

    /**
     * The content here is expected to be a top-level JSON array, not an object with a "data"
     * member as in the city list. Each element must be a map: a key it lacks gives a null field in
     * the bean, and a value that is not a string makes the String cast throw ClassCastException.
     */
    public static List<SchoolBean> getData(String content){
        List<SchoolBean> schoolList = new ArrayList<>();
        ArrayList<Object> list = JSONUtility.jsonString2List(content);
        for(int i=0;i<list.size();i++){ //外部的集合该有多少个bean对象，就执行多少次循环
            String chineseName= (String) ((HashMap<String,Object>)list.get(i)).get("chineseName");
            String allPin     = (String) ((HashMap<String,Object>)list.get(i)).get("allPin");
            String simplePin  = (String) ((HashMap<String,Object>)list.get(i)).get("simplePin");
            String stationTelecode = (String) ((HashMap<String,Object>)list.get(i)).get("stationTelecode");
            SchoolBean  bean = new SchoolBean(chineseName, allPin, simplePin, stationTelecode);
            schoolList.add(bean);
        }
        return schoolList;
    }
}
