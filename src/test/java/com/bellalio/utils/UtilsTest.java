/*
 * Exercises Utils' URL-keyed offline cache, the Share setup, checksum generation and LunarCalendar
 * within one Robolectric test class.
 */
package com.bellalio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.zzwx.utils.MD5;
import com.zzwx.utils.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** DataSync's steps on a new station version, then what SplashActivity and the pickers read. */
    @Test
    public void urlCacheAsDataSyncWritesAndPickersRead() {
        // Two URLs that differ only in their version parameter, as when a newer station list
        // replaces an older one.
        String oldUrl = "https://api.train.example/source/stationName?v=t1", newUrl = "https://api.train.example/source/stationName?v=t2";
        assertFalse(Utils.isFileExist(ctx, newUrl));
        // A missing cache entry reads as an empty string rather than throwing.
        assertEquals("", Utils.ReadTxtFile(ctx, newUrl));
        ArrayList<String> datas = new ArrayList<>();
        datas.add("{\"status\":true,\"data\":[\"北京\"]}");
        // writeObject is keyed by the MD5 of the URL, while isFileExist, deleteFile and
        // ReadTxtFile take the raw URL and hash it themselves; passing a raw URL to writeObject
        // would miss the file.
        Utils.writeObject(datas, ctx, MD5.Md5(oldUrl));

        datas.set(0, "{\"status\":true,\"data\":[\"上海\"]}");
        Utils.deleteFile(ctx, oldUrl);
        Utils.writeObject(datas, ctx, MD5.Md5(newUrl));

        assertFalse(Utils.isFileExist(ctx, oldUrl));
        assertTrue(Utils.isFileExist(ctx, newUrl));
        // ReadTxtFile returns the first stored string, the one written after the old entry was
        // deleted.
        assertEquals(datas.get(0), Utils.ReadTxtFile(ctx, newUrl));
        // The entry lives under the app data directory in unNetWorkTemp, named by the URL's MD5
        // with a .txt suffix.
        assertTrue(new File(Utility.getApplicationDataDirectory(ctx) + "/unNetWorkTemp/" + MD5.Md5(newUrl) + ".txt").exists());
    }

    @Test
    public void sharePanelListsOnlyConfiguredPlatforms() {
        // Constructing Share is what configures the social service's platform list checked below.
        new Share(Robolectric.buildActivity(Activity.class).setup().get());
        // config/share.json has no WeChat or QQ keys; Sina needs none
        assertEquals(Arrays.asList(SHARE_MEDIA.SINA),
                UMServiceFactory.getUMSocialService("com.bellalio.dahuoji").getConfig().getPlatforms());
    }

    @Test
    public void checkSumIsFreshTokenAndItsMd5() {
        // Each call makes a new 32-character lowercase hex token, and its check is the MD5 of that
        // token.
        CheckSum a = Utils.generateCheckSum(), b = Utils.generateCheckSum();
        assertTrue(a.getToken().matches("[0-9a-f]{32}"));
        assertEquals(MD5.Md5(a.getToken()), a.getCheck());
        assertFalse(a.getToken().equals(b.getToken()));
    }

    @Test
    public void lunarDatesAndHolidays() {
        LunarCalendar cal = new LunarCalendar();
        // With the flag false a festival day yields the festival's name; with it true the lookup
        // yields the month name on a month's first day and the day name otherwise, and a leap
        // month's first day carries the leap prefix.
        assertEquals("除夕", cal.getLunarDate(2024, 2, 9, false));
        assertEquals("正月", cal.getLunarDate(2024, 2, 10, true));
        assertEquals("中秋", cal.getLunarDate(2024, 9, 17, false));
        assertEquals("十五", cal.getLunarDate(2024, 9, 17, true));
        assertEquals("闰二月", cal.getLunarDate(2023, 3, 22, false));
        assertEquals("廿三", cal.getLunarDate(2025, 7, 17, false));
        assertEquals("国庆节", cal.getHoliday(10, 1));
        // A day with no holiday yields the empty string.
        assertEquals("", cal.getHoliday(10, 2));
    }
}
