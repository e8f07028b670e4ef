/*
 * Binds each TicketOrder to an item_ticket_list row. fillItemData takes the row's views from the
 * holder that CommonAdapter supplies and fills in the user name, creation time, travel date with
 * its weekday, the stations and the riders. It then passes the status to setTicketStatus, which
 * picks the status backgrounds and label.
 */
package com.bellalio.dahuoji.adapter;

import android.app.Activity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellalio.base.CommonAdapter;
import com.bellalio.base.CommonViewHolder;
import com.bellalio.dahuoji.R;
import com.bellalio.dahuoji.entity.TicketOrder;
import com.bellalio.dahuoji.sms.DateUtil;

import java.util.Date;
import java.util.List;

public class TicketAdapter extends CommonAdapter<TicketOrder> {
	public TicketAdapter(Activity context, List<TicketOrder> dataSource) {
		super(context, R.layout.item_ticket_list, dataSource);
	}

	@Override
	protected void fillItemData(CommonViewHolder viewHolder, TicketOrder itemData, int position) {
		RelativeLayout ticket_status_layout = viewHolder.getView(R.id.ticket_status_layout);
		TextView ticket_username = viewHolder.getView(R.id.ticket_username);
		TextView createtime = viewHolder.getView(R.id.createtime);
		TextView ticket_train_date = viewHolder.getView(R.id.ticket_train_date);
		TextView ticket_train_week = viewHolder.getView(R.id.ticket_train_week);
		TextView ticket_station_from = viewHolder.getView(R.id.ticket_station_from);
		TextView ticket_station_to = viewHolder.getView(R.id.ticket_station_to);
		TextView ticket_rider = viewHolder.getView(R.id.ticket_rider);
		TextView ticket_status = viewHolder.getView(R.id.ticket_status);

		ticket_username.setText(itemData.username);
		// created_time is multiplied by 1000 because Date takes milliseconds, so the field is read
		// as seconds. The long literal keeps the product in long arithmetic; for example,
		// 1,700,000,000 seconds times 1000 would not fit in an int.
		createtime.setText(DateUtil.dateToStr(new Date(itemData.created_time * 1000L),
				DateUtil.DATE_TIME_LINE));
		ticket_train_date.setText(itemData.date);
		// The weekday comes from the same date string as the line above, so both always describe
		// one day.
		ticket_train_week.setText(DateUtil.getDayOfWeek(itemData.date));
		ticket_station_from.setText(itemData.start);
		ticket_station_to.setText(itemData.end);
		ticket_rider.setText(TicketOrder.getRidersChar(itemData));

		setTicketStatus(itemData.status, ticket_status_layout, ticket_status);
	}

	/**
	 * Maps status codes to a look: 1 is doing, 2 is success, 3 is failure and 4 is cancel. Any
	 * other value, including 0 or a negative number, falls into the unknown branch. Success keeps
	 * the doing top background and changes only the bottom one. Failure and cancel share both
	 * drawables and differ only in text. Every branch sets both backgrounds and the text, so the
	 * result never depends on what these views showed before.
	 */
	private void setTicketStatus(int status, RelativeLayout ticket_status_layout, TextView ticket_status) {
		if (status == 1) {
			ticket_status_layout.setBackgroundResource(R.drawable.ticket_status_doingbg_top);
			ticket_status.setBackgroundResource(R.drawable.ticket_status_doingbg_bottom);
			ticket_status.setText(TicketOrder.TicketOrderStatus.DOING.desc);
		} else if (status == 2) {
			ticket_status_layout.setBackgroundResource(R.drawable.ticket_status_doingbg_top);
			ticket_status.setBackgroundResource(R.drawable.ticket_status_successbg_bottom);
			ticket_status.setText(TicketOrder.TicketOrderStatus.SUCCESS.desc);
		} else if (status == 3) {
			ticket_status_layout.setBackgroundResource(R.drawable.ticket_status_failure_top);
			ticket_status.setBackgroundResource(R.drawable.ticket_status_failure_bottom);
			ticket_status.setText(TicketOrder.TicketOrderStatus.FAILURE.desc);
		} else if (status == 4) {
			ticket_status_layout.setBackgroundResource(R.drawable.ticket_status_failure_top);
			ticket_status.setBackgroundResource(R.drawable.ticket_status_failure_bottom);
			ticket_status.setText(TicketOrder.TicketOrderStatus.CANCEL.desc);
		} else {
			ticket_status_layout.setBackgroundResource(R.drawable.ticket_status_unkownbg_top);
			ticket_status.setBackgroundResource(R.drawable.ticket_status_unkownbg_bottom);
			ticket_status.setText(TicketOrder.TicketOrderStatus.UNKNOW.desc);
		}
	}

}
