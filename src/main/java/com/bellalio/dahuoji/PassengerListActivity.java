/*
 * Passenger list page that reloads itself whenever any screen it started returns result code 777,
 * whatever the request code.
 */
package com.bellalio.dahuoji;

import android.content.Intent;

/**
 * 常用乘车人 (12306): H5 page passengerList, reloaded when PassengerEditActivity has saved (777)
 */
public class PassengerListActivity extends H5HostActivity {

    public PassengerListActivity() {
        super("常用乘车人", "passengerList");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 777) {
            webView.reload();
        }
    }
}
