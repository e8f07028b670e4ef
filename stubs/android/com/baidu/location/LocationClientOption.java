/*
 * Stand-in for com.baidu.location.LocationClientOption of the Baidu location SDK (a location service, not rebuilt).
 */
package com.baidu.location;

/**
 * Only two settings; the SDK's option offers more.
 */
public class LocationClientOption {
    boolean needAddress;
    boolean openGps;

    /** Fill the city (through Geocoder). */
    public void setIsNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }

    /** Also use the GPS provider's fix. */
    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }
}
