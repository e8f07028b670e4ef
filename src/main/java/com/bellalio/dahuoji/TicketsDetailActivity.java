/*
 * Shows one ticket-grabbing order and lets the user cancel it, pay for it, buy seats on its train,
 * resubmit it or delete it. onCreate reads the order id from the intent, builds the passenger list
 * with a hidden four-step progress footer, and fetches the detail from the server. Each answer is
 * parsed with Gson, and its data replaces the shared ticketOrder and ticketId. It then fills the
 * passenger list, the footer and the button bars on the UI thread. Pull-to-refresh, the
 * "EventTicketDetailRefresh" bus tag, a clicked push notification and a successful cancel or
 * resubmit all load the detail again. Cancel, resubmit and delete post "EventTicketRefresh" so
 * other subscribers can reload.
 */
package com.bellalio.dahuoji;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.bellalio.dahuoji.adapter.TicketsPassengerAdapter;
import com.bellalio.dahuoji.entity.Passenger;
import com.bellalio.dahuoji.entity.TicketOrder;
import com.bellalio.dahuoji.entity.User;
import com.bellalio.dahuoji.model.BaseModel;
import com.bellalio.dahuoji.model.TicketOrderDetailModel;
import com.bellalio.dahuoji.sms.DateUtil;
import com.bellalio.utils.CheckSum;
import com.bellalio.utils.OkHttpUtil;
import com.bellalio.utils.SharedPreferencesUtils;
import com.bellalio.utils.Utils;
import com.bellalio.utils.http.Request12306Client;
import com.bellalio.view.MyActivity;
import com.bellalio.view.NavigationBar;
import com.bellalio.view.listview.XListView;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.timessquare.ToastView;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;

public class TicketsDetailActivity extends MyActivity implements XListView.IXListViewListener,View.OnClickListener{

	/**
	 * Request code passed to gotoLogin and matched in onActivityResult, so a successful login
	 * continues to MyOrdersActivity.
	 */
	private static final int RETURN_MYORDER = 1552;
	private static final String RESUBMIT_URL = "https://piao.trainapp.example/api/getResubmit";//继续抢票（提交到抢票服务器）
	private static final String REMOVE_URL = "https://piao.trainapp.example/api/removeOrder";//取消抢票（将抢票订单从抢票服务器中删除）
	private static final String DETAIL_URL = "https://piao.trainapp.example/api/getOrderDetail";//获取订单详情数据
	private NavigationBar navigationBar;
	private XListView passenger_listview;
	private TicketsPassengerAdapter passengerAdapter;
	/**
	 * Id that cancel, resubmit and refresh send; it starts as the intent extra "id" and is
	 * replaced by each loaded order's id and by the id a resubmit returns.
	 */
	private String ticketId;
	private ArrayList<Passenger> passengerList;
	private LinearLayout operate_layout;
	/**
	 * Last order parsed from a detail response; it stays null until one arrives, and footer
	 * rendering, the button bars and the cancel and buy clicks do nothing while it is null.
	 */
	private TicketOrder ticketOrder;
	public static final String DELETE_URL = "https://piao.trainapp.example/api/delOrder";//删除抢票订单
	private LinearLayout canel_buy_layout;
	private TextView cancel_ticket;
	private TextView buy_ticket;
	private TextView add_ticket;
	private TextView resumit_ticket;
	/**
	 * Created on each buy click to hold the search info written for the next screen.
	 */
	private SharedPreferencesUtils sp;
	
	/**
	 * Footer inflated once in addFootView and hidden until an order arrives; its step views are
	 * kept in the fields below so initFooterData can restyle them on every refresh without looking
	 * them up again.
	 */
	private View footView;
	private View step1_down_line;
	private View step2_down_line;
	private View step3_down_line;
	private TextView step1;
	private TextView step2;
	private TextView step3;
	private TextView step4;
	
	private TextView status1;
	private TextView status2;
	private TextView status3;
	private TextView status4;
	
	private TextView date1;
	private TextView date2;
	private TextView date3;
	private TextView date4;
	
	private ImageView step1_iv_image;
	private ImageView step2_iv_image;
	private ImageView step3_iv_image;
	private ImageView step4_iv_image;
	
	private ProgressBar step1_progress;
	private ProgressBar step2_progress;
	private ProgressBar step3_progress;
	private ProgressBar step4_progress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ticket_detail);
		ticketId = getIntent().getStringExtra("id");
		initView();
		getTicketDetail(ticketId,true);
		EventBus.getDefault().register(this);
	}
	
	private void initView(){
		navigationBar = (NavigationBar)findViewById(R.id.navigation_bar);
		navigationBar.setActionListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reads the field at click time, so it deletes whichever order was loaded last; a
				// null order is ignored inside doDeleteTicket.
				doDeleteTicket(ticketOrder);
			}
		});
		canel_buy_layout = (LinearLayout)findViewById(R.id.canel_buy_layout);
		cancel_ticket = (TextView)findViewById(R.id.cancel_ticket);
		buy_ticket = (TextView)findViewById(R.id.buy_ticket);
		cancel_ticket.setOnClickListener(this);
		buy_ticket.setOnClickListener(this);
		operate_layout = (LinearLayout)findViewById(R.id.operate_layout);
		add_ticket = (TextView)findViewById(R.id.add_ticket);
		resumit_ticket = (TextView)findViewById(R.id.resumit_ticket);
		add_ticket.setOnClickListener(this);
		resumit_ticket.setOnClickListener(this);
		passenger_listview = (XListView)findViewById(R.id.passenger_listview);
		passengerList =  new ArrayList<Passenger>();
		// The footer is added before setAdapter, since ListView on older Android versions accepts
		// footer views only before an adapter is set.
		addFootView(passenger_listview);
		
		// The adapter shares passengerList, and initTicketOrderData refills this same list in
		// place, so the field must not be reassigned.
		passengerAdapter = new TicketsPassengerAdapter(this,passengerList);
		passenger_listview.setAdapter(passengerAdapter);
		passenger_listview.setXListViewListener(this);
	}
	
	
	
	/**
	 * Inflated with no parent and set to GONE; step 4 has no down line because it is the last row.
	 */
	private void addFootView(XListView passenger_listview) {
		if(passenger_listview!=null){
			footView = getLayoutInflater().inflate(R.layout.item_ticket_detail_footer, null);
			footView.setVisibility(View.GONE);
			step1_down_line = footView.findViewById(R.id.step1_down_line);
			step1_iv_image = (ImageView) footView.findViewById(R.id.step1_iv_image);
			step1 = (TextView)footView.findViewById(R.id.step1);
			status1 = (TextView)footView.findViewById(R.id.status1);
			date1 = (TextView)footView.findViewById(R.id.date1);
			step1_progress = (ProgressBar) footView.findViewById(R.id.step1_progress);
			
			step2_down_line = footView.findViewById(R.id.step2_down_line);
			step2_iv_image = (ImageView) footView.findViewById(R.id.step2_iv_image);
			step2 = (TextView)footView.findViewById(R.id.step2);
			status2 = (TextView)footView.findViewById(R.id.status2);
			date2 = (TextView)footView.findViewById(R.id.date2);
			step2_progress = (ProgressBar) footView.findViewById(R.id.step2_progress);
			
			step3_down_line = footView.findViewById(R.id.step3_down_line);
			step3_iv_image = (ImageView) footView.findViewById(R.id.step3_iv_image);
			step3 = (TextView)footView.findViewById(R.id.step3);
			status3 = (TextView)footView.findViewById(R.id.status3);
			date3 = (TextView)footView.findViewById(R.id.date3);
			step3_progress = (ProgressBar) footView.findViewById(R.id.step3_progress);
			
			step4_iv_image = (ImageView) footView.findViewById(R.id.step4_iv_image);
			step4 = (TextView)footView.findViewById(R.id.step4);
			status4 = (TextView)footView.findViewById(R.id.status4);
			date4 = (TextView)footView.findViewById(R.id.date4);
			step4_progress = (ProgressBar) footView.findViewById(R.id.step4_progress);
			
			passenger_listview.addFooterView(footView);
		}
	}
	
	/**
	 * Each of the four rows gets a title, a time (state_time to state3_time), an icon and colors.
	 * Each row first resets to the default colors with its progress hidden, because the same views
	 * are restyled on every refresh. The line above a row is colored by that row's branch.
	 * Example: with state 2, state1 0 and status 1, row 1 shows done, row 2 shows a spinner in the
	 * theme color, and step1_down_line gets the active color.
	 */
	private void initFooterData(){
		if(ticketOrder!=null){
			footView.setVisibility(View.VISIBLE);
			step1.setText("订单提交");
			date1.setText(ticketOrder.state_time);
			
			step2.setText("开始抢票");
			date2.setText(ticketOrder.state1_time);
			
			
			step3.setText("抢票监控");
			date3.setText(ticketOrder.state2_time);
			
			step4.setText("");
			date4.setText(ticketOrder.state3_time);
			
			
			if(ticketOrder!=null){
				step1.setTextColor(getResources().getColor(R.color.ticket_step));
				status1.setTextColor(getResources().getColor(R.color.ticket_step_status));
				// Row 1 counts as complete only when state is 2; any other value shows it as
				// running with a spinner.
				if(ticketOrder.state==2){
					status1.setText("(已完成)");
					step1_iv_image.setImageResource(R.drawable.icon_type_success);
					step1_progress.setVisibility(View.INVISIBLE);
				}else{
					status1.setText("(正在执行)");
					step1_iv_image.setImageResource(R.drawable.icon_type_not_carried_out);
					step1_progress.setVisibility(View.VISIBLE);
					step1.setTextColor(getResources().getColor(R.color.theme_color));
					status1.setTextColor(getResources().getColor(R.color.theme_color));
				}
				
				
				
				
				step2.setTextColor(getResources().getColor(R.color.ticket_step));
				status2.setTextColor(getResources().getColor(R.color.ticket_step_status));
				step2_progress.setVisibility(View.INVISIBLE);
				// A state1 of 1 puts a spinner in place of the icon, and 2 marks the row done. Any
				// other value is pending, but the row is still drawn as active when step 1 is done
				// and status is neither 3 nor 4.
				if(ticketOrder.state1==1){//开始抢票
					status2.setText("(正在执行)");
					step2_iv_image.setImageResource(R.drawable.icon_type_in);
					step1_down_line.setBackgroundColor(0xff10B5EF);
					
					step2_progress.setVisibility(View.VISIBLE);
					step2_iv_image.setVisibility(View.INVISIBLE);
					
					step2.setTextColor(getResources().getColor(R.color.theme_color));
					status2.setTextColor(getResources().getColor(R.color.theme_color));
				}else if(ticketOrder.state1==2){//开始抢票进行到完成状态
					status2.setText("(已完成)");
					step2_iv_image.setImageResource(R.drawable.icon_type_success);
					step1_down_line.setBackgroundColor(0xff92D5ED);
					step2_iv_image.setVisibility(View.VISIBLE);
				}else{
					status2.setText("(待开始)");
					step2_iv_image.setImageResource(R.drawable.icon_type_not_carried_out);
					step2_iv_image.setVisibility(View.VISIBLE);
					
					if(ticketOrder.state==2&&ticketOrder.status!=3&&ticketOrder.status!=4){
						step2_iv_image.setVisibility(View.INVISIBLE);
						step2_progress.setVisibility(View.VISIBLE);
						step1_down_line.setBackgroundColor(0xff10B5EF);
						
						
						step2.setTextColor(getResources().getColor(R.color.theme_color));
						status2.setTextColor(getResources().getColor(R.color.theme_color));
					}else{
						step1_down_line.setBackgroundColor(0xff999999);
					}
				}
				
				
				
				
				
				step3.setTextColor(getResources().getColor(R.color.ticket_step));
				status3.setTextColor(getResources().getColor(R.color.ticket_step_status));
				step3_progress.setVisibility(View.INVISIBLE);
				// While monitoring, the status text comes straight from state2_msg. When
				// state2_status is 1 the bar switches to cancel only, but initOperateStatus runs
				// right after and sets buy_ticket again for UNKNOW and DOING.
				if(ticketOrder.state2==1){
					step3.setText("正在监控");
					status3.setText("("+ticketOrder.state2_msg+")");
					if(ticketOrder.state2_status==1){//查询列车
						operate_layout.setVisibility(View.GONE);
						canel_buy_layout.setVisibility(View.VISIBLE);
						buy_ticket.setVisibility(View.GONE);
						cancel_ticket.setVisibility(View.VISIBLE);
						cancel_ticket.setText("取消抢票");
						cancel_ticket.setBackgroundColor(getResources().getColor(R.color.cancel_color));
					}
					step3_iv_image.setImageResource(R.drawable.icon_type_in);
					step2_down_line.setBackgroundColor(0xff10B5EF);
					
					step3.setTextColor(getResources().getColor(R.color.theme_color));
					status3.setTextColor(getResources().getColor(R.color.theme_color));
					
					step3_iv_image.setVisibility(View.INVISIBLE);
					step3_progress.setVisibility(View.VISIBLE);
				}else if(ticketOrder.state2==2){
					status3.setText("(已完成)");
					step3_iv_image.setImageResource(R.drawable.icon_type_success);
					step2_down_line.setBackgroundColor(0xff92D5ED);
				}else{
					status3.setText("(待开始)");
					step3_iv_image.setImageResource(R.drawable.icon_type_not_carried_out);
					if(ticketOrder.state1==2&&ticketOrder.status!=3&&ticketOrder.status!=4){
						step3_iv_image.setVisibility(View.INVISIBLE);
						step3_progress.setVisibility(View.VISIBLE);
						
						step2_down_line.setBackgroundColor(0xff10B5EF);
						
						step3.setTextColor(getResources().getColor(R.color.theme_color));
						status3.setTextColor(getResources().getColor(R.color.theme_color));
					}else{
						step2_down_line.setBackgroundColor(0xff999999);
					}
				}
				
				step4.setTextColor(getResources().getColor(R.color.ticket_step));
				status4.setTextColor(getResources().getColor(R.color.ticket_step_status));
				step4_progress.setVisibility(View.INVISIBLE);
				// A state3 of 2 or 3 gives a final text. Otherwise the row is pending, and it is
				// drawn active once state2 is 2 and status is neither 3 nor 4.
				if(ticketOrder.state3==2){
					step4.setText("抢票成功，前往支付");
					status4.setText("");
					step4_iv_image.setImageResource(R.drawable.icon_type_success);
					step3_down_line.setBackgroundColor(0xff92D5ED);
				}else if(ticketOrder.state3==3){
					step4.setText("抢票失败，点击继续");
					status4.setText("");
					step4_iv_image.setImageResource(R.drawable.icon_type_success);
					step3_down_line.setBackgroundColor(0xff92D5ED);
				}else{
					step4.setText("完成抢票");
					status4.setText("(待开始)");
					step4_iv_image.setImageResource(R.drawable.icon_type_not_carried_out);
					if(ticketOrder.state2==2&&ticketOrder.status!=3&&ticketOrder.status!=4){
						step4_iv_image.setVisibility(View.INVISIBLE);
						step4_progress.setVisibility(View.VISIBLE);
						step3_down_line.setBackgroundColor(0xff10B5EF);
						step4.setTextColor(getResources().getColor(R.color.theme_color));
						status4.setTextColor(getResources().getColor(R.color.theme_color));
					}else{
						step3_down_line.setBackgroundColor(0xff999999);
					}
				}
			}
		}
		
	}
	
	/**
	 * Chooses between two button bars: canel_buy_layout (cancel or pay, plus an optional buy) and
	 * operate_layout (add and resubmit). A status matching none of the four branches leaves both
	 * bars as they were.
	 */
	private void initOperateStatus(){
		if(ticketOrder!=null){
			if(ticketOrder.status==TicketOrder.TicketOrderStatus.UNKNOW.code||ticketOrder.status==TicketOrder.TicketOrderStatus.DOING.code){
				operate_layout.setVisibility(View.GONE);
				canel_buy_layout.setVisibility(View.VISIBLE);
				// Buying is offered only while state2_status is 1.
				if(ticketOrder.state2_status==1){//查询列车
					buy_ticket.setVisibility(View.VISIBLE);
				}else{
					buy_ticket.setVisibility(View.GONE);
				}
				cancel_ticket.setVisibility(View.VISIBLE);
				cancel_ticket.setText("取消抢票");
				cancel_ticket.setBackgroundColor(getResources().getColor(R.color.cancel_color));
			}else if(ticketOrder.status==TicketOrder.TicketOrderStatus.SUCCESS.code){
				operate_layout.setVisibility(View.GONE);
				canel_buy_layout.setVisibility(View.VISIBLE);
				buy_ticket.setVisibility(View.GONE);
				cancel_ticket.setVisibility(View.VISIBLE);
				// On success, the cancel button becomes the pay button; onClick branches on status
				// to send it to doPageToMyOrder instead of cancelling.
				cancel_ticket.setText("抢票成功，前往支付");
				cancel_ticket.setBackgroundColor(getResources().getColor(R.color.success_color));
			}else if(ticketOrder.status==TicketOrder.TicketOrderStatus.CANCEL.code){
				operate_layout.setVisibility(View.VISIBLE);
				canel_buy_layout.setVisibility(View.GONE);
			}else if(ticketOrder.status==TicketOrder.TicketOrderStatus.FAILURE.code){
				operate_layout.setVisibility(View.VISIBLE);
				canel_buy_layout.setVisibility(View.GONE);
			}
			
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps the new intent, so getIntent returns it from now on.
		setIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Push clicks carry custom JSON whose "data" field is itself a JSON string holding "id".
		// Any exception, including a missing integer "type", is swallowed, so a malformed payload
		// just skips the reload.
		XGPushClickedResult notifiShowedRlt = XGPushManager.onActivityStarted(this);
		if (notifiShowedRlt!=null && !TextUtils.isEmpty(notifiShowedRlt.getCustomContent())) {
			try {
				JSONObject obj = new JSONObject(notifiShowedRlt.getCustomContent());
				obj.getInt("type");
				JSONObject object = new JSONObject(obj.getString("data"));
				// This local shadows the field; the field changes only when the detail response
				// arrives.
				String ticketId = object.getString("id");
				getTicketDetail(ticketId,true);
			} catch (Exception e) {
			}
		}
	}
	
    @Override
    protected void onPause() {
    	super.onPause();
    	// Paired with XGPushManager.onActivityStarted in onResume.
    	XGPushManager.onActivityStoped(this);
    	
    }
	
	/**
	 * Delivered on the main thread; reloads silently, without the loading dialog.
	 */
	@Subscriber(mode = ThreadMode.MAIN, tag = "EventTicketDetailRefresh")
	public  void onEventBus4Refresh(String ticketId) {
		getTicketDetail(ticketId,false);
		Log.i("EventTicketDetailRefresh", "Done");
    }
	

	
	/**
	 * 获取抢票订单的详情信息
	 */
	private void getTicketDetail(String ticketId,boolean isShowDialoig){
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isAvailable()) {
			if(!TextUtils.isEmpty(ticketId)){
				if(isShowDialoig){
					showDialog("正在加载...");
				}
				CheckSum checkSum = Utils.generateCheckSum();
				OkHttpUtil.RequestParams params = new OkHttpUtil.RequestParams();
				params.put("id", ticketId);
				params.put("token", checkSum.getToken());
				params.put("check", checkSum.getCheck());
				OkHttpUtil.post(DETAIL_URL, params, new Callback() {
					
					@Override
					public void onResponse(Response response) throws IOException {
						if (response.isSuccessful()) {
							String result = response.body().string();
							Log.e("DETAIL_URL ", result);
							Gson gson = new Gson();
							TicketOrderDetailModel orderDetailModel = null;
							try {
								orderDetailModel = gson.fromJson(result, TicketOrderDetailModel.class);
							} catch (JsonSyntaxException e) {
								// an answer that is not JSON leaves no model
							}
							// A null model leaves the previous ticketOrder and screen unchanged.
							// Gson gives null for an empty body, and the catch gives null for text
							// that is not JSON.
							if (orderDetailModel != null) {
								ticketOrder = orderDetailModel.data;
								// The server's id is adopted, so later cancel, resubmit and
								// refresh act on this order.
								if (ticketOrder != null) TicketsDetailActivity.this.ticketId = ticketOrder.id;
								initTicketOrderData(orderDetailModel.data);
							}
						}
						// Runs whether or not parsing worked, so the refresh spinner and dialog
						// always end; the dialog is dismissed even when none was shown.
						doStopXlistViewRefresh();
						dimissDialog();
					}
					
					@Override
					public void onFailure(Request request, IOException e) {
						Log.i("onFailure", String.valueOf(e.getMessage()));
						doStopXlistViewRefresh();
						dimissDialog();
					}
				});
			}
		}else{
			showToast("无法链接到服务器，请检查网络！");
		}
	}
	
	/**
	 * Posted to the UI thread because it is called from network callbacks.
	 */
	private void doStopXlistViewRefresh(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				passenger_listview.stopRefresh();
				passenger_listview.stopLoadMore();
			}
		});
	}
	
	/**
	 * Its parameter shadows the field. Passengers are replaced only when the list is non-empty, so
	 * an order without passengers keeps the previous rows. initOperateStatus must run after
	 * initFooterData, since it overrides the buttons the footer set.
	 */
	private void initTicketOrderData(final TicketOrder ticketOrder){
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(ticketOrder!=null){
					passengerAdapter.setTicketOrder(ticketOrder);
					if(ticketOrder.passengers!=null&&ticketOrder.passengers.size()>0){
						passengerList.clear();
						passengerList.addAll(ticketOrder.passengers);
						passengerAdapter.notifyDataSetChanged();
					}
					initFooterData();
					initOperateStatus();
				}
			}
		});
	}
	
	//取消抢票
	private void doRemoveTicket(){
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isAvailable()) {
			CheckSum checkSum = Utils.generateCheckSum();
			OkHttpUtil.RequestParams params = new OkHttpUtil.RequestParams();
			params.put("id", ticketId);
			params.put("token", checkSum.getToken());
			params.put("check", checkSum.getCheck());
			showDialog("正在取消...");
			OkHttpUtil.post(REMOVE_URL, params, new Callback() {
				
				@Override
				public void onResponse(Response response) throws IOException {
					if (response.isSuccessful()) {
						String result = response.body().string();
						Log.i("REMOVE_URL resut:", result);
						Gson gson = new Gson();
						BaseModel baseModel = null;
						try {
							baseModel = gson.fromJson(result, BaseModel.class);
						} catch (JsonSyntaxException e) {
							// an answer that is not JSON leaves no model
						}
						if(baseModel!=null&&baseModel.success){
							getTicketDetail(ticketId,false);
							
							EventBus.getDefault().post(new Object(),"EventTicketRefresh");
						}
						dimissDialog();
						if(baseModel!=null){
							showToast(baseModel.msg);
						}
					}else{
						dimissDialog();
						showToast("取消抢票失败");
					}
				}
				
				@Override
				public void onFailure(Request request, IOException e) {
					dimissDialog();
					showToast("取消抢票失败");
				}
			});
		}else{
			showToast("无法链接到服务器，请检查网络！");
		}
		
	}
	
	//继续抢票
	private void doResumeTicket(){
		// Both dates get the same " 00:00:00" suffix, so only the calendar day is compared. A
		// positive DateCompare result is treated as a departure date that has passed, and no
		// request is sent.
		String cuDate = DateUtil.dateToStr(new Date(),DateUtil.YMR_SLASH) + " 00:00:00";
		long isBefore = DateUtil.DateCompare(cuDate, ticketOrder.date + " 00:00:00");
		if(isBefore>0){
			ToastView.toast(TicketsDetailActivity.this, "出发日期已过时", "s");
		}else{
			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isAvailable()) {
				CheckSum checkSum = Utils.generateCheckSum();
				OkHttpUtil.RequestParams params = new OkHttpUtil.RequestParams();
				params.put("id", ticketId);
				params.put("token", checkSum.getToken());
				params.put("check", checkSum.getCheck());
				showDialog("准备抢票...");
				OkHttpUtil.post(RESUBMIT_URL, params, new Callback() {
					
					@Override
					public void onResponse(Response response) throws IOException {
						if (response.isSuccessful()) {
							String result = response.body().string();
							Log.i("RESUBMIT_URL resut:", result);
							if(!TextUtils.isEmpty(result)){
								try {
									JSONObject jsonObject = new JSONObject(result);
									boolean status = jsonObject.optBoolean("success");
									// Posted for every JSON answer, successful or not.
									EventBus.getDefault().post(new Object(),"EventTicketRefresh");
									if(!status){
										showToast(jsonObject.optString("msg"));
									}else{
										// The server returns the resubmitted order's id in "data";
										// storing and loading it switches this screen to that
										// order. A missing "data" throws JSONException and shows
										// the failure toast.
										ticketId = jsonObject.getString("data");
										getTicketDetail(ticketId,false);
									}
								} catch (JSONException e) {
									showToast("继续抢票失败");
								}
							}else{
								showToast("继续抢票失败");
							}
						    dimissDialog();
						}else{
							dimissDialog();
							showToast("继续抢票失败");
						}
					}
					
					@Override
					public void onFailure(Request request, IOException e) {
						dimissDialog();
						showToast("继续抢票失败");
					}
				});
			}else{
				showToast("无法链接到服务器，请检查网络！");
			}
		}
	}
	
	/**
	 * The dialog stays up until the login check ends. A logged-in user goes straight to the
	 * orders; otherwise login opens with RETURN_MYORDER so the orders follow it.
	 */
	private void doPageToMyOrder(){
		showDialog("正在跳转...");
		Request12306Client.checkLogin(this, new Request12306Client.OnCheckListener() {
			@Override
			public void onFinish(boolean isLogin) {
				dimissDialog();
				if (isLogin) {
					gotoMyOrder();
				}else{
					gotoLogin(RETURN_MYORDER);
				}
			}
		});
	}
	
	private void gotoMyOrder(){
		Intent intent = new Intent(this,MyOrdersActivity.class);
		startActivity(intent);
	}
	
	private void gotoLogin(int requestCode){
		Intent intent = new Intent(this, Login12306Activity.class);
		intent.putExtra("key_bind_account",true);
		// The result returns to onActivityResult under the given request code.
		startActivityForResult(intent, requestCode);
	}
	
	@Override
	public void onClick(View v) {
		// cancel_ticket serves two roles, chosen by status: cancel while UNKNOW or DOING, pay when
		// SUCCESS, and nothing for other codes.
		switch (v.getId()) {
		case R.id.cancel_ticket:
			if(ticketOrder!=null){
				if(ticketOrder.status==TicketOrder.TicketOrderStatus.UNKNOW.code||
				ticketOrder.status==TicketOrder.TicketOrderStatus.DOING.code){
					doRemoveTicket();
				}else if(ticketOrder.status==TicketOrder.TicketOrderStatus.SUCCESS.code){
					doPageToMyOrder();
				}
			}
			
			break;
		case R.id.buy_ticket:
			// Needs a train number. The route, date and train go into the "APP_DATA" preferences
			// as "searchInfo" and "dataDate"; the intent itself carries only isPage2Main.
			if(ticketOrder!=null&&!TextUtils.isEmpty(ticketOrder.trainNo)){
				sp = new SharedPreferencesUtils(this, "APP_DATA");
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("DepartureCity", ticketOrder.startCode);
				map.put("DestinationCity", ticketOrder.endCode);
				map.put("DepartureCityName", ticketOrder.start);
				map.put("DestinationCityName", ticketOrder.end);
				map.put("DepartureMatch", "false");
				map.put("DestinationMatch", "false");
				map.put("TrainDate", ticketOrder.date);
				map.put("isSaveFilter", "false");
				map.put("train_no", ticketOrder.trainNo);
				map.put("qpTrainOrderPassenger", "");
				
				Date date = DateUtil.getDateFromChar(ticketOrder.date);
				// The departure date as epoch milliseconds, stored as a string.
				map.put("dataDateTime", date.getTime() + "");
				sp.setObject("searchInfo", map);
				sp.setObject("dataDate", date);
				
				Intent intent = new Intent(this, TicketSeatDetailActivity.class);//下单页面
				intent.putExtra("isPage2Main", false);
				startActivity(intent);
			}
			
			break;
		case R.id.add_ticket:
			Intent intent =  new Intent(this, TicketMonitorActivity.class);
			// CLEAR_TOP together with finish leaves the monitor screen on top without this detail
			// screen behind it.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			break;
		case R.id.resumit_ticket:
			doResumeTicket();
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_CANCELED counts as a completed login.
		if(resultCode!=RESULT_CANCELED){
			switch (requestCode) {
			case RETURN_MYORDER:
				gotoMyOrder();
				break;
			}
		}
	}

	/**
	 * Also sends the user's uid. A null order or empty id does nothing and shows no toast.
	 * "EventTicketRefresh" is posted on any HTTP success, even when the server reports failure.
	 * The toast starts as the failure text and is replaced by the server's msg, and the screen
	 * finishes only when success is true.
	 */
	private void doDeleteTicket(TicketOrder ticketOrder) {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isAvailable()) {
			if (ticketOrder != null && !TextUtils.isEmpty(ticketOrder.id)) {
				CheckSum checkSum = Utils.generateCheckSum();
				OkHttpUtil.RequestParams params = new OkHttpUtil.RequestParams();
				User user = User.getUser(this);
				params.put("id", ticketOrder.id);
				params.put("uid", user.getId());
				params.put("token", checkSum.getToken());
				params.put("check", checkSum.getCheck());
				showDialog("正在删除...");
				OkHttpUtil.post(DELETE_URL, params, new Callback() {

					@Override
					public void onResponse(Response response) throws IOException {
						String message = "删除抢票订单失败";
						
						BaseModel baseModel = null;
						if (response.isSuccessful()) {
							EventBus.getDefault().post(new Object(),"EventTicketRefresh");
							String result = response.body().string();
							Gson gson = new Gson();
							try {
								baseModel = gson.fromJson(result, BaseModel.class);
							} catch (JsonSyntaxException e) {
								// an answer that is not JSON leaves no model
							}
							if(baseModel!=null){
								if(baseModel.success){
									message = baseModel.msg;
								}else{
									message = baseModel.msg;
								}
							}
						}
						showToast(message);
						dimissDialog();
						if(baseModel!=null&&baseModel.success){
							finish();
						}
					}

					@Override
					public void onFailure(Request request, IOException e) {
						dimissDialog();
						showToast("删除抢票订单失败");
					}
				});
			}
		}else{
			showToast("无法链接到服务器，请检查网络！");
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the register call in onCreate, so the bus stops delivering refresh events to
		// this destroyed activity.
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onRefresh() {
		// Reloads the current ticketId without a dialog; the response callback stops the pull
		// spinner.
		getTicketDetail(ticketId,false);
	}

	@Override
	public void onLoadMore() {
		
	}
}
