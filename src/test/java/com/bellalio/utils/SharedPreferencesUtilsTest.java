/*
 * Checks SharedPreferencesUtils under Robolectric's plain Application: objects survive a write and
 * a read even through a second instance, a failed write keeps the earlier value, and typed getters
 * return defaults for missing keys.
 */
package com.bellalio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import java.util.ArrayList;
import java.util.HashMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SharedPreferencesUtilsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void objectsRoundTripAndRemove() {
        SharedPreferencesUtils sp = new SharedPreferencesUtils(ctx, SharedPreferencesUtils.DEFAULT_SP);
        HashMap<String, Object> info = new HashMap<>();
        info.put("DepartureCity", "BJP");
        info.put("list", new ArrayList<>(java.util.List.of("a", "b")));
        sp.setObject("searchInfo", info);
        // Reading through a new instance named "APP_DATA" works only if DEFAULT_SP names the same
        // store, and shows the object was persisted rather than held by the writer.
        HashMap<String, Object> back = new SharedPreferencesUtils(ctx, "APP_DATA").getObject("searchInfo", HashMap.class);
        assertEquals(info, back);
        sp.removeObject("searchInfo");
        assertNull(sp.getObject("searchInfo"));
    }

    @Test
    public void unserializableLeavesEarlierValue() {
        SharedPreferencesUtils sp = new SharedPreferencesUtils(ctx, "t");
        sp.setObject("k", "first");
        // new Object() is not Serializable, so this write fails and the stored value stays
        // "first".
        sp.setObject("k", new Object());
        assertEquals("first", sp.getObject("k"));
    }

    @Test
    public void typedValuesAndUnsetBoolean() {
        SharedPreferencesUtils sp = new SharedPreferencesUtils(ctx, "t");
        // An unset boolean comes back as null, not as the passed default true.
        assertNull(sp.getBoolean("never", true));
        sp.putString("s", "v");
        sp.putLong("l", 7L);
        assertEquals("v", sp.getValue("s", String.class));
        assertEquals(7L, sp.getLong("l", 0));
        assertEquals("d", sp.getString("never", "d"));
        sp.putBoolean("b", true);
        assertEquals(Boolean.TRUE, sp.getValue("b", Boolean.class));
        assertEquals(Long.valueOf(7), sp.getValue("l", Long.class));
        // For missing keys getValue yields zero for Integer and Float, while getString above
        // returns the supplied default.
        assertEquals(Integer.valueOf(0), sp.getValue("never", Integer.class));
        assertEquals(Float.valueOf(0), sp.getValue("never", Float.class));
    }
}
