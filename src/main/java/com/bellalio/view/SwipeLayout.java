package com.bellalio.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.zzwx.utils.log;

/**
 * 左滑显示动作菜单的布局
 */
public class SwipeLayout extends LinearLayout {
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		viewDragHelper = ViewDragHelper.create(this, new DragHelperCallback());
	}

	public SwipeLayout(Context context) {
		this(context, null);
	}

	public SwipeLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private View actionView;
	private View contentView;
	/** 触发自动展开/收起的 拖动速度 */
	private final double AUTO_OPEN_SPEED_LIMIT = 800.0;
	/** 动作 菜单可拖动的 距离(px)  */
	private int dragDistance;
	/** 上次拖拽的位置 */
	private int draggedX;
	/** 是否是开启 状态 */
	private boolean stateOpen = false;
	
	private ViewDragHelper viewDragHelper;

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Expects the content as child 0 and the menu as child 1.
		this.contentView = getChildAt(0);
		this.actionView = getChildAt(1);
		
		// 初始时隐藏动作菜单
		actionView.setVisibility(View.GONE);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// LinearLayout skips the gone menu, and gives a shown one only the room the content leaves.
		measureChild(actionView, widthMeasureSpec, heightMeasureSpec);
		dragDistance = actionView.getMeasuredWidth();
	}

	public void toggle() {
		stateOpen = !stateOpen;
		// Open means the content is shifted left by the full menu width.
		int targetX = stateOpen ? -dragDistance : 0;
		viewDragHelper.smoothSlideViewTo(contentView, targetX, 0);
		ViewCompat.postInvalidateOnAnimation(SwipeLayout.this);
	}
	
	public void close(boolean animated){
		stateOpen = false;
		viewDragHelper.smoothSlideViewTo(contentView, 0, 0);
		ViewCompat.postInvalidateOnAnimation(SwipeLayout.this);
	}
	
	public boolean isStateOpen() {
		return stateOpen;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean flag = viewDragHelper.shouldInterceptTouchEvent(ev);
		log.e("flag = " + flag);
		if(flag){
			flag = true;
		} else {
			flag = super.onInterceptTouchEvent(ev);
			log.e("flag 2 = " + flag);
		}
		return flag;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		viewDragHelper.processTouchEvent(event);
		// The helper has already seen the real event. A MOVE is passed on to LinearLayout as
		// CANCEL so the children drop pressed and click state once a drag moves. Returning true
		// keeps the rest of the gesture here.
		if(event.getAction() == MotionEvent.ACTION_MOVE){
			event.setAction(MotionEvent.ACTION_CANCEL);
		}
		super.onTouchEvent(event);
		return true;
	}

	/**
	 * 滑动动画未结束时 继续刷新
	 */
	@Override
	public void computeScroll() {
		super.computeScroll();
		// Keep requesting frames until the slide settles.
		if(viewDragHelper.continueSettling(true)){
			ViewCompat.postInvalidateOnAnimation(SwipeLayout.this);
		}
	}

	private class DragHelperCallback extends ViewDragHelper.Callback {

		@Override
		public boolean tryCaptureView(View child, int pointerId) {
			// 当捕获到 内容 view 或者 动作菜单 view 时 返回 true
			return child == contentView || child == actionView;
		}

		/**
		 * view 位置改变时 会回调此方法
		 */
		@Override
		public void onViewPositionChanged(View changedView, int left, int top,
				int dx, int dy) {
			// The helper moves only the captured child, so the other one is offset by the same dx
			// to keep the two edge to edge.
			if (changedView == contentView) {
				actionView.offsetLeftAndRight(dx);
			} else {
				contentView.offsetLeftAndRight(dx);
			}
			draggedX = contentView.getLeft();
			if (actionView.getVisibility() == View.GONE) {
				actionView.setVisibility(View.VISIBLE);
			}
			invalidate();
		}

		/**
		 * 控制 child 的 水平方向 的位移
		 */
		@Override
		public int clampViewPositionHorizontal(View child, int left, int dx) {
			if (child == contentView) {
				// Content left ranges from -(paddingLeft + menu width) to 0, for example [-200, 0]
				// with no padding and a 200 px menu.
				int minLeftBound = -getPaddingLeft() - dragDistance;
				int maxLeftBound = 0;
				return Math.min(Math.max(minLeftBound, left), maxLeftBound);
			} else {
				// 动作菜单 可拖动范围 left 最小值
				final int minLeftBound = getPaddingLeft() + contentView.getMeasuredWidth() - dragDistance;
				// 动作菜单 可拖动范围 left 最大值
				final int maxLeftBound = getPaddingLeft() + contentView.getMeasuredWidth() + getPaddingRight();
				return Math.min(Math.max(left, minLeftBound),
						maxLeftBound);
			}
		}

		/**
		 * 返回 child 水平方向 可拖动的范围
		 */
		@Override
		public int getViewHorizontalDragRange(View child) {
			return dragDistance;
		}

		/**
		 * 拖动结束的 回调 方法
		 */
		@Override
		public void onViewReleased(View releasedChild, float xvel, float yvel) {
			super.onViewReleased(releasedChild, xvel, yvel);
			boolean settleToOpen = false;// 最终状态
			// xvel is in px/s, and a fling faster than 800 decides the result. Otherwise half the
			// menu width does: with a 200 px menu, draggedX <= -100 opens. draggedX is the content's
			// left, whichever child was dragged.
			if (xvel > AUTO_OPEN_SPEED_LIMIT) {// 向右 快速滑动
				settleToOpen = false;
			} else if (xvel < -AUTO_OPEN_SPEED_LIMIT) {// 向左 快速滑动
				settleToOpen = true;
			} else if (draggedX <= -dragDistance / 2) {
				settleToOpen = true;
			} else if (draggedX > -dragDistance / 2) {
				settleToOpen = false;
			}
			final int settleDestX = settleToOpen ? -dragDistance : 0;
			// Only the content is slid; the menu follows through onViewPositionChanged.
			viewDragHelper.smoothSlideViewTo(contentView, settleDestX, 0);
			ViewCompat.postInvalidateOnAnimation(SwipeLayout.this);
			stateOpen = settleToOpen;
		}
	}
}
