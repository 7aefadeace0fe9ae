/*
 * Shows a paged grid of one shop's goods inside a parent activity. It fetches that parent's cart
 * views through getParent and hands them to CheckDetailGoodsAdapter. GetGoods(1) loads page one
 * and replaces the adapter's list, while GetGoods(2) loads the next page and appends it.
 * onScrollStateChanged starts GetGoods(2) when the grid stops at its end and nextpage is "1". The
 * task and the activity share page, nextpage, loading and mapList. onResume recounts this shop's
 * cart quantity and total from MyApplication.shopList and pushes both into the adapter.
 */
package com.mp.zaipang;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.zaipang.adapter.CheckDetailGoodsAdapter;
import com.mp.zaipang.utils.CommonUtil;
import com.mp.zaipang.utils.GridViewWithHeaderAndFooter;
import com.mp.zaipang.utils.JSONParser;
import com.mp.zaipang.utils.MyApplication;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Goods extends Activity implements AbsListView.OnScrollListener {

	/**
	 * nextpage "1" means the server has another page. It controls both the footer text and whether
	 * more can be loaded.
	 */
	private String tid = "", typeid = "", formhash = "", nextpage = "";
	private int page = 1;
	private GridViewWithHeaderAndFooter goods_gridview;
	/**
	 * Each GetGoods run replaces this with a list holding only that page's items.
	 */
	private List<Map<String, String>> mapList = new ArrayList<Map<String, String>>();
	private JSONParser jp;
	private TextView footer_text_text;
	private ImageView goods_back;
	private CheckDetailGoodsAdapter checkDetailGoodsAdapter;
	/**
	 * One past the last visible position, set by onScroll.
	 */
	private int lastItemIndex = 0;
	/**
	 * Set in the GetGoods constructor, on the UI thread before execute, and cleared in
	 * onPostExecute, so a second scroll to the end cannot start a parallel load.
	 */
	private boolean loading = false;
	private TextView goods_car_buy, goods_car_count, goods_car_price;
	private ImageView goods_car;
	private int buyNum = 0;// 本店商品购买的数量
	private double allPrice = 0; // 本店商品的总价格
	private CommonUtil commonUtil;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goods);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		initAttr();
		new GetGoods(1).execute();
	}

	private void initAttr() {
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		tid = getIntent().getStringExtra("tid");
		typeid = getIntent().getStringExtra("id");
		goods_gridview = (GridViewWithHeaderAndFooter) findViewById(R.id.goods_gridview);
		goods_gridview.setOnScrollListener(this);
		initFooter();
		// Requires a parent activity whose layout holds these cart views; without one getParent
		// returns null.
		goods_car_buy = (TextView) this.getParent().findViewById(
				R.id.goods_menu_car_buy);
		goods_car_count = (TextView) this.getParent().findViewById(
				R.id.goods_menu_car_count);
		goods_car_price = (TextView) this.getParent().findViewById(
				R.id.goods_menu_car_price);
		goods_car = (ImageView) this.getParent().findViewById(
				R.id.goods_menu_car);
	}

	/***
	 * 初始化底部加载条
	 */
	private void initFooter() {
		View footer_text_view = getLayoutInflater().inflate(
				R.layout.footer_text, null);
		footer_text_text = (TextView) footer_text_view
				.findViewById(R.id.footer_text_text);
		goods_gridview.addFooterView(footer_text_view);
	}

	class GetGoods extends AsyncTask<String, String, String> {

		private boolean Net = true;
		private int index = 0;

		public GetGoods(int index) {
			this.index = index;
			loading = true;
		}

		@Override
		protected String doInBackground(String... args) {
			// Index 1 resets to page 1, and any other index advances one page.
			if (index == 1)
				page = 1;
			else
				++page;
			// A fresh list for each run means the list the adapter may hold from an earlier run is
			// not touched from the background thread.
			mapList = new ArrayList<Map<String, String>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP + "forum.php?mod=shopgoodslist"
					+ "&shoptid=" + tid + "&type=" + typeid + "&appflag=1&"
					+ "page=" + page;
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			if (null == json) {
				Net = false;
				// With no response the page number is rolled back, so the next scroll retries the
				// same page. For example, page 2 advances to 3 and is reset to 2.
				if (page > 1)
					--page;
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					formhash = data.getString("formhash");
					nextpage = data.getString("nextpage");
					JSONArray list = data.getJSONArray("list");
					for (int i = 0; i < list.length(); i++) {
						JSONObject item = list.getJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();
						map.put("tid", item.getString("tid"));
						map.put("subject", item.getString("subject"));
						// Image paths arrive relative and are prefixed with the server base.
						map.put("image",
								CommonUtil.SERVER_IP + item.getString("image"));
						map.put("extprice", item.getString("extprice"));
						mapList.add(map);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			loading = false;
			// Footer visibility follows nextpage even after a failed request, using the last value
			// received.
			if (nextpage.equals("1")) {
				footer_text_text.setVisibility(View.VISIBLE);
			} else {
				footer_text_text.setVisibility(View.GONE);
			}
			if (Net) {
				if (index == 1) {
					// On the first load the adapter is created and given the cart totals that
					// onResume computed while the request was running.
					if (checkDetailGoodsAdapter == null) {
						checkDetailGoodsAdapter = new CheckDetailGoodsAdapter(
								Goods.this, mapList, tid, goods_car,
								goods_car_count, goods_car_price, goods_car_buy);
						goods_gridview.setAdapter(checkDetailGoodsAdapter);
						checkDetailGoodsAdapter.allPrice = allPrice;
						checkDetailGoodsAdapter.buyNum = buyNum;
					} else {
						// A reload swaps in the whole new list, while a page load appends to the
						// list the adapter already holds.
						checkDetailGoodsAdapter.mList = mapList;
						checkDetailGoodsAdapter.notifyDataSetChanged();
					}
				} else {
					checkDetailGoodsAdapter.mList.addAll(mapList);
					checkDetailGoodsAdapter.notifyDataSetChanged();
				}
			} else {
				commonUtil.nonet();
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Example: first visible 8 with 6 visible gives 14. When that equals the view's count, the
		// end of the grid is on screen.
		lastItemIndex = firstVisibleItem + visibleItemCount;
	}

	/***
	 * 加载更多数据
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Loads more only when scrolling has stopped at the end, another page exists, no load is
		// running and the network is available.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& (lastItemIndex == view.getCount())) {
			if (!nextpage.equals("1"))
				return;
			if (loading)
				return;
			if (!commonUtil.isNetworkAvailable())
				return;
			new GetGoods(2).execute();
		}
	}

	/***
	 * 在购物车上显示本店已购商品的数量和总价
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Totals are rebuilt from zero on each resume. Every shopList entry whose shoptid matches
		// adds its count and price; for example "2"/"10.5" and "1"/"3.25" give 3 and 13.75.
		buyNum = 0;
		allPrice = 0;
		boolean haveShop = false;
		for (int i = 0; i < MyApplication.shopList.size(); i++) {
			if (MyApplication.shopList.get(i).get("shoptid").equals(tid)) {
				haveShop = true;
				if (goods_car_count.getVisibility() == View.GONE) {
					goods_car_count.setVisibility(View.VISIBLE);
					goods_car_price.setVisibility(View.VISIBLE);
				}
				buyNum += Integer.parseInt(MyApplication.shopList.get(i).get(
						"shopcount"));
				allPrice += Double.parseDouble(MyApplication.shopList.get(i)
						.get("shopprice"));
				// Rounds to four decimals after each addition to trim floating-point error, so 0.1
				// plus 0.2 shows as 0.3 rather than 0.30000000000000004.
				allPrice = Math.round(allPrice * 10000.0) / 10000.0;
				goods_car_count.setText(buyNum + "");
				goods_car_price.setText("总价 ￥" + allPrice);
			}
		}
		// With no entry for this shop, the count and price labels are hidden.
		if (!haveShop) {
			goods_car_count.setVisibility(View.GONE);
			goods_car_price.setVisibility(View.GONE);
		}
		// The adapter is null until the first page arrives; in that case it gets these values when
		// it is created.
		if (checkDetailGoodsAdapter != null) {
			checkDetailGoodsAdapter.allPrice = allPrice;
			checkDetailGoodsAdapter.buyNum = buyNum;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
