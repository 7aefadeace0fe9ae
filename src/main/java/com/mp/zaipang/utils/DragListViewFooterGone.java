/*
 * A ListView with a pull-down header for refreshing and a footer that loads the next page when it
 * scrolls into view. onTouchEvent moves the header by half the drag distance and runs the header
 * states DONE, PULL, RELEASE and REFRESHING, calling onRefresh on release. The caller must call
 * onRefreshComplete to collapse the header again. Reaching the last row calls onLoadMore once and
 * blocks further loads until onLoadMoreComplete, whose noMore flag hides the footer and stops
 * loading until a refresh clears it.
 */
package com.mp.zaipang.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mp.zaipang.R;

/**
 * 下拉刷新、滑到底部加载更多的ListView。没有更多数据时底部加载条消失，直到下一次下拉刷新
 */
public class DragListViewFooterGone extends ListView implements OnScrollListener {

	/**
	 * 手指移动距离与头部移动距离之比
	 */
	private static final int RATIO = 2;

	/**
	 * Header states; only changeHeadState assigns state.
	 */
	private static final int DONE = 0;
	private static final int PULL = 1;
	private static final int RELEASE = 2;
	private static final int REFRESHING = 3;

	private OnRefreshLoadingMoreListener onRefreshLoadingMoreListener;

	private View headView;
	private ProgressBar head_progress;
	private TextView head_tipsTextView;
	/**
	 * The header's natural height; it stays hidden by a top padding of minus this value.
	 */
	private int headHeight;
	private int state = DONE;
	/**
	 * True while a drag that began with the list at its top is being tracked from startY.
	 */
	private boolean recording = false;
	private int startY;

	private TextView load_more_tv;
	private LinearLayout loading_layout;
	private boolean loadingMore = false;
	private boolean noMore = false;
	/**
	 * The latest value from onScrollStateChanged, read by onScroll.
	 */
	private int scrollState = SCROLL_STATE_IDLE;

	public DragListViewFooterGone(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		// 头部和底部在页面addHeaderView、setAdapter之前加入
		headView = inflater.inflate(R.layout.head, this, false);
		head_progress = (ProgressBar) headView.findViewById(R.id.head_progress);
		head_tipsTextView = (TextView) headView.findViewById(R.id.head_tipsTextView);
		// An unspecified measure gives the header's natural height before any layout has happened.
		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headHeight = headView.getMeasuredHeight();
		headView.setPadding(0, -headHeight, 0, 0);
		// The header and footer are added as non-selectable rows.
		addHeaderView(headView, null, false);

		View footView = inflater.inflate(R.layout.footer, this, false);
		load_more_tv = (TextView) footView.findViewById(R.id.load_more_tv);
		loading_layout = (LinearLayout) footView.findViewById(R.id.loading_layout);
		addFooterView(footView, null, false);

		setOnScrollListener(this);
	}

	public void setOnRefreshListener(OnRefreshLoadingMoreListener onRefreshLoadingMoreListener) {
		this.onRefreshLoadingMoreListener = onRefreshLoadingMoreListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (getFirstVisiblePosition() == 0 && state != REFRESHING) {
				recording = true;
				startY = (int) ev.getY();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			int y = (int) ev.getY();
			// 按下的事件可能被子项拿走，这里补记起点
			if (!recording && getFirstVisiblePosition() == 0 && state != REFRESHING) {
				recording = true;
				startY = y;
			}
			if (recording && state != REFRESHING && !loadingMore) {
				// Halves the finger movement: a 120px drag pulls 60px, so with a header height of
				// 50 the padding becomes 10 and the state becomes RELEASE.
				int pull = (y - startY) / RATIO;
				// A positive pull shows the header. Moving back above the start point resets any
				// pull state to DONE, which hides the header again.
				if (pull > 0) {
					headView.setPadding(0, pull - headHeight, 0, 0);
					changeHeadState(pull >= headHeight ? RELEASE : PULL);
					// Keeps the list at its first row while the header grows.
					setSelection(0);
				} else if (state != DONE) {
					changeHeadState(DONE);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Letting go past the header height starts a refresh; a shorter pull snaps back.
			// REFRESHING lasts until onRefreshComplete.
			if (state == RELEASE) {
				changeHeadState(REFRESHING);
				// 刷新从第一页开始，之前的"没有更多"失效
				noMore = false;
				if (onRefreshLoadingMoreListener != null) {
					onRefreshLoadingMoreListener.onRefresh();
				}
			} else if (state == PULL) {
				changeHeadState(DONE);
			}
			recording = false;
			break;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * PULL and RELEASE change only the hint, since the drag sets the padding itself. DONE hides
	 * the header, and REFRESHING shows it at full height with the spinner.
	 */
	private void changeHeadState(int newState) {
		state = newState;
		switch (newState) {
		case DONE:
			headView.setPadding(0, -headHeight, 0, 0);
			head_progress.setVisibility(View.GONE);
			head_tipsTextView.setText("下拉刷新");
			break;
		case PULL:
			head_progress.setVisibility(View.GONE);
			head_tipsTextView.setText("下拉刷新");
			break;
		case RELEASE:
			head_progress.setVisibility(View.GONE);
			head_tipsTextView.setText("松开刷新");
			break;
		case REFRESHING:
			headView.setPadding(0, 0, 0, 0);
			head_progress.setVisibility(View.VISIBLE);
			head_tipsTextView.setText("正在刷新...");
			break;
		}
	}

	/**
	 * 刷新结束，收起头部
	 */
	public void onRefreshComplete() {
		changeHeadState(DONE);
	}

	/**
	 * 加载更多结束；noMore为true表示没有下一页，底部加载条消失
	 */
	public void onLoadMoreComplete(boolean noMore) {
		// The spinner row is hidden and the "load more" text comes back, unless there is no next
		// page.
		loadingMore = false;
		this.noMore = noMore;
		loading_layout.setVisibility(View.GONE);
		load_more_tv.setVisibility(noMore ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;
		// Checking again when scrolling stops catches a list that comes to rest with the footer in
		// view.
		if (scrollState == SCROLL_STATE_IDLE) {
			loadMoreAtEnd();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// 只在用户滑动时加载，布局刷新时不触发
		if (scrollState != SCROLL_STATE_IDLE) {
			loadMoreAtEnd();
		}
	}

	/**
	 * 底部加载条露出时加载下一页，等onLoadMoreComplete之后才会再次加载
	 */
	private void loadMoreAtEnd() {
		// Nothing loads without a listener, while a page is still loading, after the last page, or
		// during a refresh.
		if (onRefreshLoadingMoreListener == null || loadingMore || noMore
				|| state == REFRESHING) {
			return;
		}
		// getAdapter returns the wrapper that adds the header and footer, so its count includes
		// them: with one of each, a count of 2 means there are no data rows.
		ListAdapter adapter = getAdapter();
		// 还没有数据行时不加载下一页
		if (adapter == null
				|| adapter.getCount() <= getHeaderViewsCount() + getFooterViewsCount()) {
			return;
		}
		// The last visible position reaches the last adapter position, the footer, when the bottom
		// of the list is on screen.
		if (getLastVisiblePosition() >= adapter.getCount() - 1) {
			loadingMore = true;
			load_more_tv.setVisibility(View.GONE);
			loading_layout.setVisibility(View.VISIBLE);
			onRefreshLoadingMoreListener.onLoadMore();
		}
	}

	public interface OnRefreshLoadingMoreListener {
		void onRefresh();

		void onLoadMore();
	}
}
