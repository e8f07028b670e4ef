/*
 * Builds each day row of a trip's detail list from the row position, ignoring the item string.
 * fillItemData makes this adapter the click listener for the row's train and message areas and
 * shows the train card only on the first and last rows. addItemChild then refills a container with
 * destination children whose count grows with the position. onClick routes row taps by view id,
 * while each child view carries its own anonymous listeners.
 */
package com.bellalio.travel.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellalio.base.CommonAdapter;
import com.bellalio.base.CommonViewHolder;
import com.bellalio.dahuoji.R;
import com.bellalio.travel.activity.DestinationMapActivity;
import com.bellalio.travel.activity.TravelMessageActivity;
import com.bellalio.travel.activity.TravelTrainDetailActivity;

import java.util.List;

public class TravelDetailAdapter extends CommonAdapter<String> implements View.OnClickListener {

    public TravelDetailAdapter(Activity context, List<String> dataSource) {
        super(context, R.layout.item_travel_detail, dataSource);
    }


    @Override
    protected void fillItemData(CommonViewHolder viewHolder, String itemData, int position) {
        //时间
        TextView datetimeView = viewHolder.getView(R.id.travel_datetime);
        //行程
        LinearLayout train_content_layout = viewHolder.getView(R.id.train_content_layout);
        RelativeLayout train_layout = viewHolder.getView(R.id.train_layout);
        TextView ticketNoView = viewHolder.getView(R.id.train_ticket_no);
        TextView stationFromView = viewHolder.getView(R.id.ticket_station_from);
        TextView timeFromView = viewHolder.getView(R.id.ticket_time_from);
        TextView stationToView = viewHolder.getView(R.id.ticket_station_to);
        TextView timeToView = viewHolder.getView(R.id.ticket_time_to);
        TextView trainNoView = viewHolder.getView(R.id.train_no);
        RelativeLayout train_message_layout = viewHolder.getView(R.id.train_message_layout);
        TextView messageView = viewHolder.getView(R.id.train_message_tv);
        TextView messageNumView = viewHolder.getView(R.id.train_message_num);

        // One adapter instance listens on every row, so onClick sees only the view id and every
        // row's train area opens the same screen.
        train_layout.setOnClickListener(this);
        train_message_layout.setOnClickListener(this);


        //行程
        train_content_layout.setVisibility(View.VISIBLE);
        //添加行程
        LinearLayout add_travel_ticket_layout = viewHolder.getView(R.id.add_travel_ticket_layout);
        Button add_travel_ticket = viewHolder.getView(R.id.add_travel_ticket);
        add_travel_ticket.setOnClickListener(this);
        // The add-ticket area is hidden on every row, whatever the position.
        add_travel_ticket_layout.setVisibility(View.GONE);
        // Replaces the VISIBLE set above: with three rows, positions 0 and 2 show the train card
        // and position 1 hides it.
        if (position == 0||position==mData.size()-1) {
            train_content_layout.setVisibility(View.VISIBLE);
        } else {
            train_content_layout.setVisibility(View.GONE);
        }
        // The item string is not forwarded; addItemChild gets an empty string and works from the
        // position alone.
        addItemChild(viewHolder, "", position);
    }

    /**
     * 添加子项到整体布局中
     *
     * @param viewHolder 列表项布局管理器
     * @param elementObjs 子项数据
     * @param position 目的地顺序
     */
    private void addItemChild(CommonViewHolder viewHolder, Object elementObjs, int position) {
        //目的地详情布局
        LinearLayout element_lastday = viewHolder.findViewById(R.id.element_lastday);
        LinearLayout element_normalday = viewHolder.findViewById(R.id.element_normalday);
        //所有目的地布局隐藏
        element_lastday.setVisibility(View.GONE);
        // Hiding both containers first means only the one picked below ends up visible, whatever
        // an earlier bind left.
        element_normalday.setVisibility(View.GONE);
        //目的地布局选择
        LinearLayout parentView;
        // The last position takes the last-day container; in a one-row list, position 0 is also
        // the last.
        if (position == mData.size() - 1) {
            //最后一天布局
            parentView = element_lastday;
        } else {
            parentView = element_normalday;
        }
        //显示该目的地布局
        parentView.setVisibility(View.VISIBLE);
        parentView.removeAllViews();//移除所有的布局，准备布局初始化
        // Adds position + 1 children, so row 0 gets one destination and row 2 gets three;
        // removeAllViews above stops repeated binds from piling up copies.
        for (int i = 0; i < position + 1; i++) {
            CommonViewHolder commonViewHolder = CommonViewHolder.getViewHolder(getContext(), null, R.layout.item_travel_detail_child);
            //目的地信息布局
            RelativeLayout travel_message_layout = commonViewHolder.findViewById(R.id.travel_message_layout);
            //目的地图标
            ImageView elementIcon = commonViewHolder.findViewById(R.id.element_icon);
            //目的地名称
            TextView elementName = commonViewHolder.findViewById(R.id.element_name);
            //目的地信息
            TextView elementDesc = commonViewHolder.findViewById(R.id.element_desc);
            //目的地地图
            ImageView destination_map = commonViewHolder.findViewById(R.id.destination_map);
            //目的地背景
            ImageView travelBg = commonViewHolder.findViewById(R.id.travel_bg);

            // The map image in each child opens DestinationMapActivity through the adapter's
            // context.
            destination_map.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent =new Intent(mContext, DestinationMapActivity.class);
                    mContext.startActivity(intent);

                }
            });

            // The child's message area opens TravelMessageActivity, the same screen as the
            // row-level message layout.
            travel_message_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent =new Intent(mContext, TravelMessageActivity.class);
                    mContext.startActivity(intent);
                }
            });
            //添加目的地布局
            parentView.addView(commonViewHolder.getConvertView());
        }

    }

    /**
     * Dispatches on the view id alone: train_layout opens TravelTrainDetailActivity and
     * train_message_layout opens TravelMessageActivity. Unlike the home adapter, it sets no
     * transition animation.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.train_layout:
                Intent intent = new Intent(mContext, TravelTrainDetailActivity.class);
                mContext.startActivity(intent);
                break;
            case R.id.train_message_layout:
                // intent was declared in the first case; switch cases share one scope, so it is
                // reassigned here.
                intent = new Intent(mContext, TravelMessageActivity.class);
                mContext.startActivity(intent);
                break;
        }
    }
}
