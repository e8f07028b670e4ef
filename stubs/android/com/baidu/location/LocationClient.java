/*
 * Stand-in for com.baidu.location.LocationClient of the Baidu location SDK (a location service, not rebuilt).
 * start() reads, on a worker thread, the newest last known location of Android's enabled location
 * providers (GPS only with setOpenGps(true)) and, with setIsNeedAddress(true), its city from Geocoder;
 * each registered listener then gets one BDLocation on the main looper (TypeGpsLocation for a GPS fix,
 * TypeNetWorkLocation for another provider's, TypeCriteriaException when there is none), unless stop()
 * came first.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationClient {
    private final Context context;
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private volatile boolean started;

    public LocationClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    /**
     * Each start() delivers one result, built from a last known location; the SDK's client locates
     * through its own service and can keep reporting at a set interval.
     */
    public void start() {
        started = true;
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final BDLocation location = locate();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!started) return;
                        for (BDLocationListener l : new ArrayList<>(listeners)) l.onReceiveLocation(location);
                    }
                });
            }
        }, "LocationClient").start();
    }

    /**
     * Here stop() only drops a result not yet delivered; the worker thread still runs to its end.
     */
    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    private BDLocation locate() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : lm.getProviders(true)) {
            if (!option.openGps && LocationManager.GPS_PROVIDER.equals(provider)) continue;
            try {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            } catch (SecurityException e) {
                // no permission for this provider
            }
        }
        if (best == null) return new BDLocation(BDLocation.TypeCriteriaException, null);
        String city = null;
        if (option.needAddress) {
            try {
                List<Address> found = new Geocoder(context, Locale.CHINA).getFromLocation(best.getLatitude(), best.getLongitude(), 1);
                if (found != null && !found.isEmpty()) city = found.get(0).getLocality();
            } catch (Exception e) {
                // no geocoder service, or it failed: no city
            }
        }
        int type = LocationManager.GPS_PROVIDER.equals(best.getProvider()) ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
        return new BDLocation(type, city);
    }
}
