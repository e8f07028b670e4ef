/*
 * Chooser screen opened from the add button on the first travel home row, which slides it in with
 * push_bottom_in. onCreate binds three layouts with this activity as their click listener. onClick
 * either opens the train entry screen or just closes, and both paths leave with the
 * push_buttom_out exit animation.
 */
package com.bellalio.travel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.bellalio.dahuoji.R;
import com.bellalio.view.MyActivity;

public class TravelAddActivity extends MyActivity implements View.OnClickListener {

    private RelativeLayout travel_scan_layout;
    private RelativeLayout travel_train_layout;
    private RelativeLayout close_layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_travel_add);
        travel_scan_layout=(RelativeLayout) findViewById(R.id.travel_scan_layout);
        travel_train_layout=(RelativeLayout) findViewById(R.id.travel_train_layout);
        close_layout=(RelativeLayout) findViewById(R.id.close_layout);

        travel_scan_layout.setOnClickListener(this);
        travel_train_layout.setOnClickListener(this);
        close_layout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.travel_train_layout:
                Intent intent =new Intent(this, TravelAddTrainActivity.class);
                startActivity(intent);
                // Finishing here drops the chooser from the back stack, so going back from the
                // train screen skips it.
                finish();
                // overridePendingTransition must follow finish directly; 0 leaves the incoming
                // screen unanimated while this one exits with push_buttom_out.
                overridePendingTransition(0, R.anim.push_buttom_out);
                break;
            case R.id.close_layout:
                finish();
                overridePendingTransition(0, R.anim.push_buttom_out);
                break;
        }
    }
}
