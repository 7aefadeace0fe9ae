/*
 * Searches shops by keyword. Pressing the keyboard's search action with non-blank text starts
 * GetSearchData(1), which posts the URL-encoded text with the current formhash and parses the
 * reply into rows for CheckAdapter. formhash starts as the intent extra and is replaced by the
 * value in each successful reply, so every request carries the one the previous reply gave. An
 * empty first page shows search_nodata in place of the list. onRefresh and onLoadMore start
 * nothing, so list gestures trigger no request here.
 */
package com.mp.zaipang;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.zaipang.adapter.CheckAdapter;
import com.mp.zaipang.utils.CommonUtil;
import com.mp.zaipang.utils.DragListViewFooterGone;
import com.mp.zaipang.utils.EasyProgress;
import com.mp.zaipang.utils.JSONParser;
import com.mp.zaipang.utils.MyApplication;
import com.umeng.message.PushAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Search extends Activity implements DragListViewFooterGone.OnRefreshLoadingMoreListener {

	private TextView search_back, search_nodata;
	private ImageView search_clear;
	private EditText search_edit;
	private DragListViewFooterGone search_listview;
	private EasyProgress search_progress;

	private String formhash = "";
	private String nextpage = "0";
	private int page = 1;

	private CheckAdapter checkAdapter;
	/**
	 * Replaced by a new list at the start of each task run; on a refresh the adapter takes that
	 * same list object.
	 */
	private List<Map<String, String>> mapList = new ArrayList<Map<String, String>>();

	// 声明一个工具类的对象
	private CommonUtil commonUtil;
	// 声明一个网络访问的工具类
	private JSONParser jp;

	// 搜索框的值
	private String searchText = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);

		// 统计
		PushAgent.getInstance(this).onAppStart();

		// Entry animation; leaving through the back label or the back button plays the matching
		// exit pair.
		overridePendingTransition(R.anim.bottom_to_center,
				R.anim.alpha_have_have);

		initAttr();
	}

	private void initAttr() {
		// 实例化网络访问的工具对象
		jp = new JSONParser(this);
		// 实例化工具类
		commonUtil = new CommonUtil(this);

		formhash = getIntent().getStringExtra("formhash");

		search_back = (TextView) findViewById(R.id.search_back);
		search_clear = (ImageView) findViewById(R.id.search_clear);
		search_edit = (EditText) findViewById(R.id.search_edit);
		search_listview = (DragListViewFooterGone) findViewById(R.id.search_listview);
		search_listview.setOnRefreshListener(this);
		search_nodata = (TextView) findViewById(R.id.search_nodata);
		search_progress = (EasyProgress) findViewById(R.id.search_progress);

		// 关闭此页面
		search_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.alpha_have_have,
						R.anim.center_to_bottom);
			}
		});

		// 搜索框清空
		search_clear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				search_edit.setText("");
				// After clearing, the keyboard is requested again for the emptied box.
				CommonUtil.showSoftKeyBoard(search_edit);
			}
		});

		search_edit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The clear icon shows only while the box holds any text, spaces included.
				if (s.toString().equals("")) {
					search_clear.setVisibility(View.GONE);
				} else {
					search_clear.setVisibility(View.VISIBLE);
				}
			}
		});

		search_edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only the keyboard's search action is handled, and whitespace-only text gets a
				// toast instead of a request. Returning false leaves the action to its default
				// handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					if (search_edit.getText().toString().trim().equals("")) {
						MyApplication.ShowToast(Search.this, "请输入搜索内容进行搜索");
					} else {
						if (search_progress.getVisibility() == View.GONE) {
							search_progress.setVisibility(View.VISIBLE);
						}
						// The untrimmed text is kept, so " tea " is sent with its spaces, encoded
						// as plus signs. It is only read here, so editing the box afterwards
						// changes nothing until the next search.
						searchText = search_edit.getText().toString();
						new GetSearchData(1).execute();
					}
				}

				return false;
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.alpha_have_have,
				R.anim.center_to_bottom);
	}

	/**
	 * Empty, so pulling the list or reaching its end starts no request.
	 */
	@Override
	public void onRefresh() {

	}

	@Override
	public void onLoadMore() {

	}

	// 使用AsyncTask异步执行数据的请求
	class GetSearchData extends AsyncTask<String, String, String> {

		/**
		 * 表示是否有网络
		 */
		private boolean Net = true;
		private int index;

		public GetSearchData(int index) {
			this.index = index;
		}

		@Override
		protected String doInBackground(String... params) {
			// index 1 starts again from page 1; any other value moves page forward by one.
			if (index == 1) {
				page = 1;
			} else {
				page = page + 1;
			}

			mapList = new ArrayList<Map<String, String>>();

			// 存放参数
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			// 搜索词需编码后才能放进请求地址
			String keyword = searchText;
			try {
				// Encoding stops spaces and non-ASCII words from breaking the query; if it throws,
				// the raw text is used.
				keyword = URLEncoder.encode(searchText, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// 请求地址
			String url = CommonUtil.SERVER_IP
					+ "search.php?mod=threadshop&srchtxt=" + keyword
					+ "&special=7&formhash=" + formhash
					+ "&searchsubmit=true&appflag=1";
			// 请求网络，拿到返回值
			JSONObject json = jp.makeHttpRequest(url, "POST", parameters);

			if (null == json) {
				Net = false;
				// A failed request steps page back but never below 1; for example, a failed page 3
				// leaves page at 2.
				if (page > 1) {
					page = page - 1;
				}
			} else {
				try {
					JSONObject data = json.getJSONObject("data");

					// formhash and nextpage are stored before the list is read, so they are kept
					// even if an item later fails to parse.
					formhash = data.getString("formhash");
					nextpage = data.getString("nextpage");
					JSONArray list = data.getJSONArray("list");
					for (int i = 0; i < list.length(); i++) {
						JSONObject c = list.getJSONObject(i);

						Map<String, String> map = new HashMap<String, String>();

						map.put("tid", c.getString("tid"));
						map.put("subject", c.getString("subject"));
						map.put("shopconsumepercapita",
								c.getString("shopconsumepercapita"));
						map.put("shopaddress", c.getString("shopaddress"));
						map.put("image", CommonUtil.SERVER_IP
								+ c.getString("image"));
						map.put("shopdiscount", c.getString("shopdiscount"));

						// Each item needs a fullreduction object. A missing one ends parsing with
						// the rows read so far, and Net stays true.
						JSONObject fullreduction = c
								.getJSONObject("fullreduction");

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
			if (search_progress.getVisibility() == View.VISIBLE) {
				search_progress.setVisibility(View.GONE);
			}
			if (Net) {
				if (index == 1) {
					// Only a first page chooses between the list and the no-data text; an empty
					// result shows the text and hides the list.
					if (mapList.size() == 0) {
						search_nodata.setVisibility(View.VISIBLE);
						search_listview.setVisibility(View.GONE);
					} else {
						search_nodata.setVisibility(View.GONE);
						search_listview.setVisibility(View.VISIBLE);
					}
					if (checkAdapter == null) {
						checkAdapter = new CheckAdapter(Search.this, mapList);
						search_listview.setAdapter(checkAdapter);
					} else {
						checkAdapter.mList = mapList;
						checkAdapter.notifyDataSetChanged();
					}
					search_listview.onRefreshComplete();
				} else {
					// A later page replaces the adapter's rows rather than appending to them.
					checkAdapter.mList = mapList;
					checkAdapter.notifyDataSetChanged();
				}
				if (nextpage.equals("1")) {
					search_listview.onLoadMoreComplete(false);
				} else {
					search_listview.onLoadMoreComplete(true);
				}
			} else {
				// On failure, the earlier nextpage still decides the load-more state, and the user
				// gets the no-network notice.
				if (index == 1) {
					search_listview.onRefreshComplete();
				}
				if (nextpage.equals("1")) {
					search_listview.onLoadMoreComplete(false);
				} else {
					search_listview.onLoadMoreComplete(true);
				}
				commonUtil.nonet();
			}
		}
	}
}
