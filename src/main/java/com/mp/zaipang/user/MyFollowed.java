/*
 * Shows the user's saved items in three swipeable tabs, each with its own pull-to-refresh list,
 * server endpoint, page counter and adapter. onCreate builds the pages and starts one loading task
 * per tab; later refresh and load-more callbacks from any list are routed to the task for the tab
 * now showing. Each task fetches one page of JSON in the background, stores it in that tab's list
 * field, and on the UI thread either replaces the adapter's rows (refresh) or appends to them
 * (load more). An edit mode locks the pager on the current tab, turns on row selection in that
 * tab's adapter, and wires the delete button to remove the selected rows.
 */
package com.mp.zaipang.user;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mp.zaipang.R;
import com.mp.zaipang.adapter.CheckAdapter;
import com.mp.zaipang.adapter.MyFollowedAdapter;
import com.mp.zaipang.utils.CommonUtil;
import com.mp.zaipang.utils.DragListViewFooterGone;
import com.mp.zaipang.utils.EasyProgress;
import com.mp.zaipang.utils.JSONParser;
import com.mp.zaipang.utils.ViewPagerNoScorll;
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
 * Acts as the refresh and load-more listener for all three lists, so the callbacks at the end of
 * the class must check which tab is current to know which list fired.
 */
public class MyFollowed extends Activity  implements DragListViewFooterGone.OnRefreshLoadingMoreListener{
	private View my_followed_view1,my_followed_view2,my_followed_view3;
	private ImageView my_followed_back;
	private TextView my_followed_edit,my_followed_delete,my_followed_text1,my_followed_text2,my_followed_text3,my_followed_nodata1,my_followed_nodata2,my_followed_nodata3;
	private LinearLayout my_follow_menu_layout,my_followed_layout1,my_followed_layout2,my_followed_layout3;
	private LayoutInflater mInflater;
	private ViewPagerNoScorll my_followed_viewpager;
	private DragListViewFooterGone my_followed_listview1,my_followed_listview2,my_followed_listview3;
	
	/**
	 * Shared helpers: commonUtil shows the no-network message and jp performs the HTTP requests
	 * for all three tasks.
	 */
	private CommonUtil commonUtil;
	private EasyProgress my_followed_progress;
	private JSONParser jp;
	/**
	 * formhash is one value shared by all tabs and is overwritten by whichever task parsed a
	 * response last; the delete handlers send it with each removal. The nextpage fields start
	 * empty, so a failed first load still takes the "else" footer branch.
	 */
	private String formhash="",nextpage1="",nextpage2="",nextpage3="";
	/**
	 * One page counter per tab, changed only in the tasks' doInBackground: reset to 1 on refresh,
	 * raised by one on load more, and set back on a network failure.
	 */
	private int page1=1,page2=1,page3=1;
	/**
	 * Each of these holds only the latest fetched page, not the full tab contents; the task
	 * replaces the field with a new list before filling it, so a list already handed to an adapter
	 * is not changed from the background thread.
	 */
	private List<Map<String,String>>mapList1=new ArrayList<Map<String,String>>();
	private List<Map<String,String>>mapList2=new ArrayList<Map<String,String>>();
	private List<Map<String,String>>mapList3=new ArrayList<Map<String,String>>();
	/**
	 * These stay null until the first successful refresh of their tab; the edit handlers and
	 * load-more appends read them directly.
	 */
	private MyFollowedAdapter myFollowedAdapter1,myFollowedAdapter2;
	private CheckAdapter checkAdapter; 
	/**
	 * The three inflated tab pages, in tab order 0, 1, 2, as handed to the pager adapter.
	 */
	private List<View>viewList=new ArrayList<View>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_followed);
		// Slides this screen in from the right; the back paths use the mirrored pair so it leaves
		// to the right.
		overridePendingTransition(R.anim.right_to_center,R.anim.center_to_left);
		// Lets the Umeng push SDK record this screen as an app start.
		PushAgent.getInstance(this).onAppStart();
		initAttr();
		// All three tabs are filled at once with index 1 (refresh), so switching tabs shows data
		// without waiting for a pull.
		new GetFollowed1(1).execute();
		new GetFollowed2(1).execute();
		new GetFollowed3(1).execute();
	}
	/**
	 * Must run before any task starts, since the tasks use jp, commonUtil, the lists and the
	 * no-data views set up here.
	 */
	private void initAttr(){
		jp=new JSONParser(MyFollowed.this);
		commonUtil=new CommonUtil(MyFollowed.this);
		mInflater=LayoutInflater.from(this);
		
		my_followed_back=(ImageView) findViewById(R.id.my_followed_back);
		my_followed_delete=(TextView) findViewById(R.id.my_followed_delete);
		my_followed_edit=(TextView) findViewById(R.id.my_followed_edit);
		// The tag holds the edit state as a string: "0" means browsing, "1" means editing; the
		// click handler reads and flips it.
		my_followed_edit.setTag("0");
		my_followed_progress=(EasyProgress) findViewById(R.id.my_followed_progress);
		my_follow_menu_layout=(LinearLayout) findViewById(R.id.my_follow_menu_layout);
		my_followed_layout1=(LinearLayout) findViewById(R.id.my_followed_layout1);
		my_followed_layout2=(LinearLayout) findViewById(R.id.my_followed_layout2);
		my_followed_layout3=(LinearLayout) findViewById(R.id.my_followed_layout3);
		my_followed_text1=(TextView) findViewById(R.id.my_followed_text1);
		my_followed_text2=(TextView) findViewById(R.id.my_followed_text2);
		my_followed_text3=(TextView) findViewById(R.id.my_followed_text3);
		my_followed_view1=findViewById(R.id.my_followed_view1);
		my_followed_view2=findViewById(R.id.my_followed_view2);
		my_followed_view3=findViewById(R.id.my_followed_view3);
		my_followed_viewpager=(ViewPagerNoScorll) findViewById(R.id.my_followed_viewpager);
		
		// All three pages inflate the same layout, so their child ids repeat; each findViewById is
		// called on its own inflated root rather than on the activity to get the right list and
		// text.
		View myFollowedContent1=mInflater.inflate(R.layout.my_order_content, null);
		my_followed_listview1=(DragListViewFooterGone) myFollowedContent1.findViewById(R.id.my_order_content_listview);
		my_followed_listview1.setOnRefreshListener(this);
		my_followed_nodata1=(TextView)myFollowedContent1.findViewById(R.id.my_order_content_nodata);
		// Html.fromHtml is used so the <br /> breaks the empty-list message onto two lines.
		my_followed_nodata1.setText(Html.fromHtml("还没有收藏活动<br />收藏后将在这里呈现"));
		viewList.add(myFollowedContent1);
		
		View myFollowedContent2=mInflater.inflate(R.layout.my_order_content, null);
		my_followed_listview2=(DragListViewFooterGone) myFollowedContent2.findViewById(R.id.my_order_content_listview);
		my_followed_listview2.setOnRefreshListener(this);
		my_followed_nodata2=(TextView)myFollowedContent2.findViewById(R.id.my_order_content_nodata);
		my_followed_nodata2.setText(Html.fromHtml("还没有收藏套餐<br />收藏后将在这里呈现"));
		viewList.add(myFollowedContent2);
		
		View myFollowedContent3=mInflater.inflate(R.layout.my_order_content, null);
		my_followed_listview3=(DragListViewFooterGone) myFollowedContent3.findViewById(R.id.my_order_content_listview);
		my_followed_listview3.setOnRefreshListener(this);
		my_followed_nodata3=(TextView)myFollowedContent3.findViewById(R.id.my_order_content_nodata);
		my_followed_nodata3.setText(Html.fromHtml("还没有收藏商家<br />收藏后将在这里呈现"));
		viewList.add(myFollowedContent3);
		
		// The pager is given the prebuilt views in viewList, and the page listener keeps the tab
		// highlight in step with swipes.
		my_followed_viewpager.setAdapter(new ViewPagerAdapter(viewList));
		my_followed_viewpager.setOnPageChangeListener(new ViewPagerPageChangeListener());
		my_followed_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	// The exit animation is set after finish() so it replaces the default close
            	// transition.
            	finish();
            	overridePendingTransition(R.anim.left_to_center,R.anim.center_to_right);
            }
        });
		my_followed_edit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Entering edit mode: flips the tag, shows the delete button and stops swiping.
				// Because the tab bar is hidden and swiping is off, the current tab cannot change
				// until edit mode ends, so leaving edit mode can safely reset only the current
				// tab's adapter.
				if(my_followed_edit.getTag().toString().equals("0")){
					my_followed_edit.setTag("1");
					my_followed_edit.setText("完成");
					// The tab bar is hidden while editing.
					my_follow_menu_layout.setVisibility(View.GONE);
					my_followed_delete.setVisibility(View.VISIBLE);
					my_followed_viewpager.setScanScroll(false);
					// Each tab has its own adapter, which stays null while that tab has not loaded.
					if((my_followed_viewpager.getCurrentItem()==0?myFollowedAdapter1:my_followed_viewpager.getCurrentItem()==1?myFollowedAdapter2:checkAdapter)!=null){
						if(my_followed_viewpager.getCurrentItem()==0){
							myFollowedAdapter1.selected=true;
							myFollowedAdapter1.notifyDataSetChanged();
							// The delete listener is rebound on every entry into edit mode so that
							// it always acts on the adapter of the tab being edited.
							my_followed_delete.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View arg0) {
									// Walks from the end so that removing a row does not shift the
									// rows still to be checked. Example: with three rows where 0
									// and 2 are selected, i=2 is removed, i=1 is kept, then i=0 is
									// removed, leaving the old row 1 alone.
									for(int i=myFollowedAdapter1.mList.size()-1;i>-1;i--){
										if(myFollowedAdapter1.mList.get(i).get("select").equals("1")){
											// For each selected row, a DoFollow task is started
											// with that row's tid, the shared formhash and false,
											// and the row is dropped from the local list right
											// away without waiting for the task.
											new DoFollow(MyFollowed.this, myFollowedAdapter1.mList.get(i).get("tid"), formhash, false).execute();
											myFollowedAdapter1.mList.remove(i);
										}
									}
									// One notify after the loop redraws the list once for all
									// removals.
									myFollowedAdapter1.notifyDataSetChanged();
								}
							});
						}else if(my_followed_viewpager.getCurrentItem()==1){
							myFollowedAdapter2.selected=true;
							myFollowedAdapter2.notifyDataSetChanged();
							my_followed_delete.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View arg0) {
									for(int i=myFollowedAdapter2.mList.size()-1;i>-1;i--){
										if(myFollowedAdapter2.mList.get(i).get("select").equals("1")){
											new DoFollow(MyFollowed.this, myFollowedAdapter2.mList.get(i).get("tid"), formhash, false).execute();
											myFollowedAdapter2.mList.remove(i);
										}
									}
									myFollowedAdapter2.notifyDataSetChanged();
								}
							});
						}else if(my_followed_viewpager.getCurrentItem()==2){
							// The shop tab uses CheckAdapter, whose selection switch is named
							// selectState rather than selected.
							checkAdapter.selectState=true;
							checkAdapter.notifyDataSetChanged();
							my_followed_delete.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View arg0) {
									for(int i=checkAdapter.mList.size()-1;i>-1;i--){
										if(checkAdapter.mList.get(i).get("select").equals("1")){
											new DoFollow(MyFollowed.this, checkAdapter.mList.get(i).get("tid"), formhash, false).execute();
											checkAdapter.mList.remove(i);
										}
									}
									checkAdapter.notifyDataSetChanged();
								}
							});
						}
					}
				}else{
					// Leaving edit mode restores the tab bar and swiping and hides the delete
					// button; the delete listener stays bound but the button cannot be reached
					// while hidden.
					my_followed_edit.setTag("0");
					my_followed_edit.setText("编辑");
					my_follow_menu_layout.setVisibility(View.VISIBLE);
					my_followed_delete.setVisibility(View.GONE);
					my_followed_viewpager.setScanScroll(true);
					// Same null check as on entry: a tab whose first load never succeeded has no
					// adapter to reset.
					if((my_followed_viewpager.getCurrentItem()==0?myFollowedAdapter1:my_followed_viewpager.getCurrentItem()==1?myFollowedAdapter2:checkAdapter)!=null){
						if(my_followed_viewpager.getCurrentItem()==0){
							myFollowedAdapter1.selected=false;
							myFollowedAdapter1.notifyDataSetChanged();
						}else if(my_followed_viewpager.getCurrentItem()==1){
							myFollowedAdapter2.selected=false;
							myFollowedAdapter2.notifyDataSetChanged();
						}else if(my_followed_viewpager.getCurrentItem()==2){
							checkAdapter.selectState=false;
							checkAdapter.notifyDataSetChanged();
						}
					}
				}
			}
		});
		
		
		my_followed_layout1.setOnClickListener(new DoClick());
		my_followed_layout2.setOnClickListener(new DoClick());
		my_followed_layout3.setOnClickListener(new DoClick());
	}
	
	/**
	 * One listener class shared by the three tab headers; it only moves the pager, and the
	 * page-change listener then updates the highlight.
	 */
	class DoClick implements OnClickListener{
		@Override
		public void onClick(View v) {
			switch(v.getId()){
				case R.id.my_followed_layout1:
					my_followed_viewpager.setCurrentItem(0);
					break;
				case R.id.my_followed_layout2:
					my_followed_viewpager.setCurrentItem(1);
					break;
				case R.id.my_followed_layout3:
					my_followed_viewpager.setCurrentItem(2);
					break;
			}
		}
    }
	/**
	 * Highlights one tab header in orange with its underline view shown and greys the other two;
	 * index 0 to 2 match the pager pages.
	 */
	private void select(int index){
    	switch(index){
    		case 0:
    			my_followed_text1.setTextColor(getResources().getColor(R.color.orange));
    			my_followed_text2.setTextColor(Color.parseColor("#666666"));
    			my_followed_text3.setTextColor(Color.parseColor("#666666"));
    			my_followed_view1.setVisibility(View.VISIBLE);
    			my_followed_view2.setVisibility(View.GONE);
    			my_followed_view3.setVisibility(View.GONE);
    			break;
    		case 1:
    			my_followed_text1.setTextColor(Color.parseColor("#666666"));
    			my_followed_text2.setTextColor(getResources().getColor(R.color.orange));
    			my_followed_text3.setTextColor(Color.parseColor("#666666"));
    			my_followed_view1.setVisibility(View.GONE);
    			my_followed_view2.setVisibility(View.VISIBLE);
    			my_followed_view3.setVisibility(View.GONE);
    			break;
    		case 2:
    			my_followed_text1.setTextColor(Color.parseColor("#666666"));
    			my_followed_text2.setTextColor(Color.parseColor("#666666"));
    			my_followed_text3.setTextColor(getResources().getColor(R.color.orange));
    			my_followed_view1.setVisibility(View.GONE);
    			my_followed_view2.setVisibility(View.GONE);
    			my_followed_view3.setVisibility(View.VISIBLE);
    			break;
    		// Case 3 greys all three headers and hides all underlines; the three-page pager itself
    		// only reports 0 to 2.
    		case 3:
    			my_followed_text1.setTextColor(Color.parseColor("#666666"));
    			my_followed_text2.setTextColor(Color.parseColor("#666666"));
    			my_followed_text3.setTextColor(Color.parseColor("#666666"));
    			my_followed_view1.setVisibility(View.GONE);
    			my_followed_view2.setVisibility(View.GONE);
    			my_followed_view3.setVisibility(View.GONE);
    			break;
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
        public void onPageSelected(int arg0) {
        	select(arg0);
        }
    }
	/**
	 * A pager adapter over views that already exist, so pages are attached and detached, never
	 * inflated here.
	 */
	class ViewPagerAdapter extends PagerAdapter {  
        private List<View> mlist = null;  
        /**
         * A null list is replaced by an empty one so getCount() returns 0 instead of failing.
         */
        public ViewPagerAdapter(List<View> list) {  
            if (list == null ) {  
                mlist = new ArrayList<View>();  
            }else{
               mlist = list;   
            }
        }  
        @Override  
        public int getCount() {  
            return mlist.size();  
        }  
  
        @Override  
        public Object instantiateItem(ViewGroup container, int position) {  
           // The view itself is returned as the page key, which isViewFromObject compares by
           // identity.
           container.addView(mlist.get(position));
           return mlist.get(position);
        }  
          
        @Override  
        public void destroyItem(ViewGroup container, int position, Object object) {  
        	container.removeView(mlist.get(position));  
        }  
  
        @Override  
        public boolean isViewFromObject(View arg0, Object arg1) {  
            return arg0==arg1;  
        }  
    }
	/**
	 * The back key uses the same slide-out pair as the on-screen back button, so both exits look
	 * alike.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center,R.anim.center_to_right);//左入右出
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Hides the loading indicator if a task never got to hide it before the screen closed.
		if (my_followed_progress != null
				&& my_followed_progress.getVisibility() == View.VISIBLE) {
			my_followed_progress.setVisibility(View.GONE);
		}
	}
	/**
	 * Loads tab 0. index 1 means refresh from page 1; any other value means load the next page.
	 * The task chooses the page in the background and applies the result to the UI in
	 * onPostExecute.
	 */
	class GetFollowed1 extends AsyncTask<String, String, String> {
		private int index;
		/**
		 * Per-task flag set false when the request returns no JSON; onPostExecute branches on it.
		 */
		private boolean Net=true;
		public GetFollowed1(int index) {
			this.index = index;
		}      
		@Override
		protected String doInBackground(String... args) {
			// The page before this request is kept so it can be restored if the request fails.
			int before = page1;
			if (index == 1) {
				page1 = 1;
			} else {
				page1 += 1;
			}
			// A new list is made for this run instead of clearing the old one, since on first load
			// the adapter holds the old list object.
			mapList1 = new ArrayList<Map<String, String>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP
					+ "home.php?mod=space&do=threadpromotionlike&from=space&appflag=1&page="
					+ page1;
			// params is empty; everything the request needs, including the page number, is in the
			// GET query string.
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			if (json == null) {
				Net = false;
				// Go back to the page shown before, so the next attempt asks for the same page
				// again. For example, if page 2 fails, page1 goes back to 1 and the retry asks for
				// 2 again; a failed refresh keeps the page of the rows still shown.
				page1 = before;
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					// Each response refreshes the shared formhash and this tab's nextpage flag
					// before the rows are read.
					formhash = data.getString("formhash");
					nextpage1 = data.getString("nextpage");
					JSONArray list = data.getJSONArray("list");
					for (int i = 0; i < list.length(); i++) {
						JSONObject c = list.getJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();
						map.put("tid", c.getString("tid"));
						map.put("subject", c.getString("subject"));
						map.put("special", c.getString("special"));
						map.put("extprice", c.getString("extprice"));
						map.put("extpricediscount",c.getString("extpricediscount"));
						map.put("shopname", c.getString("shopname"));
						// The image value is prefixed with the server base so the adapter gets a
						// full address.
						map.put("image", CommonUtil.SERVER_IP+c.getString("image"));
						// Every row starts unselected; edit mode toggles this "select" value to
						// "1" for rows marked for deletion.
						map.put("select", "0");
						mapList1.add(map);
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
			// Whichever of the three startup tasks finishes first hides the shared progress
			// indicator.
			if(my_followed_progress.getVisibility()==View.VISIBLE){
				my_followed_progress.setVisibility(View.GONE);
			}
			if (Net) {
				// Refresh path: the empty-state text follows the row count, the adapter is created
				// on first use or has its list swapped, and the pull header is ended.
				if (index == 1) {
					if (mapList1.size() == 0) {
						my_followed_nodata1.setVisibility(View.VISIBLE);
					} else {
						my_followed_nodata1.setVisibility(View.GONE);
					}
					if (myFollowedAdapter1 == null) {
						myFollowedAdapter1 = new MyFollowedAdapter(
								MyFollowed.this, mapList1);
						my_followed_listview1
								.setAdapter(myFollowedAdapter1);
					} else {
						// Swapping in the new list discards rows from earlier pages, so a refresh
						// shows page 1 only.
						myFollowedAdapter1.mList = mapList1;
						myFollowedAdapter1.notifyDataSetChanged();
					}
					my_followed_listview1.onRefreshComplete();
				} else {
					// Load-more path: the new page is appended to the adapter's existing rows;
					// this assumes a refresh has already created the adapter.
					myFollowedAdapter1.mList.addAll(mapList1);
					myFollowedAdapter1.notifyDataSetChanged();
				}
				// The list footer is given the result from nextpage1 on success and on failure
				// alike; on failure the value from the last good response is used.
				if (nextpage1.equals("1")) {
					my_followed_listview1.onLoadMoreComplete(false);
				} else {
					my_followed_listview1.onLoadMoreComplete(true);
				}
			} else {
				// On failure only a refresh has a pull header to end; load more just updates the
				// footer, then the no-network message is shown.
				if (index == 1) {
					my_followed_listview1.onRefreshComplete();
				}
				if (nextpage1.equals("1")) {
					my_followed_listview1.onLoadMoreComplete(false);
				} else {
					my_followed_listview1.onLoadMoreComplete(true);
				}
				commonUtil.nonet();
			}
		}
	}
	/**
	 * Same flow as GetFollowed1 for tab 1, using its own endpoint, page2, nextpage2, mapList2 and
	 * myFollowedAdapter2; the rows have the same fields.
	 */
	class GetFollowed2 extends AsyncTask<String, String, String> {
		private int index;
		private boolean Net=true;
		public GetFollowed2(int index) {
			this.index = index;
		}      
		@Override
		protected String doInBackground(String... args) {
			int before = page2;
			if (index == 1) {
				page2 = 1;
			} else {
				page2 += 1;
			}
			mapList2 = new ArrayList<Map<String, String>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP
					+ "home.php?mod=space&do=threadcommoditylike&from=space&appflag=1&page="
					+ page2;
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			if (json == null) {
				Net = false;
				// Restores the earlier page so a retry asks for the same page again.
				page2 = before;
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					formhash = data.getString("formhash");
					nextpage2 = data.getString("nextpage");
					JSONArray list = data.getJSONArray("list");
					for (int i = 0; i < list.length(); i++) {
						JSONObject c = list.getJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();
						map.put("tid", c.getString("tid"));
						map.put("subject", c.getString("subject"));
						map.put("special", c.getString("special"));
						map.put("extprice", c.getString("extprice"));
						map.put("extpricediscount",c.getString("extpricediscount"));
						map.put("shopname", c.getString("shopname"));
						map.put("image", CommonUtil.SERVER_IP+c.getString("image"));
						map.put("select", "0");
						mapList2.add(map);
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
			if(my_followed_progress.getVisibility()==View.VISIBLE){
				my_followed_progress.setVisibility(View.GONE);
			}
			if (Net) {
				if (index == 1) {
					if (mapList2.size() == 0) {
						my_followed_nodata2.setVisibility(View.VISIBLE);
					} else {
						my_followed_nodata2.setVisibility(View.GONE);
					}
					if (myFollowedAdapter2 == null) {
						myFollowedAdapter2 = new MyFollowedAdapter(
								MyFollowed.this, mapList2);
						my_followed_listview2
								.setAdapter(myFollowedAdapter2);
					} else {
						myFollowedAdapter2.mList = mapList2;
						myFollowedAdapter2.notifyDataSetChanged();
					}
					my_followed_listview2.onRefreshComplete();
				} else {
					myFollowedAdapter2.mList.addAll(mapList2);
					myFollowedAdapter2.notifyDataSetChanged();
				}
				if (nextpage2.equals("1")) {
					my_followed_listview2.onLoadMoreComplete(false);
				} else {
					my_followed_listview2.onLoadMoreComplete(true);
				}
			} else {
				if (index == 1) {
					my_followed_listview2.onRefreshComplete();
				}
				if (nextpage2.equals("1")) {
					my_followed_listview2.onLoadMoreComplete(false);
				} else {
					my_followed_listview2.onLoadMoreComplete(true);
				}
				commonUtil.nonet();
			}
		}
	}
	/**
	 * Same flow for tab 2, but its rows carry shop fields and are shown by CheckAdapter instead of
	 * MyFollowedAdapter.
	 */
	class GetFollowed3 extends AsyncTask<String, String, String> {
		private int index;
		private boolean Net=true;
		public GetFollowed3(int index) {
			this.index = index;
		}      
		@Override
		protected String doInBackground(String... args) {
			int before = page3;
			if (index == 1) {
				page3 = 1;
			} else {
				page3 += 1;
			}
			mapList3 = new ArrayList<Map<String, String>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP
					+ "home.php?mod=space&do=threadshoplike&from=space&appflag=1&page="
					+ page3;
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			if (json == null) {
				Net = false;
				page3 = before;
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					formhash = data.getString("formhash");
					nextpage3 = data.getString("nextpage");
					JSONArray list = data.getJSONArray("list");
					for (int i = 0; i < list.length(); i++) {
						JSONObject c = list.getJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();
						map.put("tid", c.getString("tid"));
						map.put("subject", c.getString("subject"));
						map.put("shopconsumepercapita", c.getString("shopconsumepercapita"));
						map.put("shopaddress", c.getString("shopaddress"));
						map.put("image", CommonUtil.SERVER_IP+c.getString("image"));
						map.put("shopdiscount", c.getString("shopdiscount"));
						// Each shop row has a nested fullreduction object whose status, full and
						// reduction values are copied flat into the row map.
						JSONObject fullreduction = c.getJSONObject("fullreduction");
						map.put("status", fullreduction.getString("status"));
						map.put("full", fullreduction.getString("full"));
						map.put("reduction", fullreduction.getString("reduction"));
						map.put("select", "0");
						mapList3.add(map);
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
			if(my_followed_progress.getVisibility()==View.VISIBLE){
				my_followed_progress.setVisibility(View.GONE);
			}
			if (Net) {
				if (index == 1) {
					if (mapList3.size() == 0) {
						my_followed_nodata3.setVisibility(View.VISIBLE);
					} else {
						my_followed_nodata3.setVisibility(View.GONE);
					}
					if (checkAdapter == null) {
						checkAdapter = new CheckAdapter(
								MyFollowed.this, mapList3);
						my_followed_listview3.setAdapter(checkAdapter);
						// buyState is set only when the adapter is first made; later refreshes
						// reuse that adapter and keep the setting.
						checkAdapter.buyState=true;
					} else {
						checkAdapter.mList = mapList3;
						checkAdapter.notifyDataSetChanged();
					}
					my_followed_listview3.onRefreshComplete();
				} else {
					// Appends the next page to the shop list; as in the other tabs, this needs a
					// prior successful refresh.
					checkAdapter.mList.addAll(mapList3);
					checkAdapter.notifyDataSetChanged();
				}
				if (nextpage3.equals("1")) {
					my_followed_listview3.onLoadMoreComplete(false);
				} else {
					my_followed_listview3.onLoadMoreComplete(true);
				}
			} else {
				if (index == 1) {
					my_followed_listview3.onRefreshComplete();
				}
				if (nextpage3.equals("1")) {
					my_followed_listview3.onLoadMoreComplete(false);
				} else {
					my_followed_listview3.onLoadMoreComplete(true);
				}
				commonUtil.nonet();
			}
		}
	}
	/**
	 * Any list's pull reaches this method, so the current pager item picks which tab reloads from
	 * page 1; in normal use only the visible list can be pulled.
	 */
	@Override
	public void onRefresh() {
		switch (my_followed_viewpager.getCurrentItem()) {
		case 0:
			new GetFollowed1(1).execute();
			break;
		case 1:
			new GetFollowed2(1).execute();
			break;
		case 2:
			new GetFollowed3(1).execute();
			break;
		}
	}
	/**
	 * Passes index 2 so the chosen task moves to the next page and appends instead of replacing.
	 */
	@Override
	public void onLoadMore() {
		switch (my_followed_viewpager.getCurrentItem()) {
		case 0:
			new GetFollowed1(2).execute();
			break;
		case 1:
			new GetFollowed2(2).execute();
			break;
		case 2:
			new GetFollowed3(2).execute();
			break;
		}
	}
	/**
	 * onResume and onPause are paired so Umeng analytics can measure time spent on this screen.
	 */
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
