/*
 * Lists trains for the saved search in one H5 page and lets the user change the travel day with
 * the header arrows, a calendar, or an EventBus event from the seat detail screen. Each day change
 * writes searchInfo (with isSaveFilter "true") and dataDate into the "APP_DATA" preferences and
 * reloads the page. HttpRequestInterface lets the page run GET requests through the app and
 * receive a JSON string with a code and a result. The page is also reloaded when the screen
 * returns after more than a minute away.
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
import com.bellalio.utils.CommonPlugin;
import com.bellalio.utils.HuoCheApplication;
import com.bellalio.utils.MyWebViewClient;
import com.bellalio.utils.SharedPreferencesUtils;
import com.bellalio.utils.TimeFormat;
import com.bellalio.utils.http.CookieManagerUtil;
import com.bellalio.view.DateSwitcherHeader;
import com.bellalio.view.MyActivity;
import com.loopj.android.http.AsynHttpResponse;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.tencent.android.tpush.XGPushManager;
import com.zzwx.utils.log;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

public class TrainListActivity extends MyActivity implements View.OnClickListener,DateSwitcherHeader.OnDateChangedListener{

	
	private DateSwitcherHeader header;
	private Date nowSelectedDate;
	private SharedPreferencesUtils sp;
	private String date;

	private WebView webView;
	/**
	 * Time of the last onPause. It stays 0 until the first pause, which keeps onResume from
	 * reloading on the first start.
	 */
	private long startTime=0;

	private boolean shouldReload=false;


	@SuppressLint("JavascriptInterface")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_train_list);

		findViewById(R.id.iv_trainlist_back).setOnClickListener(this);
		
		TextView tv_chufadi=(TextView) findViewById(R.id.tv_chufadi);
		TextView tv_mudidi=(TextView) findViewById(R.id.tv_mudidi);
		webView=(WebView) findViewById(R.id.webview_trainlist);

		// Registered here and unregistered in onDestroy, so onEvent receives MyEvent posts for the
		// activity's lifetime.
		EventBus.getDefault().register(this);

		sp = new SharedPreferencesUtils(TrainListActivity.this, "APP_DATA");

		// The change_ticket view is shown only when the isGaiQian extra is true.
		findViewById(R.id.change_ticket).setVisibility(getIntent().getBooleanExtra("isGaiQian", false)?View.VISIBLE:View.GONE);
		
		// Unlike on the seat screen, searchInfo and its dataDateTime must exist here, since
		// neither is null-checked.
		HashMap<String, Object> searchInfo=sp.getObject("searchInfo", HashMap.class);
		tv_chufadi.setText((String)searchInfo.get("DepartureCityName"));
		tv_mudidi.setText((String)searchInfo.get("DestinationCityName"));
		nowSelectedDate=new Date(Long.parseLong((String)searchInfo.get("dataDateTime")));
		header=(DateSwitcherHeader) findViewById(R.id.switcher_header);
		header.setDate(new Date(nowSelectedDate.getTime()));
		header.setOnDateChangedListener(this);

		//init ticketWebview
		CookieManagerUtil.syncCookie(webView);

		MyWebViewClient client = new MyWebViewClient(webView);

		// This CommonPlugin is built without a data map, unlike the detail screens.
		CommonPlugin plugin = new CommonPlugin(this, webView);
		client.addPlugin(webView, plugin);

		HttpRequestInterface httpRequestPlugin = new HttpRequestInterface();
		client.addPlugin(webView, httpRequestPlugin);

		//set ticketWebview
		webView.setWebViewClient(client);
		webView.setWebChromeClient(new WebChromeClient(){


			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				showDialog("正在搜索车票…");
				super.onProgressChanged(view, newProgress);
			}
		});
		webView.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});

		webView.loadUrl(HuoCheApplication.h5Url+"/index.html#/trainList");

		shouldReload=false;
	}


	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the intent makes later getIntent() calls see the newest extras. onCreate does
		// not run again, so change_ticket keeps its first visibility.
		this.setIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		XGPushManager.onActivityStarted(this);

		// reload the list when the page was left for more than a minute
		if(System.currentTimeMillis()-startTime>1*60*1000 && startTime>0){
			// For example, paused at t and resumed at t+90 s gives 90000 > 60000, so the page
			// reloads; a resume after 30 s does not.
			webView.reload();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		XGPushManager.onActivityStoped(this);

		// Recorded on every pause, so the one-minute check always measures from the most recent
		// pause.
		startTime=System.currentTimeMillis();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){  
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 201){
			if(data!=null){
				nowSelectedDate = (Date)data.getSerializableExtra("date");
				// Only a non-null calendar result changes the day; refreshContent then decides
				// whether a reload is needed.
				refreshContent();

			}
		}
	}



	/**
	 * Carries the day chosen on the seat detail screen, which posts it when its back icon is
	 * pressed.
	 */
	public static class MyEvent{
		public Date date;
	}

	@Subscriber
	public void onEvent(MyEvent event) {
		nowSelectedDate=event.date;
		refreshContent();
	}

	private void refreshContent(){
		// The header and page are updated only when the day really differs, so returning with the
		// same day skips the reload. The preferences are rewritten in either case.
		if(!header.isSameDate(nowSelectedDate)){
			header.setDate(nowSelectedDate);
			webView.reload();
		}
		date=TimeFormat.yearMonthDay.format(nowSelectedDate);
		SharedPreferencesUtils sp=new SharedPreferencesUtils(this,"APP_DATA");
		HashMap<String, Object> map=sp.getObject("searchInfo",HashMap.class);
		map.put("Week", TimeFormat.weekday.format(nowSelectedDate));
		map.put("TrainDate", date);
		// Every day change on this screen sets isSaveFilter to "true" in the stored search.
		map.put("isSaveFilter", "true");
		map.put("dataDateTime", nowSelectedDate.getTime()+"");
		sp.setObject("searchInfo", map);
		sp.setObject("dataDate", nowSelectedDate);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}




	@Override
	public void onPreviousClick(View v,Date date) {
		nowSelectedDate = date;
	
		// dataDate is written through the field before the local sp below shadows it; both point
		// to the same "APP_DATA" file.
		sp.setObject("dataDate", nowSelectedDate);

		this.date=TimeFormat.yearMonthDay.format(date);
		SharedPreferencesUtils sp=new SharedPreferencesUtils(this,"APP_DATA");
		HashMap<String, Object> map=sp.getObject("searchInfo",HashMap.class);
		map.put("TrainDate", this.date);
		map.put("dataDateTime", nowSelectedDate.getTime()+"");
		map.put("Week", TimeFormat.weekday.format(date));
		map.put("isSaveFilter", "true");
		
		sp.setObject("searchInfo", map);
		webView.reload();

	}

	@Override
	public void onNextClick(View v,Date date) {
		// Logs the new day in month-day form before saving it the same way onPreviousClick does.
		log.e("current date: "+ TimeFormat.monthDayChinese.format(date));
		nowSelectedDate=date;
		this.sp.setObject("dataDate", date);
		
		this.date=TimeFormat.yearMonthDay.format(date);
		SharedPreferencesUtils sp=new SharedPreferencesUtils(this,"APP_DATA");
		HashMap<String, Object> map=sp.getObject("searchInfo",HashMap.class);
		map.put("Week", TimeFormat.weekday.format(date));
		map.put("TrainDate", this.date);
		map.put("dataDateTime", date.getTime()+"");
		map.put("isSaveFilter", "true");
		
		sp.setObject("searchInfo", map);
		webView.reload();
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


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_trainlist_back:
			finish();
			break;

		default:
			break;
		}
	}


	private class HttpRequestInterface extends OGPlugin{
		/**
		 * Called by the page with the URL as paramsString, which is used directly. The reply sent
		 * back is a JSON string holding the HTTP status as code and the body as result.
		 */
		public void httpGet(OGInvokeCommand inCommand,CallBackFunction callback){
			log.e("http request url: "+inCommand.paramsString);
			String url =inCommand.paramsString;
			AsyncHttpClient client=new AsyncHttpClient();
			client.get(url, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(AsynHttpResponse response) {
					log.e("response: "+response.getResponseBody() );
					JSONObject json=new JSONObject();
					try {
						json.put("code", response.getStatus().getStatusCode());
						json.put("result", response.getResponseBody());
					} catch (JSONException e) {
						e.printStackTrace();
					}

					callback.onCallBack(json.toString());
				}
				@Override
				public void onFailure(Throwable e, String errorResponse) {
					log.e("onfailure: "+errorResponse );
					JSONObject json=new JSONObject();
					try {
						// Every failure is reported with code 504 and the error response text,
						// whatever the real cause was.
						json.put("code", 504);
						json.put("result", errorResponse);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					callback.onCallBack(json.toString());
				}
			});
		}
	} 

	
}
