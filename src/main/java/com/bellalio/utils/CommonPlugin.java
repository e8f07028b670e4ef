/*
 * Bridges commands from a WebView page to native screens and services. Each public method takes an
 * OGInvokeCommand, reads either its raw paramsString or its parsed paramsInfo map, and then starts
 * an activity from act, replies through the CallBackFunction, or both. Navigation methods pack the
 * parameters into intent extras, and some use startActivityForResult so the host MyActivity gets
 * the outcome under request code 201 or 202. Every data getter serializes the one json map passed
 * to the constructor, so what the page receives depends on which screen built the plugin. Stored
 * values all go through SharedPreferencesUtils under the "APP_DATA" file.
 */
package com.bellalio.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.brivadex.web.CallBackFunction;
import com.brivadex.web.JSONUtility;
import com.brivadex.web.OGInvokeCommand;
import com.brivadex.web.OGPlugin;
import com.cocosw.bottomsheet.BottomSheet;
import com.bellalio.dahuoji.AddAddressActivity;
import com.bellalio.dahuoji.JiFenActivity;
import com.bellalio.dahuoji.Login12306Activity;
import com.bellalio.dahuoji.MainActivity;
import com.bellalio.dahuoji.MyOrdersActivity;
import com.bellalio.dahuoji.OrderDetailActivity;
import com.bellalio.dahuoji.PassengerActivity;
import com.bellalio.dahuoji.PassengerEditActivity;
import com.bellalio.dahuoji.PassengerListActivity;
import com.bellalio.dahuoji.PayCompleteActivity;
import com.bellalio.dahuoji.PlaneListActivity;
import com.bellalio.dahuoji.PlaneOrderDetailActivity;
import com.bellalio.dahuoji.SchoolSelectActivity;
import com.bellalio.dahuoji.SeatDetailActivity;
import com.bellalio.dahuoji.SelectCity2Activity;
import com.bellalio.dahuoji.TiaokuanActivity;
import com.bellalio.dahuoji.TrainDetailActivity;
import com.bellalio.dahuoji.TrainGcActivity;
import com.bellalio.dahuoji.TrainListActivity;
import com.bellalio.dahuoji.WebActivity;
import com.bellalio.dahuoji.entity.User;
import com.bellalio.utils.http.Request12306Client;
import com.bellalio.utils.pay.Pay;
import com.bellalio.view.MyActivity;
import com.bellalio.view.pullable.PullToRefreshLayout;
import com.squareup.timessquare.ToastView;
import com.zzwx.utils.HttpRequest;
import com.zzwx.utils.Utility;
import com.zzwx.utils.log;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonPlugin extends OGPlugin {

	/**
	 * Host activity. It is the context for every intent, dialog and toast here, and several
	 * commands finish it.
	 */
	private MyActivity act;
	/**
	 * Served as-is by the get*Data methods. Only the three- and four-argument constructors set it,
	 * so it stays null with the two-argument one.
	 */
	private HashMap<String, Object> json;
	/**
	 * Only the four-argument constructor sets this; with the other constructors
	 * stopRefreshAnimation does nothing.
	 */
	private PullToRefreshLayout refreshLayout;
	private WebView webView;
	private BottomSheet mSheet;
	
	public CommonPlugin(MyActivity act, WebView webView) {
		this.act = act;
		this.webView = webView;
	}
	
	
	public CommonPlugin(MyActivity act,
			HashMap<String, Object> json, WebView webView) {
		
		this.act = act;
		this.json = json;
		this.webView = webView;
	}
	
	public CommonPlugin(MyActivity act,
			HashMap<String, Object> json,PullToRefreshLayout refreshLayout, WebView webView) {
		this.act = act;
		this.json = json;
		this.refreshLayout = refreshLayout;
		this.webView = webView;
	}

	
	/**
	 * The isGaiQian extra is added only when paramsString is non-empty and parses. For example,
	 * {"isGc":true} gives true and {} gives false. On a parse error the list still opens, just
	 * without the extra.
	 */
	public void intentToTicketList(final OGInvokeCommand command,
			final CallBackFunction callback ) {
		Intent intent = new Intent(act, TrainListActivity.class);
		if(!TextUtils.isEmpty(command.paramsString)) {			
			try {
				JSONObject jsonObj = new JSONObject(command.paramsString);		
				intent.putExtra("isGaiQian", jsonObj.optBoolean("isGc", false));				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		act.startActivity(intent);
	}
	
	/**
	 * Routes to the train detail either directly or through the 12306 login. A parse failure
	 * leaves isLogin false, so a malformed command always goes through login.
	 */
	public void intentToTicketDetail(OGInvokeCommand command, CallBackFunction callback) {
		boolean isLogin = false;
		try {
			JSONObject jsonObj = new JSONObject(command.paramsString);
			isLogin = jsonObj.optBoolean("flag", false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Intent pendingIntent = new Intent(act, TrainDetailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("json", command.paramsInfo);
		pendingIntent.putExtras(bundle);
		// When flag is true the detail opens at once. Otherwise the prepared detail intent rides
		// inside the login intent as the "next_activity_pendding_intent" extra.
		if(isLogin) {
			act.startActivity(pendingIntent);
		} else {
			Intent intent = new Intent(act, Login12306Activity.class);
			intent.putExtra("next_activity_pendding_intent", pendingIntent);
			intent.putExtra("isUserCenter", false);
			act.startActivity(intent);			
		}
	}
	
	public void intentToSeatDetail(final OGInvokeCommand command,
			CallBackFunction callback ) {
		// When there is no network, only a warning dialog is shown. No screen opens and the
		// callback is never called.
		if(!Utility.isNetworkConnected(act)) {
			AlertDialog alertDialog = new AlertDialog.Builder(act)
			.setTitle("警告")
			.setMessage("您的网络在开小差，请管教下吧!")
			.setNegativeButton("知道了", null)
			.create();
			alertDialog.show();
			return;
		}
		Intent intent = new Intent(act, SeatDetailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("seatDetailJson", command.paramsInfo);
		intent.putExtras(bundle);
		// The seat screen's result comes back to act's onActivityResult with request code 201, the
		// only use of that code here.
		act.startActivityForResult(intent, 201);	
	}
	
	public void intentToPassenger(final OGInvokeCommand command, CallBackFunction callback) {
		Intent intent = new Intent(act, PassengerActivity.class);
		// Request code 202 is shared with the city, plane passenger and passenger edit screens, so
		// the host cannot tell these results apart by code alone.
		act.startActivityForResult(intent, 202);
	}

	public void intentToSelectCity2(final OGInvokeCommand command, CallBackFunction callback) {
		Intent intent = new Intent(act, SelectCity2Activity.class);
		act.startActivityForResult(intent, 202);
	}
	
	public void intentToPlaneSelectPassenger(final OGInvokeCommand command, CallBackFunction callback) {
		Intent intent = new Intent(act, PassengerActivity.class);
		// Same screen as intentToPassenger; the isPlane extra is the only difference.
		intent.putExtra("isPlane", true);
		act.startActivityForResult(intent, 202);
	}
	
	
	/**
	 * 12306登陆界面
	 * */
	public void intentToLogin12306(final OGInvokeCommand command, CallBackFunction callback) {
		Intent intent = new Intent(act, Login12306Activity.class);
		intent.putExtra("isUserCenter", false);
		act.startActivity(intent);
		// The cast unboxes the value, so paramsInfo must hold a Boolean under isFinished. When it
		// is true, the current screen is closed after login starts, so back does not return to it.
		if((Boolean) command.paramsInfo.get("isFinished")) {
			act.finish();
		}
	}
	
	/***
	 * 我的订单页面
	 * */
	public void intentToMyOrders(final OGInvokeCommand command, CallBackFunction callback) {
		Intent intent = new Intent(act, MyOrdersActivity.class);
		act.startActivity(intent);
	}
	
	/**
	 * 订单锁定
	 * */
	public void intentToLockOrder(final OGInvokeCommand command, CallBackFunction callback) {
		Intent intent = new Intent(act, WebActivity.class);
		intent.putExtra("title", "订单锁定");
		// The url extra carries a short page name, not a full address, in both lock-order commands
		// and in intentToHelp.
		intent.putExtra("url", "lockOrder");
		act.startActivity(intent);
	}
	/**
	 * 改签订单锁定
	 * */
	public void intentToGcLockOrder(final OGInvokeCommand command, CallBackFunction callback) {
		Intent intent = new Intent(act, WebActivity.class);
		intent.putExtra("title", "改签锁定");
		intent.putExtra("url", "gcLockOrder");
		act.startActivity(intent);
	}
	
	public void openWebView(final OGInvokeCommand command, CallBackFunction callback ) {
		log.e("open: " + command.paramsString);
		// An empty or missing paramsString opens nothing and is only logged.
		if(!TextUtils.isEmpty(command.paramsString)) {
			try {
				log.e("open2: " + command.paramsString);
				JSONObject jsonObject = new JSONObject(command.paramsString);
				Intent intent = new Intent(act, WebActivity.class);
				intent.putExtra("title", jsonObject.optString("title"));
				// optString gives an empty string for a missing title or url, and both booleans
				// default to false. For example, {"url":"a"} opens with an empty title, close_top
				// false and isRefresh false.
				intent.putExtra("url", jsonObject.optString("url"));
				intent.putExtra("close_top", jsonObject.optBoolean("close_top", false));
				intent.putExtra("isRefresh", jsonObject.optBoolean("isRefresh", false));
				// The null fallback makes an absent class come back as null, which isEmpty also
				// catches, so pop_class is set only for a non-empty name.
				String clsName = jsonObject.optString("class", null);
				if(!TextUtils.isEmpty(clsName)) {
					intent.putExtra("pop_class", clsName);
				}
				act.startActivity(intent);				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void intentToSchool(final OGInvokeCommand command, CallBackFunction callback ) {
		Intent intent = new Intent(act, SchoolSelectActivity.class);
		act.startActivity(intent);
	}
	
	public void intentAddAddress(final OGInvokeCommand command, CallBackFunction callback ) {
		Intent intent = new Intent(act, AddAddressActivity.class);
		act.startActivity(intent);
	}
	
	public void intentTo(final OGInvokeCommand command, CallBackFunction callback ) {
		try {
			Intent intent = new Intent(act, Class.forName("com.bellalio.dahuoji"));
			act.startActivity(intent);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public void popToHome(final OGInvokeCommand command, CallBackFunction callback ) {
		Intent intent = new Intent(act, MainActivity.class);
		// CLEAR_TOP brings an existing MainActivity forward and removes the activities above it in
		// the task, instead of stacking a new home screen.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		act.startActivity(intent);
	}
	
	public void planeIntentToTrainList(final OGInvokeCommand command, CallBackFunction callback ) {
		// finish() only schedules the close, so act still works as the context for the start that
		// follows. The train list replaces this screen in the back stack.
		act.finish();
		Intent intent = new Intent(act, TrainListActivity.class);
		Bundle bundle = new Bundle();
		// The whole paramsInfo map travels as the searchCondition extra.
		bundle.putSerializable("searchCondition", command.paramsInfo);
		intent.putExtras(bundle);
		act.startActivity(intent);
	}
	
	public void intentToPlaneList(final OGInvokeCommand command, CallBackFunction callback) {
		// Same replace-this-screen pattern as planeIntentToTrainList, with the plane list and the
		// searchPlane extra.
		act.finish();
		Intent intent = new Intent(act, PlaneListActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("searchPlane", command.paramsInfo);
		intent.putExtras(bundle);
		act.startActivity(intent);
	}
	
	public void intentToOrderDetail(final OGInvokeCommand command, CallBackFunction callback) {
		Intent intent = new Intent(act, OrderDetailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("orderDetail", command.paramsInfo);
		intent.putExtras(bundle);
		act.startActivity(intent);
	}
	
	public void intentToPayComplete(final OGInvokeCommand command, CallBackFunction callback) {
		Intent intent = new Intent(act, PayCompleteActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("orderComplete", command.paramsInfo);
		intent.putExtras(bundle);
		act.startActivity(intent);
	}
	
	public void intentToPassengerEdit(final OGInvokeCommand command, CallBackFunction callback) {
		Intent intent = new Intent(act, PassengerEditActivity.class);
		Bundle bundle = new Bundle();
		// The title depends on whether a passengerEditItem map is stored. For example, a null or
		// empty map gives the add title and a map with entries gives the edit title. The stored
		// object is read twice, once for the null check and once for its size.
		SharedPreferencesUtils sp = new SharedPreferencesUtils(act, "APP_DATA");
		if(sp.getObject("passengerEditItem", HashMap.class) == null || sp.getObject("passengerEditItem", HashMap.class).size() == 0) {
			intent.putExtra("title", "添加乘车人");
		} else {
			intent.putExtra("title", "修改乘车人");
		}
		bundle.putSerializable("passengerData", command.paramsInfo);
		intent.putExtras(bundle);
		// Shares request code 202 with the other passenger and city pickers. showAnimation runs
		// after the start call.
		act.startActivityForResult(intent, 202);	
		act.showAnimation();
	}
	
	public void intentToPassagerList(final OGInvokeCommand command, CallBackFunction callback) {
		Intent intent = new Intent(act, PassengerListActivity.class);
		act.startActivity(intent);
	}
	
	public void intentToPlaneAddPassenger(final OGInvokeCommand command, CallBackFunction callback) {
		Intent intent = new Intent(act, PassengerEditActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("passengerData", command.paramsInfo);
		intent.putExtras(bundle);
		// Unlike intentToPassengerEdit, this sets no title extra and does not read preferences;
		// isPlaneAdd marks the plane flow.
		intent.putExtra("isPlaneAdd", true);
		act.startActivityForResult(intent, 202);	
	}
	
	public void intentToMyOrder(final OGInvokeCommand command, CallBackFunction callback) {
		Intent intent = new Intent(act, MyOrdersActivity.class);
		// paramsString being non-null is the sign that paramsInfo holds an isRefresh Boolean.
		// Without parameters the extra is left out.
		if(command.paramsString != null) {
			intent.putExtra("isRefresh", (Boolean)command.paramsInfo.get("isRefresh"));
		}
		// Finishing first and then starting replaces the current screen with the order list.
		act.finish();
		act.startActivity(intent);
	}
	
	public void intentToPlaneOrderDetail(final OGInvokeCommand command, CallBackFunction callback) {
		Intent intent = new Intent(act, PlaneOrderDetailActivity.class);
		if(command.paramsString != null) {
			// Same isRefresh handling as intentToMyOrder, but the current screen stays open.
			intent.putExtra("isRefresh", (Boolean)command.paramsInfo.get("isRefresh"));
		}
		act.startActivity(intent);
	}
	
	/**
	 * 火车票改签
	 * */
	public void intentToTrainGc(final OGInvokeCommand command, CallBackFunction callback) {
		Intent intent = new Intent(act, TrainGcActivity.class);
		act.startActivity(intent);
	}
	
	/**
	 * 帮助
	 * */
	public void intentToHelp(final OGInvokeCommand command, CallBackFunction callback) {
		Intent intent = new Intent(act, WebActivity.class);
		intent.putExtra("title", "帮助中心");
		intent.putExtra("url", "help");
		act.startActivity(intent);
	}
	
	/**
	 * 协议
	 * */
	public void intentToXieYi(final OGInvokeCommand command, CallBackFunction callback) {
		Intent intent = new Intent(act, TiaokuanActivity.class);
		act.startActivity(intent);
	}
	
	/**
	 * 积分
	 * */
	public void intentToJifen(final OGInvokeCommand command, CallBackFunction callback) {
		Intent intent = new Intent(act, JiFenActivity.class);
		act.startActivity(intent);
	}
	
	
	public void intentToMain(final OGInvokeCommand command, CallBackFunction callback) {
		Intent intent = new Intent(act, MainActivity.class);
		act.startActivity(intent);
	}
	
	/**支付操作**/
	public void payOrders(final OGInvokeCommand command, CallBackFunction callback) {
		// paramsInfo must hold a String sequence_no and a Boolean isgaiqian; the casts unbox them
		// straight into Pay.
		new Pay(act, (String)command.paramsInfo.get("sequence_no"),  (Boolean)command.paramsInfo.get("isgaiqian")).pay();
	}
	
	
	public void finishActivity(final OGInvokeCommand command, CallBackFunction callback) {
		Log.e("command: ", "command: " + command);
		// When isFinished is true the screen closes and the callback is never called. When it is
		// false the page gets "true" back.
		if((Boolean) command.paramsInfo.get("isFinished")) {
			act.finish();
		} else {
			callback.onCallBack("true");
		}
				
	}
	
	public void getTrainData(final OGInvokeCommand command, CallBackFunction callback) {
		// All six get*Data methods return the same json map serialized with the flag true, each
		// under a different command name.
		callback.onCallBack(JSONUtility.map2Json(json, true));
	}
	
	public void getSeatDetailData(final OGInvokeCommand command, CallBackFunction callback) {
		callback.onCallBack(JSONUtility.map2Json(json, true));
	}
	
	public void getPlaneList(final OGInvokeCommand command, CallBackFunction callback) {
		callback.onCallBack(JSONUtility.map2Json(json, true));
	}
	
	public void getPassengerData(final OGInvokeCommand command, CallBackFunction callback) {
		callback.onCallBack(JSONUtility.map2Json(json, true));
	}
	
	public void getOrderDetailData(final OGInvokeCommand command, CallBackFunction callback) {
		callback.onCallBack(JSONUtility.map2Json(json, true));
	}
	
	public void getPayComplete(final OGInvokeCommand command, CallBackFunction callback) {
		callback.onCallBack(JSONUtility.map2Json(json, true));
	}
	
	public void postOrders(final OGInvokeCommand command, CallBackFunction callback) {
		SharedPreferencesUtils sp = new SharedPreferencesUtils(act, "APP_DATA");
		// Only a non-empty paramsString is posted. The stored user id, type "1" and the raw string
		// go to CommonPost.postOrder, and no reply reaches the page.
		if(command.paramsString != null && !command.paramsString.equals("")) {
			HashMap<String, String> map =new HashMap<String, String>();
			map.put("id", sp.getObject("id", String.class));
			map.put("type", "1");
			map.put("data", command.paramsString);
			CommonPost.postOrder(map, act);
		}
	}
	
	public void getNetWorkInfo(final OGInvokeCommand command, CallBackFunction callback) {
		ConnectivityManager connectivityManager = (ConnectivityManager) act
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network counts as offline. A toast is shown and "false" is returned; any
		// active network returns "true".
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		 if (networkInfo == null) {
			ToastView.toast(act, "未连接网络或网络不可用", "");
			callback.onCallBack("false");
	     } else {
	    	callback.onCallBack("true");	 
	     }
	}
	
	public void setSharePrefence(final OGInvokeCommand command, CallBackFunction callback) {
		SharedPreferencesUtils sp = new SharedPreferencesUtils(act, "APP_DATA");
		// Each key of paramsInfo is written as its own preference, with the value stored as
		// whatever object type it arrived as.
		Set<String> mapSet = command.paramsInfo.keySet();
        for (String key : mapSet) {
        	Object value = command.paramsInfo.get(key);
        	sp.setObject(key, value);
        }
		// "true" is sent once, after all keys are written.
		callback.onCallBack("true");
	}
	
	public void getSharePrefence(final OGInvokeCommand command, CallBackFunction callback) {
		SharedPreferencesUtils sp = new SharedPreferencesUtils(act, "APP_DATA");
		// paramsString is the preference key. The stored value is serialized to JSON first, and
		// when that yields null the raw value is cast to String and returned instead.
		String json = JSONUtility.object2Json(sp.getObject(command.paramsString, Object.class), true);
		if(json == null) {
			json = (String) sp.getObject(command.paramsString, Object.class);
			log.e("value: " + json);
		}
		callback.onCallBack(json);
		
	}
	
	public void getAirPortList(final OGInvokeCommand command, CallBackFunction callback) {
		// Reads the text at a fixed source and hands it to the page unchanged; getPlaneCityList
		// does the same for cities.
		String content = Utils.ReadTxtFile(act, "https://api.example/source/planeCompany");
		callback.onCallBack(content);
	}
	
	public void getPlaneCityList(final OGInvokeCommand command, CallBackFunction callback) {
		String content = Utils.ReadTxtFile(act, "https://api.example/source/planeCity");
		callback.onCallBack(content);
	}
	
	/**
	 * 获取验证
	 * */
	public void getScrectToken(final OGInvokeCommand command, CallBackFunction callback) {
		// The token goes out as-is while the check is Base64-encoded, and both are returned as a
		// JSON object.
		CheckSum checkSum = Utils.generateCheckSum();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("token", checkSum.getToken());
		map.put("check", HttpRequest.Base64.encode(checkSum.getCheck()));
		callback.onCallBack(JSONUtility.map2Json(map, true));
	}
	public void log(final OGInvokeCommand command, CallBackFunction callback) {
		log.i((String) command.paramsInfo.get("message"));
	}
	
	public void toast(final OGInvokeCommand command, CallBackFunction callback) {
		ToastView.toast(act, (String) command.paramsInfo.get("message"), "");
	}
	
	public void openDialog(final OGInvokeCommand command, CallBackFunction callback) {
		act.showDialog(command.paramsString);
	}
	public void dissmissDialog(final OGInvokeCommand command, CallBackFunction callback) {
		// Both branches close the dialog. A false status also shows the msg text in a toast, and a
		// missing status fails the unboxing cast.
		if((Boolean)command.paramsInfo.get("status")) {
			act.dimissDialog();
		} else {
			act.dimissDialog();
			ToastView.toast(act, (String) command.paramsInfo.get("msg"), "");
		}
	}
	
	public void updateDialog(final OGInvokeCommand command, CallBackFunction callback) {
		act.updateDialog((String) command.paramsInfo.get("msg"));
	}
	
	
	/**
	 * 停止下来刷新的动画
	 * */
	public void stopRefreshAnimation(final OGInvokeCommand command, CallBackFunction callback) {
		if(refreshLayout != null) {
			// The finish call is posted to the layout, so it runs on the UI thread whatever thread
			// the command arrives on.
			Runnable r = new Runnable() {
				public void run() {
					refreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
				}
			};
			refreshLayout.post(r);
		}
	}
	/**
	 * 刷新WebView加载数据
	 * */
	public void refreshWebView(final OGInvokeCommand command, CallBackFunction callback) {
		// reload is posted the same way, so it runs on the WebView's UI thread.
		webView.post(new Runnable() {
			
			@Override
			public void run() {
				webView.reload();
			}
		});
	}
	
	public void writeLog(final OGInvokeCommand command, CallBackFunction callback) {
		// Writes the raw paramsString through the LogHelper instance and sends no reply.
		LogHelper.getInstance(act).write(command.paramsString);
	}
	
	public void version(final OGInvokeCommand command, CallBackFunction callback) {
		String version = Utility.getApplicationVersionName(act);
		callback.onCallBack(version);
	}
	
	public void checkAccount(final OGInvokeCommand command, CallBackFunction callback) {
		// Nothing is computed when no callback is given. Token and id are added only for a
		// logged-in user, so a logged-out one gets just {"isLogin":false}.
		if(callback != null) {
			User user = User.getUser(act);
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("isLogin", user.isLogin());
				if (user.isLogin()) {
					jsonObject.put("token", user.getToken());
					jsonObject.put("id", user.getId());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			callback.onCallBack(jsonObject.toString());
		}
	}
	
	public void checkUser(final OGInvokeCommand command, final CallBackFunction callback) {
		// The reply is sent later, from the listener, once Request12306Client reports the login
		// state; this method itself returns before that.
		Request12306Client.checkLogin(act, new Request12306Client.OnCheckListener() {
			
			@Override
			public void onFinish(boolean isLogin) {
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("isLogin", isLogin);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				callback.onCallBack(jsonObject.toString());
			}
		});
	}
	
}
