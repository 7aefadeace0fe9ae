/*
 * Shows the detail screen for one shop thread whose id arrives as the "tid" intent extra. onCreate
 * binds the views and adds a header and a footer to the list, then starts GetCheckDetail. That
 * task parses the thread JSON into fields and map lists off the UI thread; its onPostExecute
 * either opens ErrorActivity or calls initHeaderData and fills the list. The header and footer can
 * only be filled after the task ends, since they read what the task stored. onResume adds up this
 * shop's cart entries from the global MyApplication.shopList and pushes the count and total into
 * the goods adapter, if one exists yet.
 */
package com.mp.zaipang;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.zaipang.adapter.CheckDetailAdapter;
import com.mp.zaipang.adapter.CheckDetailGoodsAdapter;
import com.mp.zaipang.adapter.CheckDetailIntroAdapter;
import com.mp.zaipang.imageloader.ImageLoader;
import com.mp.zaipang.user.MyCardNo;
import com.mp.zaipang.utils.CommonUtil;
import com.mp.zaipang.utils.EasyProgress;
import com.mp.zaipang.utils.JSONParser;
import com.mp.zaipang.utils.MyApplication;
import com.mp.zaipang.utils.MyGridViewNoScroll;
import com.mp.zaipang.utils.PromotionDetailListView;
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
 * Most String fields start as "" so the header code can read them safely before a load and still
 * see empty text if a load fails part way.
 */
public class CheckDetail extends Activity {
	private LayoutInflater mInflater;
	private EasyProgress check_detail_progress;
	private ImageLoader imageLoader;
	/**
	 * Set from the intent in initAttr; it is used in the request URL, the share link, the cart
	 * lookup in onResume and every screen this one opens.
	 */
	private String tid = "";
	private String formhash = "";
	private String subject = "";
	private String shopimage = "";
	private String shopaddress = "";
	private String longitude = "";
	private String latitude = "";
	private String shoptelephone = "";
	private String message = "";
	private String isliked = "";
	private String fullStatus = "";
	private String fullFull = "";
	private String fullReduction = "";
	/**
	 * One map per facility ("title", "icon"); if it stays empty, the facility block in the header
	 * is hidden.
	 */
	private List<Map<String, String>> serviceList = new ArrayList<Map<String, String>>();
	private CommonUtil commonUtil;
	/**
	 * Rows for the main list adapter: promotions first, then commodities, then hotel rooms, all
	 * with the same set of keys.
	 */
	private List<Map<String, String>> mapList = new ArrayList<Map<String, String>>();
	private List<Map<String, String>> detailList = new ArrayList<Map<String, String>>();
	/**
	 * Shop goods for the footer grid, with the keys "tid", "subject", "extprice" and "image"; the
	 * size shown in the footer is this list's size.
	 */
	private List<Map<String, String>> goodsList = new ArrayList<Map<String, String>>();
	/**
	 * Becomes true when the response holds at least one hotel room; it shows or hides the check-in
	 * date row.
	 */
	private boolean dateState = false;
	//下面为读取网络数据所用
	private JSONParser jp;
	/**
	 * Built on the first successful load; after that, only its list is replaced and it is told to
	 * refresh.
	 */
	private CheckDetailAdapter checkDetailAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.check_detail);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		PushAgent.getInstance(this).onAppStart();
		// Views must be bound and the header and footer added before the task runs, because
		// onPostExecute writes into them.
		initAttr();
		new GetCheckDetail().execute();
	}
	private View check_detail_view;
	private ImageView check_detail_back,check_detail_share,check_detail_follow,check_detail_title_image;
	private TextView check_detail_title;
	private PromotionDetailListView check_detail_listview;
	private RelativeLayout check_detail_bottom_layout;
	/***
	 * 初始化一些属性和控制
	 */
	private void initAttr(){
		// The parser, helper and inflater made here are used later by the task and the dialogs, so
		// this must run before any of them.
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		mInflater = LayoutInflater.from(this);
		imageLoader = ImageLoader.getInstance();
		tid = getIntent().getStringExtra("tid");
		check_detail_listview = (PromotionDetailListView) findViewById(R.id.check_detail_listview);
		check_detail_title_image = (ImageView) findViewById(R.id.check_detail_title_image);
		check_detail_back = (ImageView) findViewById(R.id.check_detail_back);
		check_detail_share = (ImageView) findViewById(R.id.check_detail_share);
		check_detail_follow = (ImageView) findViewById(R.id.check_detail_follow);
		check_detail_view = findViewById(R.id.check_detail_view);
		check_detail_title = (TextView) findViewById(R.id.check_detail_title);
		check_detail_progress = (EasyProgress) findViewById(R.id.check_detail_progress);
		// The cart bar views are fields declared further down; they are bound here because
		// onResume and the goods adapter both need them.
		check_detail_car_buy = (TextView) findViewById(R.id.check_detail_car_buy);
		check_detail_car = (ImageView) findViewById(R.id.check_detail_car);
		check_detail_car_count = (TextView) findViewById(R.id.check_detail_car_count);
		check_detail_car_price = (TextView) findViewById(R.id.check_detail_car_price);
		check_detail_bottom_layout = (RelativeLayout) findViewById(R.id.check_detail_bottom_layout);
		// The header is added before the footer; both must be added to the list before it gets its
		// adapter in onPostExecute.
		initHeader();
		initFooter();
		check_detail_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
	}
	private TextView cdh_check,cdh_title,cdh_ful_duc,cdh_addr;
	private MyGridViewNoScroll cdh_detail_gridview;
	private TextView cdh_date_count,cdh_data,check_detail_footer_goods_all;
	private ImageView cdh_phone;
	private RelativeLayout cdh_detail_layout,cdh_addr_layout;
	private LinearLayout cdh_date_layout;
	private LinearLayout check_detail_footer_goods_layout;
	private MyGridViewNoScroll check_detail_footer_goods_gridview;
	private LinearLayout check_detail_footer_seeallgoods;
	/**
	 * Inflates the header layout, keeps its child views in fields, and adds it as a list header.
	 * No data is set here: initHeaderData fills these views once the load is done.
	 */
	private void initHeader(){
		View headerview = mInflater.inflate(R.layout.check_detail_header, null);
		cdh_check = (TextView) headerview.findViewById(R.id.cdh_check);
		cdh_title = (TextView) headerview.findViewById(R.id.cdh_title);
		cdh_ful_duc = (TextView) headerview.findViewById(R.id.cdh_ful_duc);
		cdh_addr = (TextView) headerview.findViewById(R.id.cdh_addr);
		cdh_detail_gridview = (MyGridViewNoScroll) headerview.findViewById(R.id.cdh_detail_gridview);
		cdh_date_count = (TextView) headerview.findViewById(R.id.cdh_date_count);
		cdh_data = (TextView) headerview.findViewById(R.id.cdh_data);
		cdh_phone = (ImageView) headerview.findViewById(R.id.cdh_phone);
		cdh_detail_layout = (RelativeLayout) headerview.findViewById(R.id.cdh_detail_layout);
		cdh_date_layout = (LinearLayout) headerview.findViewById(R.id.cdh_date_layout);
		cdh_addr_layout = (RelativeLayout) headerview.findViewById(R.id.cdh_addr_layout);
		check_detail_listview.addHeaderView(headerview);
	}
	private TextView check_detail_footer_message;
	/**
	 * Same pattern as initHeader for the footer, which holds the HTML message and the goods grid.
	 */
	private void initFooter(){
		View headerview = LayoutInflater.from(this).inflate(R.layout.check_detail_footer, null);
		check_detail_footer_message = (TextView) headerview.findViewById(R.id.check_detail_footer_message);
		check_detail_footer_goods_all = (TextView) headerview.findViewById(R.id.check_detail_footer_goods_all);
		check_detail_footer_goods_layout = (LinearLayout) headerview.findViewById(R.id.check_detail_footer_goods_layout);
		check_detail_footer_goods_gridview = (MyGridViewNoScroll) headerview.findViewById(R.id.check_detail_footer_goods_gridview);
		check_detail_footer_seeallgoods = (LinearLayout) headerview.findViewById(R.id.check_detail_footer_seeallgoods);
		check_detail_listview.addFooterView(headerview);
	}
	/***
	 * 初始化头部数据，嵌套一layout
	 */
	private void initHeaderData(){
		// The message is shown only if it holds more than whitespace; if so, it is rendered as
		// HTML.
		if(message.trim().equals("")){
			check_detail_footer_message.setVisibility(View.GONE);
		}else{
			check_detail_footer_message.setVisibility(View.VISIBLE);
			check_detail_footer_message.setText(Html.fromHtml(message));
		}
		// The discount line is shown only when the server status is exactly "1"; the full and
		// reduction amounts are inserted as plain strings.
		if(fullStatus.equals("1")){
			cdh_ful_duc.setVisibility(View.VISIBLE);
			cdh_ful_duc.setText("满 "+fullFull+"元 减 "+fullReduction+"元");
		}else{
			cdh_ful_duc.setVisibility(View.GONE);
		}
		cdh_check.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A card status of "1" in the "cardstatus" preferences opens DoCheck for this tid;
				// a missing or other value shows the bind-card dialog.
				SharedPreferences share = getSharedPreferences("cardstatus", MODE_PRIVATE);
				String status = share.getString("status", "0");
				if(status.equals("1")){
					Intent intent = new Intent(CheckDetail.this,DoCheck.class);
					intent.putExtra("tid", tid);
					startActivity(intent);
				}else{
					showCardDialog();
				}
			}
		});
		cdh_title.setText(subject);
		cdh_addr.setText(shopaddress);
		cdh_addr_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The map screen gets the raw latitude and longitude strings from the response,
				// with no parsing done here.
				Intent intent = new Intent(CheckDetail.this,MyMap.class);
				intent.putExtra("geoLat",latitude);
				intent.putExtra("geoLng",longitude);
				intent.putExtra("name",subject);
				startActivity(intent);
			}
		});
		cdh_phone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showPhone();
			}
		});
		// The facility grid and its layout are shown only when the response listed at least one
		// facility.
		if(serviceList.size()>0){
			cdh_detail_layout.setVisibility(View.VISIBLE);
			CheckDetailIntroAdapter introAdapter = new CheckDetailIntroAdapter(CheckDetail.this, serviceList);
			cdh_detail_gridview.setAdapter(introAdapter);
		}else{
			cdh_detail_layout.setVisibility(View.GONE);
		}
		if(dateState){
			cdh_date_layout.setVisibility(View.VISIBLE);
		}else{
			cdh_date_layout.setVisibility(View.GONE);
		}
		check_detail_title.setText(subject);
		cdh_date_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Request code 666 is sent, but onActivityResult tests the result code against
				// 666, so CheckTime must also return 666 as its result code for the dates to
				// appear.
				Intent intent = new Intent(CheckDetail.this,CheckTime.class);
				startActivityForResult(intent, 666);
			}
		});
		check_detail_share.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The share link is the same forum viewthread URL as the data request, without the
				// app flag.
				new SharePopup(CheckDetail.this, subject, "地址："+shopaddress, shopimage, CommonUtil.SERVER_IP+"forum.php?mod=viewthread&tid="+tid);
			}
		});
		// Passes the title bar views, the liked state and the formhash to the custom list view,
		// which uses them for the header and the follow button.
		check_detail_listview.SetData(check_detail_title_image, check_detail_title, check_detail_back, check_detail_follow, check_detail_share, check_detail_view,isliked,tid,formhash);
		// The shop image goes into the list view's own header image view, which is then set to
		// center-crop.
		imageLoader.loadImage(shopimage, check_detail_listview.getHeaderView(), true);
		check_detail_listview.getHeaderView().setScaleType(ScaleType.CENTER_CROP);
		// With goods, the footer shows their count, for example a label ending in (3) for three
		// goods, and the bottom cart bar is made visible; with none, the goods section is hidden.
		if(goodsList.size()>0){
			check_detail_footer_goods_all.setText("全部商品（"+goodsList.size()+"）");
			check_detail_footer_seeallgoods.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(CheckDetail.this,GoodsMenu.class);
					intent.putExtra("tid", tid);
					intent.putExtra("name", subject);
					startActivity(intent);
				}
			});
			// The goods adapter gets the cart bar views so it can update them itself when items
			// are added.
			checkDetailGoodsAdapter = new CheckDetailGoodsAdapter(this, goodsList,tid,check_detail_car,check_detail_car_count,check_detail_car_price,check_detail_car_buy);
			check_detail_footer_goods_gridview.setAdapter(checkDetailGoodsAdapter);
			// Copies the totals onResume may already have worked out, since onResume can run
			// before the load creates this adapter.
			checkDetailGoodsAdapter.allPrice = allPrice;
			checkDetailGoodsAdapter.buyNum=buyNum;
			check_detail_bottom_layout.setVisibility(View.VISIBLE);
		}else{
			check_detail_footer_goods_layout.setVisibility(View.GONE);
		}
	}
	private ImageView check_detail_intro_back;
	private MyGridViewNoScroll check_detail_intro_gridview;
	private TextView check_detail_intro_message;
	/**
	 * Builds the intro dialog on the first call, filling it with the message and the facility
	 * grid; later calls just show the same dialog again.
	 */
	private void showIntroDialog(){
		if(introDialog==null){
			View introview = mInflater.inflate(R.layout.check_detail_intro, null);
			check_detail_intro_back = (ImageView) introview.findViewById(R.id.check_detail_intro_back);
			check_detail_intro_gridview = (MyGridViewNoScroll) introview.findViewById(R.id.check_detail_intro_gridview);
			check_detail_intro_message = (TextView) introview.findViewById(R.id.check_detail_intro_message);
			introDialog = commonUtil.createAlertDialog(introview, false);
			check_detail_intro_back.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					introDialog.dismiss();
				}
			});
			// Reads message when the dialog is first built, so it reflects whatever the load had
			// stored by then.
			check_detail_intro_message.setText(Html.fromHtml(message));
			CheckDetailIntroAdapter introAdapter = new CheckDetailIntroAdapter(this, serviceList);
			check_detail_intro_gridview.setAdapter(introAdapter);
		}else{
			introDialog.show();
		}
	}
	private AlertDialog introDialog;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the result code is checked; data is expected to carry the "start", "end" and
		// "distance" extras, and the day count is taken from "distance".
		if(resultCode==666){
			String start = data.getStringExtra("start");
			String end = data.getStringExtra("end");
			String count = data.getStringExtra("distance");
			cdh_data.setText(start+"入住，"+end+"离店");
			cdh_date_count.setText("共"+count+"天");
		}
	}
	private AlertDialog phoneDialog;
	private TextView delete_dialog_text,delete_dialog_cancel,delete_dialog_ok;
	/**
	 * Builds the call dialog once, showing shoptelephone, and reuses it later. Both button
	 * listeners are set again on every call, so they always act on the current dialog.
	 */
	private void showPhone(){
		if(phoneDialog==null){
			View view = LayoutInflater.from(this).inflate(R.layout.delete_dialog, null);
			delete_dialog_text = (TextView) view.findViewById(R.id.delete_dialog_text);
			delete_dialog_text.setText(shoptelephone);
			delete_dialog_cancel = (TextView) view.findViewById(R.id.delete_dialog_cancel);
			delete_dialog_cancel.setText("取消");
			delete_dialog_ok = (TextView) view.findViewById(R.id.delete_dialog_ok);
			delete_dialog_ok.setText("呼叫");
			phoneDialog = commonUtil.createAlertDialog(view, true);
		}else{
			phoneDialog.show();
		}
		delete_dialog_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				phoneDialog.dismiss();
			}
		});
		delete_dialog_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// ACTION_CALL dials the number directly with a "tel:" URI, without first opening
				// the dialer.
				Intent intent = new Intent(Intent.ACTION_CALL);
				Uri data = Uri.parse("tel:" +shoptelephone);
				intent.setData(data);
				startActivity(intent);
				phoneDialog.dismiss();
			}
		});
	}
	private AlertDialog cardDialog;
	private TextView delete_dialog_text1,delete_dialog_cancel1,delete_dialog_ok1;
	/**
	 * Same reusable dialog pattern as showPhone, for users without a bound card: confirming opens
	 * MyCardNo and cancelling just closes the dialog.
	 */
	private void showCardDialog(){
		if(cardDialog==null){
			View view = LayoutInflater.from(this).inflate(R.layout.delete_dialog, null);
			delete_dialog_text1 = (TextView) view.findViewById(R.id.delete_dialog_text);
			delete_dialog_text1.setText("你还没有绑定一卡通，是否去绑定？");
			delete_dialog_cancel1 = (TextView) view.findViewById(R.id.delete_dialog_cancel);
			delete_dialog_cancel1.setText("否");
			delete_dialog_ok1 = (TextView) view.findViewById(R.id.delete_dialog_ok);
			delete_dialog_ok1.setText("去绑定");
			cardDialog = commonUtil.createAlertDialog(view, true);
		}else{
			cardDialog.show();
		}
		delete_dialog_cancel1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				cardDialog.dismiss();
			}
		});
		delete_dialog_ok1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(CheckDetail.this,MyCardNo.class));
				cardDialog.dismiss();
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
		// Hides the loading view if it is still visible when the screen is destroyed.
		if(check_detail_progress!=null&&check_detail_progress.getVisibility()==View.VISIBLE){
			check_detail_progress.setVisibility(View.GONE);
		}
	}
	/**
	 * Loads the thread and passes its result to onPostExecute. A null result with Net still true
	 * means success. "0" means the data object had exactly one key. Net false means there was no
	 * response or the JSON could not be parsed.
	 */
	class GetCheckDetail extends AsyncTask<String, String, String>{
		/**
		 * Written on the background thread and read in onPostExecute; AsyncTask makes the
		 * background writes visible on the UI thread.
		 */
		private boolean Net = true;
		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The extra parameter appflag=1 on the viewthread URL requests the JSON form; the
			// request is a GET with no extra parameters.
			String imgurl = CommonUtil.SERVER_IP+"forum.php?mod=viewthread&tid="+tid+"&appflag=1";
			JSONObject json = jp.makeHttpRequest(imgurl, "GET", params);
			// A null reply from the parser is treated as having no network.
			if(json==null){
				Net = false;
				return null;
			}else{
				try {
					JSONObject jsonObject = json.getJSONObject("data");
					// A data object with exactly one key is treated as an unavailable thread, and
					// the screen is sent to ErrorActivity.
					if(jsonObject.length()==1){
						return "0";
					}else{
						formhash = jsonObject.getString("formhash");
						subject =jsonObject.getString("subject");
						isliked = jsonObject.getString("isliked");
						JSONObject shopdata = jsonObject.getJSONObject("shopdata");
						// Image paths from the server are relative, so SERVER_IP is added in front
						// of them here and in each list below.
						shopimage = CommonUtil.SERVER_IP+shopdata.getString("image");
						shopaddress = shopdata.getString("shopaddress");
						longitude = shopdata.getString("longitude");
						latitude = shopdata.getString("latitude");
						shoptelephone = shopdata.getString("shoptelephone");
						// getJSONObject throws if "fullreduction" is missing; the catch below then
						// sets Net false, and fields already parsed keep their values.
						JSONObject fullreduction = shopdata.getJSONObject("fullreduction");
						fullStatus = fullreduction.getString("status");
						fullFull = fullreduction.getString("full");
						fullReduction = fullreduction.getString("reduction");
				        	JSONArray hotelfacilities = jsonObject.getJSONArray("hotelfacilities");
				        	for(int i=0;i<hotelfacilities.length();i++){
				        		JSONObject c = hotelfacilities.getJSONObject(i);
				        		Map<String, String> map = new HashMap<String, String>();
			        			map.put("title", c.getString("title"));
			        			map.put("icon", CommonUtil.SERVER_IP+c.getString("icon"));
			        			serviceList.add(map);
				        	}
				        	// Only the message of the first entry is kept, so a details array with
				        	// no entries leaves message as "".
				        	JSONArray details= jsonObject.getJSONArray("details");
				        	for(int i=0;i<details.length();i++){
	        					JSONObject c = details.getJSONObject(i);
	        					if(i==0){
	        						message = c.getString("message");
	        					}
	        				}
				        	// The first map of each group gets a group label in "type"; the others
				        	// get "". "count" holds the group size. For example, 2 promotions then
				        	// 1 commodity give the labels label, "", label and the counts "2",
				        	// "2", "1".
				        	JSONArray promotionlist = jsonObject.getJSONArray("promotionlist");
					        for(int i=0;i<promotionlist.length();i++){
	        					JSONObject c = promotionlist.getJSONObject(i);
	        					Map<String, String> map = new HashMap<String, String>();
        						if(i==0){
        							map.put("type", "精选");
        						}else{
        							map.put("type", "");
        						}
	        					map.put("detail", "精选");
	        					map.put("count", promotionlist.length()+"");
	        					map.put("do", "购买");
	        					map.put("tid", c.getString("tid"));
	        					map.put("subject", c.getString("subject"));
	        					map.put("extprice", c.getString("extprice"));
	        					map.put("extpricediscount", c.getString("extpricediscount"));
	        					map.put("countleft", c.getString("countleft"));
	        					map.put("image", CommonUtil.SERVER_IP +c.getString("image"));
	        					JSONObject cardsegmentlimit = c.getJSONObject("cardsegmentlimit");
	        					map.put("status", cardsegmentlimit.getString("status"));
	        					String numbers = cardsegmentlimit.getString("message");
	        					map.put("numbers", numbers);
	        					// The server's permit value is read only when the card limit
	        					// status is "1" and its message is not empty. Otherwise the permit
	        					// defaults to "1", and "cardsegmentlimitpermit" need not be
	        					// present in the data.
	        					if(cardsegmentlimit.getString("status").equals("1")&&!numbers.equals("")){
	        						map.put("cardsegmentlimitpermit",c.getString("cardsegmentlimitpermit"));
	        					}else{
	        						map.put("cardsegmentlimitpermit","1");
	        					}
	        					map.put("promotiontype", c.getString("promotiontype"));
	        					map.put("promotionstatus", c.getString("promotionstatus"));
	        					mapList.add(map);
	        				}
					        JSONArray commoditylist = jsonObject.getJSONArray("commoditylist");
					        for(int i=0;i<commoditylist.length();i++){
	        					JSONObject c = commoditylist.getJSONObject(i);
	        					Map<String, String> map = new HashMap<String, String>();
        						if(i==0){
        							map.put("type", "预定");
        						}else{
        							map.put("type", "");
        						}
	        					map.put("detail", "预定");
	        					map.put("count", commoditylist.length()+"");
	        					map.put("do", "购买");
	        					map.put("tid", c.getString("tid"));
	        					map.put("subject", c.getString("subject"));
	        					map.put("extprice", c.getString("extprice"));
	        					map.put("extpricediscount", c.getString("extpricediscount"));
	        					map.put("image", CommonUtil.SERVER_IP +c.getString("image"));
	        					map.put("countleft", c.getString("countleft"));
	        					JSONObject cardsegmentlimit = c.getJSONObject("cardsegmentlimit");
	        					String numbers = cardsegmentlimit.getString("message");
	        					map.put("status", cardsegmentlimit.getString("status"));
	        					map.put("numbers", numbers);
	        					if(cardsegmentlimit.getString("status").equals("1")&&!numbers.equals("")){
	        						map.put("cardsegmentlimitpermit",c.getString("cardsegmentlimitpermit"));
	        					}else{
	        						map.put("cardsegmentlimitpermit","1");
	        					}
	        					// Commodities and rooms have no promotion data of their own, so
	        					// they get a promotiontype of "1" and an empty promotionstatus,
	        					// which keeps every row's keys the same for the adapter.
	        					map.put("promotiontype", "1");
	        					map.put("promotionstatus", "");
	        					mapList.add(map);
	        				}
					        JSONArray hotelroomlist = jsonObject.getJSONArray("hotelroomlist");
					        // Any room at all makes the date row appear in the header.
					        if(hotelroomlist.length()>0){
					        		dateState = true;
					        }
					        for(int i=0;i<hotelroomlist.length();i++){
	        					JSONObject c = hotelroomlist.getJSONObject(i);
	        					Map<String, String> map = new HashMap<String, String>();
	        					if(i==0){
        							map.put("type", "预定");
        						}else{
        							map.put("type", "");
        						}
	        					map.put("detail", "房间");
	        					map.put("count", hotelroomlist.length()+"");
	        					map.put("do", "预定");
	        					map.put("tid", c.getString("tid"));
	        					map.put("subject", c.getString("subject"));
	        					map.put("extprice", c.getString("extprice"));
	        					map.put("extpricediscount", c.getString("extpricediscount"));
	        					map.put("countleft", c.getString("countleft"));
	        					// Rooms have no picture, so an empty image string is stored.
	        					map.put("image", "");
	        					JSONObject cardsegmentlimit = c.getJSONObject("cardsegmentlimit");
	        					String numbers = cardsegmentlimit.getString("message");
	        					map.put("status", cardsegmentlimit.getString("status"));
	        					map.put("numbers", numbers);
	        					if(cardsegmentlimit.getString("status").equals("1")&&!numbers.equals("")){
	        						map.put("cardsegmentlimitpermit",c.getString("cardsegmentlimitpermit"));
	        					}else{
	        						map.put("cardsegmentlimitpermit","1");
	        					}
	        					map.put("promotiontype", "1");
	        					map.put("promotionstatus", "");
	        					mapList.add(map);
	        				}
					        // Goods go into their own list for the footer grid, not into mapList.
					        JSONArray goodslist = jsonObject.getJSONArray("goodslist");
					        for(int i=0;i<goodslist.length();i++){
	        					JSONObject c = goodslist.getJSONObject(i);
	        					Map<String, String> map = new HashMap<String, String>();
	        					map.put("tid", c.getString("tid"));
	        					map.put("subject", c.getString("subject"));
	        					map.put("extprice", c.getString("extprice"));
	        					map.put("image",CommonUtil.SERVER_IP+c.getString("image"));
	        					goodsList.add(map);
					        }
				        }
				}catch (JSONException e) {
					e.printStackTrace();
					// On a parse error the data already gathered is dropped from display, because
					// Net false leads onPostExecute to the no-network path.
					Net = false;
				}
			}
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The loading view is hidden whatever the outcome.
			if(check_detail_progress.getVisibility()==View.VISIBLE){
				check_detail_progress.setVisibility(View.GONE);
			}
			if(Net){
				// A result of "0" replaces this screen with ErrorActivity, using the same exit
				// animation as the back button.
				if(result!=null&&result.equals("0")){
					startActivity(new Intent(CheckDetail.this,ErrorActivity.class));
					finish();
					overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
				}else{
					// Fills the header and footer before the adapter is set, so they show when the
					// list is first drawn.
					initHeaderData();
					if(checkDetailAdapter==null){
						checkDetailAdapter = new CheckDetailAdapter(CheckDetail.this, mapList);
						check_detail_listview.setAdapter(checkDetailAdapter);
					}else{
						checkDetailAdapter.mList = mapList;
						checkDetailAdapter.notifyDataSetChanged();
					}
				}
			}else{
				commonUtil.nonet();
			}
		}
	}
	private ImageView check_detail_car;
	private TextView check_detail_car_count,check_detail_car_price,check_detail_car_buy;
	private CheckDetailGoodsAdapter checkDetailGoodsAdapter;
	/**
	 * Cart item count for this shop; onResume rebuilds it from MyApplication.shopList each time.
	 */
	private int buyNum = 0;
	/**
	 * Cart total price for this shop, rounded to four decimal places.
	 */
	private double allPrice = 0;
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Both totals are reset and summed again on every resume, so changes made on other screens
		// show here.
		buyNum = 0;
		allPrice = 0;
		boolean have = false;
		for(int i=0;i<MyApplication.shopList.size();i++){
			// Only entries whose "shoptid" equals this screen's tid are counted. Their "shopcount"
			// and "shopprice" values must parse as numbers, or parseInt or parseDouble throws.
			if(MyApplication.shopList.get(i).get("shoptid").equals(tid)){
				have = true;
				if(check_detail_car_count.getVisibility()==View.GONE){
					check_detail_car_count.setVisibility(View.VISIBLE);
					check_detail_car_price.setVisibility(View.VISIBLE);
				}
				int shopCount = Integer.parseInt(MyApplication.shopList.get(i).get("shopcount"));
				buyNum += shopCount;
				double shopPrice = Double.parseDouble(MyApplication.shopList.get(i).get("shopprice"));
				allPrice+= shopPrice;
				// Rounding after each addition removes floating-point noise. For example, 0.1 +
				// 0.2 gives 0.30000000000000004, times 10000 gives 3000.0000000000005, which
				// rounds to 3000, so the total stored is 0.3.
				allPrice = ((double)Math.round(allPrice*10000))/10000;
				check_detail_car_count.setText(buyNum+"");
				check_detail_car_price.setText("总价 ￥"+allPrice);
			}
		}
		// With no entries for this shop, the count and price labels are hidden.
		if(!have){
			check_detail_car_count.setVisibility(View.GONE);
			check_detail_car_price.setVisibility(View.GONE);
		}
		// The adapter is null until the first load has found goods, and initHeaderData copies the
		// totals in then.
		if(checkDetailGoodsAdapter!=null){
			checkDetailGoodsAdapter.allPrice = allPrice;
			checkDetailGoodsAdapter.buyNum = buyNum;
			checkDetailGoodsAdapter.notifyDataSetChanged();
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		// The analytics pause here is paired with the resume call in onResume.
		MobclickAgent.onPause(this);
	}
}
