/*
 * Stand-in for com.baidu.location.BDLocation of the Baidu location SDK (a location service, not rebuilt):
 * one located fix, as LocationClient reports it.
 */
package com.baidu.location;

/**
 * Holds only type and city; the SDK's class also reports coordinates.
 */
public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeCriteriaException = 62;
    public static final int TypeNetWorkLocation = 161;

    private final int locType;
    private final String city;

    BDLocation(int locType, String city) {
        this.locType = locType;
        this.city = city;
    }

    public int getLocType() {
        return locType;
    }

    /** The city name as Geocoder gives it (e.g. "北京市"), or null. */
    public String getCity() {
        return city;
    }
}
