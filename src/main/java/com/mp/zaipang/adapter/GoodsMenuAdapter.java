/*
 * Shows one shop's goods in a list, keeps a running cart count and total price in the screen's
 * badge views, and runs a cart dialog and a checkout button. The cart lives in the shared
 * MyApplication.shopList, a list of string maps tagged with "shoptid", "tid", "shopcount" and
 * "shopprice", and every handler here reads or changes it in place. Tapping a row's add icon
 * animates a ball towards the badge and adds the item or raises its count; the badge totals are
 * recounted from shopList when the animation ends. Checkout from either button first requires the
 * "cardstatus" preference "status" to be "1"; otherwise it offers to open MyCardNo.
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
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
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

public class GoodsMenuAdapter extends BaseAdapter {
	/**
	 * Cached item count and total price for this shop's cart entries; several handlers reset both
	 * to zero and rebuild them from shopList before changing them.
	 */
	private int buyNum = 0;
	private double allPrice = 0;
	/**
	 * The goods shown as rows; its maps may be added straight into shopList, so a row map and a
	 * cart entry can be the same object.
	 */
	public List<Map<String, String>> mList;
	private LayoutInflater mInflater;
	private Context context;
	private ImageLoader imageLoader;
	private CommonUtil commonUtil;
	private TextView check_detail_car_count, check_detail_car_price,
			check_detail_car_buys;
	/**
	 * Filters shopList down to this shop's entries for badge totals, the cart dialog and checkout.
	 */
	private String shoptid = "";
	private ViewGroup anim_mask_layout;
	private ImageView ball;
	private ListView check_detail_car_listview;
	/**
	 * The cart entries shown in the cart dialog; they are the same map objects held in shopList,
	 * so edits made through it change the global cart.
	 */
	private List<Map<String, String>> carList;
	private TextView check_detail_car_buy;
	private AlertDialog carDialog, cardDialog;
	private TextView delete_dialog_text1, delete_dialog_cancel1,
			delete_dialog_ok1;

	/**
	 * Sums the count and price of this shop's existing cart entries into the badge, then wires the
	 * cart icon to open the cart dialog and the buy button to checkout. Integer.parseInt and
	 * Double.parseDouble throw NumberFormatException if a stored count or price is not numeric.
	 */
	public GoodsMenuAdapter(final Context context, List<Map<String, String>> pList,
			String shoptid, ImageView check_detail_car,
			TextView check_detail_car_count, TextView check_detail_car_price,
			TextView check_detail_car_buys) {
		super();
		mInflater = LayoutInflater.from(context);
		this.context = context;
		commonUtil = new CommonUtil(context);
		imageLoader = ImageLoader.getInstance();
		this.shoptid = shoptid;
		this.check_detail_car_count = check_detail_car_count;
		this.check_detail_car_price = check_detail_car_price;
		this.check_detail_car_buys = check_detail_car_buys;
		// A null or empty list becomes a new empty list, so getCount never sees null.
		if (pList != null && pList.size() > 0) {
			mList = pList;
		} else {
			mList = new ArrayList<Map<String, String>>();
		}
		this.buyNum = 0;
		this.allPrice = 0;
		boolean haveShop = false;
		for (int i = 0; i < MyApplication.shopList.size(); i++) {
			if (MyApplication.shopList.get(i).get("shoptid").equals(shoptid)) {
				haveShop = true;
				if (check_detail_car_count.getVisibility() == View.GONE) {
					check_detail_car_count.setVisibility(View.VISIBLE);
				}
				buyNum += Integer.parseInt(MyApplication.shopList.get(i)
						.get("shopcount"));
				allPrice += Double.parseDouble(MyApplication.shopList.get(i)
						.get("shopprice"));
				// Rounds to four decimals after each addition, e.g. 0.1 + 0.2 =
				// 0.30000000000000004 becomes 0.3.
				allPrice = Math.round(allPrice * 10000.0) / 10000.0;
				check_detail_car_count.setText(buyNum + "");
				check_detail_car_price.setText("总价 ￥" + allPrice);
			}
		}
		// The badge and price are hidden only when the shop has no entries; when it does, this
		// loop makes the count visible but leaves the price view's visibility as it was.
		if (!haveShop) {
			check_detail_car_count.setVisibility(View.GONE);
			check_detail_car_price.setVisibility(View.GONE);
		}
		check_detail_car.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showCarDialog();
			}
		});
		check_detail_car_buys.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Checkout needs status "1" and at least one cart entry for this shop; the shop id
				// goes to PayCarOrder as the "tid" extra.
				SharedPreferences sp = context.getSharedPreferences("cardstatus",
						Context.MODE_PRIVATE);
				String status = sp.getString("status", "0");
				if (status.equals("1")) {
					boolean haveData = false;
					for (int i = 0; i < MyApplication.shopList.size(); i++) {
						if (MyApplication.shopList.get(i).get("shoptid")
								.equals(GoodsMenuAdapter.this.shoptid)) {
							haveData = true;
							break;
						}
					}
					if (!haveData) {
						MyApplication.ShowToast(context, "请选择商品");
						return;
					}
					Intent intent = new Intent(context, PayCarOrder.class);
					intent.putExtra("tid", GoodsMenuAdapter.this.shoptid);
					context.startActivity(intent);
				} else {
					showCardDialog();
				}
			}
		});
	}

	/**
	 * These setters only change the cached fields and do not update the badge text.
	 */
	public void setAllPrice(double allPrice) {
		this.allPrice = allPrice;
	}

	public void setBuyNum(int buyNum) {
		this.buyNum = buyNum;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int arg0) {
		return mList.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup arg2) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.check_detail_goods_item,
					null);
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
		// 设置image
		if (holder.check_detail_goods_item_image.getTag() == null
				|| !holder.check_detail_goods_item_image.getTag().toString()
						.equals(this.mList.get(position).get("image"))) {
			holder.check_detail_goods_item_image
					.setImageResource(R.drawable.empty_photo);
		}
		imageLoader.loadImage(this.mList.get(position).get("image"),
				holder.check_detail_goods_item_image, true);
		// 设置name
		holder.check_detail_goods_item_name.setText(this.mList.get(position)
				.get("subject"));
		// 设置price
		holder.check_detail_goods_item_price.setText("￥"
				+ this.mList.get(position).get("extprice"));
		// The add icon shows the added state if any cart entry has this row's "tid".
		boolean colorFalg = false;
		for (int i = 0; i < MyApplication.shopList.size(); i++) {
			if (MyApplication.shopList.get(i).get("tid")
					.equals(this.mList.get(position).get("tid"))) {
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
		// 点击添加
		holder.check_detail_goods_item_add
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// The icon turns to the added state at once; the badge totals change only
						// when the ball animation ends.
						holder.check_detail_goods_item_add
								.setImageResource(R.drawable.shop_added);
						// 获取当前位置坐标
						int[] startLocation = new int[2];
						holder.check_detail_goods_item_add
								.getLocationOnScreen(startLocation);
						ball = new ImageView(context);
						ball.setImageResource(R.drawable.sign);
						double price;
						// An empty "extprice" counts as price 0; any other value must parse as a
						// double.
						if (mList.get(position).get("extprice").equals("")) {
							price = 0;
						} else {
							price = Double.parseDouble(mList.get(position).get(
									"extprice"));
						}
						setAnim(ball, startLocation);
						boolean haveState = false;
						// For an existing entry the line total is recomputed as count × unit
						// price, e.g. count 2 → 3 at 2.5 gives 7.5, instead of adding to the old
						// total.
						for (int i = 0; i < MyApplication.shopList.size(); i++) {
							if (MyApplication.shopList.get(i).get("tid")
									.equals(mList.get(position).get("tid"))) {
								int count = Integer.parseInt(MyApplication.shopList
										.get(i).get("shopcount"))
										+ 1;
								double countPrice = Math
										.round(count * price * 10000.0) / 10000.0;
								MyApplication.shopList.get(i).put("shopcount",
										count + "");
								MyApplication.shopList.get(i).put(
										"shopprice", countPrice + "");
								haveState = true;
								break;
							}
						}
						if (!haveState) {
							// A new entry reuses the row's own map, adding the cart keys to it.
							Map<String, String> map = mList.get(position);
							map.put("shoptid", shoptid);
							map.put("shopcount", "1");
							// The line total for a new entry is the "extprice" string, "0" when
							// it is empty.
							map.put("shopprice", mList.get(position).get("extprice")
									.equals("") ? "0" : mList.get(position).get("extprice"));
							MyApplication.shopList.add(map);
						}
					}
				});
		// 点击图片查看商品详情
		holder.check_detail_goods_item_image
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(context, GoodsDetail.class);
						intent.putExtra("tid",
								mList.get(position).get("tid"));
						context.startActivity(intent);
					}
				});
		return convertView;
	}

	/**
	 * Caches a goods row's child views in the view's tag so recycled rows skip findViewById.
	 */
	private final class ViewHolder {
		private ImageView check_detail_goods_item_image;
		private TextView check_detail_goods_item_name;
		private TextView check_detail_goods_item_price;
		private ImageView check_detail_goods_item_add;
	}

	/**
	 * Places the ball in a new overlay at the tapped icon's screen position and moves it with a
	 * linear horizontal and an accelerating vertical translation over 800 ms, which bends the path
	 * into a curve.
	 */
	private void setAnim(final View v, int[] startLocation) {
		anim_mask_layout = null;
		anim_mask_layout = createAnimLayout();
		anim_mask_layout.addView(v);// 把动画小球添加到动画层
		final View view = addViewToAnimLayout(anim_mask_layout, v, startLocation);
		int[] endLocation = new int[2];// 存储动画结束位置的X、Y坐标
		check_detail_car_count.getLocationInWindow(endLocation);// 购物车数量角标的位置
		// The ball starts with leftMargin equal to startLocation[0], so this shift ends it 60 px
		// from the overlay's left edge, e.g. a start x of 900 gives endX −840.
		int endX = 0 - startLocation[0] + 60;// 动画位移的X坐标
		int endY = endLocation[1] - startLocation[1];// 动画位移的y坐标
		TranslateAnimation translateAnimationX = new TranslateAnimation(0,
				endX, 0, 0);
		translateAnimationX.setInterpolator(new LinearInterpolator());
		translateAnimationX.setRepeatCount(0);// 动画重复执行的次数
		translateAnimationX.setFillAfter(true);

		TranslateAnimation translateAnimationY = new TranslateAnimation(0, 0, 0,
				endY);
		translateAnimationY.setInterpolator(new AccelerateInterpolator());
		translateAnimationY.setRepeatCount(0);// 动画重复执行的次数
		translateAnimationX.setFillAfter(true);

		// Passing false keeps each translation's own interpolator instead of sharing one across
		// the set.
		AnimationSet set = new AnimationSet(false);
		set.setFillAfter(false);
		set.addAnimation(translateAnimationY);
		set.addAnimation(translateAnimationX);
		set.setDuration(800);// 动画的执行时间
		view.startAnimation(set);
		set.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				v.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				v.setVisibility(View.GONE);
				if (check_detail_car_count.getVisibility() == View.GONE) {
					check_detail_car_count.setVisibility(View.VISIBLE);
					check_detail_car_price.setVisibility(View.VISIBLE);
				}
				buyNum = 0;
				allPrice = 0;
				for (int i = 0; i < MyApplication.shopList.size(); i++) {
					if (MyApplication.shopList.get(i).get("shoptid")
							.equals(shoptid)) {
						buyNum += Integer.parseInt(MyApplication.shopList
								.get(i).get("shopcount"));
						allPrice += Double.parseDouble(MyApplication.shopList
								.get(i).get("shopprice"));
					}
				}
				check_detail_car_count.setText(buyNum + "");
				// A zero total skips rounding and still shows as 0.0.
				if (allPrice != 0) {
					allPrice = Math.round(allPrice * 10000.0) / 10000.0;
				}
				check_detail_car_price.setText("总价 ￥" + allPrice);
			}
		});
	}

	/**
	 * Adds a full-screen transparent LinearLayout on top of the window's decor view to draw the
	 * ball over everything; the context must be an Activity or the cast fails. A new overlay is
	 * added on each call.
	 */
	private ViewGroup createAnimLayout() {
		ViewGroup rootView = (ViewGroup) ((Activity) context).getWindow()
				.getDecorView();
		LinearLayout animLayout = new LinearLayout(context);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		animLayout.setLayoutParams(lp);
		animLayout.setId(Integer.MAX_VALUE);
		animLayout.setBackgroundResource(android.R.color.transparent);
		rootView.addView(animLayout);
		return animLayout;
	}

	/**
	 * Positions the view by setting its margins to the given coordinates and returns that same
	 * view.
	 */
	private View addViewToAnimLayout(final ViewGroup parent, final View view,
			int[] location) {
		int x = location[0];
		int y = location[1];
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.leftMargin = x;
		lp.topMargin = y;
		view.setLayoutParams(lp);
		return view;
	}

	/**
	 * Builds the cart dialog once and reuses it and its views later; carList and its adapter are
	 * rebuilt on each call so the dialog lists shopList's current entries for this shop.
	 */
	private void showCarDialog() {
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
		carList = new ArrayList<Map<String, String>>();
		for (int i = 0; i < MyApplication.shopList.size(); i++) {
			if (MyApplication.shopList.get(i).get("shoptid").equals(shoptid)) {
				carList.add(MyApplication.shopList.get(i));
			}
		}
		CarAdapter carAdapter = new CarAdapter();
		check_detail_car_listview.setAdapter(carAdapter);
		// Same checkout rule as the screen's buy button.
		check_detail_car_buy.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				SharedPreferences sp = context.getSharedPreferences("cardstatus",
						Context.MODE_PRIVATE);
				String status = sp.getString("status", "0");
				if (status.equals("1")) {
					boolean haveData = false;
					for (int i = 0; i < MyApplication.shopList.size(); i++) {
						if (MyApplication.shopList.get(i).get("shoptid")
								.equals(GoodsMenuAdapter.this.shoptid)) {
							haveData = true;
							break;
						}
					}
					if (!haveData) {
						MyApplication.ShowToast(context, "请选择商品");
						return;
					}
					Intent intent = new Intent(context, PayCarOrder.class);
					intent.putExtra("tid", GoodsMenuAdapter.this.shoptid);
					context.startActivity(intent);
				} else {
					showCardDialog();
				}
			}
		});
	}

	/**
	 * Lists carList in the cart dialog, with minus and plus buttons that change an entry's count
	 * and line total and update the screen's badge.
	 */
	class CarAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return carList.size();
		}

		@Override
		public Object getItem(int arg0) {
			return carList.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup arg2) {
			SViewHolder holder;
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
			// 设置price
			holder.car_item_price.setText("￥"
					+ carList.get(position).get("shopprice"));
			// 设置count
			holder.car_item_count
					.setText(carList.get(position).get("shopcount"));
			// 设置name
			holder.car_item_name.setText(carList.get(position).get("subject"));

			holder.car_item_cut.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Rebuilds the shop's totals from shopList before taking one unit off, so the
					// badge is correct even if the cached fields drifted.
					buyNum = 0;
					allPrice = 0;
					for (int i = 0; i < MyApplication.shopList.size(); i++) {
						if (MyApplication.shopList.get(i).get("shoptid")
								.equals(shoptid)) {
							buyNum += Integer.parseInt(MyApplication.shopList
									.get(i).get("shopcount"));
							allPrice += Double.parseDouble(MyApplication.shopList
									.get(i).get("shopprice"));
						}
					}
					// Nothing happens when the shop's total count is already zero; when it drops
					// to zero, the badge and price are hidden.
					if (buyNum > 0) {
						buyNum--;
						if (buyNum == 0) {
							check_detail_car_count.setVisibility(View.GONE);
							check_detail_car_price.setVisibility(View.GONE);
						}
						double price = carList.get(position).get("extprice")
								.equals("") ? 0 : Double.parseDouble(carList.get(position)
								.get("extprice"));
						allPrice = allPrice - price;
						check_detail_car_count.setText(buyNum + "");
						allPrice = Math.round(allPrice * 10000.0) / 10000.0;
						check_detail_car_price.setText("总价 ￥" + allPrice);
						int count = Integer.parseInt(carList.get(position).get(
								"shopcount"));
						double countprice = Double.parseDouble(carList.get(
								position).get("shopprice"));
						countprice = countprice - price;
						countprice = Math.round(countprice * 10000.0) / 10000.0;
						// carList 中的条目与 shopList 共用同一个 Map，这里同时更新了全局购物车
						carList.get(position).put("shopcount",
								(count - 1) + "");
						carList.get(position).put("shopprice",
								countprice + "");
						// At zero count the entry leaves both carList and shopList, and the goods
						// list is refreshed so that item's add icon returns to the unadded state;
						// an empty cart closes the dialog.
						if (count - 1 == 0) {
							Map<String, String> removed = carList.remove(position);
							MyApplication.shopList.remove(removed);
							GoodsMenuAdapter.this.notifyDataSetChanged();
							if (carList.size() == 0) {
								carDialog.dismiss();
							}
						}
						notifyDataSetChanged();
					}
				}
			});
			holder.car_item_add.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Mirrors the minus handler: recount, add one unit at the row's unit price,
					// round to four decimals, and write the new count and total into the shared
					// entry.
					buyNum = 0;
					allPrice = 0;
					for (int i = 0; i < MyApplication.shopList.size(); i++) {
						if (MyApplication.shopList.get(i).get("shoptid")
								.equals(shoptid)) {
							buyNum += Integer.parseInt(MyApplication.shopList
									.get(i).get("shopcount"));
							allPrice += Double.parseDouble(MyApplication.shopList
									.get(i).get("shopprice"));
						}
					}
					buyNum++;
					double price = carList.get(position).get("extprice")
							.equals("") ? 0 : Double.parseDouble(carList.get(position)
							.get("extprice"));
					allPrice = allPrice + price;
					check_detail_car_count.setText(buyNum + "");
					allPrice = Math.round(allPrice * 10000.0) / 10000.0;
					check_detail_car_price.setText("总价 ￥" + allPrice);
					int count = Integer.parseInt(carList.get(position).get(
							"shopcount"));
					double countprice = Double.parseDouble(carList.get(position)
							.get("shopprice"));
					countprice = countprice + price;
					countprice = Math.round(countprice * 10000.0) / 10000.0;
					// carList 中的条目与 shopList 共用同一个 Map，这里同时更新了全局购物车
					carList.get(position).put("shopcount", (count + 1) + "");
					carList.get(position).put("shopprice", countprice + "");
					notifyDataSetChanged();

				}
			});
			return convertView;
		}

		/**
		 * Caches a cart row's text and button views for reuse.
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
	 * Builds the prompt dialog once; its choices either dismiss it or open MyCardNo and dismiss
	 * it. The listeners are set again on every call.
	 */
	private void showCardDialog() {
		if (cardDialog == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			View view = inflater.inflate(R.layout.delete_dialog, null);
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
			public void onClick(View arg0) {
				cardDialog.dismiss();
			}
		});
		delete_dialog_ok1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				context.startActivity(new Intent(context, MyCardNo.class));
				cardDialog.dismiss();
			}
		});
	}
}
