/*
 * Logs a user in with mobile number and password, after the terms checkbox is ticked. postLogin
 * posts the credentials, and on a true status stores the returned account fields in the "APP_DATA"
 * preferences. It then closes this screen and any open UserCenter2Activity, reports device login
 * info and opens UserCenterActivity. getAppInfo reads the id back from those preferences, so it
 * only works after postLogin has created sp. The other buttons route to registration, password
 * recovery, the terms page or back.
 */
package com.bellalio.dahuoji;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.bellalio.utils.SharedPreferencesUtils;
import com.bellalio.utils.Utils;
import com.bellalio.utils.http.GetResponBody;
import com.bellalio.view.ClearEditText;
import com.bellalio.view.MyActivity;
import com.squareup.timessquare.ToastView;
import com.zzwx.utils.Utility;
import com.brivadex.web.JSONUtility;

import java.util.HashMap;
import java.util.Map;

public class MobileLoginActivity extends MyActivity implements View.OnClickListener {
	private ClearEditText et_mobile, et_password;
	private CheckBox checkBox;
	/**
	 * Assigned only inside a successful login reply; getAppInfo depends on it being set first.
	 */
	private SharedPreferencesUtils sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mobile_regist);
		findViewById(R.id.bt_login).setOnClickListener(this);
		findViewById(R.id.tv_zhuce).setOnClickListener(this);
		findViewById(R.id.tv_wangjimima).setOnClickListener(this);
		findViewById(R.id.ib_back_mobilelogin).setOnClickListener(this);
		findViewById(R.id.tv_tiaokuan).setOnClickListener(this);

		et_mobile = (ClearEditText) findViewById(R.id.et_mobile);
		et_password = (ClearEditText) findViewById(R.id.et_password);
		checkBox = (CheckBox) findViewById(R.id.checkBox1);
	}

	@SuppressWarnings("rawtypes")
	private void postLogin(Map<String, String> map) {
		GetResponBody request = new GetResponBody(map, this, "https://admin.example/api/user", "POST", null);
		request.setResponseListener(new GetResponBody.ResponseListener() {
			private String id;
			private Boolean bind_12306;

			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(String content) {
				HashMap<String, Object> map = JSONUtility.jsonString2Map(content);
				Boolean status = (Boolean) map.get("status");
				// Only a true status proceeds; the data object's fields are then copied into
				// preferences one by one.
				if (status) {
					HashMap<String, Object> data = (HashMap<String, Object>) map.get("data");
					bind_12306 = (Boolean) data.get("bind_12306");
					Boolean bind_mobile = (Boolean) data.get("bind_mobile");
					Boolean bind_qq = (Boolean) data.get("bind_qq");
					Boolean bind_wechat = (Boolean) data.get("bind_wechat");
					id = (String) data.get("id");
					String mobile = (String) data.get("mobile");
					String password_12306 = (String) data.get("password_12306");
					String username_12306 = (String) data.get("username_12306");
					
					sp = new SharedPreferencesUtils(MobileLoginActivity.this, "APP_DATA");
					// The id is stored as a String so getAppInfo can read it back with
					// String.class.
					sp.setObject("id", id + "");
					sp.setObject("bind_12306", bind_12306);
					sp.setObject("bind_mobile", bind_mobile);
					sp.setObject("mobile", mobile);
					sp.setObject("password_12306", password_12306);
					sp.setObject("username_12306", username_12306);
					// The generic password and username keys receive the same values as
					// password_12306 and username_12306.
					sp.setObject("password", password_12306);
					sp.setObject("username", username_12306);
					finish();
					if(UserCenter2Activity.instance!=null)
					UserCenter2Activity.instance.finish();
									
					// Called after sp has been filled, which getAppInfo requires.
					getAppInfo();
					Intent intent = new Intent(MobileLoginActivity.this, UserCenterActivity.class);
					startActivity(intent);
				} else {
					// On a false status the server's info message is shown and the screen stays
					// open.
					ToastView.toast(MobileLoginActivity.this, (String) map.get("info"), "");
				}
			}

			// Failures and lost connectivity are silent; the user stays on the form.
			@Override
			public void onFailure(Throwable error) {
			}

			@Override
			public void onNotConnectivity(String message) {
			}
		});
		request.HttpPostDate(false, false, false, "", 0);
	}

	private void getAppInfo() {
		HashMap<String, String> bodyParam = new HashMap<String, String>();
		// The id comes from preferences, but the username is re-read from the mobile field rather
		// than from the login reply.
		bodyParam.put("id", sp.getObject("id", String.class));
		bodyParam.put("username", et_mobile.getText().toString());
		bodyParam.put("ip", Utils.getPhoneIp());
		bodyParam.put("type", "1");
		bodyParam.put("deviceid", Build.MODEL);
		bodyParam.put("deviceno", "");
		bodyParam.put("system", "Android");
		bodyParam.put("version", Utility.getDeviceVersion());
		GetResponBody request = new GetResponBody(bodyParam, this, "https://service.example/index.php/Home/GetAppInfo/LoginInfo", "POST", null);
		// The reply is ignored whatever it contains.
		request.setResponseListener(new GetResponBody.ResponseListener() {

			@Override
			public void onSuccess(String content) {

			}

			@Override
			public void onFailure(Throwable error) {

			}

			@Override
			public void onNotConnectivity(String message) {

			}
		});
		request.HttpPostDate(false, false, false, "", 0);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.bt_login:
			// The terms checkbox is checked first, so an unticked box is reported even when the
			// fields are empty.
			if (!checkBox.isChecked()) {
				ToastView.toast(this, "您未同意《高铁旅行服务条款》", "");
				break;
			}
			if (et_mobile.getText().toString().equals("") || et_password.getText().toString().equals("")) {
				ToastView.toast(this, "手机或密码不能为空哦！", "");
				break;
			}
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("username", et_mobile.getText().toString());
			map.put("password", et_password.getText().toString());
			// The login body carries type "1", the same value getAppInfo sends.
			map.put("type", "1");
			postLogin(map);

			break;
		// Registration and password recovery open the same screen with the typed mobile prefilled;
		// iszhuce is true here and false for tv_wangjimima. Both finish this screen first.
		case R.id.tv_zhuce:
			finish();
			intent = new Intent(this, RegistMoblileCheckActivity.class);
			intent.putExtra("mobile", et_mobile.getText().toString());
			intent.putExtra("iszhuce", true);
			startActivity(intent);
			break;
		case R.id.tv_wangjimima:
			finish();
			intent = new Intent(this, RegistMoblileCheckActivity.class);
			intent.putExtra("mobile", et_mobile.getText().toString());
			intent.putExtra("iszhuce", false);
			startActivity(intent);
			break;
		case R.id.ib_back_mobilelogin:
			finish();
			break;
		case R.id.tv_tiaokuan:
			// The terms screen is opened without finishing, so back returns to this form.
			intent = new Intent(this, TiaokuanActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

}
