/*
 * Binds each Passenger to a ticket-detail row. An order set through setTicketOrder supplies the
 * trip data that every row repeats: stations, date with weekday, and train numbers. Only on the
 * first row does it also supply the header and a stamp for a cancelled or failed order. The last
 * row gets a bottom background and the others a middle one, so the rows read as one ticket. While
 * no order is set, only passenger fields are filled and the header stays hidden.
 */
package com.bellalio.dahuoji.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellalio.base.CommonAdapter;
import com.bellalio.base.CommonViewHolder;
import com.bellalio.dahuoji.R;
import com.bellalio.dahuoji.entity.Passenger;
import com.bellalio.dahuoji.entity.TicketOrder;
import com.bellalio.dahuoji.sms.DateUtil;

import java.util.List;

public class TicketsPassengerAdapter extends CommonAdapter<Passenger> {

	/**
	 * Null until setTicketOrder is called; one order is shared by every passenger row.
	 */
	private TicketOrder ticketOrder;

	public void setTicketOrder(TicketOrder ticketOrder) {
		this.ticketOrder = ticketOrder;
	}

	public TicketsPassengerAdapter(Activity context, List<Passenger> dataSource) {
		super(context, R.layout.item_ticket_detail_parssenger, dataSource);
	}

	@Override
	protected void fillItemData(CommonViewHolder viewHolder, Passenger itemData, int position) {
		RelativeLayout ticket_detail_head = viewHolder.findViewById(R.id.ticket_detail_head);
		ImageView ticket_status_img = viewHolder.findViewById(R.id.ticket_status_img);

		RelativeLayout layout = viewHolder.getView(R.id.layout);
		TextView name = viewHolder.getView(R.id.name);
		TextView type = viewHolder.getView(R.id.type);
		TextView price = viewHolder.getView(R.id.price);
		TextView id = viewHolder.getView(R.id.id);
		TextView seat = viewHolder.getView(R.id.seat);

		TextView ticket_train_number = viewHolder.findViewById(R.id.ticket_train_number);
		TextView ticket_train_date = viewHolder.findViewById(R.id.ticket_train_date);
		TextView ticket_station_from = viewHolder.findViewById(R.id.ticket_station_from);
		TextView ticket_station_to = viewHolder.findViewById(R.id.ticket_station_to);

		// With three passengers, positions 0 and 1 get ticket_center and position 2 gets
		// ticket_bottom. mData is the list held by CommonAdapter.
		if (position == mData.size() - 1) {
			layout.setBackgroundResource(R.drawable.ticket_bottom);
		} else {
			layout.setBackgroundResource(R.drawable.ticket_center);
		}

		name.setText(itemData.getName());
		type.setText(itemData.getTypeName());
		price.setText("￥" + itemData.getTicketPrice());
		id.setText(itemData.getId());
		seat.setText(itemData.getSeatType());
		// The stamp is hidden first. Only the first row of a cancelled or failed order shows it
		// again, so other statuses leave it hidden.
		ticket_status_img.setVisibility(View.GONE);

		// The header and stamp belong only to position 0. Every other row, and every row while no
		// order is set, hides both.
		if (ticketOrder != null && position == 0) {
			ticket_detail_head.setVisibility(View.VISIBLE);
			if (ticketOrder.status == TicketOrder.TicketOrderStatus.CANCEL.code) {
				ticket_status_img.setBackgroundResource(R.drawable.ticket_status_quxiao);
				ticket_status_img.setVisibility(View.VISIBLE);
			} else if (ticketOrder.status == TicketOrder.TicketOrderStatus.FAILURE.code) {
				ticket_status_img.setBackgroundResource(R.drawable.ticket_status_shibai);
				ticket_status_img.setVisibility(View.VISIBLE);
			}
		} else {
			ticket_detail_head.setVisibility(View.GONE);
			ticket_status_img.setVisibility(View.GONE);
		}
		if (ticketOrder != null) {
			ticket_station_from.setText(ticketOrder.start);
			ticket_station_to.setText(ticketOrder.end);
			// Shows the date reformatted with DateUtil.YMR_SLASH, then a space and the weekday
			// taken from the same date string.
			ticket_train_date.setText(
					DateUtil.parseDateFormat(ticketOrder.date, DateUtil.YMR_SLASH) + " " + DateUtil.getDayOfWeek(ticketOrder.date));
			// A list of three train numbers shows the first one plus a count of 3. A null or empty
			// list shows the all-trains label instead.
			if (ticketOrder.auto_trainNum != null && ticketOrder.auto_trainNum.size() > 0) {
				StringBuffer trainNumberChar = new StringBuffer();
				trainNumberChar.append(ticketOrder.auto_trainNum.get(0));
				trainNumberChar.append("(共" + ticketOrder.auto_trainNum.size() + "趟车次)");
				ticket_train_number.setText(trainNumberChar);
			} else {
				ticket_train_number.setText("全部车次");
			}
		}

	}
}
