/*
 * Converts a Gregorian date to a lunar one by counting days from the table's first lunar New Year.
 * It subtracts whole lunar years, then months (a leap month comes after its regular month), until
 * the remainder fits inside one month. Month lengths come from bit tests on LUNAR_INFO, and both
 * holiday tables are keyed by zero-padded MMdd strings.
 */
package com.bellalio.utils;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * 公历日期换算农历（2000 年春节至 2050 年春节前），以及公历节日。
 */
public class LunarCalendar {

    /**
     * 农历 2000—2049 年各一项：低 4 位为闰月（0 无闰月）；第 4—15 位自高到低为正月至腊月，1 为大月（30 天）、0 为小月（29 天）；
     * 第 16 位为闰月的大小。
     */
    private static final int[] LUNAR_INFO = {
            0x0c960, 0x0d954, 0x0d4a0, 0x0da50, 0x07552, 0x056a0, 0x0abb7, 0x025d0, 0x092d0, 0x0cab5,
            0x0a950, 0x0b4a0, 0x0baa4, 0x0ad50, 0x055d9, 0x04ba0, 0x0a5b0, 0x15176, 0x052b0, 0x0a930,
            0x07954, 0x06aa0, 0x0ad50, 0x05b52, 0x04b60, 0x0a6e6, 0x0a4e0, 0x0d260, 0x0ea65, 0x0d530,
            0x05aa0, 0x076a3, 0x096d0, 0x04afb, 0x04ad0, 0x0a4d0, 0x1d0b6, 0x0d250, 0x0d520, 0x0dd45,
            0x0b5a0, 0x056d0, 0x055b2, 0x049b0, 0x0a577, 0x0a4b0, 0x0aa50, 0x1b255, 0x06d20, 0x0ada0};
    /** 农历 2000 年正月初一：公历 2000-02-05。 */
    private static final long BASE_DAY = epochDay(2000, 2, 5);
    private static final String MONTHS = "正二三四五六七八九十冬腊";
    private static final String DIGITS = "一二三四五六七八九十";
    private static final String[][] LUNAR_HOLIDAYS = {
            {"0101", "春节"}, {"0115", "元宵"}, {"0505", "端午"}, {"0707", "七夕"}, {"0715", "中元"},
            {"0815", "中秋"}, {"0909", "重阳"}, {"1208", "腊八"}, {"1223", "小年"}};
    private static final String[][] SOLAR_HOLIDAYS = {
            {"0101", "元旦"}, {"0214", "情人节"}, {"0308", "妇女节"}, {"0312", "植树节"}, {"0401", "愚人节"},
            {"0501", "劳动节"}, {"0504", "青年节"}, {"0601", "儿童节"}, {"0701", "建党节"}, {"0801", "建军节"},
            {"0910", "教师节"}, {"1001", "国庆节"}, {"1224", "平安夜"}, {"1225", "圣诞节"}};

    /**
     * 公历 year-month-day（month 1—12）的农历：初一写月名（如“正月”“闰四月”），其余写日（如“初二”“廿三”）。
     * isDay 为 false 时，农历节日（春节、中秋、除夕……）写节日名。超出表的范围时为 ""。
     */
    public String getLunarDate(int year, int month, int day, boolean isDay) {
        // Both dates are whole UTC days, so the difference is an exact day count; a date before
        // the base gives a negative offset and the empty result.
        long offset = epochDay(year, month, day) - BASE_DAY;
        if (offset < 0) return "";
        int y = 0;
        // After this loop y is the table index of the lunar year and offset is the day within that
        // year; running past the last entry means the date is beyond the table.
        for (; y < LUNAR_INFO.length && offset >= yearDays(y); y++) offset -= yearDays(y);
        if (y == LUNAR_INFO.length) return "";
        int leap = LUNAR_INFO[y] & 0xf;
        int m = 1;
        boolean isLeap = false;
        while (true) {
            int days = isLeap ? leapDays(y) : monthDays(y, m);
            if (offset < days) break;
            offset -= days;
            // A leap month follows the regular month with the same number. After month m == leap,
            // the loop stays on m with isLeap set, and only the next pass advances m.
            if (!isLeap && m == leap) {
                isLeap = true;
            } else {
                isLeap = false;
                m++;
            }
        }
        // Example: an offset of 40 with a 30-day first month leaves 10 after month 1, so m is 2
        // and d is 11.
        int d = (int) offset + 1;
        // Holidays are looked up only outside leap months, so a leap month's days always get plain
        // labels.
        if (!isDay && !isLeap) {
            // New Year's Eve is the last day of the twelfth month, whether that month has 29 or 30
            // days.
            if (m == 12 && d == monthDays(y, 12)) return "除夕";
            String key = String.format("%02d%02d", m, d);
            for (String[] h : LUNAR_HOLIDAYS) if (h[0].equals(key)) return h[1];
        }
        if (d == 1) return (isLeap ? "闰" : "") + MONTHS.charAt(m - 1) + "月";
        if (d == 10) return "初十";
        if (d == 20) return "二十";
        if (d == 30) return "三十";
        // d / 10 picks the prefix and d % 10 the digit: 23 gives 廿三 and 5 gives 初五. Multiples of
        // ten return above because d % 10 - 1 would be -1.
        return "初十廿三".charAt(d / 10) + "" + DIGITS.charAt(d % 10 - 1);
    }

    /** 公历 month-day（month 1—12）的节日名，没有时为 ""。 */
    public String getHoliday(int month, int day) {
        String key = String.format("%02d%02d", month, day);
        for (String[] h : SOLAR_HOLIDAYS) if (h[0].equals(key)) return h[1];
        return "";
    }

    private static int monthDays(int y, int m) {
        // Month m is tested at bit 16 - m, so month 1 uses mask 0x8000 and month 12 uses 0x10.
        return (LUNAR_INFO[y] & (0x10000 >> m)) != 0 ? 30 : 29;
    }

    private static int leapDays(int y) {
        return (LUNAR_INFO[y] & 0xf) == 0 ? 0 : (LUNAR_INFO[y] & 0x10000) != 0 ? 30 : 29;
    }

    private static int yearDays(int y) {
        int sum = leapDays(y);
        for (int m = 1; m <= 12; m++) sum += monthDays(y, m);
        return sum;
    }

    private static long epochDay(int year, int month, int day) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(year, month - 1, day);
        return c.getTimeInMillis() / 86400000L;
    }
}
