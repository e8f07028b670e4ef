/*
 * Shows one train's timetable and its seat list as two hosted H5 pages, under a header that
 * switches the travel day. Each WebView gets synced cookies and its own MyWebViewClient with a
 * CommonPlugin. The timetable client also carries TimeLinePlugin, which opens the stop timeline in
 * an ActionSheet, and the seat client carries RefreshPlugin, which the seat page calls to end a
 * pull-to-refresh. The chosen day is kept in nowSelectedDate and written into the "APP_DATA"
 * preferences (searchInfo and dataDate) before the pages are notified or reloaded. Leaving through
 * the back icon posts the day on the EventBus for TrainListActivity.
 */
package com.bellalio.dahuoji;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.brivadex.web.CallBackFunction;
import com.brivadex.web.OGInvokeCommand;
import com.brivadex.web.OGPlugin;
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

public class TicketSeatDetailActivity extends MyActivity implements View.OnClickListener,DateSwitcherHeader.OnDateChangedListener{

	private String date;
	public Calendar begin;
	/**
	 * Created on the first timeline request and reused after that, so later requests only show the
	 * same sheet again.
	 */
	private ActionSheet sheet;
	/**
	 * The travel day now shown. It starts from searchInfo's dataDateTime and is replaced by the
	 * header arrows or by the calendar result.
	 */
	private Date nowSelectedDate;
	
	private PullToRefreshLayout swipeLayout;
	private DateSwitcherHeader header;
	private WebView ticketWebView;
	private PullableWebView seatWebview;
	private SharedPreferencesUtils sp;

	private MyWebViewClient client;


	private HashMap<String, Object> seatDetailJson;
	public int webviewContentWidth;
	/**
	 * When true (the default if the intent has no such extra), leaving this screen also brings
	 * MainActivity back with FLAG_ACTIVITY_CLEAR_TOP.
	 */
	private boolean isPage2Main = true;

	/**
	 * Set when a pull-to-refresh starts. RefreshPlugin measures how long the indicator has been
	 * shown from this value.
	 */
	private long startRefreshTime=0;

	/**
	 * Made on the first share click and kept for later ones.
	 */
	private Share share=null;
	
	@SuppressLint("JavascriptInterface")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_seat_detail);
		isPage2Main=getIntent().getBooleanExtra("isPage2Main", true);
		ActivityManager.getInstance().pushActivity(this);
		
		onCreateDialog(this);
		
		findViewById(R.id.iv_seatdetail_back).setOnClickListener(this);

		header=(DateSwitcherHeader) findViewById(R.id.switcher_header);
		TextView tv_chufadi=(TextView) findViewById(R.id.tv_chufadi);
		TextView tv_mudidi=(TextView) findViewById(R.id.tv_mudidi);
		swipeLayout=(PullToRefreshLayout) findViewById(R.id.refresh_layout);
		ticketWebView=(WebView) findViewById(R.id.webview_ticket);
		seatWebview=(PullableWebView) findViewById(R.id.webview_seat);
		
		sp = new SharedPreferencesUtils(this, "APP_DATA");
		// searchInfo stores dataDateTime as epoch milliseconds in a string, hence the parse; for
		// example "1700000000000" becomes a Date with that millisecond value.
		HashMap<String, Object> searchInfo=sp.getObject("searchInfo", HashMap.class);
		if(searchInfo!=null){
			tv_chufadi.setText((String)searchInfo.get("DepartureCityName"));
			tv_mudidi.setText((String)searchInfo.get("DestinationCityName"));
			nowSelectedDate=new Date(Long.parseLong((String)searchInfo.get("dataDateTime")));
		}
		
		header=(DateSwitcherHeader) findViewById(R.id.switcher_header);
		
		// Passes a copy, so the header and this field never share one Date object.
		header.setDate(new Date(nowSelectedDate.getTime()));
		header.setOnDateChangedListener(this);

		//init swiperefresh
		seatWebview.enableRefresh(true);
		swipeLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {

				startRefreshTime=System.currentTimeMillis();

				// Refreshing loads the seat route again instead of calling reload(). The indicator
				// is ended only when the page calls RefreshPlugin.finishRefresh.
				seatWebview.loadUrl(HuoCheApplication.h5Url+"/index.html#/seatList");
			}
			
			@Override
			public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
				
			}
		});
		
		//init ticketWebview
		CookieManagerUtil.syncCookie(ticketWebView);

		// Only this client is kept in a field, because day changes from the arrows are pushed into
		// the timetable page through its callHandler.
		client = new MyWebViewClient(ticketWebView);
		
		CommonPlugin plugin = new CommonPlugin(this, seatDetailJson, ticketWebView);
		client.addPlugin(ticketWebView, plugin);
		
		TimeLinePlugin timeLinePlugin = new TimeLinePlugin();
		client.addPlugin(ticketWebView, timeLinePlugin);

		//init seatWebview
		CookieManagerUtil.syncCookie(seatWebview);

		MyWebViewClient seatClient = new MyWebViewClient(seatWebview);
		RefreshPlugin refreshPlugin=new RefreshPlugin();
		CommonPlugin seatPlugin = new CommonPlugin(this, seatDetailJson, seatWebview);
		seatClient.addPlugin(seatWebview, seatPlugin);
		seatClient.addPlugin(seatWebview, refreshPlugin);
		
		// Shared by both WebViews. Returning true consumes long presses, so the WebView's own
		// long-press handling does not run.
		View.OnLongClickListener longClickListener=new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		};
		//set ticketWebview
		ticketWebView.setWebViewClient(client);
		ticketWebView.setWebChromeClient(new WebChromeClient(){


			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Called on every progress update of the timetable page, and each call shows the
				// loading dialog from MyActivity.
				showDialog("正在查看车次详情");
				super.onProgressChanged(view, newProgress);
			}
		});
		ticketWebView.setOnLongClickListener(longClickListener);
		ticketWebView.loadUrl(HuoCheApplication.h5Url+"/index.html#/trainTime");
		
		//set seatWebview
		seatWebview.setWebViewClient(seatClient);
		seatWebview.setWebChromeClient(new WebChromeClient());
		seatWebview.setOnLongClickListener(longClickListener);
		seatWebview.loadUrl(HuoCheApplication.h5Url+"/index.html#/seatList");

		View view=findViewById(R.id.iv_ticket_share_icon);
		view.setOnClickListener(this);
		// The share icon starts invisible, so the share branch in onClick cannot be reached by
		// tapping until the icon is made visible.
		view.setVisibility(View.INVISIBLE);
		
	}
	
    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data){  
    	super.onActivityResult(requestCode, resultCode, data);
    	// 201 is the request code that onDateClick uses for CalendarActivity. data is null when
    	// the calendar returns no result intent.
    	if(requestCode == 201){
			if(data!=null){
				nowSelectedDate = (Date)data.getSerializableExtra("date");
				sp.setObject("dataDate", nowSelectedDate);
					date=TimeFormat.yearMonthDay.format(nowSelectedDate);
				
					header.setDate(nowSelectedDate);
				
				// Both pages are reloaded on a calendar pick. The arrow handlers instead notify
				// the timetable page through dateChanged and reload only the seat page.
				ticketWebView.reload();
				seatWebview.reload();
				
				//更新搜索条件
				SharedPreferencesUtils sp=new SharedPreferencesUtils(this,"APP_DATA");
				HashMap<String, Object> map=sp.getObject("searchInfo",HashMap.class);
					// The stored map must exist here, since there is no null check. It gets the
					// weekday, the formatted day and the epoch milliseconds string, and is then
					// written back whole.
					map.put("Week", TimeFormat.weekday.format(nowSelectedDate));
				map.put("TrainDate", date);
				map.put("dataDateTime", nowSelectedDate.getTime()+"");
				
				sp.setObject("searchInfo", map);
				sp.setObject("dataDate", nowSelectedDate);
			}
		}
    }
	
	@Override
	public void onPreviousClick(View v,Date date) {
		nowSelectedDate = date;
		this.date = TimeFormat.yearMonthDay.format(date);

		SharedPreferencesUtils sp=new SharedPreferencesUtils(this,"APP_DATA");
		HashMap<String, Object> map=sp.getObject("searchInfo",HashMap.class);
		map.put("TrainDate", this.date);
		map.put("Week", TimeFormat.weekday.format(date));
		map.put("dataDateTime", nowSelectedDate.getTime()+"");
		
		sp.setObject("searchInfo", map);
		sp.setObject("dataDate", date);
		client.callHandler("dateChanged", "-1", null);

		seatWebview.reload();
	}

	@Override
	public void onNextClick(View v,Date date) {
		nowSelectedDate = date;
		this.date = TimeFormat.yearMonthDay.format(date);

		SharedPreferencesUtils sp=new SharedPreferencesUtils(this,"APP_DATA");
		HashMap<String, Object> map=sp.getObject("searchInfo",HashMap.class);
		map.put("TrainDate", this.date);
		map.put("Week", TimeFormat.weekday.format(date));
		map.put("dataDateTime", nowSelectedDate.getTime()+"");
		
		sp.setObject("searchInfo", map);
		sp.setObject("dataDate", date);
		client.callHandler("dateChanged", "1", null);

		seatWebview.reload();
	}

	@Override
	public void onDateClick(View v) {
		// Opens the calendar on the current day; the pick comes back to onActivityResult under
		// code 201.
		Intent intent = new Intent(this, CalendarActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("date", nowSelectedDate);
		intent.putExtras(bundle);
		startActivityForResult(intent, 201);
		// The calendar slides in from the bottom, and this screen plays no exit animation.
		overridePendingTransition(R.anim.push_bottom_in, 0);
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_seatdetail_back:
				// Before leaving, a copy of the current day is posted as a MyEvent, so
				// TrainListActivity's subscriber moves its list to the same day.
				TrainListActivity.MyEvent event = new TrainListActivity.MyEvent();
				event.date=new Date(nowSelectedDate.getTime());
				EventBus.getDefault().post(event);
				if(isPage2Main){
					Intent intent = new Intent(TicketSeatDetailActivity.this,MainActivity.class);  
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
					startActivity(intent);
				}
				finish();
		break;
		case R.id.iv_ticket_share_icon:
			if(share==null){
				share=new Share(this);
			}
			
			share.share("分享", "我在使用高铁旅行！", "http://www.baidu.com", findViewById(R.id.ticket_layout));
			break;

		default:
			break;
		}
}



	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key follows the same route as the back icon, except that no day event
		// is posted.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(isPage2Main){
				Intent intent = new Intent(TicketSeatDetailActivity.this,MainActivity.class);  
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
				startActivity(intent);
			}
				finish();
		}
		return false;
	}


	/**
	 * Plugin called by the timetable page with the timeline data in paramsString. The sheet is
	 * built and shown inside runOnUiThread because it touches views.
	 */
	public class TimeLinePlugin extends OGPlugin{
		public void showTrainTime(OGInvokeCommand inCommand,CallBackFunction inCallBack) {
			final String data=inCommand.paramsString;
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if(sheet==null){
						sheet=new ActionSheet(TicketSeatDetailActivity.this);
					}

					String url=HuoCheApplication.h5Url+"/index.html#/timeLine";
						
					// The timeline page is loaded only when the sheet is not already on that URL,
					// so later calls reuse the page already loaded.
					if(!url.equals(sheet.getLocalURL())){
						sheet.loadUrl(HuoCheApplication.h5Url+"/index.html#/timeLine", data);
					}

					sheet.show();
				}
			});
			
		}
	}
	
	/**
	 * Plugin called by the seat page when its refreshed content is ready, to close the
	 * pull-to-refresh indicator.
	 */
	public class RefreshPlugin extends OGPlugin{
		public void finishRefresh(OGInvokeCommand inCommand, CallBackFunction inCallBack){
			Runnable runnable=new Runnable() {
				
				@Override
				public void run() {

					swipeLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
				}
			};
			
			// keep the refresh indicator visible for at least one second
			if(System.currentTimeMillis()-startRefreshTime>1000){
			runOnUiThread(runnable);
			
			}else{
				// For example, if this is called 300 ms after the pull began, it posts the finish
				// with a 700 ms delay; at 1200 ms it finishes at once through runOnUiThread.
				swipeLayout.postDelayed(runnable,1000-(System.currentTimeMillis()-startRefreshTime));
			}
		}
	}
	

	
	
}
