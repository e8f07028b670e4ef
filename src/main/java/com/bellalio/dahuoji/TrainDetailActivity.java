/*
 * Hosts the train order H5 page in one WebView. Its CommonPlugin gets a trainData map built from
 * the intent's "json" extra plus the selected day taken from preferences. Results returned under
 * request code 202 are forwarded into the page through the client's changePassengerData handler.
 */
package com.bellalio.dahuoji;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.brivadex.web.CallBackFunction;
import com.bellalio.utils.CommonPlugin;
import com.bellalio.utils.HuoCheApplication;
import com.bellalio.utils.MyWebViewClient;
import com.bellalio.utils.SharedPreferencesUtils;
import com.bellalio.utils.TimeFormat;
import com.bellalio.utils.http.CookieManagerUtil;
import com.bellalio.view.MyActivity;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class TrainDetailActivity extends MyActivity {

	private static boolean isfirstopen=false;
	private static Calendar begin;
	
	private MyWebViewClient client;
	public HashMap<String, Object> trainData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_train_detail);
		
		onCreateDialog(this);
		WebView webView=(WebView) findViewById(R.id.webview_detail);
		
		// A missing extra gives an empty map, so the page still receives at least the Date entry.
		trainData=(HashMap<String, Object>) getIntent().getSerializableExtra("json");
		if(trainData==null){
			trainData=new HashMap<String, Object>();
		}
		SharedPreferencesUtils sp = new SharedPreferencesUtils(TrainDetailActivity.this, "APP_DATA");
		// dataDate must already be stored, as the list and seat screens do, because there is no
		// null check before getTime().
		Date nowSelectedDate = sp.getObject("dataDate", Date.class);
		// The stored Date is copied and formatted with yearMonthDay into the "Date" key that the
		// page reads through the plugin.
		trainData.put("Date", TimeFormat.yearMonthDay.format(new Date(nowSelectedDate.getTime())));
		
		CookieManagerUtil.syncCookie(webView);

		client = new MyWebViewClient(webView);
		
		CommonPlugin plugin = new CommonPlugin(this, trainData, webView);
		client.addPlugin(webView, plugin);
		
		webView.setWebViewClient(client);
		webView.setWebChromeClient(new WebChromeClient(){


			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				showDialog("请稍候……");
				super.onProgressChanged(view, newProgress);
			}
		});
		webView.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
		webView.loadUrl(HuoCheApplication.h5Url+"/index.html#/trainOrder");

	}


    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data){  
    	super.onActivityResult(requestCode, resultCode, data);
    	SharedPreferencesUtils sp=new SharedPreferencesUtils(this,"APP_DATA");
		// clearPassenger is removed on every result, whatever the request code.
		sp.remove("clearPassenger");
		
    	if(requestCode == 202&&data!=null){
    		// The returned "data" string is passed to the page unchanged, and the page's answer is
    		// ignored.
    		client.callHandler("changePassengerData", data.getStringExtra("data"), new CallBackFunction() {

				@Override
				public void onCallBack(String result) {
					
				}
			});
    	}
    }

}
