/*
 * Flight order page that passes only the isRefresh boolean extra to the page, false when it is
 * absent.
 */
package com.bellalio.dahuoji;

import java.util.HashMap;

/**
 * 机票订单详情: H5 page planeOrderDetail
 */
public class PlaneOrderDetailActivity extends H5HostActivity {

    public PlaneOrderDetailActivity() {
        super("机票订单", "planeOrderDetail");
    }

    @Override
    protected HashMap<String, Object> param() {
        HashMap<String, Object> param = new HashMap<String, Object>();
        param.put("isRefresh", getIntent().getBooleanExtra("isRefresh", false));
        return param;
    }
}
