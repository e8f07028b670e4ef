/*
 * Main travel list. onCreate creates an ArrayList shared with a TravelHomeAdapter, binds it to the
 * XListView, registers this activity for refresh and load-more callbacks, then fills twenty
 * placeholder rows. Both callbacks only stop their indicator, so no data is reloaded.
 */
package com.bellalio.travel.activity;

import android.os.Bundle;

import com.bellalio.dahuoji.R;
import com.bellalio.travel.adapter.TravelHomeAdapter;
import com.bellalio.view.MyActivity;
import com.bellalio.view.listview.XListView;

import java.util.ArrayList;

public class TravelHomeActivity extends MyActivity implements XListView.IXListViewListener {

    private XListView travelListview;
    private ArrayList<String> listData;
    private TravelHomeAdapter itemAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_travel_home);

        listData = new ArrayList<String>();
        itemAdapter=new TravelHomeAdapter(this,listData);
        travelListview=(XListView) findViewById(R.id.travel_listview);
        travelListview.setAdapter(itemAdapter);
        travelListview.setXListViewListener(this);

        initSimulationData();
    }
    /**
     * 加载模拟数据
     */
    private void initSimulationData() {
        // Adds "0" to "19"; the adapter picks row variants by position % 3, so the twenty rows
        // cycle through three variants.
        for (int i = 0; i < 20; i++) {
            listData.add(String.valueOf(i));
        }
        itemAdapter.setDatas(listData);
    }


    @Override
    public void onRefresh() {
        travelListview.stopRefresh();
    }

    @Override
    public void onLoadMore() {
        travelListview.stopLoadMore();
    }
}
