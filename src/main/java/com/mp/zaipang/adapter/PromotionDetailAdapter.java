/*
 * Binds records, each a map of strings, to rows of the promotion_detail_item layout, with an
 * author photo, author name and message in each row. A row is inflated once with its views cached
 * in a ViewHolder tag, then refilled on every bind; rows have no click handling.
 */
package com.mp.zaipang.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.zaipang.R;
import com.mp.zaipang.imageloader.ImageLoader;
import com.mp.zaipang.utils.CommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PromotionDetailAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private Context context;
	private ImageLoader imageLoader;
	private CommonUtil commonUtil;
	/**
	 * A non-empty list passed in is kept by reference. Null or empty input gets a new list, which
	 * callers must fill through this field.
	 */
	public List<Map<String, String>> mList;

	public PromotionDetailAdapter(Context context, List<Map<String, String>> pList, String formhash) {

		this.mInflater = LayoutInflater.from(context);
		this.context = context;
		this.imageLoader = ImageLoader.getInstance();
		this.commonUtil = new CommonUtil(context);
		if (pList != null && pList.size() > 0) {
			this.mList = pList;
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
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.promotion_detail_item, null);

			holder.promotion_detail_item_photo = (ImageView) convertView.findViewById(R.id.promotion_detail_item_photo);
			holder.promotion_detail_item_name = (TextView) convertView.findViewById(R.id.promotion_detail_item_name);
			holder.promotion_detail_item_message = (TextView) convertView.findViewById(R.id.promotion_detail_item_message);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The placeholder is shown only when the view's tag differs from this row's photo URL, so
		// a recycled view already tagged with the same URL keeps its picture.
		if (holder.promotion_detail_item_photo.getTag() == null || !holder.promotion_detail_item_photo.getTag().toString().equals(mList.get(position).get("authorphoto"))) {
			holder.promotion_detail_item_photo.setImageResource(R.drawable.empty_photo);
		}
		imageLoader.loadImage(mList.get(position).get("authorphoto"), holder.promotion_detail_item_photo, true);

		// Name and message go through Html.fromHtml, so markup in them is rendered as styled text
		// rather than shown literally.
		holder.promotion_detail_item_name.setText(Html.fromHtml(mList.get(position).get("author")));
		holder.promotion_detail_item_message.setText(Html.fromHtml(mList.get(position).get("message")));

		return convertView;
	}

	private final class ViewHolder {
		private ImageView promotion_detail_item_photo;
		private TextView promotion_detail_item_name;
		private TextView promotion_detail_item_message;
	}
}
