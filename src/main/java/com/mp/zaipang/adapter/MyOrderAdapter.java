/*
 * Shows the user's orders as rows with title, shop name, price and picture, plus a status label
 * and an action label derived from the "ispaid" and "isconsumed" flags. Tapping the shop area
 * opens the shop's detail screen. Tapping a paid order opens the order screen for a result.
 * Tapping an unpaid order opens the same screen only when the locally stored card status is "1";
 * otherwise a confirmation dialog offers to go to card binding. That dialog and its text views are
 * built once and cached in fields, and later calls only show it again and re-attach its button
 * listeners.
 */
package com.mp.zaipang.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mp.zaipang.CheckDetail;
import com.mp.zaipang.R;
import com.mp.zaipang.imageloader.ImageLoader;
import com.mp.zaipang.user.MyCardNo;
import com.mp.zaipang.user.OrderNoPay;
import com.mp.zaipang.utils.CommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

//我的订单---------------------------------------------------------------------------------------------------
public class MyOrderAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private Context context;
	private CommonUtil commonUtil;
	/**
	 * Keeps the caller's list when it is non-empty; the row click handlers index into it by
	 * position at click time, so the list must not shrink without a redraw.
	 */
	public List<Map<String, String>> mList;
	/**
	 * The card dialog and its three text views are created together on the first showCardDialog
	 * call and reused afterwards.
	 */
	private AlertDialog cardDialog;
	private TextView delete_dialog_text1;
	private TextView delete_dialog_cancel1;
	private TextView delete_dialog_ok1;
	private ImageLoader imageLoader;

	public MyOrderAdapter(Context context, List<Map<String, String>> pList) {
		this.mInflater = LayoutInflater.from(context);
		this.context = context;
		commonUtil = new CommonUtil(context);
		imageLoader = ImageLoader.getInstance();
		// A null or empty input is replaced by a new private list, so items later added to the
		// caller's empty list are not shown.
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
			convertView = mInflater.inflate(R.layout.my_order_item, null);
			holder.my_order_item_state = (TextView) convertView
					.findViewById(R.id.my_order_item_state);
			holder.my_order_item_title = (TextView) convertView
					.findViewById(R.id.my_order_item_title);
			holder.my_order_item_price = (TextView) convertView
					.findViewById(R.id.my_order_item_price);
			holder.my_order_item_image = (ImageView) convertView
					.findViewById(R.id.my_order_item_image);
			holder.my_order_item_detail = (TextView) convertView
					.findViewById(R.id.my_order_item_detail);
			holder.my_order_item_shopname = (TextView) convertView
					.findViewById(R.id.my_order_item_shopname);
			holder.my_order_item_shop_layout = (LinearLayout) convertView
					.findViewById(R.id.my_order_item_shop_layout);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// ispaid "1" with isconsumed "1" gives "已消费", ispaid "1" with any other isconsumed gives
		// "未消费", both with the action "查看券码"; any other ispaid gives "未支付" with "去支付". isconsumed
		// is only read for paid orders.
		if (mList.get(position).get("ispaid").equals("1")) {
			if(mList.get(position).get("isconsumed").equals("1")){
				holder.my_order_item_state.setText("已消费");
				holder.my_order_item_detail.setText("查看券码");
			} else {
				holder.my_order_item_state.setText("未消费");
				holder.my_order_item_detail.setText("查看券码");
			}
		} else {
			holder.my_order_item_state.setText("未支付");
			holder.my_order_item_detail.setText("去支付");
		}

		holder.my_order_item_title
				.setText(mList.get(position).get("subject"));
		holder.my_order_item_shopname.setText(mList.get(position).get(
				"shopname"));
		holder.my_order_item_price.setText("￥ "
				+ mList.get(position).get("extprice"));
		// The image view's tag is compared with the row's image URL, and the placeholder is set
		// when they differ so a recycled row does not show the previous order's picture.
		if (holder.my_order_item_image.getTag() == null || !holder.my_order_item_image.getTag().toString()
				.equals(mList.get(position).get("image"))){
			holder.my_order_item_image.setImageResource(R.drawable.empty_photo);
		}
		imageLoader.loadImage(mList.get(position).get("image"),holder.my_order_item_image, true);
		
		// The shop detail screen receives the row's "shoptid" value under the extra name "tid".
		holder.my_order_item_shop_layout
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, CheckDetail.class);
						intent.putExtra("tid", mList.get(position).get(
								"shoptid"));
						context.startActivity(intent);
					}
				});

		convertView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// startActivityForResult requires the adapter's context to be an Activity,
				// otherwise the cast throws; request code 888 lets that Activity recognise the
				// returning order screen.
				if (mList.get(position).get("ispaid").equals("1")) {
					Intent intent = new Intent(context, OrderNoPay.class);
					intent.putExtra("orderid", mList.get(position).get(
							"orderid"));
					((Activity) context).startActivityForResult(intent, 888);
				} else {
					// Unpaid orders check the "status" entry in the private "cardstatus"
					// preferences, defaulting to "0" when absent, so only a stored "1" lets the
					// order screen open.
					SharedPreferences sp = context.getSharedPreferences(
							"cardstatus", Context.MODE_PRIVATE);
					if (sp.getString("status", "0").equals("1")) {
						Intent intent = new Intent(context, OrderNoPay.class);
						intent.putExtra("orderid",
								mList.get(position).get("orderid"));
						((Activity) context).startActivityForResult(intent,
								888);
					} else {
						showCardDialog();
					}
				}
			}
		});

		return convertView;
	}

	private void showCardDialog() {
		// On the first call the dialog is built and handed to createAlertDialog; on later calls
		// the cached dialog is just shown again.
		if (cardDialog == null) {
			LayoutInflater li = LayoutInflater.from(context);
			View v = li.inflate(R.layout.delete_dialog, null);
			delete_dialog_text1 = (TextView) v
					.findViewById(R.id.delete_dialog_text);
			delete_dialog_text1.setText("你还没有绑定一卡通，是否去绑定？");

			delete_dialog_cancel1 = (TextView) v
					.findViewById(R.id.delete_dialog_cancel);
			delete_dialog_cancel1.setText("否");
			delete_dialog_ok1 = (TextView) v.findViewById(R.id.delete_dialog_ok);
			delete_dialog_ok1.setText("去绑定");
			cardDialog = commonUtil.createAlertDialog(v, true);
		} else
			cardDialog.show();

		// The button listeners are attached after the branch so they are set on every call,
		// including the first, when the dialog has just been built.
		delete_dialog_cancel1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				cardDialog.dismiss();
			}
		});
		delete_dialog_ok1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opening the binding screen uses plain startActivity, so no result comes back to
				// this adapter.
				context.startActivity(new Intent(context, MyCardNo.class));
				cardDialog.dismiss();
			}
		});

	}

	private final class ViewHolder {
		private TextView my_order_item_state;
		private TextView my_order_item_title;
		private TextView my_order_item_shopname;
		private TextView my_order_item_price;
		private ImageView my_order_item_image;
		private TextView my_order_item_detail;
		private LinearLayout my_order_item_shop_layout;
	}

}
