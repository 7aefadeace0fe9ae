/*
 * Binds order line items, each a map of strings, to pay_car_order_item rows showing the item's
 * name, a count prefixed with "x " and a price prefixed with "￥". It uses the same row layout as
 * PayCarOrderAdapter but reads the "goodsunitcount" and "goodsunitprice" keys. Rows reuse their
 * views through a ViewHolder stored as the view's tag.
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

//未支付订单---------------------------------------------------------------------------------------------------
public class OrderNoPayAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private Context context;
	public List<Map<String, String>> mList;

	/**
	 * A null or empty list is replaced by a new private list, so items later added to the caller's
	 * empty list are not shown.
	 */
	public OrderNoPayAdapter(Context context, List<Map<String, String>> pList) {
		this.mInflater = LayoutInflater.from(context);
		this.context = context;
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

		// The values are shown as stored, and the price is not multiplied by the count:
		// goodsunitcount "2" and goodsunitprice "15.00" display "x 2" and "￥15.00".
		holder.pcoi_count.setText("x "
				+ mList.get(position).get("goodsunitcount"));
		holder.pcoi_price.setText("￥"
				+ mList.get(position).get("goodsunitprice"));
		holder.pcoi_name.setText(mList.get(position).get("subject"));

		return convertView;
	}

	private final class ViewHolder {
		private TextView pcoi_name;
		private TextView pcoi_count;
		private TextView pcoi_price;
	}

}
