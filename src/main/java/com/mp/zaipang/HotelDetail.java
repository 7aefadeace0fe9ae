/*
 * Shows one hotel-room deal: it takes a thread id from the launching intent (or
 * MyApplication.PushTid), fetches the thread's detail JSON on a background AsyncTask, and fills a
 * list header with prices, shop details, a service list and an image pager. The task writes the
 * parsed values into shared string fields; initHeaderData reads them once, guarded by firstLoad,
 * and the list's adapter is then set. Pull-to-refresh and load-more run the same task with index
 * 2, which advances page and appends rows; loadingState and nextpage stop overlapping or extra
 * requests. When the intent carries a type, getStandardDate computes a countdown that a Handler
 * runnable ticks every second until onDestroy removes it. The buy button goes to payment only when
 * the saved card status is "1"; otherwise it offers to bind a card.
 */
package com.mp.zaipang;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.zaipang.adapter.PromotionDetailAdapter;
import com.mp.zaipang.imageloader.ImageLoader;
import com.mp.zaipang.user.MyCardNo;
import com.mp.zaipang.utils.CommonUtil;
import com.mp.zaipang.utils.EasyProgress;
import com.mp.zaipang.utils.JSONParser;
import com.mp.zaipang.utils.MyApplication;
import com.mp.zaipang.utils.PromotionDetailListView2;
import com.mp.zaipang.utils.PromotionDetailListView2.OnRefreshLoadingMoreListener;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the list's pull-to-refresh and load-more callbacks, registered in initAttr.
 */
public class HotelDetail extends Activity implements OnRefreshLoadingMoreListener{

	private View promotion_detail_view;
	private ImageView promotion_detail_back,promotion_detail_title_image,promotion_detail_share
	,promotion_detail_follow;
	private TextView promotion_detail_title,promotion_detail_buy,phd_title,phd_shop_title,pdh_oldprice
	,phd_shop_addr,phd_shop_phone,pdh_intro_numbers,pdh_item_surplus,pdh_nowbuy_time
	,pdh_price,pdh_see_detail,pdh_ful_duc,pdh_nowbuy_text;
	private ImageView pdh_image;
	private LayoutInflater mInflater;
	private ImageLoader imageLoader;
	private CommonUtil commonUtil;
	private PromotionDetailAdapter promotionDetailAdapter;
	/**
	 * Rows for the detail list; each task run replaces it with a fresh list, which onPostExecute
	 * either wraps in a new adapter on a first load or appends to the existing adapter.
	 */
	private List<Map<String, String>> mapList = new ArrayList<Map<String, String>>();
	private List<Map<String, String>> tabList = new ArrayList<Map<String, String>>();
	private JSONParser jp;
	private LinearLayout pdh_intro_layout,pdh_content_layout,pdh_intro_numbers_layout
	,pdh_notice;
	private RelativeLayout pdh_shop_name_layout,pdh_menu_layout
					,pdh_shop_addr_layout,pdh_shop_phone_layout,promotion_detail_kefu;
	private PromotionDetailListView2 promotion_detail_listview;
	private EasyProgress promotion_detail_progress;
	/**
	 * Response values written by GetPromotionDetail.doInBackground and read by initHeaderData and
	 * the click listeners; they start empty so the string comparisons do not run on null before a
	 * load.
	 */
	private String tid = "",formhash = "",nextpage = "",subject="",image = ""
			,shoptid = "",shopname = "",extprice = "",shopaddress = "",longitude = ""
			,extpricediscount = "",imagedesc = "",widthdesc = "",latitude = "",shoptelephone = ""
			,webviewurl = "",isliked = "",headerEndtime = "",fullStatus = "",fullFull = ""
			,fullReduction = "",countleft = "",cardsegmentlimitpermit = "",cardsegmentStatus = ""
			,cardsegmentMessage = "";
	/**
	 * page is the last page requested from the server; width is the screen width less 20 dp.
	 */
	private int page = 1,width=0;
	/**
	 * Set to "1" when the launching intent carries a type extra; a non-empty value turns on the
	 * countdown views and timer.
	 */
	private String ptype = "";
	private JSONArray roomservicelist;
	/**
	 * Full image URLs for the header pager: one page each and, with more than one image, one
	 * indicator dot each.
	 */
	private String[] imageStr;
	private ViewPager viewPager;
	private LinearLayout promotion_detail_header_point_group;
	private List<View> imageViewList;
	/**
	 * Makes initHeaderData act only once, so a repeated first load does not add a second set of
	 * pages and dots or start a second countdown.
	 */
	private boolean firstLoad = true;
	private AlertDialog cardDialog, phoneDialog;
	private TextView delete_dialog_cancel1, delete_dialog_ok1, 
	delete_dialog_cancel, delete_dialog_ok,delete_dialog_text1,delete_dialog_text;
	/**
	 * Remaining hours, minutes and seconds and their two-digit strings; getStandardDate sets them
	 * and the runnable counts them down.
	 */
	private long timeLong[] = new long[3];
	private String timeStr[] = new String[3];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.promotion_detail);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		PushAgent.getInstance(this).onAppStart();
		initAttr();
		// Index 1 is the first load; its result builds the header and creates the adapter.
		new GetPromotionDetail(1).execute();
	}

	private void initAttr(){
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		imageLoader = ImageLoader.getInstance();
		mInflater = LayoutInflater.from(this);
		DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        width = dm.widthPixels - CommonUtil.dip2px(this, 20);
        
		// A launch without a tid extra falls back to MyApplication.PushTid, and a user with no
		// saved uid is also sent to Welcome; this activity still goes on to load.
		tid = getIntent().getStringExtra("tid");
		if(tid == null){
			tid = MyApplication.PushTid;
			SharedPreferences sp = getSharedPreferences("userinfo", 
					Context.MODE_PRIVATE);
			if(sp.getString("uid", "").equals("")){
				Intent intent = new Intent(HotelDetail.this,Welcome.class);
				startActivity(intent);
			}
		}
		// Must run before initHeader, which reads ptype to decide whether to show the countdown
		// views.
		if(getIntent().getStringExtra("type") != null){
			headerEndtime = getIntent().getStringExtra("endtime");
			ptype = "1";
		}
		
		promotion_detail_back = (ImageView) findViewById(R.id.promotion_detail_back);
		promotion_detail_title_image = (ImageView) findViewById(R.id.promotion_detail_title_image);
		promotion_detail_title = (TextView) findViewById(R.id.promotion_detail_title);
		promotion_detail_share = (ImageView) findViewById(R.id.promotion_detail_share);
		promotion_detail_follow = (ImageView) findViewById(R.id.promotion_detail_follow);
		promotion_detail_view = findViewById(R.id.promotion_detail_view);
		promotion_detail_listview = (PromotionDetailListView2) findViewById(R.id.promotion_detail_listview);
		promotion_detail_listview.setOnRefreshListener(this);
		promotion_detail_progress = (EasyProgress) findViewById(R.id.promotion_detail_progress);
		promotion_detail_kefu =  (RelativeLayout) findViewById(R.id.promotion_detail_kefu);
		promotion_detail_buy =  (TextView) findViewById(R.id.promotion_detail_buy);
		
	     
		// The header goes onto the list here; the adapter is set only later, in onPostExecute.
		initHeader();
		
		promotion_detail_back.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
			    finish();
			    overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
		
	}
	
	private void initHeader(){
		View promotion_detail_header_view = mInflater.inflate(R.layout.promotion_detail_header, null);
		pdh_nowbuy_time = (TextView) promotion_detail_header_view
				.findViewById(R.id.pdh_nowbuy_time);
		pdh_nowbuy_text = (TextView) promotion_detail_header_view
				.findViewById(R.id.pdh_nowbuy_text);
		phd_title = (TextView) promotion_detail_header_view
				.findViewById(R.id.phd_title);
		pdh_price = (TextView) promotion_detail_header_view
				.findViewById(R.id.pdh_price);
		pdh_oldprice = (TextView) promotion_detail_header_view
				.findViewById(R.id.pdh_oldprice);
		pdh_see_detail = (TextView) promotion_detail_header_view
				.findViewById(R.id.pdh_see_detail);
		phd_shop_title = (TextView) promotion_detail_header_view
				.findViewById(R.id.phd_shop_title);
		phd_shop_addr = (TextView) promotion_detail_header_view
				.findViewById(R.id.phd_shop_addr);
		phd_shop_phone = (TextView) promotion_detail_header_view
				.findViewById(R.id.phd_shop_phone);
		pdh_intro_layout = (LinearLayout) promotion_detail_header_view.findViewById(R.id.pdh_intro_layout);
		pdh_shop_name_layout = (RelativeLayout) promotion_detail_header_view
				.findViewById(R.id.pdh_shop_name_layout);
		pdh_shop_addr_layout = (RelativeLayout) promotion_detail_header_view
				.findViewById(R.id.pdh_shop_addr_layout);
		pdh_shop_phone_layout = (RelativeLayout) promotion_detail_header_view
				.findViewById(R.id.pdh_shop_phone_layout);
		pdh_image = (ImageView) promotion_detail_header_view
				.findViewById(R.id.pdh_image);
		pdh_content_layout = (LinearLayout) promotion_detail_header_view.findViewById(R.id.pdh_content_layout);
		pdh_notice = (LinearLayout) promotion_detail_header_view.findViewById(R.id.pdh_notice);
		pdh_menu_layout = (RelativeLayout) promotion_detail_header_view.findViewById(R.id.pdh_menu_layout);
		pdh_ful_duc = (TextView) promotion_detail_header_view.findViewById(R.id.pdh_ful_duc);
		pdh_intro_numbers_layout = (LinearLayout) promotion_detail_header_view.findViewById(R.id.pdh_intro_numbers_layout);
		pdh_intro_numbers = (TextView) promotion_detail_header_view.findViewById(R.id.pdh_intro_numbers);
		pdh_item_surplus = (TextView) promotion_detail_header_view
				.findViewById(R.id.pdh_item_surplus);
		pdh_item_surplus.setVisibility(View.GONE);
		// Countdown views appear only for intents that carried a type; the timer itself starts in
		// initHeaderData.
		if(!ptype.equals("")){
			
			pdh_nowbuy_time.setVisibility(View.VISIBLE);
			pdh_nowbuy_text.setVisibility(View.VISIBLE);
		}
		
		View pdh_see_view = promotion_detail_header_view.findViewById(R.id.pdh_see_view);
		View pdh_content_view = promotion_detail_header_view.findViewById(R.id.pdh_content_view);
		// These parts are hidden here and initHeaderData does not show them again.
		pdh_see_view.setVisibility(View.GONE);
		pdh_see_detail.setVisibility(View.GONE);
		pdh_intro_layout.setVisibility(View.GONE);
		pdh_content_layout.setVisibility(View.GONE);
		pdh_content_view.setVisibility(View.GONE);
		promotion_detail_listview.addHeaderView(promotion_detail_header_view);
	}
	
	/**
	 * Fills the header from the fields parsed by GetPromotionDetail; onPostExecute calls it only
	 * after a successful first load, so roomservicelist and imageStr are set by then.
	 */
	private void initHeaderData(){
		
		if(firstLoad){
			firstLoad = false;
			// Example: status "1", full "100" and reduction "20" show 满 100元 减 20元.
			if(fullStatus.equals("1")){
				pdh_ful_duc.setVisibility(View.VISIBLE);
				pdh_ful_duc.setText("满 " + fullFull + "元 减 " + fullReduction + "元");
			}else{
				pdh_ful_duc.setVisibility(View.GONE);
			}
			
			// getStandardDate fills timeStr, shown at once here; the runnable posted one second
			// later keeps it ticking.
			if(!ptype.equals("")){
				
				getStandardDate(headerEndtime);
				pdh_nowbuy_time.setText("距离结束时间：" + timeStr[0] + "时" 
				+ timeStr[1]
						+ "分" + timeStr[2] + "秒");
				timehandler.postDelayed(runnable, 1000);
			}
			pdh_price.setText("现价 ￥" + extpricediscount);
			// The old price is hidden when it is zero, empty or equal to the current price;
			// otherwise it is struck through, e.g. extprice "299.00" against "199.00" shows
			// ￥299.00元 crossed out.
			if(extprice.equals("0.00") || extprice.equals("") || extprice.equals("0") 
					|| extprice.equals(extpricediscount)){
				pdh_oldprice.setVisibility(View.GONE);
			}else{
				pdh_oldprice.setText("￥" + extprice + "元");
				pdh_oldprice.getPaint().setFlags(
						Paint.STRIKE_THRU_TEXT_FLAG);
			}
			// widthdesc "0" means there is no menu image, so the whole menu row is hidden.
			if(widthdesc.equals("0")){
				pdh_menu_layout.setVisibility(View.GONE);
			}else{
				pdh_image.setImageResource(R.drawable.empty_photo);
				imageLoader.loadImage(imagedesc,pdh_image, true);
			}
			pdh_see_detail.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(HotelDetail.this, Browser.class);
					intent.putExtra("url", webviewurl);
					intent.putExtra("title", subject);
					startActivity(intent);
				}
				
			});
			
			phd_shop_title.setText(shopname);
			phd_shop_addr.setText(shopaddress);
			phd_title.setText(subject);
			promotion_detail_title.setText(subject);
			phd_shop_phone.setText(shoptelephone);
			// Each service adds a title line and a grey centred description line. An entry without
			// svtitle adds nothing, while one without svdesc adds its title but no description.
			if(roomservicelist.length() == 0){
				pdh_notice.setVisibility(View.GONE);
			}else{
				pdh_notice.removeAllViews();
				for(int i=0;i<roomservicelist.length();i++){
					try {
						JSONObject jsonData  = roomservicelist.getJSONObject(i);
					
						TextView item_name = (TextView) mInflater.inflate(R.layout.promotion_detail_content_item, null);
						item_name.setText("- " + jsonData.getString("svtitle") + " -");
						pdh_notice.addView(item_name);
						
						TextView item_intro = (TextView) mInflater.inflate(R.layout.promotion_detail_intro_item, null);
						item_intro.setTextColor(Color.parseColor("#888888"));
						item_intro.setGravity(Gravity.CENTER);
						item_intro.setText(jsonData.getString("svdesc"));
						pdh_notice.addView(item_intro);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			
			pdh_shop_name_layout.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(HotelDetail.this, CheckDetail.class);
					intent.putExtra("tid", shoptid);
					startActivity(intent);
				}
				
			});
			pdh_shop_addr_layout.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View arg0) {
					Intent it = new Intent(HotelDetail.this, MyMap.class);
					it.putExtra("geoLat", latitude);
					it.putExtra("geoLng", longitude);
					it.putExtra("name", shopname);
					startActivity(it);
				}
			});
			pdh_shop_phone_layout.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View arg0) {
					showPhone();
				}
				
			});
			
			promotion_detail_kefu.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View arg0) {
					showPhone();
				}
				
			});
			// A card-segment limit that has a message shows it; when no limit applies, permit is
			// forced to "1" so the buy button below is not greyed out.
			if(cardsegmentStatus.equals("1") && !cardsegmentMessage.equals("")){
				pdh_intro_numbers_layout.setVisibility(View.VISIBLE);
				pdh_intro_numbers.setText(cardsegmentMessage);
			}else{
				cardsegmentlimitpermit = "1";
			}
			// The button is greyed and disabled only when a card is bound (status "1") and the
			// limit does not permit it; with no card it stays enabled so a click can offer
			// binding.
			SharedPreferences sharedPreferences = getSharedPreferences("cardstatus", 
					Context.MODE_PRIVATE);
			String cardstatus = sharedPreferences.getString("status", "0");
			if(cardstatus.equals("1")){
				if(cardsegmentlimitpermit.equals("1")){
					promotion_detail_buy.setEnabled(true);	
					promotion_detail_buy.setBackgroundColor(getResources().
							getColor(R.color.orange));
				}else{
					promotion_detail_buy.setEnabled(false);	
					promotion_detail_buy.setBackgroundColor(getResources().
							getColor(R.color.bg_buy_gray));
				}
			}else{
				promotion_detail_buy.setEnabled(true);	
				promotion_detail_buy.setBackgroundColor(getResources().
						getColor(R.color.orange));
			}
			
			promotion_detail_buy.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View arg0) {
					// Card status is read again at click time, so a card bound in MyCardNo after
					// the page loaded leads straight to PayOrder.
					SharedPreferences sharedPreferences = getSharedPreferences("cardstatus", 
							Context.MODE_PRIVATE);
					String cardstatus = sharedPreferences.getString("status", "0");
					if(cardstatus.equals("1")){
						Intent intent = new Intent(HotelDetail.this,PayOrder.class);
						intent.putExtra("tid", tid);
						startActivity(intent);
					}else{
						showCardDialog();
					}
				}
				
			});
			
			promotion_detail_share.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View arg0) {
					// Shares the shop name, a line with the original price and subject, the main
					// image and the thread URL for this tid.
					new SharePopup(HotelDetail.this, shopname, 
							"仅售" + extprice + "元！" + subject, image, 
							CommonUtil.SERVER_IP + "forum.php?mod=viewthread&tid=" + tid
							);
				}
				
			});
			
			// Hands the title-bar widgets, like state, tid and formhash to the list view, whose
			// header image, pager and dot container are used below.
			promotion_detail_listview.SetData(promotion_detail_title_image,
					promotion_detail_title, promotion_detail_back,promotion_detail_follow,
					promotion_detail_share,promotion_detail_view,isliked,tid,formhash);
			imageLoader.loadImage(image,promotion_detail_listview.getHeaderView(),true);
			promotion_detail_listview.getHeaderView().setScaleType(ScaleType.CENTER_CROP);
			
			viewPager = promotion_detail_listview.getViewPager();
			promotion_detail_header_point_group = promotion_detail_listview.getPointLayout();
			imageViewList = new ArrayList<View>();
			// One pager page per image; tapping a page opens the image browser at that index.
			for(int i=0;i<imageStr.length;i++){
				View view = mInflater.inflate(R.layout.image, null);
				ImageView imageView = (ImageView) view.findViewById(R.id.image_view);
				imageView.setImageResource(R.drawable.empty_photo);
				imageView.setTag(imageStr[i]);
				imageLoader.loadImage(imageStr[i], imageView, true);								
				final int index = i;
				imageView.setOnClickListener(new OnClickListener(){
					
					@Override
					public void onClick(View arg0) {
						commonUtil.imageBrower(index, imageStr);
					}
				});
				imageViewList.add(view);
				// Dots are added only when there is more than one image, with the first
				// highlighted, so a single image shows no indicator.
				if(imageStr.length > 1){
					LinearLayout point_view = (LinearLayout) mInflater.inflate(R.layout.point, null);
					if(i == 0){
						((ImageView)point_view.getChildAt(0)).setImageResource(R.drawable.bg_white_radius90);
					}else{
						((ImageView)point_view.getChildAt(0)).setImageResource(R.drawable.bg_white80_radius90);
					}
					promotion_detail_header_point_group.addView(point_view);
				}
			}
			final MyAdpater myAdapter = new MyAdpater(imageViewList);
			viewPager.setAdapter(myAdapter);
			viewPager.setOnPageChangeListener(new OnPageChangeListener(){

				@Override
				public void onPageScrollStateChanged(int arg0) {
					
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
					
				}

				@Override
				public void onPageSelected(int arg0) {
					// Highlights the dot at the selected position and dims the rest; with one page
					// there are no dots to update.
					if(imageViewList.size() > 1){
						for(int i=0;i<promotion_detail_header_point_group.getChildCount();i++){
							ImageView image = (ImageView) 
									((LinearLayout)promotion_detail_header_point_group.getChildAt(i)).getChildAt(0);
							if(i == arg0){
								image.setImageResource(R.drawable.bg_white_radius90);
							}else{
								image.setImageResource(R.drawable.bg_white80_radius90);
							}
						}
					}
				}
				
			});
			
		}
	}
	
	/**
	 * The dialog and its views are built once and reused, later calls only show it again.
	 * Listeners are set on each call, on the same views, replacing the earlier ones.
	 */
	private void showCardDialog() {
		 if(cardDialog==null){  
	            View view = LayoutInflater.from(HotelDetail.this).inflate(R.layout.delete_dialog, null);
	            this.delete_dialog_cancel1 = (TextView) view.findViewById(R.id.delete_dialog_cancel);
	            delete_dialog_text1 = (TextView) view.findViewById(R.id.delete_dialog_text);
	            delete_dialog_text1.setText("你还没有绑定一卡通，是否去绑定？");
	            delete_dialog_cancel1.setText("否");
	            this.delete_dialog_ok1 = (TextView) view.findViewById(R.id.delete_dialog_ok);
	            delete_dialog_ok1.setText("去绑定");

	            cardDialog = commonUtil.createAlertDialog(view, true);
	        }else{
	        	cardDialog.show();
	        }
		 delete_dialog_cancel1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					cardDialog.dismiss();
				}
			});
			delete_dialog_ok1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(HotelDetail.this,MyCardNo.class);
					startActivity(intent);
					cardDialog.dismiss();
				}
			});
	}
	
	/**
	 * Same build-once pattern as showCardDialog: the text takes shoptelephone only when the dialog
	 * is first built, while the call button reads shoptelephone when pressed.
	 */
	private void showPhone() {
		 if(phoneDialog==null){  
	            View view = LayoutInflater.from(HotelDetail.this).inflate(R.layout.delete_dialog, null);
	            delete_dialog_text = (TextView) view.findViewById(R.id.delete_dialog_text);
	            delete_dialog_text.setText(shoptelephone);
	            this.delete_dialog_cancel = (TextView) view.findViewById(R.id.delete_dialog_cancel);
	            delete_dialog_cancel.setText("取消");
	            this.delete_dialog_ok = (TextView) view.findViewById(R.id.delete_dialog_ok);
	            delete_dialog_ok.setText("呼叫");

	            phoneDialog = commonUtil.createAlertDialog(view, true);
	        }else{
	        	phoneDialog.show();
	        }

			delete_dialog_cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					phoneDialog.dismiss();
				}
			});
			delete_dialog_ok.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// ACTION_CALL places the call directly instead of opening the dialer, which on
					// Android needs the CALL_PHONE permission.
					Intent intent = new Intent(Intent.ACTION_CALL);  
			        Uri data = Uri.parse("tel:" + shoptelephone);  
			        intent.setData(data);  
			        startActivity(intent);  
			        
					phoneDialog.dismiss();
				}
			});
	}
	
	/**
	 * Turns an end time in seconds since the epoch into remaining hours, minutes and seconds, kept
	 * in timeLong and as two-digit strings in timeStr; initHeaderData reads timeStr and ignores
	 * the returned string. str must be numeric, or Long.parseLong throws NumberFormatException.
	 */
	private String getStandardDate(String str) {

		StringBuffer sb = new StringBuffer();
		long t = Long.parseLong(str);
		long time = System.currentTimeMillis();
		long mss = t * 1000 - time;
		// mss / 1000d keeps the fraction, so the seconds are rounded up like the minutes and
		// hours. Example: mss = 3,725,000 gives secondCeil = 3725 and second = 3724.
		long secondCeil = (long) Math.ceil(mss / 1000d);// 秒
		long second = secondCeil - 1;
		// The minute and hour values are rounded up and then reduced by one. Same example: 62.08
		// minutes rounds to minuteCeil = 63, so minute = 62; 1.03 hours rounds to hourCeil = 2, so
		// hour = 1.
		long minuteCeil = (long) Math.ceil(mss / 1000d / 60);// 分
		long minute = minuteCeil - 1;
		long hourCeil = (long) Math.ceil(mss / 1000d / 60 / 60);// 时
		long hour = hourCeil - 1;

		// Minutes and seconds become remainders within the hour and minute: with the example
		// above, hour 1, minute 62 and second 3724 give 1, 62 - 60 = 2 and 3724 - 3720 = 4.
		timeLong[0] = hour;
		timeLong[1] = minute - hour * 60;
		timeLong[2] = second - minute * 60;
		
		// Values below 10 get a leading zero, so 4 becomes "04".
		if(timeLong[0] <10){
			timeStr[0] = "0" + timeLong[0];
		}else{
			timeStr[0] = "" + timeLong[0];
		}
		
		if(timeLong[1] <10){
			timeStr[1] = "0" + timeLong[1];
		}else{
			timeStr[1] = "" + timeLong[1];
		}
		
		if(timeLong[2] <10){
			timeStr[2] = "0" + timeLong[2];
		}else{
			timeStr[2] = "" + timeLong[2];
		}

		sb.append("距离结束时间：" + timeStr[0] + "时" 
				+ timeStr[1]
						+ "分" + timeStr[2] + "秒");
		return sb.toString();
	}
	
	/**
	 * Created while the activity is constructed, so the runnable it posts runs on the UI thread
	 * and may update the text view.
	 */
	Handler timehandler = new Handler();
	// Counts the remaining hours/minutes/seconds down once per second
	Runnable runnable = new Runnable() {   
	    
	     @Override   
	     public void run() {   
	       
	         // When seconds fall below zero a minute is borrowed, and an hour when minutes run out
	         // too. Example: 1, 0, 0 ticks to 0, 59, 59; 0, 1, 0 ticks to 0, 0, 59; 0, 0, 0 shows
	         // 已结束 and stops.
	         timeLong[2] -= 1;
	          if(timeLong[0] > 0 && timeLong[2] == -1){
	          timeLong[2] = 59;
	          
	          timeLong[1] -= 1;
	          if(timeLong[0] > 0 && timeLong[1] == -1){
	           timeLong[1] = 59;
	           timeLong[0] -= 1;
	           if(timeLong[0] == -1){
	            timeLong[0] = 0;
	           }
	          }
	         }else if(timeLong[1] > 0 && timeLong[2] == -1){
	          timeLong[2] = 59;
	          timeLong[1] -= 1;
	          if(timeLong[1] == -1){
	           timeLong[1] = 0;
	          }
	         }else if(timeLong[2] == -1){
	          pdh_nowbuy_time.setText("已结束");
	          
	          // Returning without posting again ends the countdown for good.
	          return;
	         }     
	
	       
	       if(timeLong[0] < 10){
			timeStr[0] = "0" + timeLong[0];
		}else{
			timeStr[0] = "" + timeLong[0];
		}
		
	       if(timeLong[1] < 10){
			timeStr[1] = "0" + timeLong[1];
		}else{
			timeStr[1] = "" + timeLong[1];
		}
		
	       if(timeLong[2] < 10){
			timeStr[2] = "0" + timeLong[2];
		}else{
			timeStr[2] = "" + timeLong[2];
		}
	       
	       pdh_nowbuy_time.setText("距离结束时间：" + timeStr[0] + "时" 
					+ timeStr[1]
							+ "分" + timeStr[2] + "秒");
	      // Reposts itself one second later; onDestroy removes it.
	      timehandler.postDelayed(this, 1000);
	     }   
	}; 
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the countdown so the runnable does not keep posting after the activity is gone.
		timehandler.removeCallbacks(runnable);
		
		if(promotion_detail_progress != null){
			if(promotion_detail_progress.getVisibility() == View.VISIBLE){
				promotion_detail_progress.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void onLoadMore() {
		// Requests the next page only when no append is in flight and the server reported nextpage
		// "1".
		if(!loadingState && nextpage.equals("1")){
			new GetPromotionDetail(2).execute();
		}
	}
	
	/**
	 * Returns the pixel width text would take when drawn with the view's paint.
	 */
	private float getTextViewLength(TextView textView, String text){ 
        TextPaint paint = textView.getPaint();  
        // 得到使用该paint写上text的时候,像素为多少   
        float textLength = paint.measureText(text);  
        return textLength;  
    }  

	/**
	 * True from the start of a next-page request in doInBackground until onPostExecute, which
	 * blocks overlapping refresh and load-more requests; first loads do not set it.
	 */
	private boolean loadingState = false;
	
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
	public void onRefresh() {
		if(!loadingState){
			// Before a first successful load there is no adapter, so a pull repeats the first
			// load; afterwards it fetches the next page.
			new GetPromotionDetail(promotionDetailAdapter == null ? 1 : 2).execute();
		}
	}
	
	/**
	 * Pager adapter over prebuilt page views: each view serves as its own key, added to the
	 * container on instantiate and removed on destroy, so no views are created here.
	 */
	class MyAdpater extends PagerAdapter{
		private List<View> list = null;
		public MyAdpater(List<View> list) {
			this.list = list;
		}
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(list.get(position));
			return list.get(position);
		}
		@Override
		public void destroyItem(ViewGroup container, int position,
				Object object) {
			container.removeView(list.get(position));
		}
	}
	
	/**
	 * Fetches the thread detail for tid and page in the background and applies it on the UI thread
	 * in onPostExecute; Net records whether the request and parse succeeded.
	 */
	class GetPromotionDetail extends AsyncTask<String, String, String> {

		private int index;
        private boolean Net = true;
		public GetPromotionDetail(int index){
			this.index = index;
		}
		
		@Override
		protected String doInBackground(String... arg0) {
			// Index 1 is the first load and always asks for page 1. Any other index fetches the
			// next page and appends it. Load-more uses index 2, and so does pull-to-refresh once a
			// first load has built the adapter; before that a pull makes the first load again.
			if(index == 1){
				page = 1;
			}else{
				page = page + 1;
				loadingState = true;
			}
			
			mapList = new ArrayList<Map<String,String>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Example: tid 123 on page 2 requests
			// forum.php?mod=viewthread&tid=123&appflag=1&page=2 under SERVER_IP.
			String url = CommonUtil.SERVER_IP + "forum.php?mod=viewthread&tid=" + tid
					+ "&appflag=1&page=" + page;
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			// No answer undoes the page increment, so the next load-more asks for the same page
			// again.
			if(json == null){
				Net = false;
				if(page > 1){
					page = page - 1;
				}
			}else{
				try{				
					JSONObject data = json.getJSONObject("data");
					// A data object holding a single key is taken as a missing thread; for a first
					// load onPostExecute then opens ErrorActivity.
					if(data.length() == 1){
						return "0";
					}
						formhash = data.getString("formhash");
						nextpage = data.getString("nextpage");
						subject = data.getString("subject");
						isliked = data.getString("isliked");
						webviewurl = data.getString("webviewurl");
						JSONObject hotelroomdata = data.getJSONObject("hotelroomdata");
						// Image paths arrive relative and are prefixed with SERVER_IP to form full
						// URLs.
						image = CommonUtil.SERVER_IP + hotelroomdata.getString("image");
						extprice = hotelroomdata.getString("extprice");
						extpricediscount = hotelroomdata.getString("extpricediscount");
						countleft = hotelroomdata.getString("countleft");						
						imagedesc = CommonUtil.SERVER_IP + hotelroomdata.getString("imagedesc");
						widthdesc = hotelroomdata.getString("widthdesc");
						
						JSONObject hotelshopdata = data.getJSONObject("hotelshopdata");
						shoptid = hotelshopdata.getString("shoptid");
						shopname = hotelshopdata.getString("shopname");
						shopaddress = hotelshopdata.getString("shopaddress");
						longitude = hotelshopdata.getString("longitude");
						latitude = hotelshopdata.getString("latitude");
						shoptelephone = hotelshopdata.getString("shoptelephone");
						
						JSONObject fullreduction = hotelroomdata.getJSONObject("fullreduction");
						fullStatus = fullreduction.getString("status");
						fullFull = fullreduction.getString("full");
						fullReduction = fullreduction.getString("reduction");
						
						cardsegmentlimitpermit = hotelroomdata.getString("cardsegmentlimitpermit");
						JSONObject cardsegmentlimit = hotelroomdata.getJSONObject("cardsegmentlimit");
						cardsegmentStatus = cardsegmentlimit.getString("status");
						cardsegmentMessage = cardsegmentlimit.getString("message");
						
						roomservicelist = data.getJSONArray("roomservicelist");
						JSONArray imglistapp = data.getJSONArray("imglistapp");
						final int length = imglistapp.length();
						// imageStr is replaced on each successful parse; its length sets the
						// number of pager pages.
						imageStr = new String[length];
						for(int i=0;i<length;i++){
							imageStr[i] = CommonUtil.SERVER_IP + imglistapp.getJSONObject(i).getString("url");
						}
						
				} catch (JSONException e) {
					// An answer that lacks a field is a failed load, like no answer at all.
					Net = false;
					e.printStackTrace();
				}
			}

			return null;  
		}
		
		@Override
		protected void onPostExecute(String file_url) {
			super.onPostExecute(file_url);
			// The spinner is hidden and loadingState cleared on every outcome, so a failed request
			// does not block later ones.
			if(promotion_detail_progress.getVisibility() == View.VISIBLE){
				promotion_detail_progress.setVisibility(View.GONE);
			}
			loadingState = false;
			promotion_detail_listview.onRefreshComplete();
			if(Net){		
				// First load: a "0" result goes to ErrorActivity and finishes this activity;
				// otherwise the header is filled and the adapter created with the new formhash.
				if (index == 1) {
					if(file_url != null && file_url.equals("0")){
						Intent intent = new Intent(HotelDetail.this,ErrorActivity.class);
						startActivity(intent);
						HotelDetail.this.finish();
						HotelDetail.this.overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
					}else{
						initHeaderData();
						promotionDetailAdapter = new PromotionDetailAdapter(HotelDetail.this,mapList,formhash);
						promotion_detail_listview.setAdapter(promotionDetailAdapter);
					}					
				} else {					
					// Appends the new rows to the adapter's list and redraws the list.
					promotionDetailAdapter.mList.addAll(mapList);
					promotionDetailAdapter.notifyDataSetChanged();
				}
								
			}else{
				// Net false, from no answer or a parse failure, is reported through
				// commonUtil.nonet.
				commonUtil.nonet();
			}
		}
		
	}
	
}
