/*
 * Shows one shop's goods as swipeable tabs, one grid per goods type, with a cart summary for that
 * shop. On create, GetReserveMenu fetches the shop's type list, sizes the per-tab arrays (titles,
 * type ids, page numbers, next-page flags, adapters), inflates one grid per type and starts the
 * first page load for tab 0. Selecting a tab or scrolling a grid to its end runs GetGoods for that
 * tab, which writes into those shared arrays and the lists copy. onResume rebuilds the cart count
 * and total from the app-wide shop list, matching entries by this shop's tid.
 */
package com.mp.zaipang;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.zaipang.adapter.GoodsMenuAdapter;
import com.mp.zaipang.utils.CommonUtil;
import com.mp.zaipang.utils.EasyProgress;
import com.mp.zaipang.utils.GridViewWithHeaderAndFooter;
import com.mp.zaipang.utils.JSONParser;
import com.mp.zaipang.utils.MyApplication;
import com.mp.zaipang.utils.PagerSlidingTabStrip;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodsMenu extends Activity implements OnScrollListener {
	private PagerSlidingTabStrip goods_menu_titles;
	private ViewPager goods_menu_viewpager;
	private MyAdapter myAdapter;
	private LocalActivityManager manager = null;
	private TextView goods_menu_car_buy, goods_menu_car_count,
			goods_menu_car_price,goods_menu_title;
	private ImageView goods_menu_car,goods_menu_back;
	private EasyProgress goods_menu_progress;
	/**
	 * Parallel arrays indexed by tab position, each sized to the number of goods types in
	 * GetReserveMenu; a nextpages entry of "-1" means the tab has never loaded, and "1" means the
	 * server has more pages.
	 */
	private String[] TITLES, nextpages, IDS;
	/**
	 * Last page requested per tab; GetGoods sets it to 1 for a fresh load, adds 1 before paging,
	 * and takes the 1 back after a null response.
	 */
	private int[] pages;
	private JSONParser jp;
	private CommonUtil commonUtil;
	private String tid = "", name = "";
	/**
	 * lists keeps a per-tab copy of every loaded item; each GetGoods holds only the page it fetched.
	 */
	private List<List<Map<String, String>>> lists = new ArrayList<List<Map<String, String>>>();
	/**
	 * Set in the GetGoods constructor and cleared in its onPostExecute, so the scroll listener
	 * cannot start a second page load while one is running.
	 */
	private boolean loading = false;
	private int current = 0, buyNum = 0;
	private double allPrice = 0;
	/**
	 * First visible position plus visible count, written by onScroll; it equals the grid's item
	 * count once the last item is on screen.
	 */
	private int lastItemIndex = 0;
	private List<GridViewWithHeaderAndFooter> listViews;
	private GoodsMenuAdapter[] adapters;
	private JSONArray commoditytypes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goods_menu);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		PushAgent.getInstance(this).onAppStart();
		initAttr(savedInstanceState);
		// The type list must load before any GetGoods runs, because GetGoods reads IDS, pages and
		// nextpages, and GetReserveMenu creates them.
		new GetReserveMenu().execute();
	}

	private void initAttr(Bundle savedInstanceState) {
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		tid = getIntent().getStringExtra("tid");
		name = getIntent().getStringExtra("name");
		goods_menu_car_buy = (TextView) findViewById(R.id.goods_menu_car_buy);
		goods_menu_car = (ImageView) findViewById(R.id.goods_menu_car);
		goods_menu_car_count = (TextView) findViewById(R.id.goods_menu_car_count);
		goods_menu_car_price = (TextView) findViewById(R.id.goods_menu_car_price);
		goods_menu_back = (ImageView) findViewById(R.id.goods_menu_back);
		goods_menu_title = (TextView) findViewById(R.id.goods_menu_title);
		goods_menu_progress = (EasyProgress) findViewById(R.id.goods_menu_progress);
		goods_menu_titles = (PagerSlidingTabStrip) findViewById(R.id.goods_menu_titles);
		goods_menu_viewpager = (ViewPager) findViewById(R.id.goods_menu_viewpager);
		listViews = new ArrayList<GridViewWithHeaderAndFooter>();
		// Passing true selects single-activity mode; dispatchCreate hands the saved state on to
		// any activities the manager hosts.
		manager = new LocalActivityManager(this, true);
		manager.dispatchCreate(savedInstanceState);
		goods_menu_title.setText(name);
		goods_menu_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				GoodsMenu.this.finish();
				GoodsMenu.this.overridePendingTransition(R.anim.left_to_center,R.anim.center_to_right);
			}
		});
	}

	/**
	 * Starts the intent under the given id in the local manager and returns that activity's decor
	 * view, so it can be placed in a layout.
	 */
	private View getView(String id, Intent intent) {
		return manager.startActivity(id, intent).getDecorView();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center,
				R.anim.center_to_right);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Totals restart at zero on each resume, so cart changes made on other screens are counted
		// once and not added on top of old totals.
		buyNum = 0;
		allPrice = 0;
		boolean haveShop = false;
		// Only entries whose shoptid equals this shop's tid are summed; the first match shows the
		// count and price views, and they are hidden if nothing matches.
		for (int i = 0; i < MyApplication.shopList.size(); i++) {
			if (MyApplication.shopList.get(i).get("shoptid").equals(tid)) {
				haveShop = true;
				if (goods_menu_car_count.getVisibility() == View.GONE) {
					goods_menu_car_count.setVisibility(View.VISIBLE);
					goods_menu_car_price.setVisibility(View.VISIBLE);
				}
				buyNum += Integer.parseInt(MyApplication.shopList.get(i).get(
						"shopcount"));
				allPrice += Double.parseDouble(MyApplication.shopList.get(i)
						.get("shopprice"));
				// Rounds the running total to four decimal places after each item; for example,
				// 3.3 + 0.1 gives 3.4000000000000004, which becomes 34000 / 10000.0 = 3.4.
				allPrice = Math.round(allPrice * 10000) / 10000.0;
				goods_menu_car_count.setText(buyNum + "");
				goods_menu_car_price.setText("总价 ￥" + allPrice);
			}
		}
		if (!haveShop) {
			goods_menu_car_count.setVisibility(View.GONE);
			goods_menu_car_price.setVisibility(View.GONE);
		}
		// adapters stays null until the type list loads, and the current tab's slot stays null
		// until its first page arrives.
		if(adapters!=null&&adapters[current]!=null){
			adapters[current].notifyDataSetChanged();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (goods_menu_progress != null
				&& goods_menu_progress.getVisibility() == View.VISIBLE) {
			goods_menu_progress.setVisibility(View.GONE);
		}
	}

	@Override
	public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
		// With the first visible item at 20 and 8 items visible, this gives 28, which matches a
		// grid holding 28 items.
		lastItemIndex = arg1 + arg2;
	}

	@Override
	public void onScrollStateChanged(AbsListView arg0, int arg1) {
		// A page is added only when scrolling stops with the last item visible, the tab's flag is
		// "1" and no load is running; when offline, nothing happens.
		if (arg1 == OnScrollListener.SCROLL_STATE_IDLE
				&& lastItemIndex == arg0.getCount()) {
			if (nextpages[current].equals("1") && !loading) {
				if (commonUtil.isNetworkAvailable()) {
					new GetGoods(2, current).execute();
				} 
			}
		}
	}

	/**
	 * Fetches one page of goods for tab curt: index 1 restarts at page 1 and binds a new adapter,
	 * and any other index fetches the next page and appends it.
	 */
	class GetGoods extends AsyncTask<String, String, String> {
		private int index, curt;
		private boolean Net = true;
		private List<Map<String, String>> mapList;

		public GetGoods(int index, int curt) {
			this.index = index;
			// The flag is raised in the constructor, which runs on the UI thread, so it is already
			// set when execute returns.
			loading = true;
			this.curt = curt;
		}

		@Override
		protected String doInBackground(String... args) {
			if (index == 1) {
				pages[curt] = 1;
			} else {
				pages[curt] += 1;
			}
			// Each task fills its own list, so a later task cannot change what this one shows.
			mapList = new ArrayList<Map<String, String>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP
					+ "forum.php?mod=shopgoodslist&shoptid=" + tid + "&type="
					+ IDS[curt] + "&appflag=1&page=" + pages[curt];
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			if (null == json) {
				// The page counter is taken back so the next scroll asks for the same page again;
				// for example, 3 goes to 4 here and back to 3.
				Net = false;
				if (pages[curt] > 1) {
					pages[curt] -= 1;
				}
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					// The server's flag replaces the tab's "-1" marker, so later selections of
					// this tab redraw the adapter instead of reloading.
					nextpages[curt] = data.getString("nextpage");
					JSONArray list = data.getJSONArray("list");
					for (int i = 0; i < list.length(); i++) {
						JSONObject c = list.getJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();
						map.put("tid", c.getString("tid"));
						map.put("subject", c.getString("subject"));
						// Image paths get the server address prepended, so the adapter receives
						// full addresses.
						map.put("image", CommonUtil.SERVER_IP + c.getString("image"));
						map.put("extprice", c.getString("extprice"));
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
			if (Net) {
				if (index == 1) {
					// A fresh load rebuilds the tab's stored list and binds a new adapter to the
					// tab's grid, passing the cart views it updates.
					lists.get(curt).clear();
					lists.get(curt).addAll(mapList);
					adapters[curt] = new GoodsMenuAdapter(GoodsMenu.this,
							mapList, tid, goods_menu_car, goods_menu_car_count,
							goods_menu_car_price, goods_menu_car_buy);
					listViews.get(curt).setAdapter(adapters[curt]);
				} else {
					lists.get(curt).addAll(mapList);
					// Paging appends the new items both to the tab's stored list and to the
					// adapter's own list, then redraws.
					adapters[curt].mList.addAll(mapList);
					adapters[curt].notifyDataSetChanged();
				}
			} else {
					commonUtil.nonet();
			}
		}
	}

	/**
	 * Loads the shop's goods types and builds the tabs from them; the progress view is hidden
	 * whether or not the load succeeds.
	 */
	class GetReserveMenu extends AsyncTask<String, String, String> {
		private boolean Net = true;

		@Override
		protected String doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP
					+ "forum.php?mod=shopgoodslist&shoptid=" + tid + "&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			if (null == json) {
				Net = false;
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					// Written on the worker thread and read in onPostExecute, which runs after
					// doInBackground has finished.
					commoditytypes = data.getJSONArray("shopgoodstypes");
				} catch (JSONException e) {
					e.printStackTrace();
					Net = false;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			goods_menu_progress.setVisibility(View.GONE);
			if (Net) {
				// Every array gets one slot per type, so an entry skipped for a missing field
				// leaves trailing null slots that no grid points to.
				TITLES = new String[commoditytypes.length()];
				IDS = new String[commoditytypes.length()];
				pages = new int[commoditytypes.length()];
				nextpages = new String[commoditytypes.length()];
				adapters = new GoodsMenuAdapter[commoditytypes.length()];
				for (int i = 0; i < commoditytypes.length(); i++) {
					try {
						JSONObject c = commoditytypes.getJSONObject(i);
						// Indexed by the grids made so far, so an entry that misses a field is
						// skipped without shifting the later tabs.
						int n = listViews.size();
						TITLES[n] = new String(c.getString("typename"));
						IDS[n] = c.getString("typeid");
						GridViewWithHeaderAndFooter view = (GridViewWithHeaderAndFooter) getLayoutInflater()
								.inflate(R.layout.goods_menu_listview, null);
						listViews.add(view);
						lists.add(new ArrayList<Map<String, String>>());
						pages[n] = 1;
						// Marks the tab as never loaded, which onPageSelected checks before
						// starting its first GetGoods.
						nextpages[n] = "-1";
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				myAdapter = new MyAdapter();
				goods_menu_viewpager.setAdapter(myAdapter);
				// The tab strip takes its titles from MyAdapter.getPageTitle.
				goods_menu_titles.setViewPager(goods_menu_viewpager);
				goods_menu_titles
						.setOnPageChangeListener(new OnPageChangeListener() {
							@Override
							public void onPageSelected(int arg0) {
								current = arg0;
								// A grid gets the scroll listener when its tab is selected; all
								// grids share the single lastItemIndex field.
								listViews.get(arg0).setOnScrollListener(GoodsMenu.this);
								if (nextpages[arg0].equals("-1")) {
										new GetGoods(1, arg0)
												.execute();
								} else if (adapters[arg0] != null) {
									adapters[arg0].notifyDataSetChanged();
								}
							}

							@Override
							public void onPageScrolled(int arg0, float arg1,
									int arg2) {
							}

							@Override
							public void onPageScrollStateChanged(int arg0) {
							}
						});
				// The initial page does not raise a page-selected event, so tab 0 is wired and
				// loaded here.
				if (!listViews.isEmpty()) {
					listViews.get(0).setOnScrollListener(GoodsMenu.this);
					new GetGoods(1, 0).execute();
				}
			} else {
				commonUtil.nonet();
			}
		}
	}

	/**
	 * Pages over the grids built in GetReserveMenu; each page's key object is the grid view
	 * itself, which isViewFromObject compares by identity.
	 */
	class MyAdapter extends PagerAdapter {
		@Override
		public CharSequence getPageTitle(int position) {
			return TITLES[position];
		}

		@Override
		public int getCount() {
			return listViews.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(listViews.get(position));
			return listViews.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Grids are detached but stay in listViews, so their adapters and scroll positions
			// remain when they are added back.
			container.removeView(listViews.get(position));
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
	}
}
