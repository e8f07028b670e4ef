/*
 * Opened by tapping a destination map in a trip's detail rows; onCreate only calls the superclass
 * and sets no layout.
 */
package com.bellalio.travel.activity;

import android.os.Bundle;

import com.bellalio.view.MyActivity;

public class DestinationMapActivity extends MyActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
