/*
 * Shows one goods item and lets the user change how many of it sit in a cart shared through the
 * static MyApplication.shopList, where each entry is a string map keyed by tid, subject, extprice,
 * image, shoptid, shopcount and shopprice. onCreate finds the views and then starts GetGoods.
 * GetGoods fetches the item by the intent's tid and, only on success, fills the header, builds the
 * image pager and attaches the cart button listeners. The running totals buyNum and allPrice are
 * summed over cart entries with the same shoptid and are kept both here and in
 * CheckDetailGoodsAdapter's public fields, which the cut handler and the animation end write back
 * to. Adding goes through setAnim, and the counters and labels rise only when its flying-ball
 * animation ends, while removing updates them at once.
 */
package com.mp.zaipang;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.zaipang.adapter.CheckDetailGoodsAdapter;
import com.mp.zaipang.imageloader.ImageLoader;
import com.mp.zaipang.utils.CommonUtil;
import com.mp.zaipang.utils.EasyProgress;
import com.mp.zaipang.utils.JSONParser;
import com.mp.zaipang.utils.MyApplication;
import com.mp.zaipang.utils.PromotionDetailListView2;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the refresh and load-more listener of its own PromotionDetailListView2; neither callback
 * loads anything, so a pull-to-refresh only closes itself.
 */
public class GoodsDetail extends Activity implements PromotionDetailListView2.OnRefreshLoadingMoreListener {
	private PromotionDetailListView2 goods_detail_listview;
	private CheckDetailGoodsAdapter checkDetailGoodsAdapter;
	private EasyProgress goods_detail_progress;
	private ImageView goods_detail_back;
	private JSONParser jp;
	private CommonUtil commonUtil;
	private ImageLoader imageLoader;
	/**
	 * Filled by GetGoods.doInBackground from the server reply; message stays empty when the reply
	 * has no details, and an empty extprice is later treated as a price of 0.
	 */
	private String shoptid = "";
	private String tid = "";
	private String subject = "";
	private String extprice = "";
	private String message = "";

	private TextView goods_detail_header_title;
	private TextView goods_detail_header_price;
	private TextView goods_detail_header_desc;
	private TextView goods_detail_header_add_car;
	private TextView goods_detail_header_count;
	private RelativeLayout goods_detail_header_add_layout;
	private ImageView goods_detail_header_count_add;
	private ImageView goods_detail_header_count_cut;
	private LinearLayout goods_detail_header_count_layout;
	private ImageView goods_detail_car;
	private TextView goods_detail_car_count;
	private TextView goods_detail_car_price;
	private TextView goods_detail_car_buy;
	private LinearLayout goods_detail_point_group;
	private ViewPager viewPager;
	private List<View> imageViewList;
	/**
	 * Absolute image URLs prefixed with SERVER_IP; this stays null until a successful fetch, so it
	 * is read only inside the success branch and the handlers attached there.
	 */
	private String[] imageStr;
	private ViewGroup anim_mask_layout;
	/**
	 * Most recent flying ball; each add click replaces it with a new ImageView.
	 */
	private ImageView ball;
	/**
	 * Sum of shopcount over cart entries from this goods' shop, shown as the cart badge.
	 */
	private int buyNum = 0;
	/**
	 * Count of this exact goods (same tid) in the cart; handlers re-read the header count label
	 * before each change, so that label's text is what counts.
	 */
	private int detailNum = 0;
	/**
	 * Total price of this shop's cart entries, rounded to four decimals after every change.
	 */
	private double allPrice = 0.0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goods_detail);
		// Slides the screen in from the right; the back button and onBackPressed play the reverse
		// pair.
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		// The views must be found before GetGoods runs, because onPostExecute writes to them.
		initAttr();
		new GetGoods().execute();
	}

	private void initAttr() {
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		imageLoader = ImageLoader.getInstance();

		// getStringExtra gives null when the extra is absent, and tid then goes into the URL and
		// the cart maps as it is.
		tid = getIntent().getStringExtra("tid");
		goods_detail_car = (ImageView) findViewById(R.id.goods_detail_car);
		goods_detail_car_buy = (TextView) findViewById(R.id.goods_detail_car_buy);
		goods_detail_car_count = (TextView) findViewById(R.id.goods_detail_car_count);
		goods_detail_car_price = (TextView) findViewById(R.id.goods_detail_car_price);
		goods_detail_listview = (PromotionDetailListView2) findViewById(R.id.goods_detail_listview);
		goods_detail_listview.setOnRefreshListener(this);
		// Runs after goods_detail_listview is assigned, because initHeader adds the header to that
		// list.
		initHeader();

		goods_detail_progress = (EasyProgress) findViewById(R.id.goods_detail_progress);
		goods_detail_back = (ImageView) findViewById(R.id.goods_detail_back);
		goods_detail_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
	}

	private void initHeader() {
		// Inflated with no parent and then added as the list's header view.
		View view = getLayoutInflater().inflate(R.layout.goods_detail_header, null);
		goods_detail_header_title = (TextView) view.findViewById(R.id.goods_detail_header_title);
		goods_detail_header_price = (TextView) view.findViewById(R.id.goods_detail_header_price);
		goods_detail_header_add_car = (TextView) view.findViewById(R.id.goods_detail_header_add_car);
		goods_detail_header_desc = (TextView) view.findViewById(R.id.goods_detail_header_desc);
		goods_detail_header_add_layout = (RelativeLayout) view.findViewById(R.id.goods_detail_header_add_layout);
		goods_detail_header_count_layout = (LinearLayout) view.findViewById(R.id.goods_detail_header_count_layout);
		goods_detail_header_count_cut = (ImageView) view.findViewById(R.id.goods_detail_header_count_cut);
		goods_detail_header_count_add = (ImageView) view.findViewById(R.id.goods_detail_header_count_add);
		goods_detail_header_count = (TextView) view.findViewById(R.id.goods_detail_header_count);
		goods_detail_header_count.setTag(tid);
		goods_detail_listview.addHeaderView(view);
	}

	/**
	 * Fetches in doInBackground and builds the UI in onPostExecute; the string result is always
	 * null, so the Net flag alone records whether both the request and the JSON parsing succeeded.
	 */
	class GetGoods extends AsyncTask<String, String, String> {
		private boolean Net = true;

		protected String doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// GET request with an empty parameter list; tid is placed directly into the query
			// string.
			String url = CommonUtil.SERVER_IP + "forum.php?mod=viewthread&tid=" + tid + "&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			// A null reply from makeHttpRequest is handled like having no network.
			if (json == null) {
				Net = false;
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					subject = data.getString("subject");

					JSONObject goodsdata = data.getJSONObject("goodsdata");
					extprice = goodsdata.getString("extprice");
					shoptid = goodsdata.getString("shoptid");

					// Only the first detail's message becomes the description; with an empty
					// array, message stays empty.
					JSONArray details = data.getJSONArray("details");
					if (details.length() > 0) {
						message = details.getJSONObject(0).getString("message");
					}

					JSONArray imglistapp = data.getJSONArray("imglistapp");
					// An empty imglistapp gives a zero-length array, not null, so the pager loop
					// below simply builds no pages.
					imageStr = new String[imglistapp.length()];
					for (int i = 0; i < imglistapp.length(); i++) {
						JSONObject c = imglistapp.getJSONObject(i);
						imageStr[i] = CommonUtil.SERVER_IP + c.getString("url");
					}

				} catch (JSONException e) {
					e.printStackTrace();
					// Any missing key or wrong type ends up here, so a partial reply counts as a
					// failed load and the success branch never runs on half-filled fields.
					Net = false;
				}
			}
			return null;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The progress view is hidden on both success and failure.
			goods_detail_progress.setVisibility(View.GONE);
			if (Net) {
				boolean haveShop = false;
				// Rebuilds the totals from the shared cart by adding in every entry from the same
				// shop; for example, entries with 2/25.0 and 1/9.9 give buyNum 3 and allPrice
				// 34.9.
				for (int i = 0; i < MyApplication.shopList.size(); i++) {
					if (MyApplication.shopList.get(i).get("shoptid").equals(shoptid)) {
						haveShop = true;
						if (goods_detail_car_count.getVisibility() == View.GONE) {
							goods_detail_car_count.setVisibility(View.VISIBLE);
						}
						buyNum = buyNum + Integer.parseInt(MyApplication.shopList.get(i).get("shopcount"));

						allPrice = allPrice + Double.parseDouble(MyApplication.shopList.get(i).get("shopprice"));
						// Rounds to four decimals to trim float noise: 0.1 + 0.2 =
						// 0.30000000000000004 becomes round(3000.0000000000005) / 10000.0 = 0.3.
						allPrice = Math.round(allPrice * 10000) / 10000.0;
						goods_detail_car_count.setText(buyNum + "");
						goods_detail_car_price.setText("总价 ￥" + allPrice);

						// Only the entry for this goods sets detailNum, which decides which header
						// control is shown below.
						if (MyApplication.shopList.get(i).get("tid").equals(tid)) {
							detailNum = Integer.parseInt(MyApplication.shopList.get(i).get("shopcount"));
						}
					}
				}

				// With zero of this goods in the cart, the add-to-cart button is shown; otherwise
				// the +/- counter is shown.
				if (detailNum == 0) {
					goods_detail_header_add_car.setVisibility(View.VISIBLE);
					goods_detail_header_count_layout.setVisibility(View.GONE);
				} else {
					goods_detail_header_add_car.setVisibility(View.GONE);
					goods_detail_header_count_layout.setVisibility(View.VISIBLE);
				}
				goods_detail_header_count.setText(detailNum + "");

				// With no entry from this shop in the cart, both the badge and the total are
				// hidden.
				if (!haveShop) {
					goods_detail_car_count.setVisibility(View.GONE);
					goods_detail_car_price.setVisibility(View.GONE);
				}

				goods_detail_header_title.setText(subject);
				goods_detail_header_price.setText("￥" + extprice);
				// The description arrives as HTML and is rendered through Html.fromHtml.
				goods_detail_header_desc.setText(Html.fromHtml(message));

				ImageView iV = new ImageView(GoodsDetail.this);
				TextView tV = new TextView(GoodsDetail.this);
				goods_detail_listview.SetData(iV, tV, iV, iV, iV, iV, "0", "0", "-1");

				viewPager = goods_detail_listview.getViewPager();
				goods_detail_point_group = goods_detail_listview.getPointLayout();
				// One pager page per image URL, each starting with empty_photo while ImageLoader
				// fetches the real picture.
				imageViewList = new ArrayList<View>();
				for (int i = 0; i < imageStr.length; i++) {
					View view = getLayoutInflater().inflate(R.layout.image, null);
					ImageView imageView = (ImageView) view.findViewById(R.id.image_view);
					imageView.setImageResource(R.drawable.empty_photo);
					imageView.setTag(imageStr[i]);
					imageLoader.loadImage(imageStr[i], imageView, true);
					// A final copy of the loop index for the anonymous listener, so a tap opens
					// the image browser at that picture.
					final int index = i;
					imageView.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							commonUtil.imageBrower(index, imageStr);
						}
					});
					imageViewList.add(view);

					// Indicator dots are built only for two or more images; dot 0 starts bright to
					// match the first page.
					if (imageStr.length > 1) {
						LinearLayout point_view = (LinearLayout) getLayoutInflater().inflate(R.layout.point, null);
						if (i == 0) {
							((ImageView) point_view.getChildAt(0)).setImageResource(R.drawable.bg_white_radius90);
						} else {
							((ImageView) point_view.getChildAt(0)).setImageResource(R.drawable.bg_white80_radius90);
						}
						goods_detail_point_group.addView(point_view);
					}
				}
				MyAdpater myAdapter = new MyAdpater(imageViewList);
				viewPager.setAdapter(myAdapter);
				viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					public void onPageSelected(int position) {
						// Dots exist only for two or more pages, and dot i belongs to page i, so
						// the selected page's dot gets the bright drawable and every other dot
						// gets the dim one.
						if (imageViewList.size() > 1) {
							for (int i = 0; i < goods_detail_point_group.getChildCount(); i++) {
								ImageView image = (ImageView) ((LinearLayout) goods_detail_point_group.getChildAt(i)).getChildAt(0);
								if (i == position) {
									image.setImageResource(R.drawable.bg_white_radius90);
								} else {
									image.setImageResource(R.drawable.bg_white80_radius90);
								}
							}
						}
					}

					public void onPageScrolled(int arg0, float arg1, int arg2) {
					}

					public void onPageScrollStateChanged(int arg0) {
					}
				});

				// The adapter starts with an empty list and is given this shop's tid and the cart
				// footer views.
				checkDetailGoodsAdapter = new CheckDetailGoodsAdapter(GoodsDetail.this, new ArrayList<Map<String, String>>(), shoptid, goods_detail_car, goods_detail_car_count, goods_detail_car_price,
						goods_detail_car_buy);
				goods_detail_listview.setAdapter(checkDetailGoodsAdapter);

				goods_detail_listview.onRefreshComplete();

				// Seeds the adapter with the totals just computed; after this, each change has to
				// keep both copies equal.
				checkDetailGoodsAdapter.allPrice = allPrice;
				checkDetailGoodsAdapter.buyNum = buyNum;
				// Hands the header's add button, counter layout and count label to the adapter.
				checkDetailGoodsAdapter.setDetailData(goods_detail_header_add_car, goods_detail_header_count_layout, goods_detail_header_count);

				goods_detail_header_count_cut.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Reads the count from the label rather than from the field, and does
						// nothing when it is already zero.
						detailNum = Integer.parseInt(goods_detail_header_count.getText().toString());
						if (detailNum > 0) {
							buyNum = buyNum - 1;
							detailNum = detailNum - 1;

							goods_detail_header_count.setText(detailNum + "");
							if (detailNum == 0) {
								goods_detail_header_add_car.setVisibility(View.VISIBLE);
								goods_detail_header_count_layout.setVisibility(View.GONE);
							}

							// When the shop total reaches zero, the badge and the total are
							// hidden.
							if (buyNum == 0) {
								goods_detail_car_count.setVisibility(View.GONE);
								goods_detail_car_price.setVisibility(View.GONE);
							}

							double price;
							// Double.parseDouble("") throws NumberFormatException, so an empty
							// price counts as 0.
							if (extprice.equals("")) {
								price = 0;
							} else {
								price = Double.parseDouble(extprice);
							}
							// Example: an allPrice of 37.5 and a price of 12.5 give 25.0.
							allPrice = allPrice - price;

							goods_detail_car_count.setText(buyNum + "");
							allPrice = Math.round(allPrice * 10000) / 10000.0;
							goods_detail_car_price.setText("总价 ￥" + allPrice);

							// Lowers the matching cart entry by one item and one unit price, and
							// removes the entry once its count reaches zero; the break right after
							// means no index is read after the list shifts.
							for (int i = 0; i < MyApplication.shopList.size(); i++) {
								if (MyApplication.shopList.get(i).get("tid").equals(tid)) {
									int count = Integer.parseInt(MyApplication.shopList.get(i).get("shopcount"));

									double countprice = Double.parseDouble(MyApplication.shopList.get(i).get("shopprice"));
									countprice = countprice - price;
									countprice = Math.round(countprice * 10000) / 10000.0;

									MyApplication.shopList.get(i).put("shopcount", (count - 1) + "");
									MyApplication.shopList.get(i).put("shopprice", (countprice) + "");

									if (count - 1 == 0) {
										MyApplication.shopList.remove(i);
									}
									break;
								}
							}

							// Keeps the adapter's totals equal to the activity's and redraws the
							// list.
							checkDetailGoodsAdapter.allPrice = allPrice;
							checkDetailGoodsAdapter.buyNum = buyNum;
							checkDetailGoodsAdapter.notifyDataSetChanged();
						}
					}
				});

				// For the + counter, the cart entry for tid changes at once, while buyNum,
				// allPrice and the label rise only when the ball animation ends.
				goods_detail_header_count_add.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// 创建执行动画的目标
						int[] startLocation = new int[2];// 一个整型数组，用来存储按钮的在屏幕的X、Y坐标
						goods_detail_header_count.getLocationOnScreen(startLocation);// 这是获取按钮的在屏幕的X、Y坐标
						ball = new ImageView(GoodsDetail.this);// 动画的图片，一个小球（R.drawable.sign）
						ball.setImageResource(R.drawable.sign);
						double price;
						if (extprice.equals("")) {
							price = 0;
						} else {
							price = Double.parseDouble(extprice);
						}

						boolean haveState = false;
						for (int i = 0; i < MyApplication.shopList.size(); i++) {
							if (MyApplication.shopList.get(i).get("tid").equals(tid)) {
								int count = Integer.parseInt(MyApplication.shopList.get(i).get("shopcount"));
								count = count + 1;
								// The entry's price is recomputed from the count rather than added
								// to: with a price of 12.5 and a count of 2, the count becomes 3
								// and countprice becomes round(3 * 12.5 * 10000) / 10000.0 = 37.5.
								double countprice = Math.round(count * price * 10000) / 10000.0;

								MyApplication.shopList.get(i).put("shopcount", count + "");
								MyApplication.shopList.get(i).put("shopprice", countprice + "");
								haveState = true;
								break;
							}
						}

						// With no entry for this goods yet, a new one is added with count 1 and
						// the unit price as its total.
						if (!haveState) {
							Map<String, String> map = new HashMap<String, String>();
							map.put("tid", tid);
							map.put("subject", subject);
							map.put("extprice", extprice);
							// The first gallery image serves as the cart thumbnail; none gives "".
							map.put("image", imageStr.length > 0 ? imageStr[0] : "");
							map.put("shoptid", shoptid);
							map.put("shopcount", "1");
							// An empty price is stored as "0" so that later parseDouble calls on
							// shopprice succeed.
							map.put("shopprice", extprice.equals("") ? "0" : extprice);
							MyApplication.shopList.add(map);
						}

						setAnim(ball, startLocation, price);// 开始执行动画
					}
				});

				// Add-to-cart does the same cart update as the + counter, but it starts the
				// animation before changing the cart list; the counters still change only at the
				// animation end.
				goods_detail_header_add_car.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// 创建执行动画的目标
						int[] startLocation = new int[2];// 一个整型数组，用来存储按钮的在屏幕的X、Y坐标
						goods_detail_header_add_car.getLocationOnScreen(startLocation);// 这是获取购买按钮的在屏幕的X、Y坐标
						ball = new ImageView(GoodsDetail.this);// 动画的图片，一个小球（R.drawable.sign）
						ball.setImageResource(R.drawable.sign);
						double price;
						if (extprice.equals("")) {
							price = 0;
						} else {
							price = Double.parseDouble(extprice);
						}

						setAnim(ball, startLocation, price);// 开始执行动画

						boolean haveState = false;
						for (int i = 0; i < MyApplication.shopList.size(); i++) {
							if (MyApplication.shopList.get(i).get("tid").equals(tid)) {
								int count = Integer.parseInt(MyApplication.shopList.get(i).get("shopcount"));
								count = count + 1;
								double countprice = Math.round(count * price * 10000) / 10000.0;

								MyApplication.shopList.get(i).put("shopcount", count + "");
								MyApplication.shopList.get(i).put("shopprice", countprice + "");
								haveState = true;
								break;
							}
						}

						if (!haveState) {
							Map<String, String> map = new HashMap<String, String>();
							map.put("tid", tid);
							map.put("subject", subject);
							map.put("extprice", extprice);
							map.put("image", imageStr.length > 0 ? imageStr[0] : "");
							map.put("shoptid", shoptid);
							map.put("shopcount", "1");
							map.put("shopprice", extprice.equals("") ? "0" : extprice);
							MyApplication.shopList.add(map);
						}
					}
				});

				// Checkout passes the shop's tid, not this goods' tid, under the "tid" extra.
				goods_detail_car_buy.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						Intent intent = new Intent(GoodsDetail.this, PayCarOrder.class);
						intent.putExtra("tid", shoptid);
						startActivity(intent);
					}
				});
			} else {
				// On a fetch or parse failure, no header content and no listeners are set up.
				commonUtil.nonet();
			}
		}
	}

	public void onBackPressed() {
		super.onBackPressed();
		// Plays the same exit transition as the header back button.
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}

	protected void onDestroy() {
		super.onDestroy();
		// Hides the progress view if it is still showing, for example when the fetch has not
		// finished.
		if (goods_detail_progress != null) {
			if (goods_detail_progress.getVisibility() == View.VISIBLE) {
				goods_detail_progress.setVisibility(View.GONE);
			}
		}
	}

	public void onRefresh() {
		// Nothing is reloaded; the refresh indicator is closed right away.
		goods_detail_listview.onRefreshComplete();
	}

	public void onLoadMore() {

	}

	/**
	 * Pager adapter over views built in onPostExecute; each page is keyed by its own View object,
	 * so isViewFromObject is an identity check.
	 */
	class MyAdpater extends PagerAdapter {
		private List<View> list = null;

		public MyAdpater(List<View> list) {
			this.list = list;
		}

		public int getCount() {
			return list.size();
		}

		public Object instantiateItem(ViewGroup container, int position) {
			// Adds the pre-built view to the pager and returns that same view as the page key.
			container.addView(list.get(position));
			return list.get(position);
		}

		public void destroyItem(ViewGroup container, int position, Object arg2) {
			// Removes the view from the pager but keeps it in the list, so it can be added again
			// when the page returns.
			container.removeView(list.get(position));
		}

		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}
	}

	/**
	 * Flies v from startLocation toward the cart badge and, when it lands, adds one item at the
	 * given price to the totals and the header counter.
	 */
	private void setAnim(final View v, int[] startLocation, final double price) {
		anim_mask_layout = null;
		// A fresh full-screen overlay on the window's decor view holds the ball, so the ball can
		// move over all other content.
		anim_mask_layout = createAnimLayout();
		anim_mask_layout.addView(v);
		final View view = addViewToAnimLayout(anim_mask_layout, v, startLocation);

		int[] endLocation = new int[2];
		goods_detail_car_count.getLocationInWindow(endLocation);

		// endX moves the ball to 60 px from the overlay's left edge whatever the start, and endY
		// is the vertical gap to the badge; a start of (500, 900) and a badge at y 1700 give endX
		// -440 and endY 800.
		int endX = 0 - startLocation[0] + 60;
		int endY = endLocation[1] - startLocation[1];

		TranslateAnimation translateAnimationX = new TranslateAnimation(0, endX, 0, 0);
		translateAnimationX.setInterpolator(new LinearInterpolator());
		translateAnimationX.setRepeatCount(0);// 动画重复执行的次数
		translateAnimationX.setFillAfter(true);

		TranslateAnimation translateAnimationY = new TranslateAnimation(0, 0, 0, endY);
		translateAnimationY.setInterpolator(new AccelerateInterpolator());
		translateAnimationY.setRepeatCount(0);// 动画重复执行的次数
		translateAnimationX.setFillAfter(true);

		// With false, each animation keeps its own interpolator, linear in x and accelerating in
		// y, which bends the path into a falling arc; the 800 ms duration set here applies to
		// both.
		AnimationSet set = new AnimationSet(false);
		set.setFillAfter(false);
		set.addAnimation(translateAnimationY);
		set.addAnimation(translateAnimationX);
		set.setDuration(800);// 动画的执行时间
		view.startAnimation(set);
		// 动画监听事件
		set.setAnimationListener(new Animation.AnimationListener() {
			// 动画的开始
			public void onAnimationStart(Animation animation) {
				v.setVisibility(View.VISIBLE);
			}

			// 动画的结束
			public void onAnimationEnd(Animation animation) {
				// The ball is hidden after landing, since the set does not fill after.
				v.setVisibility(View.GONE);

				// buyNum is first taken from the adapter, because the adapter also holds and
				// updates this total.
				buyNum = checkDetailGoodsAdapter.buyNum;
				if (goods_detail_car_count.getVisibility() == View.GONE) {
					goods_detail_car_count.setVisibility(View.VISIBLE);
					goods_detail_car_price.setVisibility(View.VISIBLE);
				}
				buyNum = buyNum + 1;
				goods_detail_car_count.setText(buyNum + "");
				// Adds the unit price and applies the same four-decimal rounding as the other
				// totals.
				allPrice = allPrice + price;
				allPrice = Math.round(allPrice * 10000) / 10000.0;

				goods_detail_car_price.setText("总价 ￥" + allPrice);
				checkDetailGoodsAdapter.allPrice = allPrice;
				checkDetailGoodsAdapter.buyNum = buyNum;

				checkDetailGoodsAdapter.notifyDataSetChanged();

				// The counter label is re-read and raised by one, so for any non-negative label
				// the header switches to the counter layout.
				detailNum = Integer.parseInt(goods_detail_header_count.getText().toString());
				detailNum = detailNum + 1;
				if (detailNum == 0) {
					goods_detail_header_add_car.setVisibility(View.VISIBLE);
					goods_detail_header_count_layout.setVisibility(View.GONE);
				} else {
					goods_detail_header_add_car.setVisibility(View.GONE);
					goods_detail_header_count_layout.setVisibility(View.VISIBLE);
				}
				goods_detail_header_count.setText(detailNum + "");

			}

			public void onAnimationRepeat(Animation animation) {
			}
		});
	}

	private ViewGroup createAnimLayout() {
		// Each call adds a new transparent LinearLayout to the decor view, sized to fill it, and
		// returns that layout.
		ViewGroup rootView = (ViewGroup) this.getWindow().getDecorView();
		LinearLayout animLayout = new LinearLayout(this);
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
	 * Places the view at the given location by using it as left and top margins inside the overlay
	 * LinearLayout, then returns the same view.
	 */
	private View addViewToAnimLayout(final ViewGroup parent, final View view, int[] location) {
		int x = location[0];
		int y = location[1];
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.leftMargin = x;
		lp.topMargin = y;
		view.setLayoutParams(lp);
		return view;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Analytics session tracking, paired with the call in onPause.
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
