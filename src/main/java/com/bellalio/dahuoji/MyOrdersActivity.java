/*
 * Order list page. param() passes the isRefresh and norefresh boolean extras to the page, each
 * false when absent.
 */
package com.bellalio.dahuoji;

import java.util.HashMap;

/**
 * 我的订单 (12306 未完成及已完成订单): H5 page myOrders
 */
public class MyOrdersActivity extends H5HostActivity {

    public MyOrdersActivity() {
        super("我的订单", "myOrders");
    }

    @Override
    protected HashMap<String, Object> param() {
        HashMap<String, Object> param = new HashMap<String, Object>();
        param.put("isRefresh", getIntent().getBooleanExtra("isRefresh", false));
        param.put("norefresh", getIntent().getBooleanExtra("norefresh", false));
        return param;
    }
}
