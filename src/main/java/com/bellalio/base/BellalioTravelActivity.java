/*
 * Hosts four activities as tabs in a TabHost and drives the switching from its own bottom bar
 * instead of the TabHost's indicators. Clicks on the four bar layouts all go to onClick, which
 * resets every bar item to its normal look, highlights the clicked one, switches the TabHost by
 * tag and runs slide-out and slide-in animations. onCreate must build the intents before the tabs
 * and find the views before the first simulated click. The Back key needs two presses within two
 * seconds to leave; isExit and the Handler hold that state between presses.
 */
package com.bellalio.base;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.bellalio.dahuoji.MainActivity;
import com.bellalio.dahuoji.PersonalCenter;
import com.bellalio.dahuoji.R;
import com.bellalio.dahuoji.TicketMonitorActivity;
import com.bellalio.travel.activity.TravelHomeActivity;
import com.squareup.timessquare.ToastView;

public class BellalioTravelActivity extends TabActivity implements View.OnClickListener {

    /**
     * Loaded once in prepareAnim and reused on every switch; the outgoing tab view gets a *_out
     * animation and the incoming one the matching *_in animation.
     */
    private Animation  left_in, left_out, right_in, right_out;

    public static String TAB_TAG_ONE = "tab_one";
    public static String TAB_TAG_TWO = "tab_two";
    public static String TAB_TAG_THREE = "tab_three";
    public static String TAB_TAG_FOUR = "tab_four";
    private TabHost mTabHost;
    private LinearLayout tab1_layout, tab2_layout, tab3_layout, tab4_layout;
    private ImageView tab1_img, tab2_img, tab3_img, tab4_img;
    private TextView tab1_name, tab2_name, tab3_name, tab4_name;
    /**
     * Resource id of the bar layout that is currently selected; it starts at 0, so the first
     * onClick always counts as a change.
     */
    private int mCurTabViewId;

    private int extraTabId;
    
    private Intent intent1, intent2, intent3, intent4;
    
    /**
     * Set by the first Back press and cleared by mHandler two seconds later; a second press while
     * it is true quits.
     */
    private boolean isExit = false;
    /**
     * Any message clears isExit, so the delayed message posted in exit() ends the two-second
     * window.
     */
    private Handler mHandler = new Handler(){
    	@Override
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		isExit = false;
    	}
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bellalio_travel);
        
        // Order matters: setupIntent reads the intents built by prepareIntent, and initTabClick(0)
        // uses the views and listeners from prepareView.
        prepareAnim();
        prepareIntent();
        setupIntent();
        prepareView();
        initTabClick(0);
        
    }
    private void prepareAnim() {
        left_in = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
        left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
        right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
        right_out = AnimationUtils.loadAnimation(this, R.anim.push_right_out);
    }
    private void prepareView() {
        tab1_layout = (LinearLayout) this.findViewById(R.id.tab1_layout);
        tab2_layout = (LinearLayout) this.findViewById(R.id.tab2_layout);
        tab3_layout = (LinearLayout) this.findViewById(R.id.tab3_layout);
        tab4_layout = (LinearLayout) this.findViewById(R.id.tab4_layout);
        tab1_img = (ImageView) this.findViewById(R.id.tab1_img);
        tab1_name = (TextView) this.findViewById(R.id.tab1_name);
        tab2_img = (ImageView) this.findViewById(R.id.tab2_img);
        tab2_name = (TextView) this.findViewById(R.id.tab2_name);
        tab3_img = (ImageView) this.findViewById(R.id.tab3_img);
        tab3_name = (TextView) this.findViewById(R.id.tab3_name);
        tab4_img = (ImageView) this.findViewById(R.id.tab4_img);
        tab4_name = (TextView) this.findViewById(R.id.tab4_name);
        tab1_layout.setOnClickListener(this);
        tab2_layout.setOnClickListener(this);
        tab3_layout.setOnClickListener(this);
        tab4_layout.setOnClickListener(this);
    }
    private void prepareIntent() {
        intent1 = new Intent(this, MainActivity.class);
        intent2 = new Intent(this, TravelHomeActivity.class);
        intent3 = new Intent(this, TicketMonitorActivity.class);
        intent4 = new Intent(this, PersonalCenter.class);
    }
    private void setupIntent() {

        mTabHost = this.getTabHost();
        mTabHost.addTab(this.buildTabSpec(TAB_TAG_ONE, R.string.tab1, R.drawable.tab_train, intent1));
        mTabHost.addTab(this.buildTabSpec(TAB_TAG_TWO, R.string.tab2, R.drawable.tab_travel, intent2));
        mTabHost.addTab(this.buildTabSpec(TAB_TAG_THREE, R.string.tab3, R.drawable.tab_trip, intent3));
        mTabHost.addTab(this.buildTabSpec(TAB_TAG_FOUR, R.string.tab4, R.drawable.tab_mine, intent4));
        
    }
    /**
     * Builds a spec whose label and icon come from resources and whose content is the activity
     * started by the given intent.
     */
    private TabHost.TabSpec buildTabSpec(String tag, int resLabel, int resIcon, final Intent content) {
        return mTabHost.newTabSpec(tag).setIndicator(this.getString(resLabel),
                getResources().getDrawable(resIcon)).setContent(content);
    }
    
	// 所有效果都初始化成正常状态
	private void initTabState() {
		// 改变字体颜色
		tab1_name.setTextColor(this.getResources().getColor(R.color.tab_normal));
		tab2_name.setTextColor(this.getResources().getColor(R.color.tab_normal));
		tab3_name.setTextColor(this.getResources().getColor(R.color.tab_normal));
		tab4_name.setTextColor(this.getResources().getColor(R.color.tab_normal));
		// 改变图片
		tab1_img.setImageResource(R.drawable.tab_train);
		tab2_img.setImageResource(R.drawable.tab_travel);
		tab3_img.setImageResource(R.drawable.tab_trip);
		tab4_img.setImageResource(R.drawable.tab_mine);
	}
    
    @Override
    public void onClick(View v) {
		// Clicking the tab that is already selected does nothing.
		if (mCurTabViewId != v.getId()) {
			// 把所有的效果都初始化成正常状态
			initTabState();
			boolean slideLeft = false;
			// 通过id来确定tab的滑动方向
			if (mCurTabViewId < v.getId()) {
				slideLeft = true;
				// 把现有的界面向左推出
				mTabHost.getCurrentView().startAnimation(left_out);
			} else {
				slideLeft = false;
				// 把现有的界面向右推出
				mTabHost.getCurrentView().startAnimation(right_out);
			}

            // Only the four bar layouts are matched; any other id still plays the out animation
            // but changes neither the tab nor the highlight.
            switch (v.getId()){
                case R.id.tab1_layout:
                    mTabHost.setCurrentTabByTag(TAB_TAG_ONE);
                    tab1_name.setTextColor(this.getResources().getColor(R.color.tab_pressed));
                    tab1_img.setImageResource(R.drawable.tab_train_pressed);
                    break;
                case R.id.tab2_layout:
                    mTabHost.setCurrentTabByTag(TAB_TAG_TWO);
                    tab2_name.setTextColor(this.getResources().getColor(R.color.tab_pressed));
                    tab2_img.setImageResource(R.drawable.tab_travel_pressed);
                    break;
                case R.id.tab3_layout:
                    mTabHost.setCurrentTabByTag(TAB_TAG_THREE);
                    tab3_name.setTextColor(this.getResources().getColor(R.color.tab_pressed));
                    tab3_img.setImageResource(R.drawable.tab_trip_pressed);
                    break;
                case R.id.tab4_layout:
                    mTabHost.setCurrentTabByTag(TAB_TAG_FOUR);
                    tab4_name.setTextColor(this.getResources().getColor(R.color.tab_pressed));
                    tab4_img.setImageResource(R.drawable.tab_mine_pressed);
                    break;
            }

            // getCurrentView now returns the newly selected tab's view, so the in-animation plays
            // on the page being shown.
            if (slideLeft) {
                // 把要显示的界面向左滑入
                mTabHost.getCurrentView().startAnimation(left_in);
            } else {
                // 把要显示的界面向右滑入
                mTabHost.getCurrentView().startAnimation(right_in);

            }
            // Stored last, so the next click compares against this tab when choosing the slide
            // direction.
            mCurTabViewId = v.getId();
		}
	}
    
    /**
     * Selects a tab at startup by simulating a click on its layout, which also sets the highlight;
     * an index outside 0–3 selects nothing.
     */
    private void initTabClick(int index){
        switch (index){
            case 0:
                onClick(tab1_layout);
                break;
            case 1:
                onClick(tab2_layout);
                break;
            case 2:
                onClick(tab3_layout);
                break;
            case 3:
                onClick(tab4_layout);
                break;
        }
    }
    
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back never reaches super.onKeyDown here; it only runs the two-press exit check.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			exit();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * First press: shows a toast and starts the two-second window. A second press inside the
	 * window sends the user to the home screen and ends the process.
	 */
	private void exit() {
		if (!isExit) {
			isExit = true;
			ToastView.toast(this, "再按一次退出程序", "s");
			// 利用handler延迟发送更改状态信息
			mHandler.sendEmptyMessageDelayed(0, 2000);
		} else {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
			// Launching the home intent first leaves the launcher in front before the process is
			// killed.
			System.exit(0);
		}
	}

}
