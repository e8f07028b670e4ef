package com.bellalio.utils;

import java.text.SimpleDateFormat;

public class TimeFormat {
    /**
     * SimpleDateFormat keeps mutable state, so each shared instance must be used by one thread at
     * a time. Names such as the weekday follow the device's default locale.
     */
    public static SimpleDateFormat monthDayChinese = new SimpleDateFormat("MM月dd日");
    public static SimpleDateFormat yearMonthDay = new SimpleDateFormat("yyyy-MM-dd");
    public static SimpleDateFormat weekday = new SimpleDateFormat("EEE");
    public static SimpleDateFormat monthDay = new SimpleDateFormat("MMdd");
}
