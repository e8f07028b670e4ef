/*
 * Wraps one lazily built Baidu LocationClient that asks for an address and GPS. start stores the
 * listener and starts the client, and the first fix stops the client and is handed to that
 * listener. The client and its callback are created once and reused by later starts, so only the
 * listener changes between calls.
 */
package com.bellalio.utils;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * 定位：start 取一次设备位置（带城市名），在主线程交给监听者；stop 之后不再回调。
 */
public class LocationProvider {

    public interface OnLocationListener {
        void onLocationFinish(BDLocation location);
    }

    private static LocationProvider INSTANCE;
    private LocationClient client;
    private OnLocationListener listener;

    public static synchronized LocationProvider getInstance() {
        if (INSTANCE == null) INSTANCE = new LocationProvider();
        return INSTANCE;
    }

    public void start(OnLocationListener listener) {
        this.listener = listener;
        if (client == null) {
            client = new LocationClient(HuoCheApplication.getInstance());
            LocationClientOption option = new LocationClientOption();
            option.setIsNeedAddress(true);
            option.setOpenGps(true);
            client.setLocOption(option);
            client.registerLocationListener(new BDLocationListener() {
                @Override
                public void onReceiveLocation(BDLocation location) {
                    // The listener is read before stop(), because stop() clears it; this way the
                    // fix still reaches whoever called start.
                    OnLocationListener l = LocationProvider.this.listener;
                    stop();
                    if (l != null) l.onLocationFinish(location);
                }
            });
        }
        client.start();
    }

    public void stop() {
        listener = null;
        if (client != null) client.stop();
    }
}
