/*
 * Reads the display metrics of the given activity's resources once, at construction, and reports
 * their density scale factor.
 */
package com.bellalio.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * 屏幕信息。
 */
public class ScreenInfo {

    private final DisplayMetrics metrics;

    public ScreenInfo(Activity activity) {
        metrics = activity.getResources().getDisplayMetrics();
    }

    /** 屏幕密度（160 dpi 为 1.0）。 */
    public float getDensity() {
        return metrics.density;
    }
}
