/*
 * Shows the card's bill records as swipeable tabs, one tab per record type. onCreate sets up the
 * views and the embedded-activity manager, then starts GetTradeRecord. That task fetches the trade
 * record over GET in the background and keeps the reply's data object and its recttypes array in
 * fields. Back on the UI thread, each recttypes entry becomes a tab title in TITLES and an
 * embedded MyCardBill activity whose root view goes into listViews. MyAdapter then hands those
 * views, by index, to the pager and the tab strip.
 */
package com.mp.zaipang.user;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mp.zaipang.R;
import com.mp.zaipang.utils.CommonUtil;
import com.mp.zaipang.utils.EasyProgress;
import com.mp.zaipang.utils.JSONParser;
import com.mp.zaipang.utils.PagerSlidingTabStrip;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCardBillCenter extends Activity {
	
	private EasyProgress my_card_bill_center_progress;
	private ImageView my_card_bill_center_back;
	private PagerSlidingTabStrip my_card_bill_center_titles;
	private ViewPager my_card_bill_center_viewpager;
	
	private MyAdapter myAdapter;
	
	private JSONParser jp;
	private CommonUtil commonUtil;
	/**
	 * Hosts the per-tab MyCardBill activities inside this one. With true it keeps at most one of
	 * them resumed, and it must be created and given dispatchCreate before GetTradeRecord calls
	 * getView.
	 */
	private LocalActivityManager manager = null;
	/**
	 * Pages in tab order; index i holds the view built from recttypes entry i, the same index as
	 * TITLES[i].
	 */
	private List<View> listViews;
	private JSONObject data;
	private JSONArray recttypes;
	private String[] TITLES;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_card_bill_center);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		PushAgent.getInstance(this).onAppStart(); 
		initAttr(savedInstanceState);
		
		// Started only after initAttr, because the task uses jp, manager, listViews and the
		// progress view set up there.
		new GetTradeRecord().execute();
	}
	
	private void initAttr(Bundle savedInstanceState)
	{
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		
		my_card_bill_center_back = (ImageView)findViewById(R.id.my_card_bill_center_back);

		my_card_bill_center_progress = (EasyProgress)findViewById(R.id.my_card_bill_center_progress);
		my_card_bill_center_titles = (PagerSlidingTabStrip)findViewById(R.id.my_card_bill_center_titles);
		my_card_bill_center_viewpager = (ViewPager)findViewById(R.id.my_card_bill_center_viewpager);
		
		listViews = new ArrayList<View>();
		manager = new LocalActivityManager(MyCardBillCenter.this, true);
		manager.dispatchCreate(savedInstanceState);
		
		my_card_bill_center_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
	}
	
	private View getView(String id, Intent intent) {
		// Launches the intent as an embedded activity under the given key and returns its window's
		// root view, so that activity's whole screen can sit in one pager page. Keys are "A" plus
		// the index, so the third tab gets "A2".
		return manager.startActivity(id, intent).getDecorView();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(my_card_bill_center_progress!=null&&my_card_bill_center_progress.getVisibility()==View.VISIBLE)
		{
			my_card_bill_center_progress.setVisibility(View.GONE);
		}
		// The embedded bill pages end with this screen.
		manager.dispatchDestroy(isFinishing());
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
	
	//获取
	class GetTradeRecord extends AsyncTask<String,String,String>
	{
		private boolean Net = true;
		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair> ();
			StringBuilder sb = new StringBuilder();
			sb.append(CommonUtil.SERVER_IP);
			sb.append("api/cardkydt/cardaccount.php?action=querytraderecord&appflag=1");
			JSONObject json = jp.makeHttpRequest(sb.toString(), "GET", nameValuePairs);
			
			// A null response means no network, and a reply without data or recttypes cannot be
			// used either: Net is cleared and onPostExecute shows the no-network prompt instead of
			// building tabs.
			if(json == null)
			{
				Net = false;
				return null;
			}
			else
			{
				try {
					// Stored in activity fields rather than returned, so onPostExecute can read
					// them on the UI thread once the background step ends.
					data = json.getJSONObject("data");
					recttypes = data.getJSONArray("recttypes");
				} catch (JSONException e) {
					e.printStackTrace();
					Net = false;
				}
			}
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			if(my_card_bill_center_progress.getVisibility()==View.VISIBLE)
			{
				my_card_bill_center_progress.setVisibility(View.GONE);
			}
			
			if(Net)
			{
				// TITLES gets one slot per recttypes entry; for example, three entries give tabs 0
				// to 2 with keys A0 to A2.
				TITLES = new String[recttypes.length()];
				for(int i=0;i<recttypes.length();i++)
				{
					try {
						JSONObject c = recttypes.getJSONObject(i);
						TITLES[i] = c.getString("t_typename");
						Intent mainIntent = new Intent(MyCardBillCenter.this, MyCardBill.class);
						mainIntent.putExtra("id", c.getString("t_type"));
						mainIntent.putExtra("name", c.getString("t_typename"));
						// Every page is handed the whole data object as a string, not only its own
						// entry, along with its type id and name.
						mainIntent.putExtra("json", data.toString());
						listViews.add(getView("A"+i, mainIntent));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				// The adapter is attached only after the loop has filled listViews and TITLES,
				// since getCount and getPageTitle read them directly.
				myAdapter = new MyAdapter();
				my_card_bill_center_viewpager.setAdapter(myAdapter);
				my_card_bill_center_titles.setViewPager(my_card_bill_center_viewpager);
			}
			else
			{
				commonUtil.nonet();
			}
		}
	}
	
	/**
	 * Serves views built ahead of time instead of inflating them. instantiateItem adds the stored
	 * view and returns that same object as the page key, so isViewFromObject can match by
	 * identity.
	 */
	class MyAdapter extends PagerAdapter
	{
		@Override
		public CharSequence getPageTitle(int position) {
			return TITLES[position];
		}

		@Override
		public int getCount() {
			return listViews.size();
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(listViews.get(position));
			return listViews.get(position);
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object)  {
			// Only detaches the view from the pager; it stays in listViews and is added again when
			// the page comes back.
			container.removeView(listViews.get(position));
		} 
			
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0==arg1;
		}
	}
}
