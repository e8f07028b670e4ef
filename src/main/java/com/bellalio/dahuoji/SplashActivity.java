/*
 * Runs the startup sequence: an initialization request to the ticket server, then two downloads
 * cached on the device, then a hand-off to BellalioTravelActivity. Each step starts the next one
 * from its own success or failure callback, so the chain is strictly sequential and each step
 * keeps its own retry counter field. The last step chooses home or guide from the "isFirst"
 * preference and posts a message to mHandler, whose callback starts the next screen and finishes
 * this one.
 */
package com.bellalio.dahuoji;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.bellalio.base.BellalioTravelActivity;
import com.bellalio.dahuoji.entity.User;
import com.bellalio.utils.HuoCheApplication;
import com.bellalio.utils.SharedPreferencesUtils;
import com.bellalio.utils.Utils;
import com.bellalio.utils.http.GetResponBody;
import com.bellalio.view.MyActivity;
import com.squareup.timessquare.ToastView;
import com.zzwx.utils.MD5;
import com.zzwx.utils.Utility;
import com.zzwx.utils.log;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public class SplashActivity extends MyActivity {

	private static final int GO_HOME = 1000;
	private static final int GO_GUIDE = 1001;

	/**
	 * A zero delay still goes through the handler's queue, so navigation runs on a later turn of
	 * the looper and not inside the network callback.
	 */
	private static final long SPLASH_DELAY_MILLIS = 0;

	/**
	 * sharedperference工具类
	 */
	private SharedPreferencesUtils sp;
	/**
	 * Each counter counts failures of one request and is reset when that request succeeds;
	 * requestTime is also reset when the user taps retry.
	 */
	private int planeCityRetryCount = 0;
	private int airPortRetryCount = 0;
	private int counter = 0;
	private int requestTime = 0;
	private Handler.Callback callback = new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {

			switch (msg.what) {
			case GO_HOME:
				goHome();
				break;
			case GO_GUIDE:
				goGuide();
				break;
			}
			return true;
		}
	};

	/**
	 * Created with no Looper argument during field initialization, so it is bound to the main
	 * thread that constructs the activity.
	 */
	private Handler mHandler = new Handler(callback);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log.e("goto guide");
		onCreateDialog(SplashActivity.this);

		setContentView(R.layout.activity_splash);

		// Must be assigned before init, because the first-launch check at the end of the chain
		// reads it.
		sp = new SharedPreferencesUtils(this, "APP_DATA");

		init();
	}

	/**
	 * 与服务器初始化请求
	 */
	private void init() {
		GetResponBody request = new GetResponBody(null, SplashActivity.this,
				HuoCheApplication.URL.leftTicketInit, "GET", null);
		request.setResponseListener(new GetResponBody.ResponseListener() {
			@Override
			public void onSuccess(String str) {
				// A null or empty body counts as a failed connection. requestTime++ < 5 compares
				// the old value, so values 0 through 4 pass and 5 does not: after the first empty
				// response, five more attempts follow before the dialog appears.
				if (str == null || str.length() == 0) {
					if (requestTime++ < 5) {
						init();
					} else {
						AlertDialog.Builder build = new AlertDialog.Builder(
								SplashActivity.this)
								.setTitle("错误")
								.setMessage("无法连接到购票服务器！")
								.setPositiveButton("重试",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Clearing the counter gives the new round the full
												// five automatic retries again.
												init();
												requestTime = 0;

											}
										})
								.setNegativeButton("退出",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												finish();
											}
										});
						build.create().show();
					}

				} else {
					File file = new File(Utility
							.getApplicationDataDirectory(SplashActivity.this)
							+ "/unNetWorkTemp/"
							+ MD5.Md5(HuoCheApplication.getStationUrl) + ".txt");
					Long time = file.lastModified();
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(time);
					// Any non-empty body is accepted without examining its content, and the city
					// download starts.
					downLoadPlaneCityList();

				}
			}

			@Override
			public void onNotConnectivity(String str) {

			}

			@Override
			public void onFailure(Throwable error) {
				// Posted to the UI thread because the toast and the activity start touch the UI.
				// This path skips both downloads and the first-launch check.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ToastView.toast(SplashActivity.this, "您当前没有链接网络！",
								"s");
						goHome();
					}
				});
			}
		});
		request.HttpPostDate(false, false, false, "正在初始化", 0);
		User.checkUser(this);
	}

	/**
	 * 下载飞机城市信息
	 */
	private void downLoadPlaneCityList() {
		GetResponBody request = new GetResponBody(null, SplashActivity.this,
				"https://api.example/source/planeCity", "GET", null);
		request.setResponseListener(new GetResponBody.ResponseListener() {
			@Override
			public void onSuccess(String str) {
				ArrayList<String> datas = new ArrayList<String>();
				planeCityRetryCount = 0;
				// The raw body is wrapped in a one-element list and stored under the MD5 of the
				// request URL, so a reader must hash the same URL string to find it.
				datas.add(str);
				Utils.writeObject(datas, SplashActivity.this,
						MD5.Md5("https://api.example/source/planeCity"));
				downLoadAirPortList();
			}

			@Override
			public void onNotConnectivity(String str) {

			}

			@Override
			public void onFailure(Throwable error) {
				// On the fifth failure the counter reaches 5 and the chain moves on to the airport
				// download, so a missing city list does not block startup.
				planeCityRetryCount++;
				if (planeCityRetryCount < 5) {
					downLoadPlaneCityList();
				} else {
					downLoadAirPortList();
				}
			}
		});
		request.HttpPostDate(false, false, false, "正在更新城市信息", 0);
	}

	/**
	 * 下载机场信息
	 */
	private void downLoadAirPortList() {
		GetResponBody request = new GetResponBody(null, SplashActivity.this,
				"https://api.example/source/planeCompany", "GET", null);
		request.setResponseListener(new GetResponBody.ResponseListener() {
			@Override
			public void onSuccess(String str) {
				ArrayList<String> datas = new ArrayList<String>();
				airPortRetryCount = 0;
				datas.add(str);
				Utils.writeObject(datas, SplashActivity.this,
						MD5.Md5("https://api.example/source/planeCompany"));
				log.i("文件下载成功");
				/**
				 * 判断是否首次启动
				 */
				if (sp.getObject("isFirst", String.class) != null) {
					mHandler.sendEmptyMessageDelayed(GO_HOME, SPLASH_DELAY_MILLIS);
				} else {
					sp.setObject("isFirst", "false");
					Utils.copyFileOrDir("h5", SplashActivity.this);
					mHandler.sendEmptyMessageDelayed(GO_GUIDE, SPLASH_DELAY_MILLIS);
				}
			}

			@Override
			public void onNotConnectivity(String str) {

			}

			@Override
			public void onFailure(Throwable error) {
				airPortRetryCount++;
				// After the fifth failure the chain goes home directly and skips the first-launch
				// branch, so on this launch the marker is not written and the h5 copy does not
				// run.
				if (airPortRetryCount < 5) {
					downLoadAirPortList();
				} else {
					mHandler.sendEmptyMessageDelayed(GO_HOME, SPLASH_DELAY_MILLIS);
				}

			}
		});
		request.HttpPostDate(false, false, false, "正在更新飞机场信息", 0);
	}

	private void goHome() {
		Intent i = new Intent(SplashActivity.this, BellalioTravelActivity.class);
		startActivity(i);
		// finish keeps the splash out of the back stack.
		finish();
	}

	private void goGuide() {
		goHome();
	}

	@SuppressWarnings("unused")
	private class BaseTextSwitcherFactory implements
			ViewSwitcher.ViewFactory {
		private Context context;

		public BaseTextSwitcherFactory(Context ctx) {
			context = ctx;
		}

		/**
		 * Each switcher child is a TextView aligned to the top and centered horizontally, with
		 * text size 14 in scaled pixels and a fixed colour.
		 */
		@Override
		public View makeView() {
			TextView textView = new TextView(context);
			textView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
			textView.setTextSize(14);
			textView.setTextColor(Color.parseColor("#24B7ED"));
			return textView;
		}
	}

}
