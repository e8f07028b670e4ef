/*
 * Shows a departure and a destination station as two buttons inside two layouts, and lets the user
 * swap them with a switcher button. A departure or destination click is passed to an
 * OnStationListener with a flag. A switcher click starts translate animations that slide the two
 * layouts into each other's places. The station fields and the held LeftTicket are swapped only
 * when the animation ends. The next touch then clears the animations, so the views snap back and
 * show the swapped names.
 */
package com.bellalio.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.bellalio.dahuoji.R;
import com.bellalio.dahuoji.entity.LeftTicket;
import com.bellalio.dahuoji.entity.SortModel;

public class StationView extends FrameLayout implements View.OnClickListener {

	/** 出发地 */
	private SortModel departureStation;
	private Button departureButton;
	private View departureLayout;

	/** 目的地 */
	private SortModel destinationStation;
	private Button destinationButton;
	private View destinationLayout;

	private ImageButton btnSwitch;

	/**
	 * Becomes true at the end of each swap animation and false again on the next intercepted
	 * touch; while true the views still sit at their animated positions.
	 */
	private boolean isReverse = false;
	/**
	 * Set by the animation start callback and cleared by the end callback, so a touch during the
	 * slide leaves the views animated.
	 */
	private boolean isAnimating = false;
	private OnStationListener listener;

	/**
	 * The ticket from setStations, whose from and to stations are swapped in place along with the
	 * fields; it stays null until setStations gets a non-null ticket.
	 */
	private LeftTicket leftTicket;

	public interface OnStationListener {
		void onClick(boolean isDeparture);

		void onToggle();
	}

	public StationView(Context context) {
		super(context);
		init(context, null, 0);
	}

	public StationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public StationView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
		inflate(context, R.layout.layout_ticket_station, this);
		departureButton = (Button) findViewById(R.id.button_departure);
		departureLayout = findViewById(R.id.layout_departure);

		destinationButton = (Button) findViewById(R.id.button_destination);
		destinationLayout = findViewById(R.id.layout_destination);

		// switcher
		btnSwitch = (ImageButton) findViewById(R.id.switcher);
		btnSwitch.setOnClickListener(this);

		departureButton.setOnClickListener(this);
		destinationButton.setOnClickListener(this);
	}

	/** 初始化 站点 布局 */
	private void initStation() {
		departureButton.setText(departureStation.getName());
		destinationButton.setText(destinationStation.getName());
	}

	public void setOnStationClick(OnStationListener listener) {
		this.listener = listener;
	}

	public void setStations(final LeftTicket ticket) {
		if (ticket != null) {
			// Posts itself to run again on the main thread when called from another thread, since
			// it sets button text; a null ticket is ignored on every thread.
			if (Looper.getMainLooper() != Looper.myLooper()) {
				post(new Runnable() {
					@Override
					public void run() {
						setStations(ticket);
					}
				});
			} else {
				this.leftTicket = ticket;
				this.destinationStation = ticket.getToStation();
				this.departureStation = ticket.getFromStation();
				// Calls getName on both stations, so the ticket must have non-null from and to
				// stations.
				initStation();
			}
		}
	}

	public SortModel getDestinationStation() {
		return destinationStation;
	}

	public SortModel getDepartureStation() {
		return departureStation;
	}

	public void setDestinationStation(SortModel destinationStation) {
		this.destinationStation = destinationStation;
		// Needs a non-null station, because its name is read straight away.
		destinationButton.setText(destinationStation.getName());
	}

	public void setDepartureStation(SortModel departureStation) {
		this.departureStation = departureStation;
		departureButton.setText(departureStation.getName());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_departure:
			if (listener != null) {
				listener.onClick(true);
			}
			break;
		case R.id.button_destination:
			if (listener != null) {
				listener.onClick(false);
			}
			break;
		case R.id.switcher:
			// Created on the first switcher click, which fixes the layout positions the slide uses
			// to that moment.
			if (stationSwitchManager == null) {
				stationSwitchManager = new StationSwitchManager(departureLayout, destinationLayout, departureButton,
						destinationButton);
			}
			stationSwitchManager.toggle();
			if (listener != null) {
				// Fires as soon as the animations start, before reset swaps the stations, so the
				// getters still return the old pair here.
				listener.onToggle();
			}
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// 切换动画结束后, 清除动画并按交换后的站点刷新文字
		if (isReverse && !isAnimating) {
			// Clearing the fill-after animations puts each view back at its layout position, and
			// the text swap makes it look as if the stations moved. The touch that clicks the
			// switcher again passes through here first.
			isReverse = false;
			departureLayout.clearAnimation();
			destinationLayout.clearAnimation();
			departureButton.clearAnimation();
			destinationButton.clearAnimation();
			departureButton.setText(departureStation.getName());
			destinationButton.setText(destinationStation.getName());
		}
		return super.onInterceptTouchEvent(ev);
	}

	private StationSwitchManager stationSwitchManager;

	/**
	 * Runs only from the animation end callback; swapping twice restores the original order.
	 */
	private void reset() {
		// 交换 站点
		SortModel tempData = destinationStation;
		destinationStation = departureStation;
		departureStation = tempData;
		if (leftTicket != null) {
			SortModel tmp = leftTicket.getFromStation();
			leftTicket.setFromStation(leftTicket.getToStation());
			leftTicket.setToStation(tmp);
		}
	}

	/** 出发地/目的地切换 动画管理器 */
	private class StationSwitchManager {
		private boolean isReverseSwitcher = false;
		private TranslateAnimation departureAnimation;
		private TranslateAnimation destinationAnimation;
		private TranslateAnimation departureTextAnimation;
		private TranslateAnimation destinationTextAnimation;
		private View layoutDeparture;
		private View layoutDestination;
		private Button buttonDeparture;
		private Button buttonDestination;
		/** 动效监听 */
		private Animation.AnimationListener animationListener;
		/** 动画持续时间 */
		private final int duration;
		/**
		 * Read once in the constructor from each layout's getX, so later layout changes are not
		 * reflected in the slide distance.
		 */
		private final float destinationX;
		private final float departureX;

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public StationSwitchManager(View layoutDeparture, View layoutDestination, Button departureButton,
				Button destinationButton) {
			this.layoutDeparture = layoutDeparture;
			this.layoutDestination = layoutDestination;
			this.buttonDeparture = departureButton;
			this.buttonDestination = destinationButton;
			animationListener = new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					isAnimating = true;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Fires for the destination text animation only, as that is the one listener
					// that is attached; all four animations share the same duration.
					isReverse = !isReverse;
					isReverseSwitcher = !isReverseSwitcher;
					isAnimating = false;
					// 启用切换按钮
					btnSwitch.setEnabled(true);
					// 交换站点
					reset();
				}
			};
			this.destinationX = layoutDestination.getX();
			this.departureX = layoutDeparture.getX();
			this.duration = 500;
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public void toggle() {
			// 禁用切换按钮
			btnSwitch.setEnabled(false);
			// With departureX 0 and destinationX 300, the departure layout slides +300 and the
			// destination layout -300, so each ends where the other began.
			departureAnimation = new TranslateAnimation(0, destinationX - departureX, 0, 0);
			destinationAnimation = new TranslateAnimation(0, departureX - destinationX, 0, 0);
			// Moves each button to the other end of its own layout, for example +80 for a 200-wide
			// layout holding a 120-wide button, and -80 for the destination button.
			departureTextAnimation = new TranslateAnimation(0, layoutDeparture.getWidth() - buttonDeparture.getWidth(), 0, 0);
			destinationTextAnimation = new TranslateAnimation(0, buttonDestination.getWidth() - layoutDestination.getWidth(), 0, 0);

			TranslateAnimation[] animations = { departureAnimation, destinationAnimation, departureTextAnimation, destinationTextAnimation };
			// 设置动画参数
			for (TranslateAnimation anim : animations) {
				// Fill-after keeps every view at its end offset until onInterceptTouchEvent clears
				// it.
				anim.setDuration(this.duration);
				// 锁定动画状态
				anim.setFillAfter(true);
				anim.setInterpolator(new AccelerateDecelerateInterpolator());
			}
			destinationTextAnimation.setAnimationListener(animationListener);
			this.layoutDeparture.startAnimation(departureAnimation);
			this.buttonDeparture.startAnimation(departureTextAnimation);
			this.layoutDestination.startAnimation(destinationAnimation);
			this.buttonDestination.startAnimation(destinationTextAnimation);

			// The rotation is applied only if isAnimating is false at this moment. It is 180 on
			// the first swap and 0 on the next, since isReverseSwitcher flips at each end.
			if (!isAnimating) {
				btnSwitch.setRotationX(0.5f);
				btnSwitch.setRotationY(0.5f);
				btnSwitch.setRotation(isReverseSwitcher ? 0 : 180);
			}
		}
	}
}
