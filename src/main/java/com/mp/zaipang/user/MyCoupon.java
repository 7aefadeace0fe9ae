/*
 * Shows the user's coupons in a pull-to-refresh list that can load further pages. Each refresh or
 * load-more starts a GetCoupon task. Index 1 resets to page 1 and replaces the adapter; any other
 * index advances the shared page counter and appends rows to the existing adapter. The server's
 * nextpage flag sets the footer's load-more state. A failed request rolls the page counter back
 * and shows the no-network prompt.
 */
package com.mp.zaipang.user;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.zaipang.R;
import com.mp.zaipang.adapter.MyCouponAdapter;
import com.mp.zaipang.utils.CommonUtil;
import com.mp.zaipang.utils.DragListViewFooterGone;
import com.mp.zaipang.utils.EasyProgress;
import com.mp.zaipang.utils.JSONParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCoupon extends Activity implements DragListViewFooterGone.OnRefreshLoadingMoreListener{
	
	private EasyProgress my_coupon_progress;
	private ImageView my_coupon_back;
	private DragListViewFooterGone my_coupon_listview;
	private MyCouponAdapter myCouponAdapter;
	private TextView my_coupon_nodata;
	
	//数据
	private int page=1;
	/**
	 * Starts as "1". A failed request leaves the last parsed value in place, so the footer state
	 * after a failure follows the last successful page.
	 */
	private String nextpage="1";
	
	//工具
	private JSONParser jp;
	private CommonUtil commonUtil;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_coupon);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);

		initAttr();
		// The first load uses index 1, so it creates the adapter that later load-more tasks append
		// to.
		new GetCoupon(1).execute();
	}

	

	private void initAttr() {

		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		
		my_coupon_back = (ImageView) findViewById(R.id.my_coupon_back);
		my_coupon_nodata = (TextView) findViewById(R.id.my_coupon_nodata);
		my_coupon_listview = (DragListViewFooterGone) findViewById(R.id.my_coupon_listview);
		my_coupon_listview.setOnRefreshListener(this);
		my_coupon_progress = (EasyProgress) findViewById(R.id.my_coupon_progress);
		
		my_coupon_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				MyCoupon.this.finish();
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
		if(my_coupon_progress.getVisibility()==View.VISIBLE)
		{
			my_coupon_progress.setVisibility(View.GONE);
		}
	}

	class GetCoupon extends AsyncTask<String, String, String>
	{
		private boolean Net=true;
		private int index;
		// Each task keeps its own rows, so a task queued right after it cannot replace them
		// before this onPostExecute reads them.
		private List<Map<String, String>> mapList;
		
		public GetCoupon(int index) {
			this.index=index;
		}
		@Override
		protected String doInBackground(String... params) {
			
			//分页
			if(index==1)
			{
				page=1;
			}
			else
			{
				page++;
			}
			
			mapList=new ArrayList<Map<String,String>>();
			List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>();
			String url=CommonUtil.SERVER_IP+"home.php?mod=space&do=voucherscoupon&from=space&appflag=1&page="+page;
			JSONObject jsonObject=jp.makeHttpRequest(url, "GET", nameValuePairs);
			if(jsonObject==null)
			{
				Net=false;
				//失败让页码重新缩小
				if(page>1)
				{
					page--;
				}
			}
			else
			{
				// A JSON error stops the loop but leaves Net true, so any rows read before the
				// error are still shown.
				try {
					JSONObject data=jsonObject.getJSONObject("data");
					nextpage=data.getString("nextpage");
					JSONArray list=data.getJSONArray("list");
					for(int i=0;i<list.length();i++)
					{
						JSONObject c=list.getJSONObject(i);
						Map<String, String> map=new HashMap<String, String>();
						map.put("shoptid", c.getString("shoptid"));
						map.put("shopname", c.getString("shopname"));
						map.put("threadvoucherseventstid", c.getString("threadvoucherseventstid"));
						map.put("threadvoucherseventssubject", c.getString("threadvoucherseventssubject"));
						map.put("effectivedate", c.getString("effectivedate"));
						map.put("consumertips", c.getString("consumertips"));
						map.put("couponno", c.getString("couponno"));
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
			
			if(my_coupon_progress.getVisibility()==View.VISIBLE)
			{
				my_coupon_progress.setVisibility(View.GONE);
			}
			//下拉刷新完成
			if(index==1)
			{
				my_coupon_listview.onRefreshComplete();
			}
			
			//判断上拉是否为最底部
			if(nextpage.equals("1"))
			{
				my_coupon_listview.onLoadMoreComplete(false);
			}
			else
			{
				my_coupon_listview.onLoadMoreComplete(true);
			}
			
			if(Net)
			{
				if(index==1)
				{
					//判断优惠券是否为空
					if(mapList.size()==0)
					{
						my_coupon_nodata.setVisibility(View.VISIBLE);
						my_coupon_listview.setVisibility(View.GONE);
					}
					else
					{
						my_coupon_nodata.setVisibility(View.GONE);
						my_coupon_listview.setVisibility(View.VISIBLE);
					}
					
					myCouponAdapter=new MyCouponAdapter(MyCoupon.this, mapList);
					my_coupon_listview.setAdapter(myCouponAdapter);
				}
				else
				{
					// Appends in place to the adapter's own list. This needs the adapter created
					// by an earlier index-1 task.
					myCouponAdapter.mList.addAll(mapList);
					myCouponAdapter.notifyDataSetChanged();
				}
			}
			else
			{
				commonUtil.nonet();
			}
		}
	}
	@Override
	public void onRefresh() {
		new GetCoupon(1).execute();
	}
	@Override
	public void onLoadMore() {
		// Any index other than 1 means "next page"; 2 is only that marker.
		new GetCoupon(2).execute();
	}
	
}
