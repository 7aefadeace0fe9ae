/*
 * Shows a paged list of commodities for the type id passed in the intent extra "id". A GetContent
 * task with index 1 reloads page 1 and replaces the adapter's rows; any other index asks for the
 * next page and appends its rows. The list view calls onRefresh and onLoadMore, which start these
 * tasks. Each task's onPostExecute ends the list's refresh or load-more state, passing false to
 * onLoadMoreComplete when the server's nextpage is "1" and true otherwise. page, nextpage and
 * reserverAdapter are shared by all tasks, and a load-more needs an earlier successful refresh to
 * have created reserverAdapter.
 */
package com.mp.zaipang;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.mp.zaipang.adapter.ReserverAdapter;
import com.mp.zaipang.utils.CommonUtil;
import com.mp.zaipang.utils.DragListViewFooterGone;
import com.mp.zaipang.utils.EasyProgress;
import com.mp.zaipang.utils.JSONParser;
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

public class ReserveContent extends Activity implements
		DragListViewFooterGone.OnRefreshLoadingMoreListener {

	private DragListViewFooterGone reserve_content_listview;
	private EasyProgress reserve_content_progress;

	/**
	 * The page the shown rows came from. doInBackground moves it forward before the request and
	 * puts it back if the request fails.
	 */
	private int page = 1;
	/**
	 * Type id from the starting intent, sent in the request as type.
	 */
	private String id = "";
	/**
	 * The last nextpage the server sent. A failed request keeps the earlier value, so the failure
	 * branch still reports the last known state.
	 */
	private String nextpage = "0";

	private ReserverAdapter reserverAdapter;

	// 声明一个工具类的对象
	private CommonUtil commonUtil;
	// 声明一个网络访问的工具类
	private JSONParser jp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reserve_content);

		// 统计
		PushAgent.getInstance(this).onAppStart();

		initAttr();

		new GetContent(1).execute();
	}

	private void initAttr() {
		// 实例化网络访问的工具对象
		jp = new JSONParser(this);
		// 实例化工具类
		commonUtil = new CommonUtil(this);

		id = getIntent().getStringExtra("id");

		reserve_content_listview = (DragListViewFooterGone) findViewById(R.id.reserve_content_listview);
		reserve_content_listview.setOnRefreshListener(this);
		reserve_content_progress = (EasyProgress) findViewById(R.id.reserve_content_progress);
	}

	// 使用AsyncTask异步执行数据的请求
	class GetContent extends AsyncTask<String, String, String> {

		/**
		 * 表示是否有网络
		 */
		private boolean Net = true;
		/**
		 * 1 means refresh; any other value loads the next page. For example, with page at 2, index
		 * 2 requests page 3.
		 */
		private int index;
		private List<Map<String, String>> mapList;

		public GetContent(int index) {
			this.index = index;
		}

		@Override
		protected String doInBackground(String... params) {
			int before = page;
			if (index == 1) {
				page = 1;
			} else {
				page = page + 1;
			}

			// Each run builds its own list. onPostExecute installs it as the adapter list (refresh)
			// or appends it (load more).
			mapList = new ArrayList<Map<String, String>>();

			// 存放参数
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			// 请求地址
			String url = CommonUtil.SERVER_IP
					+ "forum.php?mod=commoditylist&cityid=240"
					+ "&longitude=113.885136&latitude=35.299856&type=" + id
					+ "&appflag=1&page=" + page;
			// 请求网络，拿到返回值
			JSONObject json = jp.makeHttpRequest(url, "GET", parameters);

			if (null == json) {
				Net = false;
				// A failed load goes back to the page shown before, so the next attempt asks for the
				// same page again. For example, a failed page 3 leaves page at 2, and a failed
				// refresh keeps the page of the rows still shown.
				page = before;
			} else {
				// A JSONException stops parsing but leaves Net true, so the rows read so far are
				// still shown. If the fifth item lacks shopname, four rows arrive; if data is
				// missing, a refresh empties the list.
				try {
					JSONObject data = json.getJSONObject("data");
					nextpage = data.getString("nextpage");

					JSONArray list = data.getJSONArray("list");
					for (int i = 0; i < list.length(); i++) {
						JSONObject c = list.getJSONObject(i);

						Map<String, String> map = new HashMap<String, String>();

						map.put("tid", c.getString("tid"));
						map.put("subject", c.getString("subject"));
						map.put("replies", c.getString("replies"));
						map.put("liketimes", c.getString("liketimes"));
						map.put("author", c.getString("author"));
						map.put("authorid", c.getString("authorid"));
						map.put("dateline", c.getString("dateline"));
						map.put("isliked", c.getString("isliked"));
						// Each image value is joined onto SERVER_IP to form the address the
						// adapter receives.
						map.put("image", CommonUtil.SERVER_IP
								+ c.getString("image"));
						map.put("shoptid", c.getString("shoptid"));
						map.put("shopname", c.getString("shopname"));
						map.put("extprice", c.getString("extprice"));
						map.put("extpriceorigin",
								c.getString("extpriceorigin"));
						map.put("extpricediscount",
								c.getString("extpricediscount"));
						map.put("intro", c.getString("intro"));
						map.put("special", c.getString("special"));
						map.put("countleft", c.getString("countleft"));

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

			// The progress view only covers the first load; later tasks find it already gone.
			if (reserve_content_progress.getVisibility() == View.VISIBLE) {
				reserve_content_progress.setVisibility(View.GONE);
			}

			if (Net) {
				if (index == 1) {
					// The first successful refresh creates the adapter around its list; later
					// refreshes swap in the new list and notify.
					if (reserverAdapter == null) {
						reserverAdapter = new ReserverAdapter(
								ReserveContent.this, mapList);
						reserve_content_listview.setAdapter(reserverAdapter);
					} else {
						reserverAdapter.mList = mapList;
						reserverAdapter.notifyDataSetChanged();
					}
					reserve_content_listview.onRefreshComplete();
				} else {
					// Appends to the adapter's current list, which relies on reserverAdapter
					// having been created by a refresh.
					reserverAdapter.mList.addAll(mapList);
					reserverAdapter.notifyDataSetChanged();
				}
				if (nextpage.equals("1")) {
					reserve_content_listview.onLoadMoreComplete(false);
				} else {
					reserve_content_listview.onLoadMoreComplete(true);
				}
			} else {
				// Only a refresh ends the pull state here. The load-more state is closed in both
				// cases, using the nextpage from the last successful response.
				if (index == 1) {
					reserve_content_listview.onRefreshComplete();
				}
				if (nextpage.equals("1")) {
					reserve_content_listview.onLoadMoreComplete(false);
				} else {
					reserve_content_listview.onLoadMoreComplete(true);
				}
				commonUtil.nonet();
			}
		}
	}

	@Override
	public void onRefresh() {
		// Pull to refresh reloads page 1.
		new GetContent(1).execute();
	}

	@Override
	public void onLoadMore() {
		// Reaching the end of the list asks for the page after the current one.
		new GetContent(2).execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (reserve_content_progress != null) {
			if (reserve_content_progress.getVisibility() == View.VISIBLE)
				reserve_content_progress.setVisibility(View.GONE);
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
		MobclickAgent.onPause(this);
	}
}
