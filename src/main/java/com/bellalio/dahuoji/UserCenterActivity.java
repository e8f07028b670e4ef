/*
 * Shows the account screen: the user's name or mobile number, the 12306 binding state, the
 * passenger count and the points. Account values come from the APP_DATA preferences through sp.
 * The passenger count and points are fetched over HTTP by passengerCount and getIntegral, whose
 * callbacks write into TextViews. onResume re-reads preferences and refetches both counts each
 * time the screen shows, and a MyEvent with isLoaded true on the default EventBus triggers the
 * same refetch. Registration in onCreate is paired with unregistering in onDestroy, and the 12306
 * field starts a login for a result under request code 300.
 */
package com.bellalio.dahuoji;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brivadex.web.JSONUtility;
import com.bellalio.utils.SharedPreferencesUtils;
import com.bellalio.utils.http.GetResponBody;
import com.bellalio.utils.http.Request12306Client;
import com.bellalio.view.MyActivity;

import java.util.HashMap;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

public class UserCenterActivity extends MyActivity implements View.OnClickListener {
	private SharedPreferencesUtils sp;
	/**
	 * Refilled from preferences in onResume and onActivityResult; a missing key counts as false.
	 */
	private boolean bind_12306, bind_mobile;
	private TextView tv_bingding12306,tv_username,tv_passengercount,tv_integral;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_center);
		findViewById(R.id.rl_wodedingdan).setOnClickListener(this);
		findViewById(R.id.ll_changyongchengcheren).setOnClickListener(this);
		findViewById(R.id.rl_bangzhuzhongxin).setOnClickListener(this);
		findViewById(R.id.rl_more).setOnClickListener(this);
		findViewById(R.id.ib_back_usercenter).setOnClickListener(this);
		findViewById(R.id.linearLayout1).setOnClickListener(this);
		findViewById(R.id.ll_jifen).setOnClickListener(this);
		findViewById(R.id.ll_qianbao).setOnClickListener(this);
		tv_integral = (TextView)findViewById(R.id.tv_integral);
		
		sp = new SharedPreferencesUtils(this, "APP_DATA");
		tv_bingding12306 = (TextView) findViewById(R.id.tv_bingding12306);
		tv_username = (TextView)findViewById(R.id.tv_username);
		// Registered here and removed in onDestroy, so events reach this activity between those
		// two calls.
		EventBus.getDefault().register(this);
	}
	@SuppressWarnings("unused")
	@Subscriber
	public void onEvent(MyEvent event) {
		// Refreshes the two server values when the event is marked loaded; any other event is
		// ignored.
		if (event.isLoaded) {
			passengerCount();
			getIntegral();
		}
		
	}

	private void loginOut() {
		Request12306Client.logout(this);
		
	}
	
	private void passengerCount() {
		HashMap<String, String> params = new HashMap<String, String>();
		// The user id comes from preferences; if it is absent the map holds a null id and the
		// request is still sent.
		String id = sp.getObject("id", String.class);
		params.put("id",id);
		GetResponBody request = new GetResponBody(params, this,
				"https://admin.app.example/api/getPassengerCount","POST",null);
		request.setResponseListener(new GetResponBody.ResponseListener() {

			@Override
			public void onSuccess(String response) {
				// The data field is cast to String and shown as the server sends it; a missing
				// data field leaves the previous text in place.
				String data = (String) JSONUtility.jsonString2Map(response).get("data");
				if (data != null) {
					tv_passengercount.setText(data);
				}
				
				
			}

			@Override
			public void onFailure(Throwable error) {

			}

			@Override
			public void onNotConnectivity(String msg) {

			}
		});
		request.HttpPostDate(false, false, false,
				"\u6b63\u5728\u9000\u51fa", 0);
		
	}
	private void showLogoutDialog() {
		View dialogView = View.inflate(this, R.layout.weixindialog_logout,
				null);
		final Dialog dialog = new Dialog(this, R.style.dialog_weixin);
		dialog.setContentView(dialogView);
		View btn_ok = dialogView
				.findViewById(R.id.deallist_winxindealog_button_cusdetail);
		
		// Confirm logs out and then dismisses; cancel only dismisses, so nothing on the screen
		// changes.
		btn_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loginOut();
				dialog.dismiss();
			
				
			}
		});
		dialogView.findViewById(R.id.btn_cancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						
					}
				});
		dialog.show();
	}
	private void getIntegral() {
		// The id from preferences is appended to the query string, and the request goes out as GET
		// with no body parameters.
		GetResponBody request = new GetResponBody(null, this,
				"https://service.app.example/index.php/Home/GetAppInfo/GetUserJifen?id="+sp.getObject("id", String.class), "GET",null);
		request.setResponseListener(new GetResponBody.ResponseListener() {
			
			
			@Override
			public void onSuccess(String response) {
				// data is read as a nested object, and its total_jifen entry becomes the points
				// text.
				HashMap<String, String> list = (HashMap<String, String>) JSONUtility.jsonString2Map(response).get("data");
				if (list != null) {
					tv_integral.setText(list.get("total_jifen"));
				}
				
				
			}

			@Override
			public void onFailure(Throwable error) {

			}

			@Override
			public void onNotConnectivity(String msg) {

			}
		});
		request.HttpPostDate(false, false, false,
				"\u83b7\u53d6\u79ef\u5206\u4e2d\u2026", 0);
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 300 matches the request code used when the 12306 field is tapped; with a result intent,
		// the stored 12306 username is shown and the field is disabled so it takes no further
		// taps.
		if (requestCode == 300 && data != null) {
			data.getBooleanExtra("bind_12306", false);
			tv_bingding12306.setText(sp.getObject("username_12306", String.class));
			tv_bingding12306.setEnabled(false);
		}else{
			if (sp.getObject("screen_name", String.class)!= null) {
				tv_username.setText(sp.getObject("screen_name", String.class));
			}
			tv_bingding12306.setOnClickListener(this);
			bind_12306 = sp.getObject("bind_12306", Boolean.class) == null ? false : sp.getObject("bind_12306", Boolean.class);
			bind_mobile = sp.getObject("bind_mobile", Boolean.class) == null ? false : sp.getObject("bind_mobile", Boolean.class);
			if (bind_12306) {
				tv_bingding12306.setText(sp.getObject("username_12306", String.class));
				tv_bingding12306.setEnabled(false);
			}else {
				tv_bingding12306.setEnabled(true);
			}
			if (bind_mobile) {
				tv_username.setText(sp.getObject("mobile", String.class));
			}
			tv_passengercount = (TextView)findViewById(R.id.tv_passengercount);
			passengerCount();
			getIntegral();
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		if (sp.getObject("screen_name", String.class)!= null) {
			tv_username.setText(sp.getObject("screen_name", String.class));
		}
		tv_bingding12306.setOnClickListener(this);
		// Each flag is read twice, once for the null check and once for the value, so an absent
		// key yields false.
		bind_12306 = sp.getObject("bind_12306", Boolean.class) == null ? false : sp.getObject("bind_12306", Boolean.class);
		bind_mobile = sp.getObject("bind_mobile", Boolean.class) == null ? false : sp.getObject("bind_mobile", Boolean.class);
		if (bind_12306) {
			tv_bingding12306.setText(sp.getObject("username_12306", String.class));
			tv_bingding12306.setEnabled(false);
		}else {
			tv_bingding12306.setEnabled(true);
		}
		// Runs after the screen name is set, so a bound mobile number replaces it in tv_username.
		if (bind_mobile) {
			tv_username.setText(sp.getObject("mobile", String.class));
		}
		// Looked up here rather than in onCreate, and it must be assigned before passengerCount's
		// callback writes to it.
		tv_passengercount = (TextView)findViewById(R.id.tv_passengercount);
		passengerCount();
		getIntegral();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}


	@Override
	public void onClick(View v) {
		Intent intent = null;
		// Entries open their screens directly here; only the 12306 field goes through
		// Login12306Activity, with key_bind_account set and a result expected under 300.
		switch (v.getId()) {
			case R.id.rl_wodedingdan:
				intent = new Intent(this, MyOrdersActivity.class);
				intent.putExtra("norefresh", true);			
				startActivity(intent);
				break;
			case R.id.ll_changyongchengcheren:
				intent = new Intent(this, PassengerListActivity.class);
				startActivity(intent);
				break;
			case R.id.tv_bingding12306:
				intent = new Intent(this, Login12306Activity.class);
				intent.putExtra("key_bind_account", true);
				startActivityForResult(intent, 300);
				break;
			case R.id.rl_bangzhuzhongxin:
				intent = new Intent(this, WebActivity.class);
				intent.putExtra("title", "帮助中心");
				intent.putExtra("url", "help");
				startActivity(intent);
				break;
			case R.id.rl_more:
				intent = new Intent(this, WebActivity.class);
				intent.putExtra("title", "关于高铁旅行");
				intent.putExtra("url", "about");
				startActivity(intent);
				break;
			case R.id.ib_back_usercenter:
				finish();
				break;
			case R.id.ll_jifen:
				intent = new Intent(this, JiFenActivity.class);
				startActivity(intent);
				break;
			// On this screen linearLayout1 logs out, after a confirmation dialog.
			case R.id.linearLayout1:
				showLogoutDialog();
				break;
			case R.id.ll_qianbao:
				intent = new Intent(this,QianBaoActivity.class);
				startActivity(intent);
		}
	}
	@Override
	public void finish() {
		super.finish();
		// Same exit as the other user-center screen: no enter animation and push_buttom_out on
		// exit.
		overridePendingTransition(0, R.anim.push_buttom_out);
	}
	public static class MyEvent {  
	    
	     public MyEvent() {  
	    	 super();
	     }  
	      
	     /**
	      * Starts as null; onEvent tests it directly as its condition.
	      */
	     public Boolean isLoaded;
	 }
}
