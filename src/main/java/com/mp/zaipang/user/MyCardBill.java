/*
 * Lists card transactions passed in by the calling screen, either filtered to one transaction type
 * or for all types. initAttr parses the JSON string from the "json" extra and reads the chosen
 * type id and name. GetMyCardBill then builds a type table from "allttypes" and one map per row
 * from "list" off the UI thread. Its onPostExecute hands the rows to MyCardBillAdapter or shows
 * the empty-state text. No request is made here; all data comes from the intent.
 */
package com.mp.zaipang.user;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mp.zaipang.R;
import com.mp.zaipang.adapter.MyCardBillAdapter;
import com.mp.zaipang.utils.EasyProgress;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCardBill extends Activity{

	private ListView my_card_bill_listview;
	private EasyProgress my_card_bill_progress;
	private MyCardBillAdapter myCardBillAdapter;
	private JSONObject data;
	private List<Map<String, String>> typeList = new ArrayList<Map<String,String>>();
	private List<Map<String, String>> mapList = new ArrayList<Map<String,String>>();
	private TextView my_card_bill_nodata;
	
	/**
	 * An id of "-1" selects every type. Any other value keeps only the rows whose t_type equals
	 * it.
	 */
	private String typeid = "",typename = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_card_bill);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		PushAgent.getInstance(this).onAppStart();
		
		this.initAttr();
		
		new GetMyCardBill().execute();
		
	}

	private void initAttr() {
		try {
			data = new JSONObject(this.getIntent().getStringExtra("json"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		typeid = this.getIntent().getStringExtra("id");
		typename = this.getIntent().getStringExtra("name");
		
		my_card_bill_listview = (ListView)this.findViewById(R.id.my_card_bill_listview);
		my_card_bill_progress = (EasyProgress)this.findViewById(R.id.my_card_bill_progress);
		my_card_bill_nodata= (TextView)this.findViewById(R.id.my_card_bill_nodata);
	}
	
	class GetMyCardBill extends AsyncTask<String, String, String>{

		@Override
		protected String doInBackground(String... params) {
			// Both lists are replaced at the start of each run, so rows from an earlier run never
			// pile up.
			mapList = new ArrayList<Map<String,String>>();
			typeList = new ArrayList<Map<String,String>>();
			
			try {
				JSONArray list = data.getJSONArray("list");
				JSONArray allttypes = data.getJSONArray("allttypes");
				
				for(int i=0;i<allttypes.length();i++){
					JSONObject c = allttypes.getJSONObject(i);
					Map<String, String> map = new HashMap<String, String>();
					map.put("typeid", c.getString("t_type"));
					map.put("typename", c.getString("t_typename"));
					typeList.add(map);
				}
				
				for(int i=0;i<list.length();i++){
					JSONObject c = list.getJSONObject(i);
					Map<String, String> map = new HashMap<String, String>();
					map.put("p_h_rid", c.getString("p_h_rid"));
					map.put("agentid", c.getString("agentid"));
					map.put("c_time", c.getString("c_time"));
					map.put("t_type", c.getString("t_type"));
					map.put("dotype", c.getString("dotype"));
					map.put("billid", c.getString("billid"));
					map.put("company", c.getString("company"));
					map.put("total_amt", c.getString("total_amt"));
					map.put("t_bonus", c.getString("t_bonus"));
					map.put("t_amt", c.getString("t_amt"));
					// The default is empty, so a row whose type has no entry in the type table
					// still has this key.
					map.put("t_typename", "");
					
					// "-1" 表示全部类型，按类型表查出类型名
					if (typeid.equals("-1")) {
						for(int j=0;j<typeList.size();j++){
							
							// The first type whose id matches is used, and break skips the rest.
							if (c.getString("t_type").equals(typeList.get(j).get("typeid"))) {
								map.put("t_typename", typeList.get(j).get("typename"));
								break;
							}
							
						}
						mapList.add(map);
					} else {
						// Rows of other types are dropped, and each kept row gets the caller's
						// type name. For example, with id "3" only rows whose t_type is "3" are
						// kept.
						if (c.getString("t_type").equals(typeid)) {
							map.put("t_typename", typename);
							mapList.add(map);
						}
					}
					
					
				}
				
			} catch (JSONException e) {
				// A parse error stops the loops but keeps the rows already added, so a partial
				// list can still be shown.
				e.printStackTrace();
			}
			
			
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (my_card_bill_progress.getVisibility() == View.VISIBLE) {
				my_card_bill_progress.setVisibility(View.GONE);
			}
			
			// This covers both an empty "list" array and a filter that matched no rows.
			if (mapList.size() == 0) {
				my_card_bill_nodata.setVisibility(View.VISIBLE);
			} else {
				
				my_card_bill_nodata.setVisibility(View.GONE);
				myCardBillAdapter = new MyCardBillAdapter(MyCardBill.this, mapList);
				my_card_bill_listview.setAdapter(myCardBillAdapter);
			}
			
		}

	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (my_card_bill_progress != null && my_card_bill_progress.getVisibility() == View.VISIBLE) {
			my_card_bill_progress.setVisibility(View.GONE);
		}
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
