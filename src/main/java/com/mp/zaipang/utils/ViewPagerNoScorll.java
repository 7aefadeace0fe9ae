package com.mp.zaipang.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 可以关掉手势翻页的ViewPager（编辑状态时不许滑动换页）
 */
public class ViewPagerNoScorll extends ViewPager {

	private boolean scanScroll = true;

	public ViewPagerNoScorll(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * false时不能滑动翻页，setCurrentItem仍然有效
	 */
	public void setScanScroll(boolean scanScroll) {
		this.scanScroll = scanScroll;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return scanScroll && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return scanScroll && super.onTouchEvent(ev);
	}
}
