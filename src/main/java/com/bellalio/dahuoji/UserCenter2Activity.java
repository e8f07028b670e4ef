/*
 * Shows a user-center menu where most entries pass through a login screen before reaching their
 * target. onCreate points every row at the one onClick handler, which builds an Intent for each
 * view id. The orders, passengers, points and account rows all open Login12306Activity, with an
 * "intent" extra naming the screen to reach and isUserCenter set to true. Help and about open
 * WebActivity with a title and a page key, the wallet row opens directly, and finish adds a
 * slide-out exit animation.
 */
package com.bellalio.dahuoji;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.bellalio.view.MyActivity;

public class UserCenter2Activity extends MyActivity implements
		View.OnClickListener {
	/**
	 * Set to the newest instance in each onCreate and not cleared anywhere in this class, so it
	 * keeps pointing at the last one created even after that one finishes.
	 */
	static UserCenter2Activity instance;
	@SuppressWarnings("unused")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.activity_user_center2);
		findViewById(R.id.rl_wodedingdan).setOnClickListener(this);
		findViewById(R.id.ll_changyongchengcheren).setOnClickListener(this);
		findViewById(R.id.rl_bangzhuzhongxin).setOnClickListener(this);
		findViewById(R.id.rl_more).setOnClickListener(this);
		findViewById(R.id.tv_username).setOnClickListener(this);
		findViewById(R.id.ib_back_usercenter).setOnClickListener(this);
		findViewById(R.id.ll_jifen).setOnClickListener(this);
		findViewById(R.id.linearLayout1).setOnClickListener(this);
		findViewById(R.id.ll_qianbao).setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
			case R.id.rl_wodedingdan:
				intent = new Intent(this,Login12306Activity.class);
				intent.putExtra("intent", "MyOrdersActivity");
				intent.putExtra("isUserCenter", true);
				startActivity(intent);
				break;
			case R.id.ll_changyongchengcheren:
				intent = new Intent(this,Login12306Activity.class);
				intent.putExtra("intent", "PassengerListActivity");
				intent.putExtra("isUserCenter", true);
				startActivity(intent);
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
			// Same target and extras as the linearLayout1 branch, so tapping the name or that row
			// leads to the same screen after login.
			case R.id.tv_username:
				intent = new Intent(this, Login12306Activity.class);
				intent.putExtra("intent", "UserCenterActivity");
				intent.putExtra("isUserCenter", true);
				startActivity(intent);
				break;
			case R.id.ib_back_usercenter:
				finish();
				break;
			case R.id.ll_jifen:
				intent = new Intent(this, Login12306Activity.class);
				intent.putExtra("intent", "JiFenActivity");
				intent.putExtra("isUserCenter", true);
				startActivity(intent);
				break;
			case R.id.linearLayout1:
				intent = new Intent(this, Login12306Activity.class);
				intent.putExtra("intent", "UserCenterActivity");
				intent.putExtra("isUserCenter", true);
				startActivity(intent);
				break;
			case R.id.ll_qianbao:
				intent = new Intent(this,QianBaoActivity.class);
				startActivity(intent);
		}
	}
	@Override
	public void finish() {
		super.finish();
		// Passing 0 as the enter animation leaves the incoming screen unanimated while this one
		// plays push_buttom_out.
		overridePendingTransition(0, R.anim.push_buttom_out);
	}
}
