/*
 * Shows one trip as a pull-to-refresh list: a header with the trip's background, name, description
 * and a settings icon, followed by rows from TravelDetailAdapter. onCreate builds the adapter over
 * one shared ArrayList, attaches the header, then fills three placeholder entries. Pulling to
 * refresh stops the refresh and closes the screen; loading more only stops the loader.
 */
package com.bellalio.travel.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellalio.dahuoji.R;
import com.bellalio.travel.adapter.TravelDetailAdapter;
import com.bellalio.view.MyActivity;
import com.bellalio.view.listview.XListView;

import java.util.ArrayList;

public class TravelDetailActivity extends MyActivity implements XListView.IXListViewListener, View.OnClickListener {

    private XListView detailListview;
    private ArrayList<String> listData;
    private TravelDetailAdapter itemAdapter;
    private View headView;

    private ImageView travel_bg;
    private TextView travel_name;
    private ImageView travel_setting;
    private TextView travel_desc;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_travel_detail);
        listData = new ArrayList<String>();
        itemAdapter = new TravelDetailAdapter(this, listData);
        detailListview = (XListView) findViewById(R.id.travel_detail_listview);

        addHeadView(detailListview);

        detailListview.setAdapter(itemAdapter);
        detailListview.setXListViewListener(this);

        initSimulationData();
    }

    /**
     * add headview
     * @param detailListview
     */
    private void addHeadView(XListView detailListview) {
        // With no list view the header is never inflated, so the header fields and the settings
        // listener stay unset.
        if (detailListview != null) {
            headView = getLayoutInflater().inflate(R.layout.item_travel_detail_head, null);
            travel_bg=(ImageView) headView.findViewById(R.id.travel_bg);
            travel_name=(TextView) headView.findViewById(R.id.travel_name);
            travel_setting=(ImageView) headView.findViewById(R.id.travel_setting);
            travel_desc=(TextView) headView.findViewById(R.id.travel_desc);

            travel_setting.setOnClickListener(this);
            detailListview.addHeaderView(headView);
        }
    }

    /**
     * 加载模拟数据
     */
    private void initSimulationData() {
        // Adds "0", "1" and "2"; with three rows the adapter treats positions 0 and 2 as first and
        // last.
        for (int i = 0; i < 3; i++) {
            listData.add(String.valueOf(i));
        }
        itemAdapter.setDatas(listData);
    }

    @Override
    public void onRefresh() {
        detailListview.stopRefresh();
        // Finishing after stopRefresh means a pull-down gesture leaves this screen and returns to
        // the previous one.
        finish();
    }

    @Override
    public void onLoadMore() {
        detailListview.stopLoadMore();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.travel_setting:

                break;
        }
    }
}
