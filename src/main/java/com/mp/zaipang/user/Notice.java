/*
 * Shows a paged list of notices fetched as JSON from the server inside a pull-to-refresh list.
 * Opening the screen and pulling to refresh run GetNotice(1), which resets the page to 1 and
 * replaces the adapter's list; loading more runs GetNotice(2), which advances the page and appends
 * to it. Each task turns the server's list into maps of six string fields in the background, then
 * updates the adapter, the empty-data label and the list footer in onPostExecute. The footer state
 * comes from the shared nextpage value, and failed requests are reported through
 * commonUtil.nonet().
 */
package com.mp.zaipang.user;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.zaipang.R;
import com.mp.zaipang.adapter.NoticeAdapter;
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

/**
 * 消息列表
 *
 */
public class Notice extends Activity implements DragListViewFooterGone.OnRefreshLoadingMoreListener{
	/**
	 * Holds the server's "nextpage" string. Only "1" keeps loading more enabled, and any other
	 * value, the initial "0" among them, tells the list that no further page exists.
	 */
	private String nextpage = "0";
	/**
	 * Shared by all tasks. It is set to 1 on refresh, raised by one on load-more, and lowered
	 * again when a load-more gets no response, so a retry asks for the same page.
	 */
	private int page = 1;
	/**
	 * Taken from the latest response, but the adapter receives it only once, when the adapter is
	 * first created.
	 */
	private String formhash = "";
	private NoticeAdapter noticeAdapter;
	private DragListViewFooterGone notice_listview;
	private JSONParser jp;
	private ImageView notice_back;
	private EasyProgress notice_progress;
	private TextView notice_nodata;
	private CommonUtil commonUtil;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notice);
        overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		PushAgent.getInstance(this).onAppStart();
		initAttr();
		// With no network the first page is never requested, so the progress view stays visible
		// until a later refresh completes.
		if (commonUtil.isNetworkAvailable()) {
			new GetNotice(1).execute();
		}
	}
	
	private void initAttr(){
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		notice_back = (ImageView) findViewById(R.id.notice_back);
		notice_listview = (DragListViewFooterGone) findViewById(R.id.notice_listview);
		notice_listview.setOnRefreshListener(this);
		notice_progress = (EasyProgress) findViewById(R.id.notice_progress);
		notice_nodata = (TextView) findViewById(R.id.notice_nodata);
		
		notice_back.setOnClickListener(new View.OnClickListener() {
			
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
	
	public void onRefresh() {
		if (commonUtil.isNetworkAvailable()) {
			new GetNotice(1).execute();
		}
	}

	public void onLoadMore() {
		if (commonUtil.isNetworkAvailable()) {
			new GetNotice(2).execute();
		}
	}
	
	class GetNotice extends AsyncTask<String, String, String>{
		private boolean Net = true;
		/**
		 * A value of 1 means refresh, which replaces the list; any other value means load-more,
		 * which appends to it.
		 */
		private int index;
		/**
		 * A new list is built for each task, and on refresh this list object itself becomes the
		 * adapter's list.
		 */
		private List<Map<String, String>> mapList;
		
		public GetNotice(int index) {
			this.index = index;
		}

		@Override
		protected String doInBackground(String... arg0) {
			
			// The page number changes on the background thread before the request is sent, so the
			// URL below already carries the new page.
			if (this.index == 1) {
				page = 1;
			}else {
				page = page+1;
			}
			
			mapList = new ArrayList<Map<String,String>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP + "home.php?mod=space&do=notice&appflag=1&new=-1&v=3&page="+page;
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			if (json == null) {
				Net = false;
				// For example, a load-more from page 3 sets page to 4, and a null response sets it
				// back to 3; page 1 is never lowered.
				if (page>1) {
					page = page-1;
				}
			}else {
				// A missing key throws and ends parsing early. Entries parsed before that point
				// stay in mapList and Net stays true, so a partial page is shown.
				try {
					JSONObject data = json.getJSONObject("data");
					formhash = data.getString("formhash");
					nextpage = data.getString("nextpage");
					JSONArray list = data.getJSONArray("list");
					
					for (int i = 0; i < list.length(); i++) {
						JSONObject c = list.getJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();
						map.put("id", c.getString("id"));
						map.put("type", c.getString("type"));
						map.put("new", c.getString("new"));
						map.put("datelineapp", c.getString("datelineapp"));
						map.put("subject", c.getString("subject"));
						map.put("orderid", c.getString("orderid"));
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
			// The progress view is hidden after the first task finishes, whether or not it
			// succeeded.
			if (notice_progress.getVisibility()==View.VISIBLE) {
				notice_progress.setVisibility(View.GONE);
			}
			if (Net) {
				if (this.index == 1) {
					// Only refresh results decide the empty-data label; appended pages leave it as
					// it is.
					if (mapList.size() ==0) {
						notice_nodata.setVisibility(View.VISIBLE);
					}else {
						notice_nodata.setVisibility(View.GONE);
					}
					if (noticeAdapter == null) {
						noticeAdapter = new NoticeAdapter(Notice.this, mapList,formhash);
						notice_listview.setAdapter(noticeAdapter);
					}else {
						noticeAdapter.mList = mapList;
						noticeAdapter.notifyDataSetChanged();
					}

					notice_listview.onRefreshComplete();
				}else {
					noticeAdapter.mList.addAll(mapList);
					noticeAdapter.notifyDataSetChanged();
				}
				
				if (!nextpage.equals("1")) {
					notice_listview.onLoadMoreComplete(true);
				}else {
					notice_listview.onLoadMoreComplete(false);
				}
			}else {
				if (this.index == 1) {
					notice_listview.onRefreshComplete();
				}
				
				// A failed request does not change nextpage, so the footer keeps the state from
				// the last successful response.
				if (!nextpage.equals("1")) {
					notice_listview.onLoadMoreComplete(true);
				}else {
					notice_listview.onLoadMoreComplete(false);
				}
				commonUtil.nonet();
			}
		}
	}
	
	@Override
    protected void onDestroy() {
		super.onDestroy();
		if (notice_progress!=null && notice_progress.getVisibility() == View.VISIBLE) {
			notice_progress.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    // Paired with onPause so the analytics agent can track the time spent on this screen.
	    MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	}
}
