/*
 * A horizontal tab bar for a ViewPager. setViewPager builds one TextView per page title, tapping a
 * tab moves the pager to that page, and the strip installs its own page listener to recolour and
 * center the selected tab. Because installing it replaces the pager's listener, other code gets
 * page events through setOnPageChangeListener, and PageListener forwards all of them there.
 */
package com.mp.zaipang.utils;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * ViewPager的标题栏：每页一个标题，选中的标题变色并滚到可见处；点标题翻到该页
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

	private static final int SELECTED_COLOR = Color.parseColor("#ff8101");
	private static final int NORMAL_COLOR = Color.parseColor("#666666");

	private LinearLayout tabsContainer;
	private ViewPager.OnPageChangeListener delegatePageListener;

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Fill viewport stretches the tab row to at least the strip's width, so the tab weights
		// can share out the spare space.
		setFillViewport(true);
		setHorizontalScrollBarEnabled(false);
		tabsContainer = new LinearLayout(context);
		addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}

	/**
	 * 在pager设置adapter之后调用，标题取自adapter的getPageTitle
	 */
	public void setViewPager(final ViewPager pager) {
		// Replaces any page listener already set on the pager.
		pager.setOnPageChangeListener(new PageListener());
		// Clearing first lets a second call rebuild the tabs instead of adding more.
		tabsContainer.removeAllViews();
		// 16dp of horizontal padding for each tab, converted to pixels.
		int padding = CommonUtil.dip2px(getContext(), 16);
		PagerAdapter adapter = pager.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine();
			tab.setTextSize(15);
			tab.setPadding(padding, 0, padding, 0);
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(position);
				}
			});
			// 标题少时平分宽度，多时可以横向滚动
			tabsContainer.addView(tab, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.MATCH_PARENT, 1f));
		}
		// Highlights the pager's current page right away, because no page event fires for it.
		select(pager.getCurrentItem());
	}

	/**
	 * pager的翻页事件由本控件接收，再转给这个监听
	 */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.delegatePageListener = listener;
	}

	/**
	 * Colours every tab. A position with no tab gives a null child, so the scroll is skipped.
	 */
	private void select(int position) {
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			((TextView) tabsContainer.getChildAt(i)).setTextColor(i == position ? SELECTED_COLOR
					: NORMAL_COLOR);
		}
		final View tab = tabsContainer.getChildAt(position);
		if (tab != null) {
			// 排版之后才有位置：把选中的标题滚到中间
			post(new Runnable() {
				@Override
				public void run() {
					// Centers the tab: with left 400, tab width 100 and strip width 600, the
					// target is 400 - 250 = 150. The scroll view keeps the target within its
					// scroll range.
					smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
				}
			});
		}
	}

	/**
	 * Forwards all three callbacks to the delegate; only onPageSelected also updates the strip.
	 */
	private class PageListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageSelected(int position) {
			select(position);
			if (delegatePageListener != null) {
				delegatePageListener.onPageSelected(position);
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			if (delegatePageListener != null) {
				delegatePageListener.onPageScrolled(position, positionOffset,
						positionOffsetPixels);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (delegatePageListener != null) {
				delegatePageListener.onPageScrollStateChanged(state);
			}
		}
	}
}
