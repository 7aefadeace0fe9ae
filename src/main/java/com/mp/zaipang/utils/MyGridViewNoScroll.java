/*
 * A GridView that measures to the full height of its content, so it can sit inside a scrolling
 * parent without scrolling itself.
 */
package com.mp.zaipang.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 不滚动的GridView：高度撑开到全部内容，用在列表头部、底部和对话框里
 */
public class MyGridViewNoScroll extends GridView {

	public MyGridViewNoScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Integer.MAX_VALUE >> 2 is the largest size a MeasureSpec can hold; with AT_MOST,
		// GridView adds up every row's height instead of limiting itself.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
				MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
