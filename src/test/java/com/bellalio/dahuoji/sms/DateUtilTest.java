/*
 * Robolectric tests of DateUtil's static helpers: formatting a Date by a type constant,
 * reformatting a date string, naming the weekday, parsing a day, and taking the difference between
 * two timestamps. Each failure has a fixed result: null, an empty string, an error text or 0.
 */
package com.bellalio.dahuoji.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A plain Application keeps the app's own start-up work from running for these pure date checks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DateUtilTest {
    private static Date day(int y, int m, int d, int h, int min, int s) {
        Calendar c = Calendar.getInstance();
        // clear zeroes every field, milliseconds included, so two dates built with the same
        // arguments compare equal.
        c.clear();
        // Takes a month from 1 to 12 and converts it to Calendar's zero-based month.
        c.set(y, m - 1, d, h, min, s);
        return c.getTime();
    }

    @Test
    public void convertsDatesByType() {
        Date d = day(2026, 3, 7, 9, 5, 2);
        assertEquals("2026/03/07", DateUtil.dateToStr(d, DateUtil.DEFAULT));
        assertEquals("20260307090502", DateUtil.dateToStr(d, DateUtil.DATE_TIME_NO_SLASH));
        assertEquals("2026-03-07 09:05:02", DateUtil.dateToStr(d, DateUtil.DATE_TIME_LINE));
        assertEquals("09:05", DateUtil.dateToStr(d, DateUtil.HM));
        assertNull(DateUtil.dateToStr(null, DateUtil.YMR_SLASH));
        assertEquals("2026/03/07", DateUtil.parseDateFormat("2026-03-07", DateUtil.DEFAULT));
        // An empty input comes back empty, while an unparsable text or an unknown type such as 99
        // returns the conversion-error text.
        assertEquals("", DateUtil.parseDateFormat("", DateUtil.DEFAULT));
        assertEquals("时间转化错误", DateUtil.parseDateFormat("07.03.2026", DateUtil.DEFAULT));
        assertEquals("时间转化错误", DateUtil.parseDateFormat("2026-03-07", 99));
    }

    @Test
    public void weekdaysAndParsing() {
        assertEquals("星期六", DateUtil.getDayOfWeek("2026-03-07"));
        assertEquals("星期日", DateUtil.getDayOfWeek(day(2026, 3, 8, 0, 0, 0)));
        assertEquals("时间转化异常", DateUtil.getDayOfWeek("soon"));
        // A date-only string parses to midnight of that day; text that does not parse gives null.
        assertEquals(day(2026, 3, 7, 0, 0, 0), DateUtil.getDateFromChar("2026-03-07"));
        assertNull(DateUtil.getDateFromChar("x"));
    }

    @Test
    public void dateCompareIsFirstMinusSecondOrZeroWhenUnparsed() {
        // 3,600,000 ms is one hour: the first time minus the second.
        assertEquals(3600_000L, DateUtil.DateCompare("2026-03-07 10:00:00", "2026-03-07 09:00:00"));
        assertTrue(DateUtil.DateCompare("2026-03-06 10:00:00", "2026-03-07 09:00:00") < 0);
        // Strings without a time part fail to parse, and the result is 0 rather than an exception.
        assertEquals(0L, DateUtil.DateCompare("2026-03-07", "2026-03-08"));
    }
}
