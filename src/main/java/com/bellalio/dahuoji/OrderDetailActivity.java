/*
 * Order detail page whose data is the map passed as the "orderDetail" extra. The map is handed on
 * unchanged and is null when the extra is missing.
 */
package com.bellalio.dahuoji;

import java.util.HashMap;

/**
 * 订单详情: H5 page orderDetail
 */
public class OrderDetailActivity extends H5HostActivity {

    public OrderDetailActivity() {
        super("订单详情", "orderDetail");
    }

    @Override
    @SuppressWarnings("unchecked")
    protected HashMap<String, Object> param() {
        return (HashMap<String, Object>) getIntent().getSerializableExtra("orderDetail");
    }
}
