/*
 * Builds city and station entries from a JSON string whose "data" member holds an array of
 * objects, each giving a name, pinyin, spinyin, code, city and a relation list of strings. getData
 * turns each array element into one bean, keeping the array order. Everything else is a plain
 * accessor. The class is Serializable, so a bean can be passed around whole.
 */
package com.bellalio.dahuoji.entity;

import com.brivadex.web.JSONUtility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/*
城市列表实体类
 */
public class CityStationBean implements Serializable{
    private String name;
    private String pinyin;
    private String spinyin;
    private String code;
    private String city;
    /**
     * The constructor and setter store the list reference they are given, so the bean shares that
     * list with the caller or the parsed JSON.
     */
    private ArrayList<String> relation;

    public CityStationBean(String name, String pinyin, String spinyin, String code, String city, ArrayList<String> relation) {
        this.name = name;
        this.pinyin = pinyin;
        this.spinyin = spinyin;
        this.code = code;
        this.city = city;
        this.relation = relation;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public String getSpinyin() {
        return spinyin;
    }

    public void setSpinyin(String spinyin) {
        this.spinyin = spinyin;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public ArrayList<String> getRelation() {
        return relation;
    }

    public void setRelation(ArrayList<String> relation) {
        this.relation = relation;
    }

    /**
     * Expects content to parse to an object whose "data" member is a list of maps; the unchecked
     * casts throw ClassCastException if "data" is not a list or an element is not a map. A key
     * missing from an element leaves that field null, because HashMap.get returns null for absent
     * keys.
     */
    public static List<CityStationBean> getData(String content){
        List<CityStationBean> cityStationsList = new ArrayList<>();
        ArrayList<Object> list=(ArrayList<Object>) JSONUtility.jsonString2Map(content).get("data");
        for(int i=0;i<list.size();i++){ //外部的集合该有多少个bean对象，就执行多少次循环
            String name    = (String) ((HashMap<String,Object>)list.get(i)).get("name");
            String pinyin  = (String) ((HashMap<String,Object>)list.get(i)).get("pinyin");
            String spinyin = (String) ((HashMap<String,Object>)list.get(i)).get("spinyin");
            String code    = (String) ((HashMap<String,Object>)list.get(i)).get("code");
            String city    = (String) ((HashMap<String,Object>)list.get(i)).get("city");
            ArrayList<String> relation = (ArrayList<String>) ((HashMap<String, Object>)list.get(i)).get("relation");
            CityStationBean  bean = new CityStationBean(name, pinyin, spinyin, code, city, relation);
            // Element i of the result comes from element i of "data", so callers can rely on the
            // source order.
            cityStationsList.add(bean);
        }
        return cityStationsList;
    }
}
