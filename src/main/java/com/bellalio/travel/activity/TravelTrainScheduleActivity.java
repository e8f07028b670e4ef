/*
 * Shows a train's stops as a list. onCreate titles the navigation bar, creates an ArrayList shared
 * with TrainScheduleAdapter, and binds it to the XListView with pull refresh on. It then registers
 * this activity as listener and loads twenty placeholder stops. Refresh and load-more only stop
 * their indicators.
 */
package com.bellalio.travel.activity;

import android.os.Bundle;

import com.bellalio.dahuoji.R;
import com.bellalio.travel.adapter.TrainScheduleAdapter;
import com.bellalio.view.MyActivity;
import com.bellalio.view.NavigationBar;
import com.bellalio.view.listview.XListView;

import java.util.ArrayList;

public class TravelTrainScheduleActivity extends MyActivity implements XListView.IXListViewListener {

    private NavigationBar navigationBar;
    private XListView scheduleListview;
    private ArrayList<String> listData;
    private TrainScheduleAdapter itemAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_train_schedule);
        navigationBar=(NavigationBar) findViewById(R.id.navigation_bar);
        navigationBar.setTitle("列车车次");

        listData = new ArrayList<String>();
        itemAdapter=new TrainScheduleAdapter(this,listData);
        scheduleListview=(XListView) findViewById(R.id.schedule_listview);
        scheduleListview.setAdapter(itemAdapter);
        scheduleListview.setPullRefreshEnable(true);
        scheduleListview.setXListViewListener(this);

        initSimulationData();
    }
    /**
     * 加载模拟数据
     */
    private void initSimulationData() {
        // Twenty entries make position 0 the departure stop and 19 the arrival stop in the
        // adapter, with 1 to 18 as intermediate stops.
        for (int i = 0; i < 20; i++) {
            listData.add(String.valueOf(i));
        }
        itemAdapter.setDatas(listData);
    }


    @Override
    public void onRefresh() {
        scheduleListview.stopRefresh();
    }

    @Override
    public void onLoadMore() {
        scheduleListview.stopLoadMore();
    }
}
