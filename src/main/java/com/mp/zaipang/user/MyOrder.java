/*
 * Shows order lists in four swipeable pages, each a pull-to-refresh list filled from the server's
 * threadorderspecial endpoint with a different paytype value from 0 to 3. onCreate builds the four
 * pages and queues one first-page load per page. Later loads come from the list callbacks, which
 * pick the task for the page the ViewPager shows, or from result code 888, which reloads all four.
 * Each GetOrder task resets or advances its page counter on a background thread and parses rows
 * into string maps, then on the UI thread replaces or extends that page's adapter list. Tapping a
 * tab header moves the pager, and each page change recolors the headers.
 */
package com.mp.zaipang.user;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mp.zaipang.R;
import com.mp.zaipang.adapter.MyOrderAdapter;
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
 * Registered as the refresh and load-more listener on all four lists, so its callbacks cannot tell
 * which list fired and use the pager's current item instead.
 */
public class MyOrder extends Activity implements DragListViewFooterGone.OnRefreshLoadingMoreListener{
	
	private ImageView my_order_back;
	private EasyProgress my_order_progress;
	private LinearLayout my_order_layout1,my_order_layout2,my_order_layout3,my_order_layout4;
	private TextView my_order_text1,my_order_text2,my_order_text3,my_order_text4;
	private View my_order_view1,my_order_view2,my_order_view3,my_order_view4;
	private ViewPager my_order_viewpager;
	private List<View> viewList;
	private DragListViewFooterGone my_order_listview1,my_order_listview2,my_order_listview3,my_order_listview4;
	private TextView my_order_content_nodata1,my_order_content_nodata2,my_order_content_nodata3,my_order_content_nodata4;
	private JSONParser jp;
	private CommonUtil commonUtil;
	/**
	 * Read from the "userinfo" preferences in initAttr; each falls back to an empty string when
	 * the key is absent.
	 */
	private String uid = "",username = "";
	/**
	 * Shared by all four tasks, so it holds the value from whichever response was parsed last.
	 */
	private String formhash = "";
	/**
	 * Last "nextpage" string the server sent for each page; it stays "" until that page's first
	 * successful parse.
	 */
	private String nextpage1 = "";
	private String nextpage2 = "";
	private String nextpage3 = "";
	private String nextpage4 = "";
	/**
	 * Page numbers of the last request per list, starting at 1; doInBackground resets, increments
	 * or rolls them back.
	 */
	private int page1 = 1;
	private int page2 = 1;
	private int page3 = 1;
	private int page4 = 1;
	/**
	 * Each stays null until its page's first successful refresh creates it; later refreshes swap
	 * its mList instead.
	 */
	private MyOrderAdapter myOrderAdapter1,myOrderAdapter2,myOrderAdapter3,myOrderAdapter4;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_order);
		// Entry animation; the back button and onBackPressed play the reverse pair on exit.
		overridePendingTransition(R.anim.right_to_center,R.anim.center_to_left);
		PushAgent.getInstance(this).onAppStart();
		initAttr();
		// Four first-page loads, one per page; where AsyncTask.execute is serial (API 11 and
		// later) they run one after another in this order, and the first to finish hides the
		// shared progress view.
		new GetOrder1(1).execute();
		new GetOrder2(1).execute();
		new GetOrder3(1).execute();
		new GetOrder4(1).execute();
	}
	
	@SuppressWarnings("deprecation")
	private void initAttr() {
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		// Missing keys give empty strings, not null, so later string use of uid and username
		// cannot hit null.
		SharedPreferences sp = getSharedPreferences("userinfo",MODE_PRIVATE);
		uid = sp.getString("uid","");
		username = sp.getString("username", "");
		LayoutInflater mInflater = LayoutInflater.from(this);
		my_order_back = (ImageView) findViewById(R.id.my_order_back);
		my_order_progress = (EasyProgress) findViewById(R.id.my_order_progress);
		my_order_layout1 = (LinearLayout) findViewById(R.id.my_order_layout1);
		my_order_layout2 = (LinearLayout) findViewById(R.id.my_order_layout2);
		my_order_layout3 = (LinearLayout) findViewById(R.id.my_order_layout3);
		my_order_layout4 = (LinearLayout) findViewById(R.id.my_order_layout4);
		my_order_text1 = (TextView) findViewById(R.id.my_order_text1);
		my_order_text2 = (TextView) findViewById(R.id.my_order_text2);
		my_order_text3 = (TextView) findViewById(R.id.my_order_text3);
		my_order_text4 = (TextView) findViewById(R.id.my_order_text4);
		my_order_view1 = findViewById(R.id.my_order_view1);
		my_order_view2 = findViewById(R.id.my_order_view2);
		my_order_view3 = findViewById(R.id.my_order_view3);
		my_order_view4 = findViewById(R.id.my_order_view4);
		my_order_viewpager = (ViewPager) findViewById(R.id.my_order_viewpager);
		viewList = new ArrayList<View>();
		// The same layout is inflated four times, so each page gets its own list and empty-text
		// view; the parent is null because the pager adapter attaches the view later.
		View myOrderContent1 = mInflater.inflate(R.layout.my_order_content, null);
		my_order_listview1 = (DragListViewFooterGone) myOrderContent1.findViewById(R.id.my_order_content_listview);
		// Every list reports to this activity, which is why onRefresh and onLoadMore branch on the
		// current pager item.
		my_order_listview1.setOnRefreshListener(this);
		my_order_content_nodata1 = (TextView) myOrderContent1.findViewById(R.id.my_order_content_nodata);
		my_order_content_nodata1.setText("暂无订单");
		// Insertion order fixes the page index: position 0 to 3 here must match the cases in
		// select, DoClick, onRefresh and onLoadMore.
		viewList.add(myOrderContent1);
		View myOrderContent2 = mInflater.inflate(R.layout.my_order_content, null);
		my_order_listview2 = (DragListViewFooterGone) myOrderContent2.findViewById(R.id.my_order_content_listview);
		my_order_listview2.setOnRefreshListener(this);
		my_order_content_nodata2 = (TextView) myOrderContent2.findViewById(R.id.my_order_content_nodata);
		my_order_content_nodata2.setText("暂无未付款订单");
		viewList.add(myOrderContent2);
		View myOrderContent3 = mInflater.inflate(R.layout.my_order_content, null);
		my_order_listview3 = (DragListViewFooterGone) myOrderContent3.findViewById(R.id.my_order_content_listview);
		my_order_listview3.setOnRefreshListener(this);
		my_order_content_nodata3 = (TextView) myOrderContent3.findViewById(R.id.my_order_content_nodata);
		my_order_content_nodata3.setText("暂无待使用订单");
		viewList.add(myOrderContent3);
		View myOrderContent4 = mInflater.inflate(R.layout.my_order_content, null);
		my_order_listview4 = (DragListViewFooterGone) myOrderContent4.findViewById(R.id.my_order_content_listview);
		my_order_listview4.setOnRefreshListener(this);
		my_order_content_nodata4 = (TextView) myOrderContent4.findViewById(R.id.my_order_content_nodata);
		my_order_content_nodata4.setText("暂无已使用订单");
		viewList.add(myOrderContent4);
		// The pager gets the same list object, so the four views are kept alive and reused rather
		// than rebuilt on swipe.
		my_order_viewpager.setAdapter(new ViewPagerAdapter(viewList));
		my_order_viewpager.setOnPageChangeListener(new ViewPagerPageChangeListener());
		
		my_order_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				// Must follow finish() so the exit animation replaces the default one for this
				// close.
				overridePendingTransition(R.anim.left_to_center,R.anim.center_to_right);
			}
		});
		
		// One DoClick per header; the handler has no state and tells headers apart by view id.
		my_order_layout1.setOnClickListener(new DoClick());
		my_order_layout2.setOnClickListener(new DoClick());
		my_order_layout3.setOnClickListener(new DoClick());
		my_order_layout4.setOnClickListener(new DoClick());
		
	}
	
	/**
	 * 选择
	 * @param i
	 */
	private void select(int i){
		// Highlights header i in orange and shows only its indicator view, greying the other three
		// to #666666; any value outside 0 to 3 leaves the headers unchanged.
		switch (i) {
		case 0://第1页
			my_order_text1.setTextColor(getResources().getColor(R.color.orange));
			my_order_text2.setTextColor(Color.parseColor("#666666"));
			my_order_text3.setTextColor(Color.parseColor("#666666"));
			my_order_text4.setTextColor(Color.parseColor("#666666"));
			my_order_view1.setVisibility(View.VISIBLE);
			my_order_view2.setVisibility(View.GONE);
			my_order_view3.setVisibility(View.GONE);
			my_order_view4.setVisibility(View.GONE);
			break;
		case 1://第2页
			my_order_text1.setTextColor(Color.parseColor("#666666"));
			my_order_text2.setTextColor(getResources().getColor(R.color.orange));
			my_order_text3.setTextColor(Color.parseColor("#666666"));
			my_order_text4.setTextColor(Color.parseColor("#666666"));
			my_order_view1.setVisibility(View.GONE);
			my_order_view2.setVisibility(View.VISIBLE);
			my_order_view3.setVisibility(View.GONE);
			my_order_view4.setVisibility(View.GONE);
			break;
		case 2://第3页
			my_order_text1.setTextColor(Color.parseColor("#666666"));
			my_order_text2.setTextColor(Color.parseColor("#666666"));
			my_order_text3.setTextColor(getResources().getColor(R.color.orange));
			my_order_text4.setTextColor(Color.parseColor("#666666"));
			my_order_view1.setVisibility(View.GONE);
			my_order_view2.setVisibility(View.GONE);
			my_order_view3.setVisibility(View.VISIBLE);
			my_order_view4.setVisibility(View.GONE);
			break;
		case 3://第4页
			my_order_text1.setTextColor(Color.parseColor("#666666"));
			my_order_text2.setTextColor(Color.parseColor("#666666"));
			my_order_text3.setTextColor(Color.parseColor("#666666"));
			my_order_text4.setTextColor(getResources().getColor(R.color.orange));
			my_order_view1.setVisibility(View.GONE);
			my_order_view2.setVisibility(View.GONE);
			my_order_view3.setVisibility(View.GONE);
			my_order_view4.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center,R.anim.center_to_right);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Hides the progress view if a task had left it showing when the activity goes away.
		if (my_order_progress != null) {
			if (my_order_progress.getVisibility() == View.VISIBLE) {
				my_order_progress.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Branches on resultCode, not requestCode, so any child activity that returns 888 triggers
		// a full reload of all four pages from page 1.
		switch (resultCode) {
		case 888:
			new GetOrder1(1).execute();
			new GetOrder2(1).execute();
			new GetOrder3(1).execute();
			new GetOrder4(1).execute();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onRefresh() {
		// Index 1 restarts the visible page's list from page 1; the other three pages are left as
		// they are.
		switch (my_order_viewpager.getCurrentItem()) {
		case 0:
			new GetOrder1(1).execute();
			break;
		case 1:
			new GetOrder2(1).execute();
			break;
		case 2:
			new GetOrder3(1).execute();
			break;
		case 3:
			new GetOrder4(1).execute();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onLoadMore() {
		// Any index other than 1 makes the task ask for the page after the last one loaded; 2 is
		// only a flag, not a page number.
		switch (my_order_viewpager.getCurrentItem()) {
		case 0:
			new GetOrder1(2).execute();
			break;
		case 1:
			new GetOrder2(2).execute();
			break;
		case 2:
			new GetOrder3(2).execute();
			break;
		case 3:
			new GetOrder4(2).execute();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 获取用户订单1
	 */
	class GetOrder1 extends AsyncTask<String, String, String> {
		/**
		 * Set to false only when the HTTP call returns null; a JSON parse error leaves it true.
		 */
		private boolean Net = true;
		/**
		 * 1 means refresh from the first page, any other value means append the next page.
		 */
		private int index=1;
		/**
		 * Only the rows of this run's response. Each task keeps its own list, so a task queued
		 * right after it cannot replace the rows before this onPostExecute reads them.
		 */
		private List<Map<String, String>> mapList1;
		public GetOrder1(int index){
			this.index=index;
		}
		@Override
		protected String doInBackground(String... arg0) {
			// Runs on the background thread and writes the shared counter: with page1 at 3, a
			// load-more sets it to 4 and requests page 4, while a refresh sets it back to 1.
			if(index==1){
				page1=1;
			}else{
				page1++;
			}
			mapList1 = new ArrayList<Map<String, String>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP+"home.php?mod=space&do=threadorderspecial&from=space&paytype=0&appflag=1&v=2&page="+page1;
			// The parameter list stays empty because every query value is already in the URL.
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			if (json == null) {
				Net = false;
				// Undoes the increment so a retry asks for the same page: 3 becomes 4 for the
				// request, then 3 again on failure; a failed refresh leaves it at 1.
				if(page1>1){
					page1--;
				}
			}else{
				try {
					JSONObject jsonobj = json.getJSONObject("data");
					// Overwrites the shared field that the other three tasks also write.
					formhash = jsonobj.getString("formhash");
					nextpage1 = jsonobj.getString("nextpage");
					JSONArray jsonarr = jsonobj.getJSONArray("list");
			        for (int i = 0; i < jsonarr.length(); i++) {
			        	JSONObject c = jsonarr.getJSONObject(i);
			            Map<String, String> map = new HashMap<String, String>();
			            map.put("orderid", c.getString("orderid"));
			            map.put("tid", c.getString("tid"));
			            map.put("subject", c.getString("subject"));
			            map.put("extprice", c.getString("extprice"));
			            map.put("unitcount", c.getString("unitcount"));
			            map.put("ispaid", c.getString("ispaid"));
			            map.put("iscommented", c.getString("iscommented"));
			            map.put("isconsumed", c.getString("isconsumed"));
			            map.put("special", c.getString("special"));
			            // The server sends a relative image path, so the server address is
			            // prefixed here to make a full URL for the adapter.
			            map.put("image",CommonUtil.SERVER_IP+c.getString("image"));
			            map.put("shoptid", c.getString("shoptid"));
			            map.put("shopname", c.getString("shopname"));
			            mapList1.add(map);
			        }
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		/**
		 * Runs on the UI thread after doInBackground, so the adapter and views are only touched
		 * here.
		 */
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The progress view is shared by all four tasks, and whichever finishes first hides
			// it.
			if (my_order_progress.getVisibility() == View.VISIBLE) {
				my_order_progress.setVisibility(View.GONE);
			}
			if(Net){
				if(index==1){
					// The empty-list message depends only on a refresh result; an empty load-more
					// page leaves it as it was.
					if(mapList1.size()==0){
						my_order_content_nodata1.setVisibility(View.VISIBLE);
					}else{
						my_order_content_nodata1.setVisibility(View.GONE);
					}
					// The first successful refresh builds the adapter around this run's list;
					// later refreshes reuse it.
					if(myOrderAdapter1==null){
						myOrderAdapter1 = new MyOrderAdapter(MyOrder.this,mapList1);
						my_order_listview1.setAdapter(myOrderAdapter1);
					}else{
						// Replaces the list object instead of clearing and refilling it, so rows
						// from earlier pages are dropped in one step.
						myOrderAdapter1.mList=mapList1;
						myOrderAdapter1.notifyDataSetChanged();
					}
					my_order_listview1.onRefreshComplete();
				}else{
					// Appends this page's rows to the list the adapter already holds, which is the
					// list from the last refresh plus any earlier appends.
					myOrderAdapter1.mList.addAll(mapList1);
					myOrderAdapter1.notifyDataSetChanged();
				}
				// Passes false when the server's nextpage is exactly "1" and true for any other
				// value, including the initial empty string.
				if(nextpage1.equals("1")){
					my_order_listview1.onLoadMoreComplete(false);
				}else{
					my_order_listview1.onLoadMoreComplete(true);
				}
			}else{
				if(index==1){
					// Only a refresh started the list's refresh state, so only a refresh ends it
					// here.
					my_order_listview1.onRefreshComplete();
				}
				// Uses the nextpage value from the last successful parse, since a failed run does
				// not change it.
				if(nextpage1.equals("1")){
					my_order_listview1.onLoadMoreComplete(false);
				}else{
					my_order_listview1.onLoadMoreComplete(true);
				}
				// Runs after the list state is reset, so the list is not left waiting when the
				// no-network notice appears.
				commonUtil.nonet();
			}
		}
	}
	
	
	
	
	/**
	 * 获取用户订单2
	 */
	class GetOrder2 extends AsyncTask<String, String, String> {
		/**
		 * Same flow as GetOrder1, but for the second page with paytype=1, page2, nextpage2 and
		 * myOrderAdapter2.
		 */
		private boolean Net = true;
		private int index=1;
		private List<Map<String, String>> mapList2;
		public GetOrder2(int index){
			this.index=index;
		}
		@Override
		protected String doInBackground(String... arg0) {
			if(index==1){
				page2=1;
			}else{
				page2++;
			}
			mapList2 = new ArrayList<Map<String, String>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Only paytype and the page2 counter differ from the first page's request.
			String url = CommonUtil.SERVER_IP+"home.php?mod=space&do=threadorderspecial&from=space&paytype=1&appflag=1&v=2&page="+page2;
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			if (json == null) {
				Net = false;
				if(page2>1){
					page2--;
				}
			}else{
				try {
					JSONObject jsonobj = json.getJSONObject("data");
					// This tab also writes the shared formhash, so its value depends on which
					// response finished parsing last.
					formhash = jsonobj.getString("formhash");
					nextpage2 = jsonobj.getString("nextpage");
					JSONArray jsonarr = jsonobj.getJSONArray("list");
			        for (int i = 0; i < jsonarr.length(); i++) {
			        	JSONObject c = jsonarr.getJSONObject(i);
			            Map<String, String> map = new HashMap<String, String>();
			            map.put("orderid", c.getString("orderid"));
			            map.put("tid", c.getString("tid"));
			            map.put("subject", c.getString("subject"));
			            map.put("extprice", c.getString("extprice"));
			            map.put("unitcount", c.getString("unitcount"));
			            map.put("ispaid", c.getString("ispaid"));
			            map.put("iscommented", c.getString("iscommented"));
			            map.put("isconsumed", c.getString("isconsumed"));
			            map.put("special", c.getString("special"));
			            map.put("image",CommonUtil.SERVER_IP+c.getString("image"));
			            map.put("shoptid", c.getString("shoptid"));
			            map.put("shopname", c.getString("shopname"));
			            mapList2.add(map);
			        }
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		protected void onPostExecute(String result){
			super.onPostExecute(result);
			if (my_order_progress.getVisibility() == View.VISIBLE) {
				my_order_progress.setVisibility(View.GONE);
			}
			if(Net){
				if(index==1){
					if(mapList2.size()==0){
						my_order_content_nodata2.setVisibility(View.VISIBLE);
					}else{
						my_order_content_nodata2.setVisibility(View.GONE);
					}
					if(myOrderAdapter2==null){
						myOrderAdapter2 = new MyOrderAdapter(MyOrder.this,mapList2);
						my_order_listview2.setAdapter(myOrderAdapter2);
					}else{
						// The adapter now holds this run's list, which later load-more runs of
						// this tab append to.
						myOrderAdapter2.mList=mapList2;
						myOrderAdapter2.notifyDataSetChanged();
					}
					my_order_listview2.onRefreshComplete();
				}else{
					myOrderAdapter2.mList.addAll(mapList2);
					myOrderAdapter2.notifyDataSetChanged();
				}
				if(nextpage2.equals("1")){
					my_order_listview2.onLoadMoreComplete(false);
				}else{
					my_order_listview2.onLoadMoreComplete(true);
				}
			}else{
				if(index==1){
					my_order_listview2.onRefreshComplete();
				}
				if(nextpage2.equals("1")){
					my_order_listview2.onLoadMoreComplete(false);
				}else{
					my_order_listview2.onLoadMoreComplete(true);
				}
				commonUtil.nonet();
			}
		}
	}
	
	/**
	 * 获取用户订单3
	 */
	class GetOrder3 extends AsyncTask<String, String, String> {
		/**
		 * Same flow as GetOrder1, but for the third page with paytype=2, page3, nextpage3 and
		 * myOrderAdapter3.
		 */
		private boolean Net = true;
		private int index=1;
		private List<Map<String, String>> mapList3;
		public GetOrder3(int index){
			this.index=index;
		}
		@Override
		protected String doInBackground(String... arg0) {
			if(index==1){
				page3=1;
			}else{
				page3++;
			}
			mapList3 = new ArrayList<Map<String, String>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Only paytype and the page3 counter differ from the other requests.
			String url = CommonUtil.SERVER_IP+"home.php?mod=space&do=threadorderspecial&from=space&paytype=2&appflag=1&v=2&page="+page3;
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			if (json == null) {
				Net = false;
				if(page3>1){
					page3--;
				}
			}else{
				try {
					JSONObject jsonobj = json.getJSONObject("data");
					formhash = jsonobj.getString("formhash");
					nextpage3 = jsonobj.getString("nextpage");
					JSONArray jsonarr = jsonobj.getJSONArray("list");
			        for (int i = 0; i < jsonarr.length(); i++) {
			        	JSONObject c = jsonarr.getJSONObject(i);
			            Map<String, String> map = new HashMap<String, String>();
			            map.put("orderid", c.getString("orderid"));
			            map.put("tid", c.getString("tid"));
			            map.put("subject", c.getString("subject"));
			            map.put("extprice", c.getString("extprice"));
			            map.put("unitcount", c.getString("unitcount"));
			            map.put("ispaid", c.getString("ispaid"));
			            map.put("iscommented", c.getString("iscommented"));
			            map.put("isconsumed", c.getString("isconsumed"));
			            map.put("special", c.getString("special"));
			            map.put("image",CommonUtil.SERVER_IP+c.getString("image"));
			            map.put("shoptid", c.getString("shoptid"));
			            map.put("shopname", c.getString("shopname"));
			            mapList3.add(map);
			        }
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		protected void onPostExecute(String result){
			super.onPostExecute(result);
			if (my_order_progress.getVisibility() == View.VISIBLE) {
				my_order_progress.setVisibility(View.GONE);
			}
			if(Net){
				if(index==1){
					if(mapList3.size()==0){
						my_order_content_nodata3.setVisibility(View.VISIBLE);
					}else{
						my_order_content_nodata3.setVisibility(View.GONE);
					}
					if(myOrderAdapter3==null){
						myOrderAdapter3 = new MyOrderAdapter(MyOrder.this,mapList3);
						my_order_listview3.setAdapter(myOrderAdapter3);
					}else{
						myOrderAdapter3.mList=mapList3;
						myOrderAdapter3.notifyDataSetChanged();
					}
					my_order_listview3.onRefreshComplete();
				}else{
					myOrderAdapter3.mList.addAll(mapList3);
					myOrderAdapter3.notifyDataSetChanged();
				}
				if(nextpage3.equals("1")){
					my_order_listview3.onLoadMoreComplete(false);
				}else{
					my_order_listview3.onLoadMoreComplete(true);
				}
			}else{
				if(index==1){
					my_order_listview3.onRefreshComplete();
				}
				if(nextpage3.equals("1")){
					my_order_listview3.onLoadMoreComplete(false);
				}else{
					my_order_listview3.onLoadMoreComplete(true);
				}
				commonUtil.nonet();
			}
		}
	}
	
	
	
	/**
	 * 获取用户订单4
	 */
	class GetOrder4 extends AsyncTask<String, String, String> {
		/**
		 * Same flow as GetOrder1, but for the fourth page with paytype=3, page4, nextpage4 and
		 * myOrderAdapter4.
		 */
		private boolean Net = true;
		private int index=1;
		private List<Map<String, String>> mapList4;
		public GetOrder4(int index){
			this.index=index;
		}
		@Override
		protected String doInBackground(String... arg0) {
			if(index==1){
				page4=1;
			}else{
				page4++;
			}
			mapList4 = new ArrayList<Map<String, String>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Only paytype and the page4 counter differ from the other requests.
			String url = CommonUtil.SERVER_IP+"home.php?mod=space&do=threadorderspecial&from=space&paytype=3&appflag=1&v=2&page="+page4;
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			if (json == null) {
				Net = false;
				if(page4>1){
					page4--;
				}
			}else{
				try {
					JSONObject jsonobj = json.getJSONObject("data");
					formhash = jsonobj.getString("formhash");
					nextpage4 = jsonobj.getString("nextpage");
					JSONArray jsonarr = jsonobj.getJSONArray("list");
			        for (int i = 0; i < jsonarr.length(); i++) {
			        	JSONObject c = jsonarr.getJSONObject(i);
			            Map<String, String> map = new HashMap<String, String>();
			            map.put("orderid", c.getString("orderid"));
			            map.put("tid", c.getString("tid"));
			            map.put("subject", c.getString("subject"));
			            map.put("extprice", c.getString("extprice"));
			            map.put("unitcount", c.getString("unitcount"));
			            map.put("ispaid", c.getString("ispaid"));
			            map.put("iscommented", c.getString("iscommented"));
			            map.put("isconsumed", c.getString("isconsumed"));
			            map.put("special", c.getString("special"));
			            map.put("image",CommonUtil.SERVER_IP+c.getString("image"));
			            map.put("shoptid", c.getString("shoptid"));
			            map.put("shopname", c.getString("shopname"));
			            mapList4.add(map);
			        }
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		protected void onPostExecute(String result){
			super.onPostExecute(result);
			if (my_order_progress.getVisibility() == View.VISIBLE) {
				my_order_progress.setVisibility(View.GONE);
			}
			if(Net){
				if(index==1){
					if(mapList4.size()==0){
						my_order_content_nodata4.setVisibility(View.VISIBLE);
					}else{
						my_order_content_nodata4.setVisibility(View.GONE);
					}
					if(myOrderAdapter4==null){
						myOrderAdapter4 = new MyOrderAdapter(MyOrder.this,mapList4);
						my_order_listview4.setAdapter(myOrderAdapter4);
					}else{
						myOrderAdapter4.mList=mapList4;
						myOrderAdapter4.notifyDataSetChanged();
					}
					my_order_listview4.onRefreshComplete();
				}else{
					// Appends to the list set by the last refresh of this tab, so rows stay in
					// page order.
					myOrderAdapter4.mList.addAll(mapList4);
					myOrderAdapter4.notifyDataSetChanged();
				}
				if(nextpage4.equals("1")){
					my_order_listview4.onLoadMoreComplete(false);
				}else{
					my_order_listview4.onLoadMoreComplete(true);
				}
			}else{
				if(index==1){
					my_order_listview4.onRefreshComplete();
				}
				if(nextpage4.equals("1")){
					my_order_listview4.onLoadMoreComplete(false);
				}else{
					my_order_listview4.onLoadMoreComplete(true);
				}
				commonUtil.nonet();
			}
		}
	}
	
	/**
	 * Serves fixed, already inflated views by position instead of creating pages on demand.
	 */
	class ViewPagerAdapter extends PagerAdapter{
		//界面列表
		private List<View> mlist = null;
		public ViewPagerAdapter(List<View> list) {
			// A null list gives an adapter with zero pages instead of a NullPointerException in
			// getCount.
			if (null == list) {
				mlist = new ArrayList<View>();
			} else {
				mlist = list;
			}

		}
		@Override
		public int getCount() {
			return mlist.size();
		}
		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			// Attaches the stored view and returns the view itself as the page key, which
			// isViewFromObject relies on.
			view.addView(mlist.get(position));
			return mlist.get(position);
		}
		@Override
		public void destroyItem(ViewGroup view, int position, Object object) {
			// Detaches the view but keeps it in mlist, so the same instance is attached again when
			// the page returns.
			view.removeView(mlist.get(position));
		}
		@Override
		public boolean isViewFromObject(View view, Object arg1) {
			// Identity check that works because instantiateItem returns the view as its key.
			return view == arg1;
		}

	}
	
	/**
	 * Only page selection matters here; scroll progress and scroll state are ignored.
	 */
	class ViewPagerPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int arg0) {//在手指划过的之后跳用该方法
			
			// Keeps the headers in step with swipes and with setCurrentItem calls from DoClick.
			select(arg0);
		}
	}
	
	/**
	 * 标签点击监听
	 */
	class DoClick implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Maps each header's id to its pager position; setCurrentItem then leads to
			// onPageSelected, which recolors the headers.
			switch (v.getId()) {
			case R.id.my_order_layout1:
				my_order_viewpager.setCurrentItem(0);
				break;
			case R.id.my_order_layout2:
				my_order_viewpager.setCurrentItem(1);
				break;
			case R.id.my_order_layout3:
				my_order_viewpager.setCurrentItem(2);
				break;
			case R.id.my_order_layout4:
				my_order_viewpager.setCurrentItem(3);
				break;
			}
			
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reports the resume to the Umeng analytics agent; each call here is paired with the one
		// in onPause.
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Reports the pause to the Umeng analytics agent, closing the session that onResume
		// opened.
		MobclickAgent.onPause(this);
	}
}
