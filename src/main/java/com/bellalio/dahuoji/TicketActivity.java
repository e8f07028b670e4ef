/*
 * Lists the signed-in user's ticket orders in a pull-to-refresh list and opens an order's detail
 * screen on tap. getTicketList is the single load path: onCreate calls it with a progress dialog,
 * while pull-to-refresh and the "EventTicketRefresh" bus event call it without one. The POST
 * response is parsed with Gson into TicketOrderModel and passed to updateList, which switches
 * between the list and an empty-state message on the UI thread. The activity stays registered on
 * EventBus from onCreate until onDestroy.
 */
package com.bellalio.dahuoji;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.bellalio.dahuoji.adapter.TicketAdapter;
import com.bellalio.dahuoji.entity.TicketOrder;
import com.bellalio.dahuoji.entity.User;
import com.bellalio.dahuoji.model.TicketOrderModel;
import com.bellalio.utils.CheckSum;
import com.bellalio.utils.OkHttpUtil;
import com.bellalio.utils.Utils;
import com.bellalio.view.MyActivity;
import com.bellalio.view.NavigationBar;
import com.bellalio.view.listview.XListView;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;

/**
 * @Description: 我的订单列表
 */

public class TicketActivity extends MyActivity implements
		AdapterView.OnItemClickListener, XListView.IXListViewListener,
		View.OnClickListener {

	private static final String TICKET_LIST = "https://tickets.example/api/getOrderList";
	private XListView listView;
	private TicketAdapter ticketAdapter;
	private ArrayList<TicketOrder> ticketOrderList;
	private TextView prompt_msg;

	/**
	 * Intent extra key under which the order id is passed to TicketsDetailActivity.
	 */
	public static final String KEY_ID = "id";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ticket_list);
		prompt_msg = (TextView) findViewById(R.id.prompt_msg);
		ticketOrderList = new ArrayList<TicketOrder>();
		ticketAdapter = new TicketAdapter(TicketActivity.this, ticketOrderList);
		listView = (XListView) findViewById(R.id.listView);
		listView.setAdapter(ticketAdapter);
		listView.setOnItemClickListener(this);
		listView.setXListViewListener(this);

		NavigationBar navigationBar = (NavigationBar) findViewById(R.id.navigation_bar);
		navigationBar.setActionListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TicketActivity.this,
						TicketMonitorActivity.class);
				startActivity(intent);
			}
		});

		getTicketList(true);
		EventBus.getDefault().register(this);
	}

	/**
	 * Multiplies by the display density and truncates; for example, 8 dp at density 2.0 gives 16
	 * px.
	 */
	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}

	/**
	 * Delivered on the main thread, so it can call getTicketList directly; it reloads without a
	 * dialog so a background refresh does not block the screen.
	 */
	@Subscriber(mode = ThreadMode.MAIN, tag = "EventTicketRefresh")
	public void onEventBus4Refresh(Object object) {
		getTicketList(false);
		Log.i("onEventBus4Refresh", "Done");
	}

	private void getTicketList(boolean showDialog) {
		// Fires an independent request first; its result is only logged and nothing in the list
		// depends on it.
		getTravelTest();
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// With no active or available network, the method returns before any request is made, and
		// the list keeps its current contents.
		if (networkInfo == null || !networkInfo.isAvailable()) {
			showToast("无法链接到服务器，请检查网络！");
			return;
		}
		if (showDialog) {
			showDialog("努力加载中…");
		}
		User user = User.getUser(TicketActivity.this);
		OkHttpUtil.RequestParams param = new OkHttpUtil.RequestParams();
		// uid identifies the user, and token and check come from one generateCheckSum call, so the
		// two must be sent as a pair.
		param.put("uid", user.getId());
		CheckSum sum = Utils.generateCheckSum();
		param.put("token", sum.getToken());
		param.put("check", sum.getCheck());

		OkHttpUtil.post(TICKET_LIST, param, new com.squareup.okhttp.Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				updateList(null);
				dimissDialog();
			}

			@Override
			public void onResponse(Response response) throws IOException {
				if (response.isSuccessful()) {
					String result = response.body().string();
					Log.e("TICKET_LIST_URL", result);
					Gson gson = new Gson();
					TicketOrderModel ticketOrderModel = null;
					// Malformed JSON is swallowed and leaves the model null, which shows the
					// empty-state message instead of crashing.
					try {
						ticketOrderModel = gson.fromJson(result,
								TicketOrderModel.class);
					} catch (JsonSyntaxException e) {
					}
					updateList(ticketOrderModel != null ? ticketOrderModel.data : null);
				} else {
					updateList(null);
				}
				// dimissDialog runs on every response path, and onFailure calls it too, so the
				// loading dialog from the first load is always dismissed.
				dimissDialog();
			}
		});
	}

	/**
	 * Posts to the UI thread so it can be called from the HTTP callback. The list is cleared on
	 * every call, so null or an empty list both show prompt_msg and hide the list. Both the
	 * refresh and load-more indicators are stopped either way.
	 */
	private void updateList(final ArrayList<TicketOrder> data) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ticketOrderList.clear();
				if (data != null && data.size() > 0) {
					ticketOrderList.addAll(data);
					listView.setVisibility(View.VISIBLE);
					prompt_msg.setVisibility(View.GONE);
				} else {
					listView.setVisibility(View.GONE);
					prompt_msg.setVisibility(View.VISIBLE);
				}
				ticketAdapter.notifyDataSetChanged();
				listView.stopLoadMore();
				listView.stopRefresh();

			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The item is read through the adapter the list view actually holds, so the position stays
		// in that adapter's own numbering. Orders without an id are ignored.
		TicketOrder order = (TicketOrder) parent.getAdapter().getItem(position);
		if (order != null && !TextUtils.isEmpty(order.id)) {
			gotoTicketDetail(order.id);
		}

	}

	private void gotoTicketDetail(String id) {
		Intent intent = new Intent(TicketActivity.this,
				TicketsDetailActivity.class);
		intent.putExtra(KEY_ID, id);
		startActivity(intent);
		// The custom transition must be applied right after startActivity to take effect for this
		// launch.
		overridePendingTransition(R.anim.forward_enter, R.anim.forward_out);
	}

	@Override
	public void onRefresh() {
		getTicketList(false);
	}

	@Override
	public void onLoadMore() {

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onClick(View v) {
		v.getId();

	}

	private void getTravelTest() {
		// Sends only the checksum pair; the response is logged, and a failure is logged only when
		// an exception is present.
		String myurl = "https://beta.example/Api/Travelroute/index/";
		User.getUser(TicketActivity.this);
		OkHttpUtil.RequestParams param = new OkHttpUtil.RequestParams();
		CheckSum sum = Utils.generateCheckSum();
		param.put("token", sum.getToken());
		param.put("check", sum.getCheck());
		OkHttpUtil.post(myurl, param, new com.squareup.okhttp.Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				if (null != e)
					Log.i("postAsyn onError", String.valueOf(e.getMessage()));
			}

			@Override
			public void onResponse(Response response) throws IOException {
				if (null != response) {
					Log.i("postAsyn onResponse", response.toString());
					if (response.isSuccessful()) {
						String result = response.body().string();
						Log.e("postAsyn onResponse result", result);
					}
				}
			}

		});
	}
}
