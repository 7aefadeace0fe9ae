/*
 * Shows the user's expense records as a paged list. The list view's pull-to-refresh and load-more
 * callbacks start GetBill with index 1 to reload from page 1, or with index 2 to append the next
 * page. GetBill fetches one page off the UI thread into a fresh mapList; its onPostExecute either
 * swaps the adapter's list for it or adds it to the end. The fields page, nextpage and formhash
 * are shared across runs: page decides the next request, and nextpage "1" tells the list view that
 * more pages remain.
 */
package com.mp.zaipang.user;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.zaipang.R;
import com.mp.zaipang.adapter.BillAdapter;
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

public class MyBill extends Activity implements DragListViewFooterGone.OnRefreshLoadingMoreListener {

	private ImageView my_bill_back;

	// 刷新列表
	private DragListViewFooterGone my_bill_listview;

	// 数据适配器
	private BillAdapter billAdapter;

	// 列表数据
	private List<Map<String, String>> mapList;

	// 提交的formhash
	private String formhash;

	// 是否下拉需要加载
	private String nextpage;

	// 分页 1 2 3 等
	private int page;

	// 处理类
	private JSONParser jp;

	// 公共类
	private CommonUtil commonUtil;

	// 读取中
	private EasyProgress my_bill_progress;

	// 没有数据
	private TextView my_bill_nodata;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_bill);
		// Slide-in animation, reversed by the back button and by the back arrow.
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		PushAgent.getInstance(this).onAppStart();
		initAttr();

		// 获取信息
		new GetBill(1).execute();
	}

	private void initAttr() {
		formhash = "";
		// Stays "" until the first successful reply, so a failure before then passes true to
		// onLoadMoreComplete.
		nextpage = "";
		page = 1;
		mapList = new ArrayList<Map<String, String>>();
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);

		my_bill_back = (ImageView) findViewById(R.id.my_bill_back);
		my_bill_listview = (DragListViewFooterGone) findViewById(R.id.my_bill_listview);
		// This activity gets the list view's onRefresh and onLoadMore callbacks.
		my_bill_listview.setOnRefreshListener(this);// 设置上啦，第一次加载
		my_bill_progress = (EasyProgress) findViewById(R.id.my_bill_progress);
		my_bill_nodata = (TextView) findViewById(R.id.my_bill_nodata);
		// 注册点击事件
		my_bill_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Hides the loading indicator if the screen is closed before the first reply arrives.
		if (my_bill_progress != null && my_bill_progress.getVisibility() == View.VISIBLE) {
			my_bill_progress.setVisibility(View.GONE);
		}
	}

	@Override
	public void onRefresh() {
		new GetBill(1).execute();
	}

	@Override
	public void onLoadMore() {
		// Any index other than 1 means load more, so 2 is only a marker.
		new GetBill(2).execute();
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

	class GetBill extends AsyncTask<String, String, String> {

		// 判断网络
		private boolean Net = true;

		/**
		 * 1 means replace the list from page 1; other values mean append the next page.
		 */
		private int index;

		public GetBill(int index) {
			this.index = index;
		}

		@Override
		protected String doInBackground(String... params) {

			// Index 1 resets to page 1; any other index advances one page. After a failed request
			// the page returns to the last one shown, so a retry asks for the same page again.
			// Example: the request for page 3 fails, page returns to 2, and the next load more asks
			// for 3; a failed refresh keeps page 2 as the rows of pages 1 and 2 stay.
			int before = page;
			if (index == 1) {
				// 初始化
				page = 1;
			} else {
				page++;
			}
			// 消费记录
			mapList = new ArrayList<Map<String, String>>();

			// Building Parameters
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// 获取json数据
			String url = CommonUtil.SERVER_IP
					+ "home.php?mod=space&do=expensesrecord&view=me&from=space&appflag=1&page=" + page;
			// The page number travels in the URL; no parameters are sent.
			JSONObject json = jp.makeHttpRequest(url, "GET", nameValuePairs);
			if (json == null) {
				Net = false;
				page = before;
			} else {
				try {
					// 解析数据
					JSONObject data = json.getJSONObject("data");
					// A missing key throws and stops parsing; the reply counts as failed and its
					// rows are not shown.
					formhash = data.getString("formhash");
					// "1" means the server has another page; any other value means this is the
					// last one.
					nextpage = data.getString("nextpage");
					// 解析list
					JSONArray jsonArray = data.getJSONArray("list");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject item = jsonArray.getJSONObject(i);

						Map<String, String> map = new HashMap<String, String>();
						// 解析
						map.put("paytype", item.getString("paytype"));
						map.put("dateline", item.getString("dateline"));
						map.put("datemonth", item.getString("datemonth"));
						map.put("baseprice", item.getString("baseprice"));
						map.put("shopname", item.getString("shopname"));
						map.put("basetext", item.getString("basetext"));
						// 加入列表
						mapList.add(map);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Net = false;
					page = before;
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The indicator is shown only until the first reply, whether it succeeded or failed.
			if (my_bill_progress.getVisibility() == View.VISIBLE) {
				my_bill_progress.setVisibility(View.GONE);
			}
			if (Net) {
				// 设置加载结果
				if (index == 1) {
					// The no-data label is updated only on a refresh; an empty appended page
					// leaves it as it was.
					if (mapList.size() == 0) {
						my_bill_nodata.setVisibility(View.VISIBLE);
					} else {
						my_bill_nodata.setVisibility(View.GONE);
					}

					if (billAdapter == null) {
						billAdapter = new BillAdapter(MyBill.this, mapList);
						my_bill_listview.setAdapter(billAdapter);
					} else {
						// The adapter now holds this run's list, so later appends add to it.
						billAdapter.mList = mapList;
						billAdapter.notifyDataSetChanged();
					}
					my_bill_listview.onRefreshComplete();
				} else {
					// 绑定添加到原有数据上
					billAdapter.mList.addAll(mapList);
					// 刷新数据
					billAdapter.notifyDataSetChanged();
				}
				// 设置更多
				if (nextpage.equals("1")) {
					// The nextpage of this reply decides the footer state: "1" passes false, any
					// other value passes true.
					my_bill_listview.onLoadMoreComplete(false);
				} else {
					// 设置下拉条消失
					my_bill_listview.onLoadMoreComplete(true);
				}
			} else {
				// On failure the shown rows stay as they were; only a refresh must end its pull
				// state.
				if (index == 1) {
					my_bill_listview.onRefreshComplete();
				}
				// 设置更多
				if (nextpage.equals("1")) {
					// Uses the nextpage from the last successful reply, because a failed run
					// leaves it unchanged.
					my_bill_listview.onLoadMoreComplete(false);
				} else {
					// 设置下拉条消失
					my_bill_listview.onLoadMoreComplete(true);
				}
				// Reports the failure for both a missing reply and a reply that could not be
				// parsed.
				commonUtil.nonet();
			}
		}
	}

}
