/*
 * Shows TicketsType entries as steps of a vertical timeline. getView inflates
 * item_tickets_detail_type only when no convertView is given, caches its views in a ViewHolder
 * kept as the view's tag, and then fills in the title, type label and date. It then sets colours,
 * icon and top margin from the entry's type, and makes the connector lines transparent at steps 0
 * and 3. setData must be called before the list asks for its count, because getCount reads the
 * list's size directly.
 */
package com.bellalio.dahuoji.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellalio.dahuoji.R;
import com.bellalio.dahuoji.entity.TicketOrder;
import com.bellalio.dahuoji.entity.TicketsType;

import java.util.ArrayList;

/**
 * 抢票进程浏览适配器
 *
 */
public class TicketsTypeListViewAdapter extends BaseAdapter {
	/**
	 * Obtained once in the constructor from the context's layout inflater service.
	 */
	final LayoutInflater mInflater;
	private Context context;

	public TicketsTypeListViewAdapter(Context context) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
	}

	private ArrayList<TicketsType> list;
	/**
	 * Stores the reference only and does not call notifyDataSetChanged, so a list already on
	 * screen is not redrawn by this call alone.
	 */
	public void setData(ArrayList<TicketsType> list){
		this.list = list;
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public TicketsType getItem(int index) {
		return list.get(index);
	}

	static class ViewHolder {
		TextView titleTV;
		TextView typeTV;
		TextView topLineTV;
		TextView downLine;
		ImageView imageIV;
		TextView dateTV;
		RelativeLayout titleLayout;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids follow positions and not entries.
		return position;
	}

	/**
	 * Static, so one field is shared by every instance. Each getView call reassigns it before use,
	 * so the call works on the holder of its own convertView.
	 */
	static ViewHolder holder;

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		if (list == null) {
			return null;
		}
		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.item_tickets_detail_type, null);

			holder = new ViewHolder();
			holder.titleTV = (TextView) convertView.findViewById(R.id.title);
			holder.typeTV = (TextView) convertView.findViewById(R.id.type);
			holder.topLineTV = (TextView) convertView
					.findViewById(R.id.top_line);
			holder.imageIV = (ImageView) convertView
					.findViewById(R.id.iv_image);
			holder.downLine = (TextView) convertView
					.findViewById(R.id.down_line);
			holder.dateTV = (TextView) convertView.findViewById(R.id.date);
			holder.titleLayout = (RelativeLayout) convertView.findViewById(R.id.titleLayout);
			// The tag lets a recycled view get its holder back without calling findViewById again.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		TicketsType ticketsType = list.get(position);
		holder.titleTV.setText(ticketsType.getTitle(ticketsType.getStep()));
		// The type label is blank at step 3, and at step 2 when the type is non-zero. In every
		// other case it shows in parentheses: a step-1 entry named "X" shows "(X)".
		if ((ticketsType.getStep() == 2 && ticketsType.getType() != 0)
				||ticketsType.getStep() == 3) {
			holder.typeTV.setText("");
		} else {
			holder.typeTV.setText("("+ticketsType.getTypeName()+")");
		}
		holder.dateTV.setText(ticketsType.getDate());
		// Both lines are reset to light blue before the type branches. A type outside the three
		// branches keeps this colour, while its text colour, icon and layout params stay as the
		// view last had them.
		holder.topLineTV.setBackgroundColor(0XFF92D5ED);
		holder.downLine.setBackgroundColor(0XFF92D5ED);
		// New params are built on each call. The 18 passed to setMargins is in pixels, so the
		// doing and unknown steps are pushed down 18 px, while success and failure get no margin.
		LinearLayout.LayoutParams topMarginParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		topMarginParams.setMargins(0, 18, 0, 0);
		LinearLayout.LayoutParams noMarginParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		noMarginParams.setMargins(0, 0, 0, 0);
		// Success and failure share the same dark title and completed icon and keep both lines
		// light blue.
		if (ticketsType.getType() == TicketOrder.TicketOrderStatus.SUCCESS.code ||
				ticketsType.getType() == TicketOrder.TicketOrderStatus.FAILURE.code) {
			holder.titleTV.setTextColor(0XFF1A1A1A);
			holder.topLineTV.setBackgroundColor(0XFF92D5ED);
			holder.downLine.setBackgroundColor(0XFF92D5ED);
			holder.typeTV.setTextColor(0XFF666666);
			holder.imageIV.setImageResource(R.drawable.icon_type_success);
			holder.titleLayout.setLayoutParams(noMarginParams);
		} else if (ticketsType.getType() == TicketOrder.TicketOrderStatus.DOING.code) {
			holder.titleTV.setTextColor(0XFF10B5EF);
			holder.typeTV.setTextColor(0XFF10B5EF);
			holder.topLineTV.setBackgroundColor(0XFF92D5ED);
			// A step in progress has a grey line below it, marking the steps not yet reached.
			holder.downLine.setBackgroundColor(0XFF999999);
			holder.imageIV.setImageResource(R.drawable.icon_type_in);
			holder.titleLayout.setLayoutParams(topMarginParams);
		} else if (ticketsType.getType() == TicketOrder.TicketOrderStatus.UNKNOW.code) {
			holder.titleTV.setTextColor(0XFF999999);
			holder.typeTV.setTextColor(0XFF999999);
			holder.topLineTV.setBackgroundColor(0XFF999999);
			holder.downLine.setBackgroundColor(0XFF999999);
			holder.imageIV.setImageResource(R.drawable.icon_type_not_carried_out);
			holder.titleLayout.setLayoutParams(topMarginParams);
		}
		// Runs after the type branches so it overrides their line colours: step 0 has nothing
		// above it and step 3 nothing below it.
		if (ticketsType.getStep() == 0) {
			holder.topLineTV.setBackgroundColor(Color.TRANSPARENT);
		} else if (ticketsType.getStep() == 3) {
			holder.downLine.setBackgroundColor(Color.TRANSPARENT);
		}
		return convertView;
	}

}
