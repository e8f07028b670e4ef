/*
 * Train detail screen opened from train cards in the home and trip detail lists; onCreate sets the
 * layout and keeps its navigation bar.
 */
package com.bellalio.travel.activity;

import android.os.Bundle;

import com.bellalio.dahuoji.R;
import com.bellalio.view.MyActivity;
import com.bellalio.view.NavigationBar;

public class TravelTrainDetailActivity extends MyActivity {

    private NavigationBar navigationBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_travel_train_detail);
        navigationBar=(NavigationBar) findViewById(R.id.navigation_bar);
    }
}
