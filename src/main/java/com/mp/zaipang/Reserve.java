/*
 * Builds a tabbed screen of commodity types. A background task fetches the type list from the
 * server, and each type becomes a page by starting ReserveContent as a child activity, with the
 * type id as an extra, and taking its window's decor view. The pages go into listViews and their
 * names into TITLES; MyAdapter serves both to the ViewPager, and the tab strip is attached to that
 * pager. initAttr has to run before the task, since onPostExecute needs jp, manager and listViews.
 * When the request or its parsing fails, commonUtil.nonet() is called and no pages are made.
 */
package com.mp.zaipang;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.mp.zaipang.utils.CommonUtil;
import com.mp.zaipang.utils.JSONParser;
import com.mp.zaipang.utils.PagerSlidingTabStrip;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Reserve extends Activity {

	private PagerSlidingTabStrip reserve_titles;
	private ViewPager reserve_viewpager;
	private List<View> listViews;
	/**
	 * Page titles, sized to the number of types. The adapter only reads slots below
	 * listViews.size(), so trailing slots left null by skipped entries are never shown.
	 */
	private String[] TITLES;
	private MyAdapter myAdapter;

	// 声明一个工具类的对象
	private CommonUtil commonUtil;
	// 声明一个网络访问的工具类
	private JSONParser jp;

	/**
	 * Written in doInBackground and read in onPostExecute. It stays null when the request fails,
	 * and then only the no-network branch runs.
	 */
	private JSONArray commoditytypes;

	/**
	 * Hosts the child ReserveContent activities whose windows serve as pages.
	 */
	private LocalActivityManager manager = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reserve);

		// 统计
		PushAgent.getInstance(this).onAppStart();

		initAttr(savedInstanceState);

		new GetReserveMenu().execute();
	}

	private void initAttr(Bundle savedInstanceState) {
		// 实例化网络访问的工具对象
		jp = new JSONParser(this);
		// 实例化工具类
		commonUtil = new CommonUtil(this);

		reserve_titles = (PagerSlidingTabStrip) findViewById(R.id.reserve_titles);
		reserve_viewpager = (ViewPager) findViewById(R.id.reserve_viewpager);
		listViews = new ArrayList<View>();

		manager = new LocalActivityManager(this, true);
		// The saved state is handed to the manager here, before getView starts any child activity.
		manager.dispatchCreate(savedInstanceState);
	}

	/**
	 * Starts the child activity under the given id and returns the root view of its window, which
	 * is used as a ViewPager page.
	 */
	private View getView(String id, Intent intent) {
		return manager.startActivity(id, intent).getDecorView();
	}

	// 使用AsyncTask异步执行数据的请求
	class GetReserveMenu extends AsyncTask<String, String, String> {

		/**
		 * 表示是否有网络
		 */
		private boolean Net = true;

		@Override
		protected String doInBackground(String... params) {

			// 存放参数
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			// 请求地址
			String url = CommonUtil.SERVER_IP
					+ "forum.php?mod=commoditylist&cityid=240"
					+ "&longitude=113.885136&latitude=35.299856"
					+ "&type=0&appflag=1";
			// 请求网络，拿到返回值
			JSONObject json = jp.makeHttpRequest(url, "GET", parameters);

			// A null response or one without the types is treated as "no network". Net is set on
			// the worker thread and read in onPostExecute.
			if (null == json) {
				Net = false;
			} else {
				try {
					JSONObject data = json.getJSONObject("data");

					commoditytypes = data.getJSONArray("commoditytypes");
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

			if (Net) {
				TITLES = new String[commoditytypes.length()];
				for (int i = 0; i < commoditytypes.length(); i++) {
					JSONObject c;
					try {
						c = commoditytypes.getJSONObject(i);
						// Indexed by the pages made so far, so an entry that misses a field is
						// skipped without shifting the later titles.
						TITLES[listViews.size()] = c.getString("typename");
						Intent intent = new Intent(Reserve.this,
								ReserveContent.class);
						intent.putExtra("id", c.getString("typeid"));
						// Each page gets the id "A" plus its index in commoditytypes, for example
						// A0, A1 and A2 for three types, so no two children share an id.
						listViews.add(getView("A" + i, intent));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// The adapter is set once, after every page exists, and the tab strip is then
				// given the pager that now holds it.
				myAdapter = new MyAdapter();
				reserve_viewpager.setAdapter(myAdapter);
				reserve_titles.setViewPager(reserve_viewpager);
			} else {
				commonUtil.nonet();
			}
		}
	}

	/**
	 * Serves the pre-built views in listViews. destroyItem only detaches a view from the pager, so
	 * the view stays in the list and is added again when its page comes back.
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
			container.removeView(listViews.get(position));
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself, so matching a view to its key is an
			// identity check.
			return arg0 == arg1;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// 友盟统计时长
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with MobclickAgent.onResume to close the timing session opened there.
		MobclickAgent.onPause(this);
	}
}
