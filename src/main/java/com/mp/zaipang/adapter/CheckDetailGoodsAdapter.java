/*
 * Lists one shop's goods and keeps an app-wide cart in MyApplication.shopList, with a cart dialog
 * for that shop. Tapping a row's add icon updates or appends a shopList entry at once, while a
 * small "ball" flies toward the cart counter. Only when that flight ends do buyNum and allPrice go
 * up. The dialog's CarAdapter edits the same map objects that shopList holds. Dismissing the
 * dialog recomputes the counters from shopList and syncs the goods-detail header views passed in
 * through setDetailData. Both buy buttons need the "cardstatus" preference to be "1"; otherwise a
 * dialog offers to open MyCardNo.
 */
package com.mp.zaipang.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mp.zaipang.GoodsDetail;
import com.mp.zaipang.PayCarOrder;
import com.mp.zaipang.R;
import com.mp.zaipang.imageloader.ImageLoader;
import com.mp.zaipang.user.MyCardNo;
import com.mp.zaipang.utils.CommonUtil;
import com.mp.zaipang.utils.MyApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Adapter for the goods of the shop given by shoptid; it also owns the cart icon, the counter
 * views and the two dialogs that work with them.
 */
public class CheckDetailGoodsAdapter extends BaseAdapter {

	/**
	 * Goods rows; each map is read for "image", "subject", "extprice" and "tid", and the same map
	 * object becomes the shopList entry when the goods is first added.
	 */
	public List<Map<String, String>> mList;
	private LayoutInflater mInflater;
	private Context context;
	private CommonUtil commonUtil;
	private ImageLoader imageLoader;
	/**
	 * Cart icon (opens the cart dialog) and its count, price and buy views, all supplied by the
	 * host layout.
	 */
	private ImageView check_detail_car;
	private TextView check_detail_car_count;
	private TextView check_detail_car_price;
	private TextView check_detail_car_buys;
	/**
	 * Item count for this shop's cart. It is raised when a fly animation ends or by the dialog's
	 * plus button, lowered by its minus button, and rebuilt from shopList when the cart dialog
	 * closes. Checkout refuses while it is 0.
	 */
	public int buyNum = 0;
	/**
	 * Running total, rounded to four decimals after each change; for example 0.1 + 0.2 is stored
	 * as 0.3, not 0.30000000000000004.
	 */
	public double allPrice = 0;
	private ViewGroup anim_mask_layout;// 动画层
	private ImageView ball;// 抛物体
	private ListView check_detail_car_listview;
	private TextView check_detail_car_buy;
	/**
	 * Entries of MyApplication.shopList whose "shoptid" equals shoptid, rebuilt on each
	 * showCarDialog; they are the same map objects as in shopList.
	 */
	private List<Map<String, String>> carList;
	private AlertDialog carDialog;
	private TextView goods_detail_header_add_car;
	private LinearLayout goods_detail_header_count_layout;
	private TextView detailCountText;
	private AlertDialog cardDialog;
	private TextView delete_dialog_text1;
	private TextView delete_dialog_cancel1;
	private TextView delete_dialog_ok1;
	/**
	 * Shop id stamped onto new cart entries as "shoptid" and passed as the "tid" extra to
	 * PayCarOrder.
	 */
	private String shoptid = "";

	public CheckDetailGoodsAdapter(Context context,
			List<Map<String, String>> pList, String pshoptid,
			ImageView pcheck_detail_car, TextView pcheck_detail_car_count,
			TextView pcheck_detail_car_price, TextView pcheck_detail_car_buys) {
		mInflater = LayoutInflater.from(context);
		this.context = context;
		commonUtil = new CommonUtil(context);
		imageLoader = ImageLoader.getInstance();
		shoptid = pshoptid;
		check_detail_car = pcheck_detail_car;
		check_detail_car_count = pcheck_detail_car_count;
		check_detail_car_price = pcheck_detail_car_price;
		check_detail_car_buys = pcheck_detail_car_buys;
		// A null or empty list is replaced by a fresh list, so getCount never sees null. A
		// non-empty list is kept by reference, so the caller's later changes show up here.
		if (pList != null && pList.size() > 0) {
			mList = pList;
		} else {
			mList = new ArrayList<Map<String, String>>();
		}

		// Listeners are wired once here, so the cart views must be non-null when the adapter is
		// built.
		check_detail_car.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showCarDialog();

			}
		});
		check_detail_car_buys.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Binding status is read from the "cardstatus" preferences on every tap; only "1"
				// counts as bound, and a missing key reads as "0".
				SharedPreferences sp = context.getSharedPreferences("cardstatus",
						Context.MODE_PRIVATE);
				String bankcardstatus = sp.getString("status", "0"); // 用户一卡通绑定状态
				if (bankcardstatus.equals("1")) {// 绑定了
					// buyNum, not shopList, gates checkout, so an add whose animation has not
					// finished yet still counts as nothing selected.
					if (buyNum == 0) {
						MyApplication.ShowToast(context, "请选择商品");
					} else {
						Intent intent = new Intent(context, PayCarOrder.class);
						intent.putExtra("tid", shoptid);
						context.startActivity(intent);
					}
				} else {// 未绑定
					showCardDialog();
				}

			}
		});
	}
	
	/**
	 * Hands over the goods-detail header views that the cart dialog's dismiss listener updates.
	 * Until this is called, detailCountText is null and that update is skipped. detailCountText's
	 * tag must hold a goods tid.
	 */
	public void setDetailData(TextView pdetailAddCar,LinearLayout pdetailCountLayout,TextView pdetailCountText){
		goods_detail_header_add_car = pdetailAddCar;
		goods_detail_header_count_layout = pdetailCountLayout;
		detailCountText = pdetailCountText;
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

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		final ViewHolder holder;
		// Each row view is inflated and its children looked up once; recycled views get their
		// holder back from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater
					.inflate(R.layout.check_detail_goods_item, null);
			holder.check_detail_goods_item_image = (ImageView) convertView
					.findViewById(R.id.check_detail_goods_item_image);
			holder.check_detail_goods_item_name = (TextView) convertView
					.findViewById(R.id.check_detail_goods_item_name);
			holder.check_detail_goods_item_price = (TextView) convertView
					.findViewById(R.id.check_detail_goods_item_price);
			holder.check_detail_goods_item_add = (ImageView) convertView
					.findViewById(R.id.check_detail_goods_item_add);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The placeholder is shown only when the image view has no tag or a tag different from
		// this row's image URL. A recycled row already showing the same image is therefore not
		// blanked before loadImage runs.
		if (holder.check_detail_goods_item_image.getTag() == null
				|| !holder.check_detail_goods_item_image.getTag().toString()
						.equals(mList.get(position).get("image"))) {
			holder.check_detail_goods_item_image
					.setImageResource(R.drawable.empty_photo);
		}
		imageLoader.loadImage(mList.get(position).get("image"),
				holder.check_detail_goods_item_image, true);
		holder.check_detail_goods_item_name
				.setText(mList.get(position).get("subject"));
		holder.check_detail_goods_item_price.setText("￥"
				+ mList.get(position).get("extprice"));
		// 判断已经添加
		boolean colorFalg = false;
		// The icon shows as added when any shopList entry, from any shop, has the same "tid"; this
		// is a linear scan on every bind.
		for (int i = 0; i < MyApplication.shopList.size(); i++) {
			Map<String, String> tempMap = MyApplication.shopList.get(i);
			if (tempMap.get("tid").equals(mList.get(position).get("tid"))) {
				colorFalg = true;
				break;
			}
		}
		if (colorFalg) {
			holder.check_detail_goods_item_add
					.setImageResource(R.drawable.shop_added);
		} else {
			holder.check_detail_goods_item_add
					.setImageResource(R.drawable.shop_add);
		}
		// The listener is replaced on every bind so it captures the current position and holder.
		holder.check_detail_goods_item_add
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						// The icon flips to added right away, before the animation or the totals
						// change.
						holder.check_detail_goods_item_add
								.setImageResource(R.drawable.shop_added);

						int[] startLocation = new int[2];// 一个整型数组，用来存储按钮的在屏幕的X、Y坐标
						holder.check_detail_goods_item_add
								.getLocationOnScreen(startLocation);
						ball = new ImageView(context);// 动画小球
						ball.setImageResource(R.drawable.sign);// 设置小球的图片
						// An empty "extprice" counts as price 0, both for the animated total and
						// for a new entry's "shopprice".
						double price = 0;
						if (!mList.get(position).get("extprice").equals("")) {
							price = Double.parseDouble(mList.get(position)
									.get("extprice"));
						}
						// setAnim changes the counters only when its animation ends; the shopList
						// update below happens immediately.
						setAnim(ball, startLocation, price);// 开始执行动画
						boolean haveState = false;
						// 设置商品列表
						for (int i = 0; i < MyApplication.shopList.size(); i++) {
							// If this tid is already in shopList, its count goes up by one and
							// "shopprice" becomes count × price rounded to four decimals. For
							// example, count 2 → 3 at price 4.5 stores "13.5".
							if (MyApplication.shopList.get(i).get("tid")
									.equals(mList.get(position).get("tid"))) {
								// 已添加过
								int count = Integer.parseInt(MyApplication.shopList.get(i)
										.get("shopcount")) + 1;
								double countPrice = Math.round(count * price * 10000.0) / 10000.0;
								MyApplication.shopList.get(i).put("shopcount",
										count + "");
								MyApplication.shopList.get(i).put("shopprice",
										countPrice + "");
								haveState = true;
								break;
							}
						}
						// On the first add, the row's own map from mList goes into shopList with
						// count "1", so later cart edits also change this map.
						if (!haveState) {
							Map<String, String> map = mList.get(position);
							map.put("shoptid", shoptid);
							map.put("shopcount", "1");
							map.put("shopprice", mList.get(position).get("extprice")
									.equals("") ? "0" : mList.get(position).get("extprice"));
							MyApplication.shopList.add(map);
						}
					}
				});

		// Tapping the image opens GoodsDetail for the row's tid.
		holder.check_detail_goods_item_image
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, GoodsDetail.class);
						intent.putExtra("tid", mList.get(position).get("tid"));
						context.startActivity(intent);
					}
				});
		return convertView;

	}

	/**
	 * Places v on a new overlay at startLocation and animates it toward the cart count text. When
	 * the animation ends, it adds price to allPrice and increments buyNum.
	 */
	private void setAnim(final View v, int[] startLocation, final double price) {
		anim_mask_layout = null;
		// Each call creates a new overlay layer, so rapid taps each get their own layer and ball.
		anim_mask_layout = createAnimLayout();
		anim_mask_layout.addView(v);// 把动画小球添加到动画层
		final View view = addViewToAnimLayout(anim_mask_layout, v,
				startLocation);

		int[] endLocation = new int[2];// 存储动画结束位置的X、Y坐标
		// Only the Y value of this end point is used; the X travel is fixed below.
		check_detail_car_count.getLocationInWindow(endLocation);// 动画终点为购物车数量文字的位置

		// 计算位移
		int endX = 0 - startLocation[0] + 60;// 动画位移的X坐标
		// Horizontal travel always ends 60 px from the screen's left edge, wherever the cart is; a
		// button at x=500 gives endX = -440. Vertical travel is the gap to the count text, for
		// example 1700 − 900 = 800.
		int endY = endLocation[1] - startLocation[1];// 动画位移的y坐标

		// X moves at a steady rate while Y accelerates, so the ball follows a falling curve.
		TranslateAnimation translateAnimationX = new TranslateAnimation(0,
				endX, 0, 0);
		translateAnimationX.setInterpolator(new LinearInterpolator());
		translateAnimationX.setRepeatCount(0);
		// 动画重复执行的次数
		translateAnimationX.setFillAfter(true);

		TranslateAnimation translateAnimationY = new TranslateAnimation(0, 0,
				0, endY);
		translateAnimationY.setInterpolator(new AccelerateInterpolator());
		translateAnimationY.setRepeatCount(0);
		// 动画重复执行的次数
		translateAnimationX.setFillAfter(true);

		// Passing false lets each child keep its own interpolator instead of sharing the set's.
		AnimationSet set = new AnimationSet(false);
		set.setFillAfter(false);
		set.addAnimation(translateAnimationY);
		set.addAnimation(translateAnimationX);
		// The set's duration applies to both children, so X and Y finish together after 800 ms.
		set.setDuration(800);
		// 动画的执行时间
		view.startAnimation(set);
		// 动画监听事件
		set.setAnimationListener(new AnimationListener() {
			// 动画的开始
			@Override
			public void onAnimationStart(Animation animation) {
				v.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The ball is hidden, and the count and price views reappear if they were hidden
				// when the count had dropped to zero.
				v.setVisibility(View.GONE);
				if (check_detail_car_count.getVisibility() == View.GONE) {
					check_detail_car_count.setVisibility(View.VISIBLE);
					check_detail_car_price.setVisibility(View.VISIBLE);
				}
				// Counters change here rather than on click, so an add is reflected only once its
				// flight lands.
				buyNum++;
				check_detail_car_count.setText(buyNum + "");
				allPrice += price;
				allPrice = Math.round(allPrice * 10000.0) / 10000.0;
				check_detail_car_price.setText("总价 ￥" + allPrice);

			}
		});
	}

	/**
	 * 创建动画层
	 */
	private ViewGroup createAnimLayout() {
		// The context must be an Activity, because the overlay is attached to its window's decor
		// view. A full-size transparent layout lets the ball be placed at raw screen coordinates.
		ViewGroup rootView = (ViewGroup) ((Activity) context).getWindow()
				.getDecorView();
		LinearLayout animLayout = new LinearLayout(context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		animLayout.setLayoutParams(lp);
		animLayout.setId(Integer.MAX_VALUE);
		animLayout.setBackgroundResource(android.R.color.transparent);
		rootView.addView(animLayout);
		return animLayout;
	}

	/**
	 * 将小球定位到动画层中的起始位置
	 */
	private View addViewToAnimLayout(final ViewGroup parent, final View view,
			int[] location) {
		// Screen coordinates become left/top margins inside the overlay LinearLayout, which puts
		// the ball over the tapped button because the overlay fills the window.
		int x = location[0];
		int y = location[1];
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.leftMargin = x;
		lp.topMargin = y;
		view.setLayoutParams(lp);

		return view;
	}

	@SuppressLint("InflateParams")
	private void showCarDialog() {
		// The dialog and its list views are inflated on the first call only; later calls just show
		// the existing dialog.
		if (carDialog == null) {
			View view = mInflater.inflate(R.layout.check_detail_car, null);
			check_detail_car_listview = (ListView) view
					.findViewById(R.id.check_detail_car_listview);
			check_detail_car_buy = (TextView) view
					.findViewById(R.id.check_detail_car_buy);
			carDialog = commonUtil.createAlertDialog(view, false);
		} else {
			carDialog.show();
		}
		// The cart list is rebuilt from shopList on every opening, keeping only this shop's
		// entries, so changes made elsewhere are picked up.
		carList = new ArrayList<Map<String, String>>();
		for (int i = 0; i < MyApplication.shopList.size(); i++) {
			Map<String, String> tempMap = MyApplication.shopList.get(i);
			if (tempMap.get("shoptid").equals(shoptid)) {
				carList.add(tempMap);// 此时的购物车只有当前店铺的了
			}
		}

		// Each opening gets a fresh CarAdapter, which reads carList through the outer field.
		CarAdapter carAdapter = new CarAdapter();
		check_detail_car_listview.setAdapter(carAdapter);
		// Same card check and zero-count rule as the buy button wired in the constructor.
		check_detail_car_buy.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreferences sp = context.getSharedPreferences("cardstatus",
						Context.MODE_PRIVATE);
				String bankcardstatus = sp.getString("status", "0"); // 用户一卡通绑定状态
				if (bankcardstatus.equals("1")) {
					if (buyNum == 0) {
						MyApplication.ShowToast(context, "请选择商品");
					} else {
						Intent intent = new Intent(context, PayCarOrder.class);
						intent.putExtra("tid", shoptid);
						context.startActivity(intent);
					}
				} else {
					showCardDialog();
				}
			}

		});
		// On close, both counters are recomputed by summing "shopcount" and "shopprice" over this
		// shop's entries. For example, entries (2, "18.0") and (1, "3.5") give buyNum 3 and
		// allPrice 21.5.
		carDialog.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				buyNum = 0;
				allPrice = 0;
				for (int i = 0; i < MyApplication.shopList.size(); i++) {
					Map<String, String> tempMap = MyApplication.shopList.get(i);
					if (tempMap.get("shoptid").equals(shoptid)) {
						buyNum += Integer.parseInt(tempMap.get("shopcount"));
						allPrice += Double.parseDouble(tempMap.get("shopprice"));
					}
				}
				// Rounding is skipped for a zero total.
				if(allPrice != 0){
					allPrice = Math.round(allPrice * 10000.0) / 10000.0;
				}
				// The header is synced only after setDetailData. Its goods tid is searched in
				// shopList across all shops. A count of "0" or no entry shows the add button; any
				// other count shows the count layout.
				if (detailCountText != null) {
					boolean haveDetail = false;
					for (int j = 0; j < MyApplication.shopList.size(); j++) {
						Map<String, String> tempMap = MyApplication.shopList
								.get(j);
						if (tempMap.get("tid").equals(
								detailCountText.getTag().toString())) {
							haveDetail = true;
							detailCountText.setText(tempMap.get("shopcount"));
							if (tempMap.get("shopcount").equals("0")) {
								goods_detail_header_add_car
										.setVisibility(View.VISIBLE);
								goods_detail_header_count_layout
										.setVisibility(View.GONE);
							} else {
								goods_detail_header_add_car
										.setVisibility(View.GONE);
								goods_detail_header_count_layout
										.setVisibility(View.VISIBLE);
							}
							break;
						}
					}
					if (!haveDetail) {
						detailCountText.setText("0");
						goods_detail_header_add_car.setVisibility(View.VISIBLE);
						goods_detail_header_count_layout
								.setVisibility(View.GONE);
					}

				}
			}

		});

	}

	/**
	 * Holds one goods row's child views so recycled rows skip findViewById.
	 */
	private final class ViewHolder {
		private ImageView check_detail_goods_item_image;
		private TextView check_detail_goods_item_name;
		private TextView check_detail_goods_item_price;
		private ImageView check_detail_goods_item_add;
	}

	/**
	 * Lists carList in the cart dialog; its plus and minus buttons edit the shared entry maps and
	 * the outer counters directly.
	 */
	class CarAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return carList.size();
		}

		@Override
		public Object getItem(int position) {
			return carList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final SViewHolder holder;
			if (convertView == null) {
				holder = new SViewHolder();
				convertView = mInflater.inflate(R.layout.car_item, null);
				holder.car_item_price = (TextView) convertView
						.findViewById(R.id.car_item_price);
				holder.car_item_count = (TextView) convertView
						.findViewById(R.id.car_item_count);
				holder.car_item_name = (TextView) convertView
						.findViewById(R.id.car_item_name);
				holder.car_item_cut = (ImageView) convertView
						.findViewById(R.id.car_item_cut);
				holder.car_item_add = (ImageView) convertView
						.findViewById(R.id.car_item_add);
				convertView.setTag(holder);
			} else {
				holder = (SViewHolder) convertView.getTag();
			}
			// "shopprice" is the line total (count × unit price), not the unit price.
			holder.car_item_price.setText("￥"
					+ carList.get(position).get("shopprice"));
			holder.car_item_count.setText(carList.get(position).get("shopcount"));
			holder.car_item_name.setText(carList.get(position).get("subject"));

			holder.car_item_cut.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Minus does nothing once buyNum is 0; when buyNum reaches 0, the count and
					// price views are hidden.
					if (buyNum > 0) {
						buyNum--;
						if (buyNum == 0) {
							check_detail_car_count.setVisibility(View.GONE);
							check_detail_car_price.setVisibility(View.GONE);
						}
						// The unit price (0 when "extprice" is empty) is taken from both the outer
						// total and the entry's line total, for example "13.5" − 4.5 → "9.0".
						double price = carList.get(position).get("extprice")
								.equals("") ? 0 : Double.parseDouble(carList.get(position)
								.get("extprice"));
						allPrice -= price;
						check_detail_car_count.setText(buyNum + "");
						allPrice = Math.round(allPrice * 10000.0) / 10000.0;

						check_detail_car_price.setText("总价 ￥" + allPrice);

						int count = Integer.parseInt(carList.get(position).get(
								"shopcount"));
						double countprice = Double.parseDouble(carList.get(
								position).get("shopprice"));
						double shopprice = countprice - price;

						shopprice = Math.round(shopprice * 10000.0) / 10000.0;

						// carList 中的条目与 shopList 中的是同一对象
						carList.get(position).put("shopcount", (count - 1) + "");
						carList.get(position).put("shopprice", shopprice + "");
						// When an entry's count reaches 0, it leaves carList and shopList together
						// and the goods list refreshes so its add icon reverts. An empty cart
						// closes the dialog, which triggers the recount in the dismiss listener.
						if (count - 1 == 0) {
							MyApplication.shopList.remove(carList.remove(position));
							CheckDetailGoodsAdapter.this.notifyDataSetChanged();
							if (carList.size() == 0) {
								carDialog.dismiss();
							}
						}
						CarAdapter.this.notifyDataSetChanged();
					}
				}
			});
			holder.car_item_add.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Plus raises the counters at once, with no animation, mirroring the minus
					// path in reverse.
					buyNum++;

					double price = carList.get(position).get("extprice")
							.equals("") ? 0 : Double.parseDouble(carList.get(position)
							.get("extprice"));
					allPrice += price;
					check_detail_car_count.setText(buyNum + "");
					allPrice = Math.round(allPrice * 10000.0) / 10000.0;
					check_detail_car_price.setText("总价 ￥" + allPrice);

					int count = Integer.parseInt(carList.get(position).get(
							"shopcount"));
					double countprice = Double.parseDouble(carList.get(
							position).get("shopprice"));
					double shopprice = countprice + price;

					shopprice = Math.round(shopprice * 10000.0) / 10000.0;

					// carList 中的条目与 shopList 中的是同一对象
					carList.get(position).put("shopcount", (count + 1) + "");
					carList.get(position).put("shopprice", shopprice + "");

					CarAdapter.this.notifyDataSetChanged();
				}
			});

			return convertView;
		}

		/**
		 * Holds one cart row's child views for reuse on recycled rows.
		 */
		private final class SViewHolder {
			private TextView car_item_price;
			private TextView car_item_count;
			private TextView car_item_name;
			private ImageView car_item_cut;
			private ImageView car_item_add;
		}

	}

	/**
	 * Card-binding prompt, built on the first call and reused. "否" closes it; "去绑定" opens MyCardNo
	 * and then closes it.
	 */
	@SuppressLint("InflateParams")
	private void showCardDialog() {
		if (cardDialog == null) {
			View view = LayoutInflater.from(context).inflate(
					R.layout.delete_dialog, null);
			delete_dialog_text1 = (TextView) view
					.findViewById(R.id.delete_dialog_text);
			delete_dialog_text1.setText("你还没有绑定一卡通，是否去绑定？");
			delete_dialog_cancel1 = (TextView) view
					.findViewById(R.id.delete_dialog_cancel);
			delete_dialog_cancel1.setText("否");
			delete_dialog_ok1 = (TextView) view
					.findViewById(R.id.delete_dialog_ok);
			delete_dialog_ok1.setText("去绑定");
			cardDialog = commonUtil.createAlertDialog(view, true);
		} else {
			cardDialog.show();
		}
		delete_dialog_cancel1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				cardDialog.dismiss();
			}
		});
		delete_dialog_ok1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				context.startActivity(new Intent(context, MyCardNo.class));
				cardDialog.dismiss();
			}
		});
	}
}
