/*
 * A GridView that wraps its adapter in a FooterAdapter, so footer views appear after the data,
 * each spanning a full row. The wrapper pads the last data row with invisible FillerView cells,
 * then takes numColumns positions per footer and puts the footer inside a FullWidthLayout at the
 * first of them. numColumns is copied at setAdapter and refreshed in onMeasure, which notifies
 * observers so positions are worked out again. Change events from the inner adapter are forwarded
 * through the wrapper's own observable.
 */
package com.mp.zaipang.utils;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 可以加底部视图的GridView。底部视图独占一整行，getCount()把补位格和底部都算在内
 */
public class GridViewWithHeaderAndFooter extends GridView {

	/**
	 * Footers in display order, looked up by index in getView.
	 */
	private List<View> footerViews = new ArrayList<View>();
	private FooterAdapter footerAdapter;

	public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 在setAdapter之前调用
	 */
	public void addFooterView(View v) {
		footerViews.add(v);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		footerAdapter = new FooterAdapter(adapter);
		// The grid may not know its column count before its first measure; columns() falls back to
		// 1 until onMeasure fixes it.
		footerAdapter.numColumns = columns();
		super.setAdapter(footerAdapter);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// 列数在测量后才确定（auto_fit），变化时重新排补位格
		if (footerAdapter != null && footerAdapter.numColumns != columns()) {
			footerAdapter.numColumns = columns();
			footerAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * A count of zero or less becomes 1, so the divisions in FooterAdapter never divide by zero.
	 */
	private int columns() {
		int n = getNumColumns();
		return n > 0 ? n : 1;
	}

	/**
	 * 占一整行宽度的容器，用来放底部视图
	 */
	private class FullWidthLayout extends FrameLayout {

		public FullWidthLayout(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The grid offers each cell only one column's width, so the footer's container is
			// forced to the grid's full inner width.
			int width = GridViewWithHeaderAndFooter.this.getMeasuredWidth()
					- GridViewWithHeaderAndFooter.this.getPaddingLeft()
					- GridViewWithHeaderAndFooter.this.getPaddingRight();
			super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					heightMeasureSpec);
		}
	}

	/**
	 * 看不见的补位格，与同一行左边的格子同高（GridView按每行最后一格的高度排下一行）
	 */
	private static class FillerView extends View {

		/**
		 * The view made just before this one in getView, which is the cell to its left.
		 */
		private View left;

		public FillerView(Context context, View left) {
			super(context);
			this.left = left;
			setVisibility(View.INVISIBLE);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Keeps the given width and copies the left cell's measured height, or 0 when there is
			// no left cell.
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
					left == null ? 0 : left.getMeasuredHeight());
		}
	}

	/**
	 * 包住页面的adapter：数据格之后补空格到整行，再给每个底部视图一整行
	 */
	private class FooterAdapter extends BaseAdapter {

		private ListAdapter adapter;
		private int numColumns = 1;
		/**
		 * The wrapper's own observable, so the grid can be notified both of inner data changes and
		 * of column changes.
		 */
		private DataSetObservable observable = new DataSetObservable();
		/**
		 * The last view returned from getView, used as the left neighbour of the next filler cell.
		 */
		private View lastView;

		FooterAdapter(ListAdapter adapter) {
			this.adapter = adapter;
			if (adapter != null) {
				adapter.registerDataSetObserver(new DataSetObserver() {
					@Override
					public void onChanged() {
						observable.notifyChanged();
					}

					@Override
					public void onInvalidated() {
						observable.notifyInvalidated();
					}
				});
			}
		}

		private int dataCount() {
			return adapter == null ? 0 : adapter.getCount();
		}

		/**
		 * 数据格加补位格，正好是整行
		 */
		private int dataCells() {
			// Rounds the data count up to whole rows: 7 items in 3 columns gives (7 + 2) / 3 * 3 =
			// 9, so two filler cells; 0 items gives 0.
			return (dataCount() + numColumns - 1) / numColumns * numColumns;
		}

		@Override
		public int getCount() {
			// Each footer takes one full row: 7 items, 3 columns and one footer give 9 + 3 = 12
			// positions.
			return dataCells() + footerViews.size() * numColumns;
		}

		@Override
		public Object getItem(int position) {
			return position < dataCount() ? adapter.getItem(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position < dataCount() ? adapter.getItemId(position) : -1;
		}

		@Override
		public boolean hasStableIds() {
			return adapter != null && adapter.hasStableIds();
		}

		@Override
		public boolean areAllItemsEnabled() {
			// False, because filler and footer positions are disabled.
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return position < dataCount() && adapter.isEnabled(position);
		}

		@Override
		public int getViewTypeCount() {
			return adapter == null ? 1 : adapter.getViewTypeCount();
		}

		@Override
		public int getItemViewType(int position) {
			// 补位格和底部不参与复用
			return position < dataCount() ? adapter.getItemViewType(position)
					: ITEM_VIEW_TYPE_IGNORE;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			int cells = dataCells();
			// Data positions go to the inner adapter. The first position of each footer row gets
			// that footer, and every other position is a filler: with 9 data cells and 3 columns,
			// position 9 holds footer 0 and positions 10 and 11 are fillers sized to it.
			if (position < dataCount()) {
				view = adapter.getView(position, convertView, parent);
			} else if (position >= cells && (position - cells) % numColumns == 0) {
				View footer = footerViews.get((position - cells) / numColumns);
				// A view can have only one parent, so a footer still held by an earlier container
				// is detached before it is wrapped again.
				if (footer.getParent() instanceof ViewGroup) {
					((ViewGroup) footer.getParent()).removeView(footer);
				}
				FullWidthLayout container = new FullWidthLayout(parent.getContext());
				container.addView(footer);
				view = container;
			} else {
				// 补位格从不在行首，左边的格子刚排好
				view = new FillerView(parent.getContext(), lastView);
			}
			// Remembered so that a following filler can match this view's height.
			lastView = view;
			return view;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			observable.registerObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			observable.unregisterObserver(observer);
		}

		@Override
		public void notifyDataSetChanged() {
			// Sends through the wrapper's observable, because registerDataSetObserver adds
			// observers there and not to BaseAdapter's own list.
			observable.notifyChanged();
		}
	}
}
