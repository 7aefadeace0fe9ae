/*
 * Lists coupons, one row per map, with a name built from the shop name and event subject, the
 * usage tips and the effective date. Tapping a row's see area opens a dialog with a QR code
 * generated from that coupon's couponno. One dialog and one image view are shared by all rows: the
 * first tap builds them, and later taps show the dialog again and redraw the code.
 */
package com.mp.zaipang.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.karics.library.zxing.encode.CodeCreator;
import com.mp.zaipang.R;
import com.mp.zaipang.imageloader.ImageLoader;
import com.mp.zaipang.utils.CommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MyCouponAdapter extends BaseAdapter {

	public List<Map<String, String>> mList;
	private LayoutInflater mInflater;
	private Context context;
	private ImageLoader imageLoader;
	private AlertDialog dialog;
	private CommonUtil commonUtil;

	/**
	 * Lives in the shared dialog and is set on the first showCouponDialog call; each later call
	 * draws into it.
	 */
	private ImageView my_coupon_qrcode_image;

	public MyCouponAdapter(Context context, List<Map<String, String>> list) {
		this.mInflater = LayoutInflater.from(context);
		this.context = context;
		imageLoader = ImageLoader.getInstance();
		commonUtil = new CommonUtil(context);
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
			convertView = mInflater.inflate(R.layout.my_coupon_item, null);
			holder.my_coupon_item_name = (TextView) convertView
					.findViewById(R.id.my_coupon_item_name);
			holder.my_coupon_item_desc = (TextView) convertView
					.findViewById(R.id.my_coupon_item_desc);
			holder.my_coupon_item_time = (TextView) convertView
					.findViewById(R.id.my_coupon_item_time);
			holder.my_coupon_item_see = (RelativeLayout) convertView
					.findViewById(R.id.my_coupon_item_see);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Name and subject are joined with " - ", so "Cafe" and "Lunch deal" show as "Cafe - Lunch
		// deal".
		holder.my_coupon_item_name.setText(mList.get(position).get("shopname")
				+ " - "
				+ mList.get(position).get("threadvoucherseventssubject"));
		holder.my_coupon_item_desc.setText(mList.get(position).get(
				"consumertips"));
		holder.my_coupon_item_time.setText(mList.get(position).get(
				"effectivedate"));

		// A new listener per bind makes a recycled row open the coupon it currently shows.
		holder.my_coupon_item_see.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showCouponDialog(mList.get(position).get("couponno"));
			}
		});

		return convertView;
	}

	private void showCouponDialog(String code) {
		if (dialog == null) {
			View view = mInflater.inflate(R.layout.my_coupon_qrcode, null);

			my_coupon_qrcode_image = (ImageView) view
					.findViewById(R.id.my_coupon_qrcode_image);

			dialog = commonUtil.createAlertDialog(view, true);
		} else {
			dialog.show();
		}

		// The QR code is regenerated on every call, after the dialog is obtained; if encoding
		// throws WriterException, the stack trace is printed and the image view keeps its previous
		// bitmap, if any.
		try {
			Bitmap qrcode = CodeCreator.createQRCode(code);
			my_coupon_qrcode_image.setImageBitmap(qrcode);
		} catch (WriterException e) {
			e.printStackTrace();
		}
	}

	private final class ViewHolder {
		private TextView my_coupon_item_name;
		private TextView my_coupon_item_desc;
		private TextView my_coupon_item_time;
		private RelativeLayout my_coupon_item_see;
	}

}
