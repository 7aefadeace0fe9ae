/*
 * Binds the items being paid for, each a map of strings, to pay_car_order_item rows showing the
 * subject, a count prefixed with "x " and a price prefixed with "￥". It reads the "shopcount" and
 * "extprice" keys, unlike OrderNoPayAdapter, which fills the same layout from its unit keys. Each
 * row's views are looked up once and kept in a ViewHolder attached as the view's tag.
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

//支付时商品列表---------------------------------------------------------------------------------------------------
public class PayCarOrderAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private Context context;
	public List<Map<String, String>> mList;

	public PayCarOrderAdapter(Context context, List<Map<String, String>> pList) {
		this.mInflater = LayoutInflater.from(context);
		this.context = context;
		// Keeps the caller's list only when it is non-empty; otherwise a new private list is used,
		// so later additions to the caller's empty list are not shown.
		if (pList != null && pList.size() > 0) {
			this.mList = pList;
		} else {
			this.mList = new ArrayList<Map<String, String>>();
		}
	}

	public int getCount() {
		return mList.size();// 返回数组的长度
	}

	public Object getItem(int position) {
		return mList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.pay_car_order_item, null);
			holder.pcoi_count = (TextView) convertView
					.findViewById(R.id.pcoi_count);
			holder.pcoi_price = (TextView) convertView
					.findViewById(R.id.pcoi_price);
			holder.pcoi_name = (TextView) convertView
					.findViewById(R.id.pcoi_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Count and price are shown as the strings stored, with no arithmetic: shopcount "3" and
		// extprice "9.90" display "x 3" and "￥9.90", not a line total.
		holder.pcoi_count.setText("x "
				+ mList.get(position).get("shopcount"));
		holder.pcoi_price.setText("￥"
				+ mList.get(position).get("extprice"));
		holder.pcoi_name.setText(mList.get(position).get("subject"));

		return convertView;
	}

	private final class ViewHolder {
		private TextView pcoi_name;
		private TextView pcoi_count;
		private TextView pcoi_price;
	}

}
