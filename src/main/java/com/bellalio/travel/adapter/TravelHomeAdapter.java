/*
 * Binds each row of the travel home list, a day that can hold a train card, a trip card or both.
 * fillItemData looks up the row's views and makes this adapter the click listener for eight of
 * them. It shows the add button only on the first row and picks the cards from position % 3,
 * ignoring the item string. onClick then maps each tapped view id to the screen it opens, sliding
 * the train detail and add screens in with push_bottom_in.
 */
package com.bellalio.travel.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellalio.base.CommonAdapter;
import com.bellalio.base.CommonViewHolder;
import com.bellalio.dahuoji.R;
import com.bellalio.travel.activity.TravelAddActivity;
import com.bellalio.travel.activity.TravelDetailActivity;
import com.bellalio.travel.activity.TravelMessageActivity;
import com.bellalio.travel.activity.TravelSettingActivity;
import com.bellalio.travel.activity.TravelTrainDetailActivity;
import com.bellalio.travel.activity.TravelTrainScheduleActivity;

import java.util.List;

public class TravelHomeAdapter extends CommonAdapter<String> implements View.OnClickListener {

    public TravelHomeAdapter(Activity context, List<String> dataSource) {
        super(context, R.layout.item_travel_home, dataSource);
    }

    @Override
    protected void fillItemData(CommonViewHolder viewHolder, String itemData, int position) {
        //时间和增加行程布局
        RelativeLayout datetimeLayout = viewHolder.getView(R.id.travel_datetime_layout);
        //时间
        TextView datetimeView = viewHolder.getView(R.id.travel_datetime);
        //+号
        ImageView add_travel = viewHolder.getView(R.id.add_travel);
        //行程
        LinearLayout train_content_layout = viewHolder.getView(R.id.train_content_layout);
        RelativeLayout train_layout = viewHolder.getView(R.id.train_layout);
        TextView ticketNoView = viewHolder.getView(R.id.train_ticket_no);
        TextView stationFromView = viewHolder.getView(R.id.ticket_station_from);
        TextView timeFromView = viewHolder.getView(R.id.ticket_time_from);
        TextView stationToView = viewHolder.getView(R.id.ticket_station_to);
        TextView timeToView = viewHolder.getView(R.id.ticket_time_to);
        TextView trainNoView = viewHolder.getView(R.id.train_no);
        LinearLayout train_schedule_layout = viewHolder.getView(R.id.train_schedule_layout);
        LinearLayout train_setting_layout = viewHolder.getView(R.id.train_setting_layout);
        RelativeLayout train_message_layout = viewHolder.getView(R.id.train_message_layout);
        TextView trainMessageView = viewHolder.getView(R.id.train_message_tv);
        TextView trainMessageNumView = viewHolder.getView(R.id.train_message_num);

        // One adapter instance is the listener for every row, so onClick knows which kind of view
        // was tapped but not which row it belongs to.
        train_schedule_layout.setOnClickListener(this);
        train_setting_layout.setOnClickListener(this);
        train_layout.setOnClickListener(this);
        train_message_layout.setOnClickListener(this);
        add_travel.setOnClickListener(this);

        RelativeLayout travel_content_layout = viewHolder.getView(R.id.travel_content_layout);
        ImageView travelBg = viewHolder.getView(R.id.travel_bg);
        RelativeLayout travel_layout = viewHolder.getView(R.id.travel_layout);
        TextView travelNameView = viewHolder.getView(R.id.travel_name);
        ImageView travel_setting = viewHolder.getView(R.id.travel_setting);
        TextView travelDescView = viewHolder.getView(R.id.travel_desc);
        RelativeLayout travel_message_layout = viewHolder.getView(R.id.travel_message_layout);
        TextView travelMessageView = viewHolder.getView(R.id.travel_message_tv);
        TextView travelMessageNumView = viewHolder.getView(R.id.travel_message_num);

        travel_layout.setOnClickListener(this);
        travel_setting.setOnClickListener(this);
        travel_message_layout.setOnClickListener(this);

        // Only the top row carries the add button; positions 1 and up hide it with GONE, which
        // also frees its space.
        if (position == 0) {
            add_travel.setVisibility(View.VISIBLE);
        } else {
            add_travel.setVisibility(View.GONE);
        }

        // A three-way cycle on position. Rows 0, 3, 6 show both cards, rows 1, 4, 7 the train card
        // only, and rows 2, 5, 8 the trip card only; for example, position 4 gives 4 % 3 = 1,
        // train only. Each branch sets both layouts, so no earlier bind's visibility survives.
        if (position % 3 == 0) {
            train_content_layout.setVisibility(View.VISIBLE);
            travel_content_layout.setVisibility(View.VISIBLE);
        } else if (position % 3 == 1) {
            train_content_layout.setVisibility(View.VISIBLE);
            travel_content_layout.setVisibility(View.GONE);
        } else if (position % 3 == 2) {
            train_content_layout.setVisibility(View.GONE);
            travel_content_layout.setVisibility(View.VISIBLE);
        }

    }

    /**
     * All cases share one intent variable declared in the first case. The trip settings icon and
     * the train settings layout both open TravelSettingActivity.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.train_layout:
                Intent intent = new Intent(mContext, TravelTrainDetailActivity.class);
                mContext.startActivity(intent);
                // overridePendingTransition must come right after startActivity; push_bottom_in
                // animates the new screen and 0 gives this one no exit animation.
                mContext.overridePendingTransition(R.anim.push_bottom_in, 0);
                break;
            case R.id.train_message_layout:
                intent = new Intent(mContext, TravelMessageActivity.class);
                mContext.startActivity(intent);
                break;
            // A trip card tap opens TravelDetailActivity, whose own rows lead on to the train
            // detail, message and map screens.
            case R.id.travel_layout:
                intent = new Intent(mContext, TravelDetailActivity.class);
                mContext.startActivity(intent);
                break;
            case R.id.travel_setting:
                intent = new Intent(mContext, TravelSettingActivity.class);
                mContext.startActivity(intent);
                break;
            // The add button opens the chooser with the same entry animation; the chooser itself
            // leaves with push_buttom_out.
            case R.id.add_travel:
                intent = new Intent(mContext, TravelAddActivity.class);
                mContext.startActivity(intent);
                mContext.overridePendingTransition(R.anim.push_bottom_in, 0);
                break;
            // The schedule layout opens the train stop list screen.
            case R.id.train_schedule_layout:
                intent = new Intent(mContext, TravelTrainScheduleActivity.class);
                mContext.startActivity(intent);
                break;
            case R.id.train_setting_layout:
                intent = new Intent(mContext, TravelSettingActivity.class);
                mContext.startActivity(intent);
                break;
        }
    }
}
