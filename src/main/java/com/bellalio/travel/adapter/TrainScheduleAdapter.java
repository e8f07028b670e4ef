/*
 * Binds each stop row of the train schedule list. A row's label, icon and connecting line depend
 * only on its position relative to the list size; the item string is never read.
 */
package com.bellalio.travel.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellalio.base.CommonAdapter;
import com.bellalio.base.CommonViewHolder;
import com.bellalio.dahuoji.R;

import java.util.List;

/**
 * TrainScheduleAdapter 车次信息Adapter
 */
public class TrainScheduleAdapter extends CommonAdapter<String> {
    public TrainScheduleAdapter(Activity context, List<String> dataSource) {
        super(context,R.layout.item_train_schedule, dataSource);
    }

    @Override
    protected void fillItemData(CommonViewHolder viewHolder, String itemData, int position) {
        ImageView iv_image=viewHolder.getView(R.id.iv_image);
        TextView station_time=viewHolder.getView(R.id.station_time);
        TextView station_name=viewHolder.getView(R.id.station_name);
        View down_line=viewHolder.getView(R.id.down_line);

        station_name.setText("站点"+position);

        // Position 0 is tested first, so in a one-item list the only row shows the departure label
        // and keeps its line.
        if (position==0){
            down_line.setVisibility(View.VISIBLE);
            station_time.setText("出发");
            iv_image.setImageResource(R.drawable.train_moment_arrived);
        } else if ( position==(mData.size()-1)){
            down_line.setVisibility(View.GONE);
            station_time.setText("到达");
            iv_image.setImageResource(R.drawable.train_moment_unarrive);
        }else {
            down_line.setVisibility(View.VISIBLE);
            down_line.setBackgroundColor(0xFF999999);
            // Intermediate rows show the position followed by an apostrophe, so position 7 gives
            // 7'.
            station_time.setText(""+position+"'");
            iv_image.setImageResource(R.drawable.train_moment_unarrive);
        }
    }
}
