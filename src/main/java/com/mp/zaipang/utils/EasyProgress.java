/*
 * Subclasses ProgressBar without adding behavior, handing the layout attributes straight to it.
 */
package com.mp.zaipang.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * 加载进度：系统的转圈进度条，布局里默认可见，页面加载完后由页面隐藏
 */
public class EasyProgress extends ProgressBar {

	public EasyProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
