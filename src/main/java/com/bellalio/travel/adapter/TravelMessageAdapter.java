/*
 * Each row shows item_travel_message as laid out. fillItemData looks up the date and content views
 * without setting their text, and the item string is not used.
 */
package com.bellalio.travel.adapter;

import android.app.Activity;
import android.widget.TextView;

import com.bellalio.base.CommonAdapter;
import com.bellalio.base.CommonViewHolder;
import com.bellalio.dahuoji.R;

import java.util.List;

public class TravelMessageAdapter extends CommonAdapter<String> {
    public TravelMessageAdapter(Activity context, List<String> dataSource) {
        super(context,R.layout.item_travel_message, dataSource);
    }

    @Override
    protected void fillItemData(CommonViewHolder viewHolder, String itemData, int position) {
        TextView  datetimeView=viewHolder.getView(R.id.message_datetime);
        TextView  contentView=viewHolder.getView(R.id.message_content);
    }
}
