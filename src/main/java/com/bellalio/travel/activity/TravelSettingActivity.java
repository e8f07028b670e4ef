/*
 * Settings screen reached from a row's trip settings icon or its train settings layout; onCreate
 * only sets the layout.
 */
package com.bellalio.travel.activity;

import android.os.Bundle;

import com.bellalio.dahuoji.R;
import com.bellalio.view.MyActivity;

public class TravelSettingActivity extends MyActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_travel_setting);
    }
}
