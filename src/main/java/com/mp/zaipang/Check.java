/*
 * Lists shops near the device in a pull-to-refresh, load-more list, sending the device location as
 * query coordinates. Loading starts only when the AMap location client delivers a fix, or with
 * fixed coordinates after five failed fixes. After that, onRefresh and onLoadMore start GetCheck
 * tasks, which share the page, formhash and nextpage fields with the activity. Each task fetches
 * one page of JSON and flattens each shop into a string map. Back on the main thread it either
 * replaces or extends the adapter's list and tells the list view whether more pages follow. A
 * header row opens Search with the latest formhash.
 */
package com.mp.zaipang;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;
import com.mp.zaipang.adapter.CheckAdapter;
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

public class Check extends Activity implements DragListViewFooterGone.OnRefreshLoadingMoreListener,AMapLocationListener{
	private DragListViewFooterGone check_listview;
	private EasyProgress check_progress;
	private CheckAdapter checkAdapter;
	private JSONParser jp;
	/**
	 * Filled by each successful GetCheck and empty until then, so a header tap before the first
	 * load passes an empty value.
	 */
	private String formhash = "";
	/**
	 * Server flag read by onPostExecute: "1" passes false to onLoadMoreComplete, and any other
	 * value, including the initial empty string, passes true.
	 */
	private String nextpage = "";
	private int page = 1;
	private CommonUtil commonUtil;
	private AMapLocationClient mlocationClient; 
	/**
	 * Coordinates sent with each request; they stay 0.0 until onLocationChanged stores a fix or
	 * the fallback values.
	 */
	private double geoLat = 0.0;
	private double geoLng = 0.0;
	/**
	 * Counts failed location callbacks for the fallback in onLocationChanged.
	 */
	private int locationCount = 0;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.check);
		initAttr();
		PushAgent.getInstance(this).onAppStart();
		// No list request is made here; the first GetCheck(1) starts from onLocationChanged.
		initLocation();
	}

	private void initAttr() {
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		check_listview = (DragListViewFooterGone) findViewById(R.id.check_listview);
		check_listview.setOnRefreshListener(this);
		check_progress = (EasyProgress) findViewById(R.id.check_progress);
		initHeader();
	}

	private void initLocation(){
		mlocationClient = new AMapLocationClient(this);
		mlocationClient.setLocationListener(this);
		mlocationClient.startLocation();	
	}
	
	private void initHeader() {
		View view = LayoutInflater.from(this).inflate(R.layout.check_header, null);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Check.this, Search.class);
				intent.putExtra("formhash", formhash);
				startActivity(intent);
			}
		});
		check_listview.addHeaderView(view);
	}

	protected void onDestroy() {
		super.onDestroy();
		mlocationClient.stopLocation();
		mlocationClient.onDestroy();
		if (check_progress != null && check_progress.getVisibility() == View.VISIBLE) {
			check_progress.setVisibility(View.GONE);
		}
	}

	class GetCheck extends AsyncTask<String, String, String> {
		/**
		 * 1 means refresh from the first page. onLoadMore passes 2, and any value other than 1 is
		 * treated as load more.
		 */
		private int index;
		/**
		 * Cleared only when the request returns null. A JSON error keeps it true, so the maps
		 * parsed before the error are still shown.
		 */
		private boolean Net = true;
		private List<Map<String, String>> mapList;

		public GetCheck(int index) {
			this.index = index;
		}

		@Override
		protected String doInBackground(String... arg0) {
			// page is activity state changed here on the worker thread; before lets a failed
			// request undo that change.
			int before = page;
			if (index == 1) {
				page = 1;
			} else {
				page++;
			}
			// Each request builds its own list. onPostExecute either installs it as the adapter
			// list (refresh) or appends it (load more).
			mapList = new ArrayList<Map<String, String>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP+ "forum.php?mod=shoplist&cityid=240&longitude="+geoLng+"&latitude="+geoLat+"&appflag=1&page="+page;
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			if (json == null) {
				Net = false;
				// Restores the page shown before, so the next load-more asks for the same page again.
				// Example: page 3 fails, page returns to 2, and the retry requests 3; a failed
				// refresh after three pages keeps 3.
				page = before;
			} else {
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
						map.put("shopconsumepercapita", c.getString("shopconsumepercapita"));
						map.put("shopaddress", c.getString("shopaddress"));
						// The image path from the server is prefixed with SERVER_IP to form a full
						// URL.
						map.put("image", CommonUtil.SERVER_IP + c.getString("image"));
						map.put("shopdiscount", c.getString("shopdiscount"));
						JSONObject fullreduction = c.getJSONObject("fullreduction");
						map.put("status", fullreduction.getString("status"));
						map.put("full", fullreduction.getString("full"));
						map.put("reduction", fullreduction.getString("reduction"));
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
			if (check_progress.getVisibility() == View.VISIBLE) {
				check_progress.setVisibility(View.GONE);
			}
			if (Net) {
				if (index == 1) {
					if (checkAdapter == null) {
						checkAdapter = new CheckAdapter(Check.this, mapList);
						check_listview.setAdapter(checkAdapter);
					} else {
						// A refresh swaps in the new list rather than appending to it, which drops
						// every page loaded before.
						checkAdapter.mList = mapList;
						checkAdapter.notifyDataSetChanged();
					}
					check_listview.onRefreshComplete();
				} else {
					checkAdapter.mList.addAll(mapList);
					checkAdapter.notifyDataSetChanged();
				}
				if (nextpage.equals("1")) {
					check_listview.onLoadMoreComplete(false);
				} else {
					check_listview.onLoadMoreComplete(true);
				}
			} else {
				if (index == 1) {
					check_listview.onRefreshComplete();
				}
				if (nextpage.equals("1")) {
					check_listview.onLoadMoreComplete(false);
				} else {
					check_listview.onLoadMoreComplete(true);
				}
				// The same list callbacks as on success run before the no-network notice, using
				// the nextpage value from the last good response.
				commonUtil.nonet();
			}
		}
	}

	@Override
	public void onRefresh() {
		new GetCheck(1).execute();
	}

	@Override
	public void onLoadMore() {
		new GetCheck(2).execute();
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

	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// A fix counts only when its error code is 0. The first good fix loads page 1 and stops
		// further updates.
		if (amapLocation != null && amapLocation.getErrorCode() == 0) {
			geoLat = amapLocation.getLatitude();
			geoLng = amapLocation.getLongitude();
			new GetCheck(1).execute();
			mlocationClient.stopLocation();
		} else {
			if (amapLocation != null) {
				String errText = "定位失败," + amapLocation.getErrorCode() + ": " + amapLocation.getErrorInfo();
				Log.e("AmapErr", errText);
			}
			// Failures are counted whether or not a location object was delivered.
			locationCount++;
			// after five failed attempts fall back to fixed default coordinates
			if (locationCount == 5) {
				geoLng = 113.885136;
				geoLat = 35.299856;
				new GetCheck(1).execute();
				mlocationClient.stopLocation();
			}
		}
	}
	
}
