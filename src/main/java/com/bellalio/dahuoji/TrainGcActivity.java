/*
 * Rebooking page that loads route trainGc with the empty default map.
 */
package com.bellalio.dahuoji;

/**
 * 改签: 选择要改签的车票, 再到车次列表: H5 page trainGc
 */
public class TrainGcActivity extends H5HostActivity {

    public TrainGcActivity() {
        super("改签", "trainGc");
    }
}
