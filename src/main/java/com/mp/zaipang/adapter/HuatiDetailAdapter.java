/*
 * Shows the posts of one topic, choosing per post between two layouts inside the same item view.
 * Posts whose authorid equals the uid read from the "userinfo" preferences use layout2 and its
 * views; every other post uses layout1, and the unused layout is hidden. Within either layout a
 * post shows its author photo and name, then either an attached thumbnail or its HTML message,
 * depending on the "messageempty" flag. Tapping a thumbnail hands its URL to
 * CommonUtil.imageBrower as a one-image gallery.
 */
package com.mp.zaipang.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.zaipang.R;
import com.mp.zaipang.imageloader.ImageLoader;
import com.mp.zaipang.utils.CommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HuatiDetailAdapter extends BaseAdapter {

	public List<Map<String, String>> mList;
	private LayoutInflater mInflater;
	private Context context;
	private ImageLoader imageLoader;
	private CommonUtil commonUtil;
	private String uid = "";

	public HuatiDetailAdapter(Context context, List<Map<String, String>> list) {
		this.mInflater = LayoutInflater.from(context);
		this.context = context;
		imageLoader = ImageLoader.getInstance();
		commonUtil = new CommonUtil(context);
		SharedPreferences sharedPreferences = context
				.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		uid = sharedPreferences.getString("uid", "");
		// A null or empty list is replaced by a new list, so an empty list passed in is not the
		// one later read.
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

		final ViewHolder holder;
		// Inflation and the ten lookups happen only for a new row; recycled rows reuse the holder
		// kept in their tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.huati_detail_item, null);

			holder.huati_detail_item_layout1 = (LinearLayout) convertView
					.findViewById(R.id.huati_detail_item_layout1);
			holder.huati_detail_item_layout2 = (RelativeLayout) convertView
					.findViewById(R.id.huati_detail_item_layout2);

			holder.huati_detail_item_photo1 = (ImageView) convertView
					.findViewById(R.id.huati_detail_item_photo1);
			holder.huati_detail_item_photo2 = (ImageView) convertView
					.findViewById(R.id.huati_detail_item_photo2);

			holder.huati_detail_item_name1 = (TextView) convertView
					.findViewById(R.id.huati_detail_item_name1);
			holder.huati_detail_item_name2 = (TextView) convertView
					.findViewById(R.id.huati_detail_item_name2);

			holder.huati_detail_item_message1 = (TextView) convertView
					.findViewById(R.id.huati_detail_item_message1);
			holder.huati_detail_item_message2 = (TextView) convertView
					.findViewById(R.id.huati_detail_item_message2);

			holder.huati_detail_item_image1 = (ImageView) convertView
					.findViewById(R.id.huati_detail_item_image1);
			holder.huati_detail_item_image2 = (ImageView) convertView
					.findViewById(R.id.huati_detail_item_image2);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// uid is read once in the constructor, so a change of the stored uid while this adapter
		// lives does not move posts between layouts. A null authorid or messageempty makes equals
		// throw, so each map must carry both keys.
		if (mList.get(position).get("authorid").equals(uid)) {
			// Both layouts get their visibility set on every bind, since a recycled row may have
			// shown a post from the other group.
			holder.huati_detail_item_layout1.setVisibility(View.GONE);
			holder.huati_detail_item_layout2.setVisibility(View.VISIBLE);

			// When the view's tag is missing or differs from this post's photo URL, the
			// placeholder replaces whatever a recycled row still shows; when it already matches,
			// the current picture stays while loadImage runs.
			if (null == holder.huati_detail_item_photo2.getTag()
					|| !holder.huati_detail_item_photo2
							.getTag()
							.toString()
							.equals(mList.get(position).get("authorphoto"))) {
				holder.huati_detail_item_photo2
						.setImageResource(R.drawable.empty_photo);
			}
			imageLoader.loadImage(mList.get(position).get("authorphoto"),
					holder.huati_detail_item_photo2, true);

			holder.huati_detail_item_name2.setText(mList.get(position).get(
					"author"));

			// "1" means the post shows an attachment thumbnail in place of text; the image and
			// message views swap visibility so only one is on screen.
			if (mList.get(position).get("messageempty").equals("1")) { // 有图片
				holder.huati_detail_item_image2.setVisibility(View.VISIBLE);
				holder.huati_detail_item_message2.setVisibility(View.GONE);

				if (null == holder.huati_detail_item_image2.getTag()
						|| !holder.huati_detail_item_image2
								.getTag()
								.toString()
								.equals(mList.get(position).get("attachthumburl"))) {
					holder.huati_detail_item_image2
							.setImageResource(R.drawable.empty_photo);
				}
				imageLoader.loadImage(mList.get(position).get("attachthumburl"),
						holder.huati_detail_item_image2, true);

				// The listener is set anew on each bind so it opens the thumbnail of the post now
				// in this row; index 0 points at the only URL in the array.
				holder.huati_detail_item_image2
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								commonUtil
										.imageBrower(
												0,
												new String[] { mList
														.get(position).get(
																"attachthumburl") });
							}
						});

			} else { // 无图片
				holder.huati_detail_item_image2.setVisibility(View.GONE);
				holder.huati_detail_item_message2.setVisibility(View.VISIBLE);
				holder.huati_detail_item_message2.setText(Html.fromHtml(mList
						.get(position).get("message")));
			}

		} else {

			// Same steps as the branch above, applied to the views of layout1.
			holder.huati_detail_item_layout1.setVisibility(View.VISIBLE);
			holder.huati_detail_item_layout2.setVisibility(View.GONE);

			if (null == holder.huati_detail_item_photo1.getTag()
					|| !holder.huati_detail_item_photo1
							.getTag()
							.toString()
							.equals(mList.get(position).get("authorphoto"))) {
				holder.huati_detail_item_photo1
						.setImageResource(R.drawable.empty_photo);
			}
			imageLoader.loadImage(mList.get(position).get("authorphoto"),
					holder.huati_detail_item_photo1, true);

			holder.huati_detail_item_name1.setText(mList.get(position).get(
					"author"));

			if (mList.get(position).get("messageempty").equals("1")) { // 有图片
				holder.huati_detail_item_image1.setVisibility(View.VISIBLE);
				holder.huati_detail_item_message1.setVisibility(View.GONE);

				if (null == holder.huati_detail_item_image1.getTag()
						|| !holder.huati_detail_item_image1
								.getTag()
								.toString()
								.equals(mList.get(position).get("attachthumburl"))) {
					holder.huati_detail_item_image1
							.setImageResource(R.drawable.empty_photo);
				}
				imageLoader.loadImage(mList.get(position).get("attachthumburl"),
						holder.huati_detail_item_image1, true);

				holder.huati_detail_item_image1
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								commonUtil
										.imageBrower(
												0,
												new String[] { mList
														.get(position).get(
																"attachthumburl") });
							}
						});

			} else { // 无图片
				holder.huati_detail_item_image1.setVisibility(View.GONE);
				holder.huati_detail_item_message1.setVisibility(View.VISIBLE);
				holder.huati_detail_item_message1.setText(Html.fromHtml(mList
						.get(position).get("message")));
			}
		}

		return convertView;
	}

	/**
	 * Holds the views of both layouts, since a single recycled row can switch between them from
	 * one bind to the next.
	 */
	private final class ViewHolder {
		private LinearLayout huati_detail_item_layout1;
		private RelativeLayout huati_detail_item_layout2;
		private ImageView huati_detail_item_photo1;
		private TextView huati_detail_item_name1;
		private TextView huati_detail_item_message1;
		private ImageView huati_detail_item_photo2;
		private TextView huati_detail_item_name2;
		private TextView huati_detail_item_message2;
		private ImageView huati_detail_item_image1;
		private ImageView huati_detail_item_image2;
	}

}
