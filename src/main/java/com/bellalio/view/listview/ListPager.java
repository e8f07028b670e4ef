/*
 * Keeps the paging state for a list that is either refreshed from the start or extended one page
 * at a time: the current page, whether the next query is a refresh or a load-more, a busy flag and
 * the page size. A caller picks refresh or load-more and sets the running flag while a query is
 * out. On success it moves to the next page, and reset returns to page 1 in refresh mode.
 * isPullLoadEnable compares the count just received with the limit to decide whether more pages
 * may follow.
 */
package com.bellalio.view.listview;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ListPager {
	public static int COMPLETE			= -1;
	// 刷新
	public static int REFRESH			= 10000;
	// 加载更多
	public static int LOAD_MORE			= 10001;

	// 当前页码
	private int currentPage				= 1;
	// 当前查询
	private int action					= REFRESH;
	// 加锁
	private Boolean isDoing				= false;
	// 最后一页
	private Boolean isLastPage			= false;
	// 每页显示的条目数量
	private int limit					= 15;

	/**
	 * Only the page, action and busy flag are reset; limit and isLastPage keep their values.
	 */
	public void reset() {
		currentPage = 1;
		action = REFRESH;
		isDoing = false;
	}

	public Boolean isRunning() {
		return isDoing;
	}

	public void setRunning(Boolean doing) {
		isDoing = doing;
	}

	public int getAction() {
		return action;
	}

	public void setRefresh() {
		action = REFRESH;
	}

	public void setLoadMore() {
		action = LOAD_MORE;
	}

	public Boolean isRefresh() {
		return getAction() == REFRESH;
	}

	public Boolean isLoadMore() {
		return getAction() == LOAD_MORE;
	}

	public Boolean isLastPage() {
		return isLastPage;
	}

	public void moveToFirst() {
		currentPage = 1;
	}

	public void moveToNext() {
		setCurrentPage(currentPage + 1);
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	/**
	 * With the default limit of 15, a page of 15 items returns true (another page may exist),
	 * while 9 items return false because the page came back short.
	 */
	public boolean isPullLoadEnable(int currentPage_itemCount) {
		return currentPage_itemCount >= getLimit();
	}


	@SuppressLint("SimpleDateFormat")
	public String getFreshTime(){
		// A new formatter is built on each call, so the stamp is the current time in the default
		// locale and time zone.
		SimpleDateFormat sDateFormat    = new SimpleDateFormat("yyyy-MM-dd   HH:mm:ss");
	    return sDateFormat.format(new Date());  
	}
}
