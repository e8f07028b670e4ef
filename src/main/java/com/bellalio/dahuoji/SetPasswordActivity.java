/*
 * Collects a new password twice and sends it with the mobile number from the intent, either to
 * register (the iszhuce extra) or to reset a password. Both requests follow one flow. A true
 * status stores the returned id, the mobile and a bind flag in APP_DATA preferences, finishes this
 * screen and opens the user centre. A false status toasts the server's info text, and a network
 * failure toasts a connection error. The reset path also reports login details through getAppInfo,
 * which reads the id back from the sp field, so sp must be assigned first.
 */
package com.bellalio.dahuoji;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import com.bellalio.utils.SharedPreferencesUtils;
import com.bellalio.utils.Utils;
import com.bellalio.utils.http.GetResponBody;
import com.bellalio.view.MyActivity;
import com.squareup.timessquare.ToastView;
import com.zzwx.utils.Utility;
import com.brivadex.web.JSONUtility;

import java.util.HashMap;
import java.util.Map;

public class SetPasswordActivity extends MyActivity implements OnClickListener {
	/**
	 * Phone number from the "mobile" extra; it is sent as "mobile" on register and as "username"
	 * on reset and in the login report.
	 */
	private String mobile;
	private EditText et_password1, et_password2;
	protected SharedPreferencesUtils sp;
	/**
	 * True selects registration and false selects reset; the extra defaults to true when absent.
	 */
	private boolean iszhuce;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_password);
		findViewById(R.id.ib_back_setpassword).setOnClickListener(this);
		findViewById(R.id.bt_queren).setOnClickListener(this);
		et_password1 = (EditText) findViewById(R.id.et_password1);
		et_password2 = (EditText) findViewById(R.id.et_password2);
		mobile = getIntent().getStringExtra("mobile");
		iszhuce = getIntent().getBooleanExtra("iszhuce", true);
	}

	private void registerMobile(Map<String, String> params,
			MyActivity activity) {
		GetResponBody request = new GetResponBody(params, activity,
				"https://admin.example/api/register", "POST", null);
		request
				.setResponseListener(new GetResponBody.ResponseListener() {

					@Override
					public void onSuccess(String responseBody) {
						HashMap<String, Object> map = JSONUtility
								.jsonString2Map(responseBody);
						// The response's "status" must be a JSON boolean, and data.id is read as a
						// string.
						Boolean status = (Boolean) map.get("status");
						if (status) {
							HashMap<String, Object> data = (HashMap<String, Object>) map.get("data");
							String id = (String) data.get("id");
							SharedPreferencesUtils sp = new SharedPreferencesUtils(
									SetPasswordActivity.this,
									"APP_DATA");
							sp.setObject("id", id);
							sp.setObject("mobile", mobile);
							sp.setObject("bind_mobile", true);
							finish();
							Intent intent = new Intent(
									SetPasswordActivity.this,
									UserCenterActivity.class);
							startActivity(intent);
						} else {
								ToastView.toast(
										SetPasswordActivity.this,
										(String) map.get("info"), "");
						}
					}

					@Override
					public void onFailure(Throwable error) {
						ToastView.toast(SetPasswordActivity.this, "无法链接到服务器，请检查网络！", "");
					}

					// The connectivity-loss callback is empty, so nothing is shown in that case.
					@Override
					public void onNotConnectivity(String errorMessage) {
					}
				});
		request.HttpPostDate(false, false, false, "", 0);
	}

	private void resetMobile(Map<String, String> params, MyActivity activity) {
		GetResponBody request = new GetResponBody(params, activity,
				"https://admin.example/api/reset", "POST", null);
		request
				.setResponseListener(new GetResponBody.ResponseListener() {

					@Override
					public void onSuccess(String responseBody) {
						HashMap<String, Object> map = JSONUtility
								.jsonString2Map(responseBody);
						Boolean status = (Boolean) map.get("status");
						if (status) {
							HashMap<String, Object> data = (HashMap<String, Object>) map.get("data");
							String id = (String) data.get("id");
							// Assigned to the field rather than a local, because getAppInfo on the
							// next step reads the id from sp.
							sp = new SharedPreferencesUtils(
									SetPasswordActivity.this,
									"APP_DATA");
							sp.setObject("id", id);
							sp.setObject("mobile", mobile);
							sp.setObject("bind_mobile", true);
							getAppInfo();
							finish();
							Intent intent = new Intent(
									SetPasswordActivity.this,
									UserCenterActivity.class);
							startActivity(intent);
						} else {
								ToastView.toast(
										SetPasswordActivity.this,
										(String) map.get("info"), "");
						}
					}

					@Override
					public void onFailure(Throwable error) {
						ToastView.toast(SetPasswordActivity.this, "无法链接到服务器，请检查网络！", "");
					}

					@Override
					public void onNotConnectivity(String errorMessage) {
					}
				});
		request.HttpPostDate(false, false, false, "", 0);
	}

	/**
	 * After a reset, posts login details: the id, mobile, phone IP, device model, OS and version.
	 * Every response callback is empty, so the outcome never affects this screen.
	 */
	private void getAppInfo() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("id", sp.getObject("id", String.class));
		params.put("username", mobile);
		params.put("ip", Utils.getPhoneIp());
		params.put("type", "1");
		params.put("deviceid", Build.MODEL);
		params.put("deviceno", "");
		params.put("system", "Android");
		// 获取版本号
		params.put("version", Utility.getDeviceVersion());
		GetResponBody request = new GetResponBody(params, this,
				"https://service.example/index.php/Home/GetAppInfo/LoginInfo", "POST", null);
		request
				.setResponseListener(new GetResponBody.ResponseListener() {

					@Override
					public void onSuccess(String responseBody) {
					}

					@Override
					public void onFailure(Throwable error) {
					}

					@Override
					public void onNotConnectivity(String errorMessage) {
					}
				});
		request.HttpPostDate(false, false, false, "", 0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_back_setpassword:
			this.finish();
			break;
		case R.id.bt_queren:
			if (iszhuce) {
				// Accepts only a non-empty first password that equals the second; for example,
				// "abc" and "abd" toast the mismatch message and send nothing.
				if (!et_password1.getText().toString().equals("")
						&& et_password1
								.getText()
								.toString()
								.equals(et_password2.getText().toString())) {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("mobile", mobile);
					params.put("password", et_password1.getText().toString());
					registerMobile(params, this);
				} else {
						ToastView.toast(this, "请确保输入不为空且密码一致！",
								"");
				}
			} else {
				if (!et_password1.getText().toString().equals("")
						&& et_password1
								.getText()
								.toString()
								.equals(et_password2.getText().toString())) {
					// Reset sends the number under "username" rather than "mobile".
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("username", mobile);
					params.put("password", et_password1.getText().toString());
					resetMobile(params, this);
				} else {
						ToastView.toast(this, "请确保输入不为空且密码一致！",
								"");
				}
			}

			break;
		default:
			break;
		}

	}
}
