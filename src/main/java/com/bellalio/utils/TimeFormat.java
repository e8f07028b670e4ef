package com.bellalio.utils;

import java.text.SimpleDateFormat;

public class TimeFormat {
    /**
     * SimpleDateFormat keeps mutable state, so each shared instance must be used by one thread at
     * a time. Names such as sdf3's weekday follow the device's default locale.
     */
    public static SimpleDateFormat sdf1 = new SimpleDateFormat("MM月dd日");
    public static SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
    public static SimpleDateFormat sdf3 = new SimpleDateFormat("EEE");
    public static SimpleDateFormat sdf4 = new SimpleDateFormat("MMdd");
}
