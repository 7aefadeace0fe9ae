/*
 * Lists discussion topics in a pull-to-refresh list that can load more pages. GetHuati fetches one
 * page: index 1 restarts at page 1 and replaces the list, any other index fetches the next page
 * and appends it, and both end the list's refresh or load-more state. The add button sends users
 * with no stored uid to login and the others to the create screen; a result code of 222 from there
 * reloads the first page.
 */
package com.mp.zaipang;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.mp.zaipang.adapter.HuatiAdapter;
import com.mp.zaipang.user.Login;
import com.mp.zaipang.utils.CommonUtil;
import com.mp.zaipang.utils.DragListViewFooterGone;
import com.mp.zaipang.utils.DragListViewFooterGone.OnRefreshLoadingMoreListener;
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

public class Huati extends Activity implements OnRefreshLoadingMoreListener {
	private ImageView huati_add;
	private DragListViewFooterGone huati_listview;
	private HuatiAdapter huatiAdapter;
	private JSONParser jp;
	private CommonUtil commonUtil;
	/**
	 * Both come from the latest successful response; nextpage "1" means the server has more pages.
	 */
	private String formhash = "", nextpage = "";
	/**
	 * Last requested page, changed only on GetHuati's worker threads.
	 */
	private int page = 1;
	private EasyProgress huati_progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.huati);
		PushAgent.getInstance(this).onAppStart();
		initAttr();
		new GetHuati(1).execute();
	}

	private void initAttr() {
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		huati_add = (ImageView) findViewById(R.id.huati_add);
		huati_listview = (DragListViewFooterGone) findViewById(R.id.huati_listview);
		huati_listview.setOnRefreshListener(this);
		huati_progress = (EasyProgress) findViewById(R.id.huati_progress);

		huati_add.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty or absent uid in the userinfo preferences means no user is logged in.
				SharedPreferences sp = getSharedPreferences("userinfo",
						MODE_PRIVATE);
				String uid = sp.getString("uid", "");
				if (uid.equals("")) {
					Intent intent = new Intent(Huati.this, Login.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(Huati.this, CreateHuati.class);
					// Request code 222; onActivityResult compares the result code, not the request
					// code, with the same value.
					startActivityForResult(intent, 222);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 222) {
			new GetHuati(1).execute();
		}
	}

	class GetHuati extends AsyncTask<String, String, String> {
		private int index;
		private boolean Net = true;
		// Each task fills a list of its own, so a task started next cannot change it under this one.
		private List<Map<String, String>> mapList;

		public GetHuati(int index) {
			this.index = index;
		}

		@Override
		protected String doInBackground(String... args) {
			// For example, after pages 1 and 2 a load-more asks for page 3; if it fails, page
			// drops back to 2, so the next load-more asks for 3 again.
			if (index == 1) {
				page = 1;
			} else {
				page += 1;
			}
			mapList = new ArrayList<Map<String, String>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP+ "forum.php?mod=threadbanritopiclist&appflag=1&appedition=b&page="+ page;
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			if (null == json) {
				Net = false;
				if (page > 1) {
					page -= 1;
				}
			} else {
				// A JSON error counts as a failed load, and the page counter is rolled back.
				try {
					JSONObject data = json.getJSONObject("data");
					formhash = data.getString("formhash");
					nextpage = data.getString("nextpage");
					JSONArray list = data.getJSONArray("list");
					for (int i = 0; i < list.length(); i++) {
						JSONObject c = list.getJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();
						map.put("tid", c.getString("tid"));
						map.put("subject", c.getString("subject"));
						map.put("authorid", c.getString("authorid"));
						map.put("dateline", c.getString("dateline"));
						map.put("lastmessage", c.getString("lastmessage"));
						map.put("unread", c.getString("unread"));
						mapList.add(map);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Net = false;
					if (page > 1) {
						page -= 1;
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (huati_progress.getVisibility() == View.VISIBLE) {
				huati_progress.setVisibility(View.GONE);
			}
			if (Net) {
				if (index == 1) {
					// The adapter is made on the first successful fresh load; later refreshes swap
					// in the new list and keep the adapter, along with the formhash it got at
					// creation.
					if (huatiAdapter == null) {
						huatiAdapter = new HuatiAdapter(Huati.this, mapList,
								formhash);
						huati_listview.setAdapter(huatiAdapter);
					} else {
						huatiAdapter.mList = mapList;
						huatiAdapter.notifyDataSetChanged();
					}
					huati_listview.onRefreshComplete();
				} else {
					// Appends the page to the adapter's own list in place.
					huatiAdapter.mList.addAll(mapList);
					huatiAdapter.notifyDataSetChanged();
				}
				// Passes false while the server reports more pages and true otherwise.
				if (nextpage.equals("1")) {
					huati_listview.onLoadMoreComplete(false);
				} else {
					huati_listview.onLoadMoreComplete(true);
				}
			} else {
				// On failure, a fresh load still closes the refresh header, and the load-more
				// state is set from the last known nextpage, so the list does not stay stuck
				// loading.
				if (index == 1) {
					huati_listview.onRefreshComplete();
				}
				if (nextpage.equals("1")) {
					huati_listview.onLoadMoreComplete(false);
				} else {
					huati_listview.onLoadMoreComplete(true);
				}
				commonUtil.nonet();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (huati_progress != null
				&& huati_progress.getVisibility() == View.VISIBLE) {
			huati_progress.setVisibility(View.GONE);
		}
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh restarts at page 1 and replaces the shown list.
		new GetHuati(1).execute();
	}

	@Override
	public void onLoadMore() {
		// Load-more asks for the page after the last one requested.
		new GetHuati(2).execute();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
