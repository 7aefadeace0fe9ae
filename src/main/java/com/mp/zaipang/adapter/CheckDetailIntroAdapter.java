/*
 * Feeds a list view with one row per map, each showing an image loaded from the map's "icon" value
 * and the text of its "title" value. getView inflates a row once, keeps its two views in a
 * ViewHolder stored as the row's tag, and rebinds that holder whenever the list recycles the row.
 */
package com.mp.zaipang.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.zaipang.R;
import com.mp.zaipang.imageloader.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CheckDetailIntroAdapter extends BaseAdapter {

	public List<Map<String, String>> mList;
	private LayoutInflater mInflater;
	private Context context;
	private ImageLoader imageLoader;

	public CheckDetailIntroAdapter(Context context, List<Map<String, String>> list) {
		this.mInflater = LayoutInflater.from(context);
		this.context=context;
		imageLoader = ImageLoader.getInstance();
		// A null list is replaced by a new empty list, so getCount never sees null. Any other list
		// is shared with the caller, and the caller's changes show after notifyDataSetChanged.
		if(list!=null){
			this.mList=list;
		}else{
			this.mList=new ArrayList<Map<String,String>>();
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
		// The row's position doubles as its id, so ids shift when items are inserted or removed
		// ahead of it.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only a new row pays for inflation and the two findViewById lookups; a recycled row gets
		// its holder back from the tag set below.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.check_detail_intro_item,
					null);
			holder.cdii_image = (ImageView) convertView
					.findViewById(R.id.cdii_image);
			holder.cdii_text = (TextView) convertView
					.findViewById(R.id.cdii_text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		imageLoader.loadImage(mList.get(position).get("icon"),holder.cdii_image,true);

		holder.cdii_text.setText(mList.get(position).get("title"));

		return convertView;
	}

	private final class ViewHolder {
		private ImageView cdii_image;
		private TextView cdii_text;
	}

}
