/*
 * Flight list page whose data is the map passed as the "searchPlane" extra, or null when that
 * extra is missing.
 */
package com.bellalio.dahuoji;

import java.util.HashMap;

/**
 * 机票列表: H5 page planeList
 */
public class PlaneListActivity extends H5HostActivity {

    public PlaneListActivity() {
        super("机票列表", "planeList");
    }

    @Override
    @SuppressWarnings("unchecked")
    protected HashMap<String, Object> param() {
        return (HashMap<String, Object>) getIntent().getSerializableExtra("searchPlane");
    }
}
