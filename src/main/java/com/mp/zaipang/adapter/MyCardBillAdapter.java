/*
 * Lists card bill records, one row per map, showing time, company, transaction type name and total
 * amount. getView inflates each row once, keeps its four text views in a ViewHolder stored as the
 * row's tag, and rebinds them from the map at the given position.
 */
package com.mp.zaipang.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mp.zaipang.R;
import com.mp.zaipang.imageloader.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MyCardBillAdapter extends BaseAdapter {

	public List<Map<String, String>> mList;
	private LayoutInflater mInflater;
	private Context context;
	private ImageLoader imageLoader;

	public MyCardBillAdapter(Context context, List<Map<String, String>> list) {
		this.mInflater = LayoutInflater.from(context);
		this.context = context;
		imageLoader = ImageLoader.getInstance();
		// A null or empty list is swapped for a new one, so an empty list passed by the caller is
		// not the list shown.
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
			convertView = mInflater.inflate(R.layout.my_card_bill_item, null);
			holder.my_card_bill_item_time = (TextView) convertView
					.findViewById(R.id.my_card_bill_item_time);
			holder.my_card_bill_item_name = (TextView) convertView
					.findViewById(R.id.my_card_bill_item_name);
			holder.my_card_bill_item_price = (TextView) convertView
					.findViewById(R.id.my_card_bill_item_price);
			holder.my_card_bill_item_type = (TextView) convertView
					.findViewById(R.id.my_card_bill_item_type);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// c_time goes through Html.fromHtml, so markup in it is rendered; the other fields are
		// shown as plain text.
		holder.my_card_bill_item_time.setText(Html.fromHtml(mList.get(position).get("c_time")));
		holder.my_card_bill_item_name.setText(mList.get(position).get("company"));
		holder.my_card_bill_item_type.setText(mList.get(position)
				.get("t_typename"));
		// The amount string is shown as given with the yuan sign appended, so "12.50" displays as
		// "12.50元"; a missing value shows as "null元".
		holder.my_card_bill_item_price.setText(mList.get(position).get(
				"total_amt")
				+ "元");

		return convertView;
	}

	private final class ViewHolder {
		private TextView my_card_bill_item_time;
		private TextView my_card_bill_item_name;
		private TextView my_card_bill_item_type;
		private TextView my_card_bill_item_price;
	}

}
