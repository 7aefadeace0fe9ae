/*
 * Binds a list of string maps to bill_item rows. Each row shows "shopname" as its title and a line
 * joined from "dateline", "basetext", "baseprice" and "元". It reuses inflated rows through a
 * ViewHolder kept in the row's tag.
 */
package com.mp.zaipang.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mp.zaipang.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Adapter for expense record rows: the shop as title, then time, text and amount.
 */
public class BillAdapter extends BaseAdapter {

	/**
	 * Public, and possibly the caller's own list, so changes made from outside show up after
	 * notifyDataSetChanged.
	 */
	public List<Map<String, String>> mList;
	private LayoutInflater mInflater;

	public BillAdapter(Context context, List<Map<String, String>> list) {
		this.mInflater = LayoutInflater.from(context);
		// A null or empty list becomes a new empty list. Otherwise the caller's list is shared.
		if (list != null && list.size() > 0) {
			this.mList = list;
		} else {
			this.mList = new ArrayList<Map<String, String>>();
		}
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			// Inflated with no parent, so the row's own layout parameters are resolved by the
			// list.
			convertView = mInflater.inflate(R.layout.bill_item, null);
			holder.bill_title = (TextView) convertView.findViewById(R.id.bill_title);
			holder.bill_message = (TextView) convertView.findViewById(R.id.bill_message);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A missing key gives null, which the concatenation below prints as "null".
		Map<String, String> map = mList.get(position);
		holder.bill_title.setText(map.get("shopname"));
		// e.g. "2015-06-01 12:30  消费 25.00元"
		holder.bill_message.setText(map.get("dateline") + "  " + map.get("basetext") + " "
				+ map.get("baseprice") + "元");

		return convertView;
	}

	/**
	 * Caches the two TextViews, so findViewById runs only when a row is first inflated.
	 */
	private final class ViewHolder {
		private TextView bill_title;
		private TextView bill_message;
	}

}
