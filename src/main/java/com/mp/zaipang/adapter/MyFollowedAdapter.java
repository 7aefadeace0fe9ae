/*
 * Binds a list of saved items, each a map of strings, to rows in the my_followed_item layout
 * showing picture, HTML-rendered title, shop name, current price and, when it differs, a
 * struck-through original price. The public selected flag switches the whole list between two
 * modes: in selection mode each row shows a check icon and a tap flips that row's "select" value
 * between "1" and "0" in its map. Otherwise a tap opens a detail screen for the row's "tid". Rows
 * reuse their views through a ViewHolder stored as the row's tag.
 */
package com.mp.zaipang.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.zaipang.HotelDetail;
import com.mp.zaipang.PromotionDetail;
import com.mp.zaipang.R;
import com.mp.zaipang.imageloader.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

//收藏夹---------------------------------------------------------------------------------------------------
public class MyFollowedAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private Context context;
	/**
	 * Holds the caller's own list when it is non-empty, so the "select" values written on tap are
	 * visible to whoever else holds the list and can be read back to find the chosen rows.
	 */
	public List<Map<String, String>> mList;
	public boolean buyState = false;
	private ImageLoader imageLoader;
	/**
	 * Read by getView and by every row's click listener, so changing it only affects rows redrawn
	 * afterwards; when true, every map must carry a non-null "select" value or equals throws.
	 */
	public boolean selected = false;

	public MyFollowedAdapter(Context context, List<Map<String, String>> pList) {
		this.mInflater = LayoutInflater.from(context);
		this.context = context;
		imageLoader = ImageLoader.getInstance();
		// A null or empty input is swapped for a new private list, so items later added to the
		// caller's empty list do not appear here.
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
		// Views are looked up only when a row is first inflated; the holder travels with the view
		// as its tag, so the strike-through paint flag set here stays on when the view is
		// recycled.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.my_followed_item, null);
			holder.my_followed_item_select = (ImageView) convertView
					.findViewById(R.id.my_followed_item_select);
			holder.my_followed_item_image = (ImageView) convertView
					.findViewById(R.id.my_followed_item_image);
			holder.my_followed_item_name = (TextView) convertView
					.findViewById(R.id.my_followed_item_name);
			holder.my_followed_item_price = (TextView) convertView
					.findViewById(R.id.my_followed_item_price);
			holder.my_followed_item_addr = (TextView) convertView
					.findViewById(R.id.my_followed_item_addr);
			holder.my_followed_item_oldprice = (TextView) convertView
					.findViewById(R.id.my_followed_item_oldprice);
			holder.my_followed_item_oldprice.getPaint().setFlags(
					Paint.STRIKE_THRU_TEXT_FLAG); // 中间横线
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (selected) {
			holder.my_followed_item_select.setVisibility(View.VISIBLE);
			if (mList.get(position).get("select").equals("1")) {
				holder.my_followed_item_select
						.setImageResource(R.drawable.album_selected);
			} else {
				holder.my_followed_item_select
						.setImageResource(R.drawable.album_selecte);
			}
		} else {
			holder.my_followed_item_select.setVisibility(View.GONE);
		}
		
		// The image view's tag is compared with this row's image URL; when there is no tag or it
		// differs, the placeholder is shown first so a recycled row does not display the previous
		// row's picture.
		if (holder.my_followed_item_image.getTag() == null || !holder.my_followed_item_image.getTag().toString()
				.equals(mList.get(position).get("image"))){
			holder.my_followed_item_image.setImageResource(R.drawable.empty_photo);
		}
		imageLoader.loadImage(mList.get(position).get("image"),holder.my_followed_item_image, true);
		// The subject is rendered as HTML, so markup or entities in it are interpreted rather than
		// shown literally.
		holder.my_followed_item_name.setText(Html.fromHtml(mList.get(position)
				.get("subject")));
		// The original price is hidden when it is "0.00", "0", empty, or exactly the same string
		// as the discounted price; for extprice "120.00" and extpricediscount "98.00" the row
		// shows "原价 ￥120.00" struck through above "现价 ￥98.00", while "98.00" and "98.00" hide it.
		if (mList.get(position).get("extprice").equals("0.00")
				|| mList.get(position).get("extprice").equals("")
				|| mList.get(position).get("extprice").equals("0")
				|| mList.get(position).get("extprice")
						.equals(mList.get(position).get("extpricediscount"))) {
			holder.my_followed_item_oldprice.setVisibility(View.GONE);
		} else {
			holder.my_followed_item_oldprice.setVisibility(View.VISIBLE);
			holder.my_followed_item_oldprice.setText("原价 ￥"
					+ mList.get(position).get("extprice"));
		}
		holder.my_followed_item_price.setText("现价 ￥"
				+ mList.get(position).get("extpricediscount"));
		holder.my_followed_item_addr.setText(mList.get(position).get("shopname"));

		// The anonymous listener needs a final reference to the holder that belongs to this view.
		final ViewHolder holder1 = holder;
		convertView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// In selection mode the tap updates the map and the icon directly without
				// notifyDataSetChanged, so only this row's view changes.
				if (selected) {
					if (mList.get(position).get("select").equals("1")) {
						mList.get(position).put("select", "0");
						holder1.my_followed_item_select
								.setImageResource(R.drawable.album_selecte);
					} else {
						mList.get(position).put("select", "1");
						holder1.my_followed_item_select
								.setImageResource(R.drawable.album_selected);
					}
				} else {
				// A "special" value of "9" routes to the hotel screen and any other value to the
				// promotion screen; both receive the row's "tid" under the extra "tid".
				if(mList.get(position).get("special").equals("9")){
					Intent intent = new Intent(context,HotelDetail.class);
					intent.putExtra("tid",mList.get(position).get("tid"));
					context.startActivity(intent);
				}else{
					Intent intent = new Intent(context, PromotionDetail.class);
					intent.putExtra("tid", mList.get(position).get("tid"));
					context.startActivity(intent);
				}
				}
			}
		});

		return convertView;
	}

	private final class ViewHolder {
		private TextView my_followed_item_name;
		private TextView my_followed_item_addr;
		private TextView my_followed_item_price;
		private TextView my_followed_item_oldprice;
		private ImageView my_followed_item_image;
		private ImageView my_followed_item_select;
	}

}
