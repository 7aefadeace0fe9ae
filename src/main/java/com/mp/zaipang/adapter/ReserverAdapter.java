/*
 * Binds records, each a map of strings, to rows that reuse the promotion_item layout, filling in
 * image, title, shop name, prices and a stock label for each row. A row is inflated once and its
 * child views are cached in a ViewHolder tag, then refilled on every bind. Tapping a row opens
 * HotelDetail for records whose special field is "9" and PromotionDetail for the others, passing
 * the tid field. The context must be an Activity, because the image is sized from its window's
 * display width.
 */
package com.mp.zaipang.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.zaipang.HotelDetail;
import com.mp.zaipang.PromotionDetail;
import com.mp.zaipang.R;
import com.mp.zaipang.imageloader.ImageLoader;
import com.mp.zaipang.utils.CommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReserverAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private Context context;
	private ImageLoader imageLoader;
	private CommonUtil commonUtil;
	/**
	 * A non-empty list passed in is kept by reference, so the caller's later changes reach the
	 * adapter. A null or empty list is replaced by a new ArrayList, reachable only through this
	 * field.
	 */
	public List<Map<String, String>> mList;

	public ReserverAdapter(Context context, List<Map<String, String>> pList) {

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
			convertView = mInflater.inflate(R.layout.promotion_item, null);

			holder.promotion_item_image = (ImageView) convertView.findViewById(R.id.promotion_item_image);
			holder.promotion_item_title = (TextView) convertView.findViewById(R.id.promotion_item_title);
			holder.promotion_item_nowprice = (TextView) convertView.findViewById(R.id.promotion_item_nowprice);
			holder.promotion_item_oldprice = (TextView) convertView.findViewById(R.id.promotion_item_oldprice);
			// The strike-through is applied once, when the row is created, and recycled rows keep
			// it.
			holder.promotion_item_oldprice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			holder.promotion_item_intro = (TextView) convertView.findViewById(R.id.promotion_item_intro);
			holder.promotion_item_surplus = (TextView) convertView.findViewById(R.id.promotion_item_surplus);

			// Gives the image the screen width and three fifths of it as height, multiplying first
			// so integer division loses less: 720 px wide gives 720*3/5 = 432 px high.
			DisplayMetrics dm = new DisplayMetrics();
			((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);

			int screenW = dm.widthPixels;
			final LayoutParams params = holder.promotion_item_image.getLayoutParams();
			params.width = screenW;
			params.height = screenW * 3 / 5;

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Sets the placeholder only when the view's tag differs from this row's image URL, so a
		// recycled row with the same URL does not flash it.
		if (holder.promotion_item_image.getTag() == null || !holder.promotion_item_image.getTag().toString().equals(mList.get(position).get("image"))) {
			holder.promotion_item_image.setImageResource(R.drawable.empty_photo);
		}
		imageLoader.loadImage(mList.get(position).get("image"), holder.promotion_item_image, true);

		holder.promotion_item_title.setText(Html.fromHtml(mList.get(position).get("subject")));
		if (mList.get(position).get("shopname").equals("")) {
			holder.promotion_item_intro.setVisibility(View.GONE);
		} else {
			holder.promotion_item_intro.setVisibility(View.VISIBLE);
			holder.promotion_item_intro.setText(mList.get(position).get("shopname"));
		}
		holder.promotion_item_nowprice.setText("￥" + mList.get(position).get("extpricediscount"));
		// Hides the old price when it is empty, "0", "0.00" or the same as the discounted price.
		// For example, "88" against "88" hides it, while "120" against "88" shows a crossed-out
		// ￥120.
		if (mList.get(position).get("extprice").equals("0.00") || mList.get(position).get("extprice").equals("") || mList.get(position).get("extprice").equals("0") || mList.get(position).get("extprice").equals(mList.get(position).get("extpricediscount"))) {
			holder.promotion_item_oldprice.setVisibility(View.GONE);
		} else {
			holder.promotion_item_oldprice.setVisibility(View.VISIBLE);
			holder.promotion_item_oldprice.setText("￥" + mList.get(position).get("extprice"));
		}
		// Special "9" hides the stock label. Otherwise countleft "-1" hides it, "0" shows the
		// ended text and any other count shows the remaining-count text. Unlike PromotionAdapter,
		// only visibility and text change here, not the background.
		if (mList.get(position).get("special").equals("9")) {
			holder.promotion_item_surplus.setVisibility(View.GONE);
		} else {
			if (mList.get(position).get("countleft").equals("-1")) {
				holder.promotion_item_surplus.setVisibility(View.GONE);
			} else if (mList.get(position).get("countleft").equals("0")) {
				holder.promotion_item_surplus.setVisibility(View.VISIBLE);
				holder.promotion_item_surplus.setText("已结束");
			} else {
				holder.promotion_item_surplus.setVisibility(View.VISIBLE);
				holder.promotion_item_surplus.setText("仅剩" + mList.get(position).get("countleft") + "份");
			}
		}

		// A new listener replaces the old one on each bind. It reads the record at the captured
		// position when clicked.
		convertView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mList.get(position).get("special").equals("9")) {
					Intent it = new Intent(context, HotelDetail.class);
					it.putExtra("tid", mList.get(position).get("tid"));
					context.startActivity(it);
				} else {
					Intent it = new Intent(context, PromotionDetail.class);
					it.putExtra("tid", mList.get(position).get("tid"));
					context.startActivity(it);
				}
			}
		});

		return convertView;
	}

	private final class ViewHolder {
		private ImageView promotion_item_image;
		private TextView promotion_item_title;
		private TextView promotion_item_nowprice;
		private TextView promotion_item_oldprice;
		private TextView promotion_item_intro;
		private TextView promotion_item_surplus;
	}
}
