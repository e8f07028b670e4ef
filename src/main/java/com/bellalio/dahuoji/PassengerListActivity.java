package com.bellalio.dahuoji;

/**
 * 常用乘车人 (12306): H5 page passengerList
 */
public class PassengerListActivity extends H5HostActivity {

    public PassengerListActivity() {
        super("常用乘车人", "passengerList");
    }
}
