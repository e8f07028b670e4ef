/*
 * Stand-in for com.baidu.location.BDLocationListener of the Baidu location SDK (a location service, not rebuilt).
 */
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
