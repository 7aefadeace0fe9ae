/*
 * Lists the user's topics with pull-to-refresh and paged load-more. GetHuati with index 1 resets
 * the shared page counter to 1 and replaces the adapter's rows; on the first load it creates the
 * adapter with the response's formhash. Any other index advances the page and appends rows. A null
 * response or a JSON error counts as a failed load: the page counter steps back, the list's
 * refresh and load-more states are still closed, and the no-network prompt is shown.
 */
package com.mp.zaipang.user;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.zaipang.R;
import com.mp.zaipang.adapter.HuatiAdapter;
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

public class MyHuati extends Activity implements DragListViewFooterGone.OnRefreshLoadingMoreListener {

	// 控件
	private ImageView my_huati_back;
	private DragListViewFooterGone my_huati_listview;
	private EasyProgress my_huati_progress;
	private TextView my_huati_nodata;
	private HuatiAdapter huatiAdapter;
	// 工具
	private JSONParser jp;
	private CommonUtil commonUtil;
	// 数据
	private String formhash = "";
	/**
	 * Empty until the first response; "" fails the equals("1") test, so the footer is then told
	 * more can load.
	 */
	private String nextpage = "";
	private int page = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_huati);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		PushAgent.getInstance(this).onAppStart();
		initAttr();
		// The first load uses index 1, which creates the adapter that later load-more tasks append
		// to.
		new GetHuati(1).execute();
	}

	private void initAttr() {
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);

		my_huati_back = (ImageView) findViewById(R.id.my_huati_back);
		my_huati_listview = (DragListViewFooterGone) findViewById(R.id.my_huati_listview);
		my_huati_listview.setOnRefreshListener(this);
		my_huati_progress = (EasyProgress) findViewById(R.id.my_huati_progress);
		my_huati_nodata = (TextView) findViewById(R.id.my_huati_nodata);

		my_huati_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MyHuati.this.finish();
				overridePendingTransition(R.anim.left_to_center,
						R.anim.center_to_right);
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center,
				R.anim.center_to_right);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The progress view is hidden only if the layout provided one.
		if (my_huati_progress != null) {
			if (my_huati_progress.getVisibility() == View.VISIBLE) {
				my_huati_progress.setVisibility(View.GONE);
			}
		}

	}

	class GetHuati extends AsyncTask<String, String, String> {
		private boolean Net = true;
		private int index;
		// Each task fills a list of its own, so a task started next cannot change it under this one.
		private List<Map<String, String>> mapList;

		public GetHuati(int index) {
			this.index = index;
		}

		@Override
		protected String doInBackground(String... params) {

			// Example: a refresh sets page 1, and each load-more asks for the next page. A failed
			// request for page 3 steps page back to 2, so the next load-more asks for 3 again.
			if (index == 1) {
				page = 1;
			} else {
				page++;
			}
			mapList = new ArrayList<Map<String, String>>();
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP + "home.php?mod=space&do=threadtopic&from=space&appflag=1"
					+ "&page=" + page;
			JSONObject jsonObject = jp.makeHttpRequest(url, "GET",
					nameValuePairs);
			if (jsonObject == null) {
				Net = false;
				// 失败让页码重新缩小
				if (page > 1) {
					page--;
				}
			} else {
				try {
					JSONObject data = jsonObject.getJSONObject("data");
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
					// A malformed answer is a failed load: the page counter goes back as well.
					Net = false;
					if (page > 1) {
						page--;
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (my_huati_progress.getVisibility() == View.VISIBLE) {
				my_huati_progress.setVisibility(View.GONE);
			}
			if (Net) {
				if (index == 1) {
					// 判断话题是否为空
					if (mapList.size() == 0) {
						my_huati_nodata.setVisibility(View.VISIBLE);
					} else {
						my_huati_nodata.setVisibility(View.GONE);
					}
					// The adapter is built once. Later refreshes point its mList at the new task's
					// rows and keep the same adapter attached.
					if (huatiAdapter == null) {
						huatiAdapter = new HuatiAdapter(MyHuati.this, mapList,formhash);
						my_huati_listview.setAdapter(huatiAdapter);
					} else {
						huatiAdapter.mList = mapList;
						huatiAdapter.notifyDataSetChanged();
					}
					// The refresh indicator is closed only after the new rows are in the adapter.
					my_huati_listview.onRefreshComplete();
				} else {
					// Appends to whatever list the adapter currently holds, which after a refresh
					// is that refresh task's own mapList.
					huatiAdapter.mList.addAll(mapList);
					huatiAdapter.notifyDataSetChanged();
				}
				// 判断上拉是否为最底部
				if (nextpage.equals("1")) {
					my_huati_listview.onLoadMoreComplete(false);
				} else {
					my_huati_listview.onLoadMoreComplete(true);
				}
			} else {
				// A failed load still closes the refresh and load-more states, so the indicators
				// stop even though no rows changed.
				if (index == 1) {
					my_huati_listview.onRefreshComplete();
				}
				if (nextpage.equals("1")) {
					my_huati_listview.onLoadMoreComplete(false);
				} else {
					my_huati_listview.onLoadMoreComplete(true);
				}
				commonUtil.nonet();
			}
		}
	}

	@Override
	public void onRefresh() {
		new GetHuati(1).execute();
	}

	@Override
	public void onLoadMore() {
		// Any index other than 1 advances the page; 2 is only that marker.
		new GetHuati(2).execute();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resume and pause are both reported to the analytics agent so it can time each visit to
		// this screen.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
