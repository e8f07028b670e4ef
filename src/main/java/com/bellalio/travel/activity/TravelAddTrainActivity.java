/*
 * Train entry form with a train-number field, a start-date row and a confirm button, reached from
 * the train option of the add chooser. onCreate looks up all three views, but only the confirm
 * button is registered as a click source for onClick; train_no_edt and train_startdate get no
 * listener.
 */
package com.bellalio.travel.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.bellalio.dahuoji.R;
import com.bellalio.view.ClearEditText;
import com.bellalio.view.MyActivity;

public class TravelAddTrainActivity extends MyActivity implements View.OnClickListener {

    private ClearEditText train_no_edt;
    private LinearLayout train_startdate;
    private Button confirm_btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_travel_addtrain);
        train_no_edt=(ClearEditText) findViewById(R.id.train_no_edt);
        train_startdate=(LinearLayout) findViewById(R.id.train_startdate);
        confirm_btn=(Button) findViewById(R.id.confirm_btn);

        confirm_btn.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.confirm_btn:
                break;
        }
    }
}
