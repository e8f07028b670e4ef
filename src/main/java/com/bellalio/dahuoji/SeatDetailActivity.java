/*
 * Shows train timetable details and seat availability for one journey in two WebViews that load
 * pages from HuoCheApplication.h5Url, under a header for moving between travel dates. The date,
 * departure and destination come from the "APP_DATA" preferences, and each date change writes back
 * into the stored "searchInfo" map and "dataDate" before the pages are told or reloaded. Pages
 * call native code through plugins on each WebView's client: RefreshPlugin ends pull-to-refresh
 * and routes to ticket monitoring or registration, and TimeLinePlugin opens a timetable sheet.
 * startRefreshTime links the refresh listener to RefreshPlugin.
 */
package com.bellalio.dahuoji;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.brivadex.web.CallBackFunction;
import com.brivadex.web.OGInvokeCommand;
import com.brivadex.web.OGPlugin;
import com.bellalio.dahuoji.entity.SortModel;
import com.bellalio.dahuoji.entity.User;
import com.bellalio.utils.ActivityManager;
import com.bellalio.utils.CommonPlugin;
import com.bellalio.utils.HuoCheApplication;
import com.bellalio.utils.MyWebViewClient;
import com.bellalio.utils.Share;
import com.bellalio.utils.SharedPreferencesUtils;
import com.bellalio.utils.TimeFormat;
import com.bellalio.utils.http.CookieManagerUtil;
import com.bellalio.view.ActionSheet;
import com.bellalio.view.DateSwitcherHeader;
import com.bellalio.view.MyActivity;
import com.bellalio.view.pullable.PullToRefreshLayout;
import com.bellalio.view.pullable.PullableWebView;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.simple.eventbus.EventBus;

public class SeatDetailActivity extends MyActivity implements View.OnClickListener,DateSwitcherHeader.OnDateChangedListener {

	/**
	 * Built on the first showTrainTime call and reused after that.
	 */
	private ActionSheet sheet;
	private DateSwitcherHeader header;
	private SharedPreferencesUtils sp;
	private HashMap<String, Object> seatDetailJson;
	/**
	 * Set when a pull-to-refresh starts; finishRefresh measures from it to keep the indicator up
	 * for at least 1000 ms.
	 */
	private long startRefreshTime = 0;
	private PullToRefreshLayout swipeLayout;
	/**
	 * Request code for RegisterActivity; onActivityResult checks the login state when that screen
	 * returns.
	 */
	public static final int REQUEST_ACCOUNT_LOGIN = 204;
	private String date;
	private PullableWebView seatWebview;
	private WebView ticketWebView;
	/**
	 * Kept as a field so the arrow handlers can send "dateChanged" to the timetable page.
	 */
	private MyWebViewClient client;
	private Share share = null;
	/**
	 * Read from "dataDate", then passed to the calendar and copied into the event posted on back.
	 */
	private Date nowSelectedDate;
	public Calendar begin;
	public int webviewContentWidth;
	

	@Override
	@SuppressLint("JavascriptInterface")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_seat_detail);
		ActivityManager.getInstance().pushActivity(this);
		onCreateDialog(this);
		findViewById(R.id.iv_seatdetail_back).setOnClickListener(this);
		header = (DateSwitcherHeader) findViewById(R.id.switcher_header);
		TextView tv_chufadi = (TextView) findViewById(R.id.tv_chufadi);
		TextView tv_mudidi = (TextView) findViewById(R.id.tv_mudidi);
		swipeLayout = (PullToRefreshLayout) findViewById(R.id.refresh_layout);
		ticketWebView=(WebView) findViewById(R.id.webview_ticket);
		seatWebview = (PullableWebView) findViewById(R.id.webview_seat);

		// The same map goes to the CommonPlugin of both WebViews.
		seatDetailJson = (HashMap<String, Object>) getIntent().getSerializableExtra("seatDetailJson");
		sp = new SharedPreferencesUtils(this,"APP_DATA");
		nowSelectedDate = sp.getObject("dataDate", Date.class);
		header.setDate(nowSelectedDate);
		header.setOnDateChangedListener(this);
		// getName is called directly on the result, so departure and destination must already be
		// stored.
		tv_chufadi.setText(sp.getObject("dataDeparture", SortModel.class).getName());
		tv_mudidi.setText(sp.getObject("dataDestination", SortModel.class).getName());

		seatWebview.enableRefresh(true);
		swipeLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {

			@Override
			public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
			}

			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				startRefreshTime = System.currentTimeMillis();
				// The seat page must call finishRefresh, or the indicator stays up.
				seatWebview.loadUrl(HuoCheApplication.h5Url+"/index.html#/seatList");
			}
		});
		// Cookies are synced before the client is attached and before the first load.
		CookieManagerUtil.syncCookie(ticketWebView);
		client = new MyWebViewClient(ticketWebView);
		CommonPlugin plugin = new CommonPlugin(this, seatDetailJson, ticketWebView);
		client.addPlugin(ticketWebView,plugin);
		// TimeLinePlugin is on the timetable WebView only, so only that page can open the
		// timetable sheet.
		TimeLinePlugin timeLinePlugin=new TimeLinePlugin();
		client.addPlugin(ticketWebView, timeLinePlugin);
		CookieManagerUtil.syncCookie(seatWebview);
		MyWebViewClient seatWebviewClient = new MyWebViewClient(seatWebview);
		// RefreshPlugin is on the seat WebView only, the one inside the pull-to-refresh layout.
		RefreshPlugin refreshPlugin = new RefreshPlugin();
		CommonPlugin commonPlugin = new CommonPlugin(this, seatDetailJson, seatWebview);
		seatWebviewClient.addPlugin(seatWebview, commonPlugin);
		seatWebviewClient.addPlugin(seatWebview, refreshPlugin);
		// Returning true consumes long presses on both WebViews, so the WebView's own long-press
		// handling does not run.
		View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		};
		ticketWebView.setWebViewClient(client);
		ticketWebView.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Runs on every progress report of the timetable page.
				showDialog("正在查看车次详情");
				super.onProgressChanged(view, newProgress);
			}
		});
		ticketWebView.setOnLongClickListener(longClickListener);
		ticketWebView.loadUrl(HuoCheApplication.h5Url + "/index.html#/trainTime");
		
		seatWebview.setWebViewClient(seatWebviewClient);
		seatWebview.setWebChromeClient(new WebChromeClient());
		seatWebview.setOnLongClickListener(longClickListener);
		seatWebview.loadUrl(HuoCheApplication.h5Url + "/index.html#/seatList");
		
		View view = findViewById(R.id.iv_ticket_share_icon);
		view.setOnClickListener(this);
		// The share icon has a click handler but starts out invisible.
		view.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 201 is the request code onDateClick uses for the calendar.
		if (requestCode == 201) {
			// data is null when the calendar closes without a choice, and then nothing changes.
			if (data != null) {
				nowSelectedDate = (Date) data.getSerializableExtra("date");
				this.sp.setObject("dataDate", nowSelectedDate);
				date = TimeFormat.yearMonthDay.format(nowSelectedDate);
				header.setDate(nowSelectedDate);
				// Both pages reload here, while the arrow handlers notify the timetable page
				// through a handler instead.
				ticketWebView.reload();
				seatWebview.reload();
				// This local sp hides the field but opens the same "APP_DATA" file; the map is
				// read, edited and written back whole.
				SharedPreferencesUtils sp = new SharedPreferencesUtils(this,"APP_DATA");
				HashMap<String, Object> map = sp.getObject("searchInfo",	HashMap.class);
				map.put("Week", TimeFormat.weekday.format(nowSelectedDate));
				map.put("TrainDate", date);
				map.put("dataDateTime", nowSelectedDate.getTime() + "");
				sp.setObject("searchInfo", map);
				sp.setObject("dataDate", nowSelectedDate);
			}
		} else if (requestCode == REQUEST_ACCOUNT_LOGIN) {
			// Opens ticket monitoring only if registration left the user logged in; otherwise
			// nothing happens.
			User user = User.getUser(this);
			if(user.isLogin()){
				Intent intent = new Intent(this, TicketMonitorActivity.class);
				intent.putExtra("KEY_FROM_SEARDETAIL", true);
				startActivity(intent);
			}
		}
	}

	@Override
	public void onPreviousClick(View v, Date date) {
		nowSelectedDate = date;
		this.date = TimeFormat.yearMonthDay.format(date);
		SharedPreferencesUtils sp = new SharedPreferencesUtils(SeatDetailActivity.this,"APP_DATA");
		HashMap<String, Object> map = sp.getObject("searchInfo",HashMap.class);
		map.put("TrainDate", this.date);
		map.put("Week", TimeFormat.weekday.format(date));
		map.put("dataDateTime", nowSelectedDate.getTime() + "");
		sp.setObject("searchInfo", map);
		sp.setObject("dataDate", date);
		client.callHandler("dateChanged", "-1", null);
		seatWebview.reload();
	}

	@Override
	public void onNextClick(View v, Date date) {
		nowSelectedDate = date;
		this.date = TimeFormat.yearMonthDay.format(date);
		SharedPreferencesUtils sp = new SharedPreferencesUtils(this,"APP_DATA");
		HashMap<String, Object> map = sp.getObject("searchInfo",HashMap.class);
		map.put("TrainDate", this.date);
		map.put("Week", TimeFormat.weekday.format(date));
		map.put("dataDateTime", nowSelectedDate.getTime() + "");
		sp.setObject("searchInfo", map);
		sp.setObject("dataDate", date);
		client.callHandler("dateChanged", "1", null);
		seatWebview.reload();
	}

	@Override
	public void onDateClick(View v) {
		Intent intent = new Intent(this, CalendarActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("date", nowSelectedDate);
		intent.putExtras(bundle);
		startActivityForResult(intent, 201);
		overridePendingTransition(R.anim.push_bottom_in, 0);
	}
	
	@SuppressLint("NewApi") @Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_seatdetail_back:
			TrainListActivity.MyEvent event = new TrainListActivity.MyEvent();
			// A copy is posted, so the receiver does not share this activity's Date object.
			event.date = new Date(nowSelectedDate.getTime());
			EventBus.getDefault().post(event);
			onBackPressed();
			break;
		case R.id.iv_ticket_share_icon:
			if (share == null) {
				share = new Share(this);
			}
			// Passes ticket_layout, the view that share receives along with the title, text and
			// link.
			share.share("分享", "我在使用高铁旅行！","http://www.baidu.com", this.findViewById(R.id.ticket_layout));
			break;
		default:
			break;
		}
	}

	/**
	 * Methods called by the seat-list page through the seat WebView's client.
	 */
	public class RefreshPlugin extends OGPlugin {

		public void finishRefresh(OGInvokeCommand command,final CallBackFunction callBackFunction) {
			final Runnable runnable=new Runnable() {
				
				@Override
				public void run() {
					SeatDetailActivity.this.swipeLayout.refreshFinish(PullToRefreshLayout.SUCCEED);	
				}
			};
			// keep the refresh indicator visible for at least one second
			if (System.currentTimeMillis() - startRefreshTime > 1000) {
				// At more than 1000 ms the indicator finishes at once, on the UI thread.
				runOnUiThread(runnable);
			} else {
				// Waits out the rest of the second: a refresh started 300 ms ago finishes after
				// 1000 - 300 = 700 ms.
				swipeLayout.postDelayed(runnable,1000- (System.currentTimeMillis() - startRefreshTime));
			}
		}
		
		/**
		 * A logged-in user goes straight to TicketMonitorActivity. Otherwise RegisterActivity
		 * opens for a result, and onActivityResult makes the same move if login then succeeds.
		 */
		public void intentToQiangpiao(OGInvokeCommand command, CallBackFunction callBackFunction){
			User user = User.getUser(SeatDetailActivity.this);
			if(user.isLogin()){
				Intent intent = new Intent(SeatDetailActivity.this, TicketMonitorActivity.class);
				intent.putExtra("KEY_FROM_SEARDETAIL", true);
				startActivity(intent);
			}else{
				Intent intent = new Intent(SeatDetailActivity.this, RegisterActivity.class);
				startActivityForResult(intent, REQUEST_ACCOUNT_LOGIN);
			}
		}
	}

	/**
	 * Called by the timetable page through the ticket WebView's client.
	 */
	public class TimeLinePlugin extends OGPlugin{
		
		public void showTrainTime(OGInvokeCommand command, CallBackFunction callBackFunction) {
			// The page's parameters are read before switching threads and are then handed to the
			// sheet's page.
			final String data=command.paramsString;
			// ActionSheet is a UI object, so it is created and shown on the UI thread.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (sheet == null) {
						sheet = new ActionSheet(SeatDetailActivity.this);
					}
					String url=HuoCheApplication.h5Url + "/index.html#/timeLine";
					// The page loads only when the sheet holds another URL. On later calls the
					// loaded page is kept and the new data is not passed in.
					if (!url.equals(sheet.getLocalURL())) {
						sheet.loadUrl(HuoCheApplication.h5Url + "/index.html#/timeLine", data);
					}
					sheet.show();
				}
			});
			
		}
		
	}
}
