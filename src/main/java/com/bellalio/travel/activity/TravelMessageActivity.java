/*
 * Message list screen opened from trip and train message areas. onCreate creates an ArrayList
 * shared with TravelMessageAdapter, binds it to the XListView, turns pull refresh on, registers
 * this activity as listener and loads twenty placeholder entries. Refresh and load-more only stop
 * their indicators, so nothing is reloaded.
 */
package com.bellalio.travel.activity;

import android.os.Bundle;

import com.bellalio.dahuoji.R;
import com.bellalio.travel.adapter.TravelMessageAdapter;
import com.bellalio.view.MyActivity;
import com.bellalio.view.listview.XListView;

import java.util.ArrayList;

public class TravelMessageActivity extends MyActivity implements XListView.IXListViewListener {
    private XListView messageListview;
    private ArrayList<String> listData;
    private TravelMessageAdapter itemAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_travel_message);

        listData = new ArrayList<String>();
        itemAdapter=new TravelMessageAdapter(this,listData);
        messageListview=(XListView) findViewById(R.id.message_listview);
        messageListview.setAdapter(itemAdapter);
        messageListview.setPullRefreshEnable(true);
        messageListview.setXListViewListener(this);

        initSimulationData();
    }
    /**
     * 加载模拟数据
     */
    private void initSimulationData() {
        // Adds the strings "0" through "19" to the list the adapter already holds, then passes
        // that same list to setDatas.
        for (int i = 0; i < 20; i++) {
            listData.add(String.valueOf(i));
        }
        itemAdapter.setDatas(listData);
    }


    @Override
    public void onRefresh() {
        messageListview.stopRefresh();
    }

    @Override
    public void onLoadMore() {
        messageListview.stopLoadMore();
    }
}
