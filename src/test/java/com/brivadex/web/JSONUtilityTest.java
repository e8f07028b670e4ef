/*
 * Pins how JSONUtility converts between JSON text and HashMap/ArrayList trees, and what it gives
 * for input that is not JSON.
 */
package com.brivadex.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class JSONUtilityTest {

    @Test
    public void nestingRoundTrip() {
        HashMap<String, Object> map = JSONUtility.jsonString2Map(
                "{\"status\":true,\"data\":[{\"name\":\"北京\",\"relation\":[\"BJP\"]}],\"n\":null}");
        assertEquals(Boolean.TRUE, map.get("status"));
        HashMap<?, ?> city = (HashMap<?, ?>) ((ArrayList<?>) map.get("data")).get(0);
        assertEquals("BJP", ((ArrayList<?>) city.get("relation")).get(0));
        // A JSON null keeps its key when read into a map.
        assertTrue(map.containsKey("n"));
        // null entries are left out, nesting survives
        assertEquals(JSONUtility.jsonString2Map("{\"status\":true,\"data\":[{\"name\":\"北京\",\"relation\":[\"BJP\"]}]}"),
                JSONUtility.jsonString2Map(JSONUtility.map2Json(map, true)));
    }

    @Test
    public void noJsonForms() {
        // Null or non-JSON input gives an empty list or map, not an exception.
        assertTrue(JSONUtility.jsonString2List(null).isEmpty());
        assertTrue(JSONUtility.jsonString2Map("not json").isEmpty());
        // A bare string is not JSON and gives null, while a Boolean gives its literal text.
        assertNull(JSONUtility.object2Json("id42", true));
        assertEquals("true", JSONUtility.object2Json(Boolean.TRUE, true));
    }
}
