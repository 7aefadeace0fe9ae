/*
 * Shows one promotion or commodity entry from a forum thread, with countdown, price, shop details,
 * an image pager and buy, share, map and call actions. onCreate binds the views and adds the
 * header to the list through initAttr and initHeader, then starts GetPromotionDetail. That task
 * fetches the thread JSON in the background and copies its fields into this activity's fields. Its
 * onPostExecute then calls initHeaderData, which renders those fields and wires the click
 * handlers. Pull-to-refresh and load-more from the list start the same task again. A
 * Handler-driven runnable shares timeLong and timeStr with the two date helpers to tick the
 * countdown once a second.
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
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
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
 * The custom list calls back onRefresh and onLoadMore, which start GetPromotionDetail with index 1
 * or 2.
 */
public class PromotionDetail extends Activity implements
		PromotionDetailListView2.OnRefreshLoadingMoreListener {
	/**
	 * Thread id of the shown item. It comes from the "tid" extra or MyApplication.PushTid, and it
	 * goes into every request URL, the PayOrder intent, the share link and the list's SetData.
	 */
	private String tid = "";
	private String formhash = "";
	/**
	 * Set from the server's "nextpage" on each parse. onLoadMore only fetches another page while
	 * this equals "1".
	 */
	private String nextpage = "";
	private String subject = "";
	private String image = "";
	private String shoptid = "";
	private String shopname = "";
	private String extprice = "";
	private String extpriceorigin = "";
	private String promotioncount = "";
	private String promotioncountorder = "";
	private String extpricediscount = "";
	private String promotionendleft = "";
	private String shopimage = "";
	private String shoptype = "";
	private String cityname = "";
	private String shopaddress = "";
	private String longitude = "";
	private String latitude = "";
	private String shoptelephone = "";
	private String webviewurl = "";
	private String special = "";
	private String isliked = "";
	private String headerEndtime = "";
	private String imagedesc = "";
	private String widthdesc = "";
	private String fullStatus = "";
	private String fullFull = "";
	private String fullReduction = "";
	private String headerStarttime = "";
	private String cardsegmentlimitpermit = "";
	private String cardsegmentStatus = "";
	private String countleft = "";
	private String cardsegmentMessage = "";
	/**
	 * Absolute image URLs built from "imglistapp", one per pager page. Each successful parse
	 * replaces the array.
	 */
	private String[] imageStr;
	/**
	 * Page of the last request. A full load resets it to 1, load-more increments it, and a failed
	 * request steps it back so the same page is asked for next time.
	 */
	private int page = 1;
	/**
	 * Each run of GetPromotionDetail replaces this list. onPostExecute then hands it to a new
	 * adapter on a full load, or appends it to the adapter's mList on load-more.
	 */
	private List<Map<String, String>> mapList = new ArrayList<Map<String, String>>();
	private JSONArray promotionattractivepoint = new JSONArray();
	private JSONArray promotioncontent = new JSONArray();
	private JSONArray promotionconsumertips;
	private ImageView promotion_detail_back, promotion_detail_title_image,
			promotion_detail_share, promotion_detail_follow, pdh_image;
	private TextView promotion_detail_title;
	private PromotionDetailListView2 promotion_detail_listview;
	private TextView pdh_nowbuy_time, pdh_nowbuy_text, pdh_intro_numbers,
			phd_title, pdh_price, pdh_oldprice, pdh_see_detail,
			phd_shop_title, pdh_item_surplus, phd_shop_addr, phd_shop_phone,
			pdh_ful_duc, promotion_detail_buy;
	private View pdh_intro_numbers_view, pdh_see_view, promotion_detail_view;
	private EasyProgress promotion_detail_progress;
	private RelativeLayout pdh_shop_name_layout, pdh_shop_addr_layout,
			pdh_shop_phone_layout, pdh_menu_layout, promotion_detail_kefu;
	private LinearLayout pdh_intro_layout, pdh_content_layout, pdh_notice,
			promotion_detail_header_point_group,pdh_intro_numbers_layout;
	private PromotionDetailAdapter promotionDetailAdapter;
	private JSONParser jp;
	private ImageLoader imageLoader;
	private CommonUtil commonUtil;
	private LayoutInflater mInflater;
	/**
	 * "1" when the launching intent carries a "type" extra, otherwise empty. Only a non-empty
	 * value shows the countdown texts and runs the start and end time logic.
	 */
	private String ptype = "";
	private List<View> imageViewList;
	private ViewPager viewPager;
	private AlertDialog phoneDialog, cardDialog;
	private TextView delete_dialog_cancel, delete_dialog_text,
			delete_dialog_ok;
	private TextView delete_dialog_cancel1, delete_dialog_text1,
	delete_dialog_ok1;
	/**
	 * Start and end times (epoch seconds as strings) for which a countdown was already posted. An
	 * empty headerEndTimeFlag also makes the runnable show the start label instead of the end
	 * label.
	 */
	private String headerEndTimeFlag = "", headerStartTimeFlag = "";
	/**
	 * Cleared after the first successful render, so the one-time part of initHeaderData runs once
	 * per activity.
	 */
	private boolean firstLoad = true;
	/**
	 * Hours, minutes and seconds of the running countdown, in that order. The date helpers write
	 * them and the runnable counts them down. timeStr holds the same values padded to two digits.
	 */
	private long[] timeLong = new long[3];
	private String[] timeStr = new String[3];
	/**
	 * True while a load-more request is running. onRefresh checks it before starting a new load.
	 * onPostExecute clears it for both kinds of load.
	 */
	private boolean loadingState = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.promotion_detail);
		this.overridePendingTransition(R.anim.right_to_center,
				R.anim.center_to_left);
		PushAgent.getInstance(this).onAppStart();
		initAttr();
		// Runs after initAttr because onPostExecute uses the list, progress view and header views
		// that initAttr binds. Index 1 requests page 1.
		new GetPromotionDetail(1).execute();
	}

	private void initAttr() {
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(PromotionDetail.this);
		imageLoader = ImageLoader.getInstance();
		mInflater = LayoutInflater.from(PromotionDetail.this);
		tid = getIntent().getStringExtra("tid");
		// Without a "tid" extra, the id falls back to MyApplication.PushTid. When no "uid" is
		// stored in "userinfo", Welcome is started on top, but this activity stays and still
		// loads.
		if (tid == null) {
			tid = MyApplication.PushTid;
			if (getSharedPreferences("userinfo", Activity.MODE_PRIVATE)
					.getString("uid", "").equals("")) {
				Intent intent = new Intent(this, Welcome.class);
				startActivity(intent);
			}
		}
		if (getIntent().getStringExtra("type") != null) {
			ptype = "1";
		}
		promotion_detail_back = (ImageView) findViewById(R.id.promotion_detail_back);
		promotion_detail_title_image = (ImageView) findViewById(R.id.promotion_detail_title_image);
		promotion_detail_title = (TextView) findViewById(R.id.promotion_detail_title);
		promotion_detail_share = (ImageView) findViewById(R.id.promotion_detail_share);
		promotion_detail_follow = (ImageView) findViewById(R.id.promotion_detail_follow);
		promotion_detail_listview = (PromotionDetailListView2) findViewById(R.id.promotion_detail_listview);
		// Lets the list call onRefresh and onLoadMore on this activity.
		promotion_detail_listview.setOnRefreshListener(PromotionDetail.this);

		promotion_detail_progress = (EasyProgress) findViewById(R.id.promotion_detail_progress);
		promotion_detail_view = findViewById(R.id.promotion_detail_view);
		promotion_detail_kefu = (RelativeLayout) findViewById(R.id.promotion_detail_kefu);
		promotion_detail_buy = (TextView) findViewById(R.id.promotion_detail_buy);
		// Must follow the lookup of promotion_detail_listview, because initHeader adds its
		// inflated header to that list.
		initHeader();
		promotion_detail_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				PromotionDetail.this.finish();
				PromotionDetail.this.overridePendingTransition(
						R.anim.left_to_center, R.anim.center_to_right);
			}
		});
	}

	private void initHeader() {
		View view = mInflater
				.inflate(R.layout.promotion_detail_header, null);
		pdh_nowbuy_time = (TextView) view.findViewById(R.id.pdh_nowbuy_time);
		pdh_nowbuy_text = (TextView) view.findViewById(R.id.pdh_nowbuy_text);
		pdh_intro_numbers = (TextView) view.findViewById(R.id.pdh_intro_numbers);
		pdh_intro_numbers_view = view.findViewById(R.id.pdh_intro_numbers_view);
		phd_title = (TextView) view.findViewById(R.id.phd_title);
		pdh_price = (TextView) view.findViewById(R.id.pdh_price);
		pdh_oldprice = (TextView) view.findViewById(R.id.pdh_oldprice);
		pdh_see_detail = (TextView) view.findViewById(R.id.pdh_see_detail);
		pdh_see_view = view.findViewById(R.id.pdh_see_view);
		phd_shop_title = (TextView) view.findViewById(R.id.phd_shop_title);
		phd_shop_addr = (TextView) view.findViewById(R.id.phd_shop_addr);
		phd_shop_phone = (TextView) view.findViewById(R.id.phd_shop_phone);
		pdh_intro_layout = (LinearLayout) view.findViewById(R.id.pdh_intro_layout);
		pdh_shop_name_layout = (RelativeLayout) view
				.findViewById(R.id.pdh_shop_name_layout);
		pdh_shop_addr_layout = (RelativeLayout) view
				.findViewById(R.id.pdh_shop_addr_layout);
		pdh_shop_phone_layout = (RelativeLayout) view
				.findViewById(R.id.pdh_shop_phone_layout);
		pdh_image = (ImageView) view.findViewById(R.id.pdh_image);
		pdh_content_layout = (LinearLayout) view
				.findViewById(R.id.pdh_content_layout);
		pdh_notice = (LinearLayout) view.findViewById(R.id.pdh_notice);
		pdh_menu_layout = (RelativeLayout) view
				.findViewById(R.id.pdh_menu_layout);
		pdh_ful_duc = (TextView) view.findViewById(R.id.pdh_ful_duc);
		pdh_item_surplus = (TextView) view.findViewById(R.id.pdh_item_surplus);
		pdh_intro_numbers_layout = (LinearLayout) view.findViewById(R.id.pdh_intro_numbers_layout);
		// ptype is already set earlier in initAttr, so this decides once whether the countdown
		// texts start out visible.
		if (!ptype.equals("")) {
			pdh_nowbuy_time.setVisibility(View.VISIBLE);
			pdh_nowbuy_text.setVisibility(View.VISIBLE);
		}
		// The header is added only here. initHeaderData later fills the views that were bound from
		// it above.
		promotion_detail_listview.addHeaderView(view);
	}
	/**
	 * Called on the UI thread after each successful full load. The sold-out state and countdown
	 * are updated every time, while the firstLoad block builds the rest of the header only once.
	 */
	private void initHeaderData() {
		// countleft works as a stock marker. "-1" hides the badge and "0" shows the ended badge
		// and disables the buy button. Any other value is shown as a count, so "5" gives "仅剩5份".
		if (countleft.equals("-1")) {
			pdh_item_surplus.setVisibility(View.GONE);
		} else if (countleft.equals("0")) {
			pdh_item_surplus.setVisibility(View.VISIBLE);
			pdh_item_surplus.setText("已结束");
			pdh_item_surplus
					.setBackgroundResource(R.drawable.bg_22551291_radiu90);
			promotion_detail_buy.setEnabled(false);
			promotion_detail_buy.setBackgroundColor(getResources().getColor(R.color.bg_buy_gray));
			promotion_detail_buy.setText("已售完");
		} else {
			pdh_item_surplus.setVisibility(View.VISIBLE);
			pdh_item_surplus.setText("仅剩"+countleft+"份");
		}

		if(!ptype.equals("")){
			// The start and end times are epoch seconds, so they are multiplied by 1000 before
			// being compared with currentTimeMillis. Long.parseLong throws NumberFormatException
			// unless the string is a plain integer.
			long start = Long.parseLong(headerStarttime);
			if (((1000L * start) - (System.currentTimeMillis())) > 1) {//活动未开始
				// The flags record which target time already has a runnable posted. A refresh with
				// the same time posts nothing more, and a new time removes the running loop before
				// posting, because each loop takes its own second off the shared timeLong on every
				// tick.
				if (headerStartTimeFlag.equals("")) {
					headerStartTimeFlag = headerStarttime;
					pdh_nowbuy_time.setText(getStartdDate(headerStarttime));
					timehandler.removeCallbacks(runnable);
					timehandler.postDelayed(runnable, 1000);
				} else {
					if (!headerStartTimeFlag.equals(headerStarttime)) {
						headerStartTimeFlag = headerStarttime;
						pdh_nowbuy_time.setText(getStartdDate(headerStarttime));
						timehandler.removeCallbacks(runnable);
						timehandler.postDelayed(runnable, 1000);
					}
				}
			} else {
				// The start time is not in the future, so the end time decides between hiding the
				// countdown (ended) and counting down to the end.
				long end = Long.parseLong(headerEndtime);
				if (((1000L * end) - (System.currentTimeMillis())) < 1) {// 活动已过期
					pdh_nowbuy_time.setVisibility(View.GONE);
					pdh_nowbuy_text.setVisibility(View.GONE);
				} else {//活动正在进行
					pdh_nowbuy_time.setVisibility(View.VISIBLE);
					pdh_nowbuy_text.setVisibility(View.VISIBLE);
					if (headerEndTimeFlag.equals("")) {
						headerEndTimeFlag = headerEndtime;
						pdh_nowbuy_time.setText(getStandardDate(headerEndtime));
						timehandler.removeCallbacks(runnable);
						timehandler.postDelayed(runnable, 1000);
					} else {
						if (!headerEndTimeFlag.equals(headerEndtime)) {
							headerEndTimeFlag = headerEndtime;
							pdh_nowbuy_time.setText(getStandardDate(headerEndtime));
							timehandler.removeCallbacks(runnable);
							timehandler.postDelayed(runnable, 1000);
						}
					}
				}
			}
		}
		
		// The block below adds child views with addView and attaches listeners, so running it on
		// every refresh would stack duplicate lines in the intro, content and notice layouts.
		if(firstLoad){
			firstLoad = false;
			// The segment message shows only when the limit status is "1" and the message is
			// non-empty. In every other case the permit is forced to "1", so the server's permit
			// value cannot block buying.
			if(cardsegmentStatus.equals("1")&&!cardsegmentMessage.equals("")){
				pdh_intro_numbers_layout.setVisibility(View.VISIBLE);
				pdh_intro_numbers.setText(cardsegmentMessage);
			}else{
				cardsegmentlimitpermit="1";
			}
			// A "status" of "1" in the cardstatus preferences means a card is bound. Only then
			// does the permit decide the button. Unbound users get an enabled button, and the
			// click handler offers the binding dialog instead. A sold-out item keeps the disabled
			// button set above.
			if (getSharedPreferences("cardstatus",Context.MODE_PRIVATE).getString("status", "0").equals("1")) {
				if (cardsegmentlimitpermit.equals("1")&&!countleft.equals("0")) { //可购买
					promotion_detail_buy.setEnabled(true);
					promotion_detail_buy.setBackgroundColor(getResources().getColor(R.color.orange));
				}else{ //不可购买
					promotion_detail_buy.setEnabled(false);
					promotion_detail_buy.setBackgroundColor(getResources().getColor(R.color.bg_buy_gray));
				}
			} else if (!countleft.equals("0")) {
				promotion_detail_buy.setEnabled(true);
				promotion_detail_buy.setBackgroundColor(getResources().getColor(R.color.orange));
			}
			if(fullStatus.equals("1")){
				pdh_ful_duc.setVisibility(View.VISIBLE);
				pdh_ful_duc.setText("满 "+fullFull+"元 减 "+fullReduction+"元");
			}else{
				pdh_ful_duc.setVisibility(View.GONE);
			}
			
			// Current price comes from extpricediscount, while the struck-through old price below
			// uses extprice.
			pdh_price.setText("现价 ￥" + extpricediscount);
			// The old price is hidden when it is empty, zero or equal to the current price. For
			// example, extprice "20.00" and extpricediscount "15.00" show "￥20.00" struck through.
			if (extprice.equals("0.00") || extprice.equals("")
					|| extprice.equals("0")||extprice.equals(extpricediscount)) {
				pdh_oldprice.setVisibility(View.GONE);
			} else {
				pdh_oldprice.setText("￥" + extprice);
				pdh_oldprice.getPaint().setFlags(
						Paint.STRIKE_THRU_TEXT_FLAG);
			}
			// A widthdesc of "0" hides the menu block. Otherwise the placeholder is shown until
			// imagedesc loads.
			if(widthdesc.equals("0")){
				pdh_menu_layout.setVisibility(View.GONE);
			}else{
				pdh_image.setImageResource(R.drawable.empty_photo);
				imageLoader.loadImage(imagedesc, pdh_image, true);
			}
			// Opens Browser with the thread's webviewurl and the subject as title. Both are read
			// when clicked, so a later refresh changes where it goes.
			pdh_see_detail.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(PromotionDetail.this,
							Browser.class);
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
			// With no attractive points, the intro block and its "see detail" link and divider are
			// hidden together.
			if (promotionattractivepoint.length() == 0) {
				pdh_intro_layout.setVisibility(View.GONE);
				pdh_see_detail.setVisibility(View.GONE);
				pdh_see_view.setVisibility(View.GONE);
			}
			// One inflated line per point, prefixed with "· ". An entry that fails to read leaves
			// an empty line rather than stopping the loop.
			for (int i = 0; i < promotionattractivepoint.length(); i++) {
				TextView textView = (TextView) mInflater
						.inflate(
								R.layout.promotion_detail_intro_item,
								null);
				try {
					textView.setText("· "
							+ promotionattractivepoint.getString(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				pdh_intro_layout.addView(textView);
			}
			if (promotioncontent.length() == 0) {
				pdh_content_layout.setVisibility(View.GONE);
			}
			// Each content entry is an object with a "title" and a "valuelist" array. A
			// JSONException skips the rest of that entry only, and the loop moves on to the next
			// one.
			for (int i = 0; i < promotioncontent.length(); i++) {
				try {
					JSONObject c = promotioncontent.getJSONObject(i);
					TextView titleView = (TextView) mInflater
							.inflate(
									R.layout.promotion_detail_content_item,
									null);
					titleView.setText("- " + c.getString("title") + " -");
					pdh_content_layout.addView(titleView);
					JSONArray valuelist = c.getJSONArray("valuelist");

					for (int j = 0; j < valuelist.length(); j++) {
						TextView contentView = (TextView) mInflater
								.inflate(
										R.layout.promotion_detail_intro_item,
										null);
						contentView.setTextColor(Color.parseColor("#888888"));
						contentView.setGravity(Gravity.CENTER);
						contentView.setText(valuelist.getString(j));
						pdh_content_layout.addView(contentView);
					} 
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// promotionconsumertips is set by the parse in either branch before this runs. With no
			// tips, the notice block is hidden. Otherwise a heading line is followed by one "· "
			// line per tip.
			if (promotionconsumertips.length() == 0) {
				pdh_notice.setVisibility(View.GONE);
			}
			if(promotionconsumertips.length()>0){
				TextView titleView= (TextView) mInflater.inflate(
						R.layout.promotion_detail_content_item,
						null);				
				titleView.setText(Html.fromHtml("— — ◆ 温馨提示 ◆ — —<br />"));
				pdh_notice.addView(titleView);
				for (int i = 0; i < promotionconsumertips.length(); i++) {
					TextView textView = (TextView) mInflater
							.inflate(
									R.layout.promotion_detail_intro_item,
									null);
					try {
						textView.setText("· " + promotionconsumertips.getString(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					pdh_notice.addView(textView);
				}	
			}
			// Opens CheckDetail for the shop's own thread id, not the promotion's tid.
			pdh_shop_name_layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(PromotionDetail.this,
							CheckDetail.class);
					intent.putExtra("tid", shoptid);
					startActivity(intent);
				}
			});
			// Latitude and longitude are passed on as the strings the server sent.
			pdh_shop_addr_layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(PromotionDetail.this,
							MyMap.class);
					intent.putExtra("geoLat", latitude);
					intent.putExtra("geoLng", longitude);
					intent.putExtra("name", shopname);
					startActivity(intent);
				}
			});
			pdh_shop_phone_layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					showPhone();
				}
			});
			promotion_detail_kefu
			.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					showPhone();
				}
			});
			// The card status is read from preferences at click time, so a card bound in MyCardNo
			// counts here without a reload. A bound user with a permit goes to PayOrder, a bound
			// user without one gets a toast, and an unbound user gets the binding dialog.
			promotion_detail_buy.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					SharedPreferences sPreferences = getSharedPreferences(
							"cardstatus", Context.MODE_PRIVATE);
					if (sPreferences.getString("status", "0").equals("1")) {
						if (cardsegmentlimitpermit.equals("1")) {
							Intent intent = new Intent(PromotionDetail.this,
									PayOrder.class);
							intent.putExtra("tid", tid);
							startActivity(intent);
						} else {
							MyApplication.ShowToast(PromotionDetail.this,
									"仅指定用户可购买");
						}
					} else {
						showCardDialog();
					}
				}
			});
			// The share text uses extprice, not the discounted price, and links to the same
			// viewthread URL the data is loaded from, without the app flag.
			promotion_detail_share.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					new SharePopup(
							PromotionDetail.this,
							shopname,
							"仅售"
									+ extprice
									+ "元！"
									+ subject,
							image,
							CommonUtil.SERVER_IP
									+ "forum.php?mod=viewthread&tid=" + tid);
				}
			});
			// Hands the title bar views and the like state to the list, which uses them together
			// with tid and formhash.
			promotion_detail_listview
			.SetData(promotion_detail_title_image,
					promotion_detail_title, promotion_detail_back,
					promotion_detail_follow, promotion_detail_share,
					promotion_detail_view, isliked,
					tid, formhash);
			// The main image goes into the list's own header image view, cropped to fill it.
			imageLoader.loadImage(image, promotion_detail_listview.getHeaderView(), true);	
			promotion_detail_listview.getHeaderView().setScaleType(
					ImageView.ScaleType.CENTER_CROP);
			viewPager = promotion_detail_listview.getViewPager();
			promotion_detail_header_point_group = promotion_detail_listview.getPointLayout();
			imageViewList = new ArrayList<View>();
			// One pager page per image URL. Each image gets a placeholder and is tagged with its
			// URL before loading. A tap opens the browser on that index over the whole array.
			for (int i = 0; i < imageStr.length; i++) {
				View view = mInflater.inflate(R.layout.image, null);
				ImageView imageView = (ImageView) view
						.findViewById(R.id.image_view);
				imageView.setImageResource(R.drawable.empty_photo);
				imageView.setTag(imageStr[i]);
				imageLoader.loadImage(imageStr[i], imageView, true);
				final int imageIndex = i;
				imageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						commonUtil.imageBrower(imageIndex, imageStr);
					}
				});
				imageViewList.add(view);
				// Dots are added only when there are at least two images, with the first
				// highlighted. One image gets no dots.
				if (imageStr.length > 1) {
					LinearLayout point_view = (LinearLayout) mInflater.inflate(
							R.layout.point, null);
					if (i == 0) {
						((ImageView) point_view.getChildAt(0))
								.setImageResource(R.drawable.bg_white_radius90);
					} else {
						((ImageView) point_view.getChildAt(0))
								.setImageResource(R.drawable.bg_white80_radius90);
					}
					promotion_detail_header_point_group.addView(point_view);
				}
			}
			MyAdpater myAdapter = new MyAdpater(imageViewList);
			viewPager.setAdapter(myAdapter);
			// Highlights the dot whose index equals the selected page. This works because the dots
			// were added in the same order as the pages.
			viewPager.setOnPageChangeListener(new OnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					if (imageViewList.size() > 1) {
						for (int i = 0; i < promotion_detail_header_point_group
								.getChildCount(); i++) {
							ImageView image = (ImageView) ((LinearLayout) promotion_detail_header_point_group
									.getChildAt(i)).getChildAt(0);
							if (i == position) {
								image
										.setImageResource(R.drawable.bg_white_radius90);
							} else {
								image
										.setImageResource(R.drawable.bg_white80_radius90);
							}
						}
					}
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {

				}

				@Override
				public void onPageScrollStateChanged(int arg0) {

				}
			});
		}
	}
	// 显示账号未绑定对话框
	private void showCardDialog(){
		// The dialog and its views are built on the first call and reused afterwards. Later calls
		// only show the stored dialog.
		if(cardDialog==null){
			View view = LayoutInflater.from(this).inflate(R.layout.delete_dialog, null);
			delete_dialog_text1 = (TextView) view.findViewById(R.id.delete_dialog_text);
			delete_dialog_text1.setText("你还没有绑定一卡通，是否去绑定？");
			delete_dialog_cancel1 = (TextView) view.findViewById(R.id.delete_dialog_cancel);
			delete_dialog_cancel1.setText("否");
			delete_dialog_ok1= (TextView) view.findViewById(R.id.delete_dialog_ok);
			delete_dialog_ok1.setText("去绑定");			
			cardDialog=commonUtil.createAlertDialog(view, true);		
		}else{
			cardDialog.show();
		}
		// The listeners are attached again on every call. Each new pair replaces the previous one
		// on the same views.
		delete_dialog_cancel1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				cardDialog.dismiss();			
			}
		});
		delete_dialog_ok1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(PromotionDetail.this,
						MyCardNo.class);
				startActivity(intent);
				cardDialog.dismiss();	
			}
		});
	}
	/**
	 * Phone dialog for the shop, used by both the phone row and the service button, built once and
	 * reused like the card dialog.
	 */
	private void showPhone(){
		if (phoneDialog == null) {
			View view = LayoutInflater
					.from(PromotionDetail.this).inflate(
							R.layout.delete_dialog, null);
			delete_dialog_text = (TextView) view
					.findViewById(R.id.delete_dialog_text);
			// The number text is set only when the dialog is first built, while the call button
			// reads shoptelephone when pressed.
			delete_dialog_text.setText(shoptelephone);
			delete_dialog_cancel = (TextView) view
					.findViewById(R.id.delete_dialog_cancel);
			delete_dialog_cancel.setText("取消");
			delete_dialog_ok = (TextView) view
					.findViewById(R.id.delete_dialog_ok);
			delete_dialog_ok.setText("呼叫");
			phoneDialog = commonUtil.createAlertDialog(view, true);
		} else {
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
				// ACTION_CALL places the call directly instead of opening the dialer, which
				// Android allows only with the CALL_PHONE permission.
				Intent intent = new Intent(Intent.ACTION_CALL);
				Uri data = Uri.parse("tel:" + shoptelephone);
				intent.setData(data);
				startActivity(intent);
				phoneDialog.dismiss();
			}
		});
	}
	/**
	 * Loads one page of the thread. Index 1 is a full load that re-renders the header, and any
	 * other index appends a page for load-more. Net records whether the request and parse
	 * succeeded.
	 */
	class GetPromotionDetail extends AsyncTask<String, String, String> {
		private boolean Net = true;
		private int index;

		public GetPromotionDetail(int index) {
			this.index = index;
		}

		/**
		 * Runs off the UI thread and writes the activity's fields directly. The UI reads them only
		 * in onPostExecute or in later clicks.
		 */
		protected String doInBackground(String... arg0) {
			// The page change happens here, in the background, so a load-more only sets
			// loadingState once the task has begun to run.
			if (index == 1) {
				page = 1;
			} else {
				page++;
				loadingState = true;
			}
			// Each run starts a fresh list, so onPostExecute only ever sees this call's items.
			mapList = new ArrayList<Map<String, String>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP
					+ "forum.php?mod=viewthread&tid=" + tid
					+ "&appflag=1&page=" + page;
			// A GET request with no form parameters, where the tid and page travel in the query
			// string.
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			// No JSON means failure. The page number is rolled back for load-more, and page 1 is
			// left alone.
			if (json == null) {
				Net = false;
				if (page > 1) {
					page--;
				}
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					// A "data" object with only one key is a dead thread. This returns "0", and a
					// full load then switches to ErrorActivity.
					if(data.length()==1){
						return "0";
					}
					formhash = data.getString("formhash");
					nextpage = data.getString("nextpage");
					subject = data.getString("subject");
					isliked = data.getString("isliked");
					webviewurl = data.getString("webviewurl");
					special = data.getString("special");
					// A "special" value of "8" reads the promotion blocks. Any other value reads
					// the commodity blocks, which carry the same data under different key names
					// into the same fields.
					if(special.equals("8")){
						JSONObject promotiondata = data
								.getJSONObject("promotiondata");
						image = CommonUtil.SERVER_IP
								+ promotiondata.getString("image");
						imagedesc = CommonUtil.SERVER_IP
								+ promotiondata.getString("imagedesc");
						widthdesc = promotiondata.getString("widthdesc");
						shoptid = promotiondata.getString("shoptid");
						shopname = promotiondata.getString("shopname");
						extprice = promotiondata.getString("extprice");
						headerEndtime = promotiondata.getString("promotionendtime");
						headerStarttime = promotiondata.getString("promotionstarttime");
						extpriceorigin = promotiondata
								.getString("extpriceorigin");
						extpricediscount = promotiondata
								.getString("extpricediscount");
						countleft = promotiondata
						.getString("countleft");
						promotioncount = promotiondata
								.getString("promotioncount");
						promotioncountorder = promotiondata
								.getString("promotioncountorder");
						promotionendleft = promotiondata
								.getString("promotionendleft");
						promotionattractivepoint = promotiondata
								.getJSONArray("promotionattractivepoint");
						promotioncontent = promotiondata
								.getJSONArray("promotioncontent");
						promotionconsumertips = promotiondata.getJSONArray("promotionconsumertips");
						JSONObject promshopdata = data
								.getJSONObject("promshopdata");
						shopimage = CommonUtil.SERVER_IP
								+ promshopdata.getString("image");
						shoptype = promshopdata.getString("shoptype");
						cityname = promshopdata.getString("cityname");
						shopaddress = promshopdata.getString("shopaddress");
						longitude = promshopdata.getString("longitude");
						latitude = promshopdata.getString("latitude");
						shoptelephone = promshopdata.getString("shoptelephone");
						JSONObject fullreduction = promotiondata
						.getJSONObject("fullreduction");
						fullStatus = fullreduction.getString("status");
						fullFull = fullreduction.getString("full");
						fullReduction = fullreduction.getString("reduction");
						cardsegmentlimitpermit = promotiondata.getString("cardsegmentlimitpermit");
						JSONObject cardsegmentlimit = promotiondata.getJSONObject("cardsegmentlimit");
						cardsegmentStatus = cardsegmentlimit.getString("status");
						cardsegmentMessage = cardsegmentlimit.getString("message");
					}else{
						// Commodity keys such as "commoditycount" and "commodityendtime" are
						// mapped onto the promotion-named fields, so the rendering code needs no
						// branch.
						JSONObject commoditydata = data
						.getJSONObject("commoditydata");
						image = CommonUtil.SERVER_IP
							+ commoditydata.getString("image");
					imagedesc = CommonUtil.SERVER_IP
							+ commoditydata.getString("imagedesc");
					widthdesc = commoditydata.getString("widthdesc");
					shoptid = commoditydata.getString("shoptid");
					shopname = commoditydata.getString("shopname");
					extprice = commoditydata.getString("extprice");
					extpriceorigin = commoditydata
							.getString("extpriceorigin");
					extpricediscount = commoditydata
							.getString("extpricediscount");
					countleft = commoditydata
					.getString("countleft");
					promotioncount = commoditydata
							.getString("commoditycount");
					promotioncountorder = commoditydata
							.getString("commoditycountorder");
					headerEndtime = commoditydata.getString("commodityendtime");
					headerStarttime = commoditydata.getString("commoditystarttime");
					promotionendleft = commoditydata
							.getString("commodityendleft");
					promotionattractivepoint = commoditydata
							.getJSONArray("commodityattractivepoint");
					promotioncontent = commoditydata
							.getJSONArray("commoditycontent");
					promotionconsumertips = commoditydata.getJSONArray("commodityconsumertips");
					JSONObject commodityshopdata = data
							.getJSONObject("commodityshopdata");
					shopimage = CommonUtil.SERVER_IP
							+ commodityshopdata.getString("image");
					shoptype = commodityshopdata.getString("shoptype");
					cityname = commodityshopdata.getString("cityname");
					shopaddress = commodityshopdata.getString("shopaddress");
					longitude = commodityshopdata.getString("longitude");
					latitude = commodityshopdata.getString("latitude");
					shoptelephone = commodityshopdata.getString("shoptelephone");
					JSONObject fullreduction = commoditydata
							.getJSONObject("fullreduction");
					fullStatus = fullreduction.getString("status");
					fullFull = fullreduction.getString("full");
					fullReduction = fullreduction.getString("reduction");
					cardsegmentlimitpermit = commoditydata.getString("cardsegmentlimitpermit");
					JSONObject cardsegmentlimit = commoditydata.getJSONObject("cardsegmentlimit");
					cardsegmentStatus = cardsegmentlimit.getString("status");
					cardsegmentMessage = cardsegmentlimit.getString("message");
					}
					// The image list sits outside both branches and is read for either kind of
					// item.
					JSONArray imglistapp = data.getJSONArray("imglistapp");
					imageStr = new String[imglistapp.length()];
					for (int i = 0; i < imglistapp.length(); i++) {
						imageStr[i] = CommonUtil.SERVER_IP
								+ imglistapp.getJSONObject(i).getString("url");
					}
				} catch (JSONException e) {
					// An answer that lacks a field is a failed load, like no answer at all.
					Net = false;
					e.printStackTrace();
				}
			}
			// null means parsed normally or failed. The failure case is told apart by Net.
			return null;
		}

		/**
		 * Runs on the UI thread. It hides the first-load progress view, releases the loading guard
		 * and ends the list's refresh animation before rendering anything.
		 */
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (promotion_detail_progress.getVisibility() == View.VISIBLE) {
				promotion_detail_progress.setVisibility(View.GONE);
			}
			loadingState = false;
			promotion_detail_listview.onRefreshComplete();
			if (Net) {
				if (index == 1) {
					// Only a full load reacts to the dead-thread result. A load-more that gets one
					// falls through to appending.
					if(result!=null&&result.equals("0")){
						startActivity(new Intent(PromotionDetail.this, ErrorActivity.class));
						PromotionDetail.this.finish();
						PromotionDetail.this.overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
					}else{
						initHeaderData();
						promotionDetailAdapter = new PromotionDetailAdapter(PromotionDetail.this,
								mapList, formhash);
						promotion_detail_listview.setAdapter(promotionDetailAdapter);
					}
				} else {
					// Depends on a full load having created promotionDetailAdapter first.
					// onLoadMore's nextpage check can only pass after such a load.
					promotionDetailAdapter.mList.addAll(mapList);
					promotionDetailAdapter.notifyDataSetChanged();
				}
			} else {
				// Both a missing answer and a parse error end up here.
				commonUtil.nonet();
			}
		}
	}

	/**
	 * PagerAdapter over views that were built beforehand. Nothing is created lazily, so every page
	 * exists even before it is shown.
	 */
	class MyAdpater extends PagerAdapter {
		private List<View> list = null;

		public MyAdpater(List<View> list) {
			this.list = list;
		}

		public int getCount() {
			return list.size();
		}

		/**
		 * The view itself is returned as the page key, which isViewFromObject checks by identity.
		 */
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(list.get(position));
			return list.get(position);
		}

		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(list.get(position));
		}

		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
	}

	/**
	 * Plays the same exit animation as the back button in the title bar.
	 */
	public void onBackPressed() {
		super.onBackPressed();
		this.overridePendingTransition(R.anim.left_to_center,
				R.anim.center_to_right);
	}

	protected void onDestroy() {
		super.onDestroy();
		// Stops the countdown. Without this the runnable would keep reposting itself and updating
		// views after the activity is gone.
		timehandler.removeCallbacks(runnable);
		if (promotion_detail_progress != null) {
			if (promotion_detail_progress.getVisibility() == View.VISIBLE) {
				promotion_detail_progress.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Starts another page only when no load-more is running and the server said more pages exist.
	 */
	public void onLoadMore() {
		if (!loadingState && nextpage.equals("1")) {
			new GetPromotionDetail(2).execute();
		}
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);// 统计时长
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * A full reload of page 1. The firstLoad guard in initHeaderData means only the stock badge
	 * and countdown change.
	 */
	public void onRefresh() {
		if (!loadingState) {
			new GetPromotionDetail(1).execute();
		}
	}
	/**
	 * Created during construction on the main thread, so the runnable runs on the main thread and
	 * may touch the views directly.
	 */
	Handler timehandler = new Handler();
	/**
	 * Ticks once a second and keeps reposting itself. Each tick takes one second off timeLong,
	 * borrowing from minutes and then hours when seconds fall below zero. When all three reach
	 * zero, the last branch below decides whether to stop or to switch countdowns.
	 */
	Runnable runnable = new Runnable() {
		// Each tick takes one second off the countdown, then renders it.
		public void run() {
			timeLong[2] -= 1;
			// Borrowing with hours left. For example, 1,0,0 turns into 1,0,-1 and then 0,59,59.
			if (timeLong[0] > 0 && timeLong[1] >= 0 && timeLong[2] == -1) {
				timeLong[2] = 59;
				timeLong[1] -= 1;
				if (timeLong[0] > 0 && timeLong[1] == -1) {
					timeLong[1] = 59;
					timeLong[0] -= 1;
					if (timeLong[0] == -1) {
						timeLong[0] = 0;
					}
				}
			} else if (timeLong[1] > 0 && timeLong[2] == -1) {
				// Borrowing with no hours left. For example, 0,2,0 turns into 0,1,59.
				timeLong[2] = 59;
				timeLong[1] -= 1;
				if (timeLong[1] == -1) {
					timeLong[1] = 0;
				}
			} else if (timeLong[2] == -1) {
				// All three reached zero. Seconds are clamped back to 0 before deciding what
				// happens next.
				timeLong[2] = 0;
				// An end countdown has finished. The texts are hidden and the method returns
				// without reposting, which ends the loop.
				if(!headerEndTimeFlag.equals("")){
					pdh_nowbuy_time.setVisibility(View.GONE);
					pdh_nowbuy_text.setVisibility(View.GONE);
					return;
				}else if(headerEndTimeFlag.equals("")){
					// A start countdown has finished. The flag switches to the end time and
					// getStandardDate reloads timeLong with the time left until the end, so the
					// loop carries on and counts down to the end.
					headerEndTimeFlag =headerEndtime;
					pdh_nowbuy_time.setText(getStandardDate(headerEndtime));
				}else if(!headerEndTimeFlag.equals(headerEndtime)){
					headerEndTimeFlag =headerEndtime;
					pdh_nowbuy_time.setText(getStandardDate(headerEndtime));
				}
			}
			// Pads each part to two digits. For example, 5 becomes "05", while 12 stays "12".
			if (timeLong[0] < 10) {
				timeStr[0] = "0" + timeLong[0];
			} else {
				timeStr[0] = timeLong[0] + "";
			}
			if (timeLong[1] < 10) {
				timeStr[1] = "0" + timeLong[1];
			} else {
				timeStr[1] = timeLong[1] + "";
			}
			if (timeLong[2] < 10) {
				timeStr[2] = "0" + timeLong[2];
			} else {
				timeStr[2] = timeLong[2] + "";
			}
			// An empty end flag means the target is still the start time, so the start label is
			// used.
			if(headerEndTimeFlag.equals("")){
				pdh_nowbuy_time.setText("距离开始时间：" + timeStr[0] + "时" + timeStr[1]
						+ "分" + timeStr[2] + "秒");
			}else{
				pdh_nowbuy_time.setText("距离结束时间：" + timeStr[0] + "时" + timeStr[1]
						+ "分" + timeStr[2] + "秒");
			}

			// Reposts itself one second later. Only the finished end countdown above returns
			// before this line.
			timehandler.postDelayed(this, 1000);
		}
	};
	/**
	 * Returns the end-label text for an epoch-seconds string. It also overwrites timeLong and
	 * timeStr, which becomes the new starting point of the running countdown.
	 */
	private String getStandardDate(String timeString) {
		StringBuffer sb = new StringBuffer();
		long t = Long.parseLong(timeString);

		// t is a long, so 1000 * t is computed in long arithmetic and gives milliseconds to
		// compare with currentTimeMillis.
		long time = (1000 * t - System.currentTimeMillis());

		// The remaining time is in milliseconds and can be negative. Each unit is rounded up and
		// reduced by one, so the seconds field stays within 0 to 59.
		// Example: time = 3,725,500 gives mill 3725, minute 62 and hour 1, so timeLong becomes 1,
		// 2, 5, shown as 01时02分05秒.
		long mill = (long) Math.ceil(time / 1000d) - 1;
		long minute = (long) Math.ceil(time / 1000d / 60) - 1;
		long hour = (long) Math.ceil(time / 1000d / 60 / 60) - 1;

		timeLong[0] = hour;
		timeLong[1] = minute - 60 * hour;
		timeLong[2] = mill - 60 * minute;

		if (timeLong[0] < 10) {
			timeStr[0] = "0" + timeLong[0];
		} else {
			timeStr[0] = timeLong[0] + "";
		}
		if (timeLong[1] < 10) {
			timeStr[1] = "0" + timeLong[1];
		} else {
			timeStr[1] = timeLong[1] + "";
		}
		if (timeLong[2] < 10) {
			timeStr[2] = "0" + timeLong[2];
		} else {
			timeStr[2] = timeLong[2] + "";
		}

		sb.append("距离结束时间：" + timeStr[0] + "时" + timeStr[1] + "分"
				+ timeStr[2] + "秒");
		return sb.toString();
	}
	/**
	 * Same as getStandardDate but with the start label. It also resets timeLong, so calling it
	 * restarts the countdown toward the start time.
	 */
	private String getStartdDate(String timeString) {
		StringBuffer sb = new StringBuffer();
		long t = Long.parseLong(timeString);

		long time = (1000 * t - System.currentTimeMillis());

		// Same split as getStandardDate, so 3,725,500 ms gives hours 1, minutes 2 and seconds 5.
		// Only the label differs.
		long mill = (long) Math.ceil(time / 1000d) - 1;
		long minute = (long) Math.ceil(time / 1000d / 60) - 1;
		// Because each unit is rounded up and then reduced by one, an exact boundary shows one
		// second less. Exactly 3,600,000 ms gives hour 0, minute 59 and seconds 3599 - 3540 = 59,
		// shown as 00时59分59秒.
		long hour = (long) Math.ceil(time / 1000d / 60 / 60) - 1;

		timeLong[0] = hour;
		timeLong[1] = minute - 60 * hour;
		timeLong[2] = mill - 60 * minute;

		if (timeLong[0] < 10) {
			timeStr[0] = "0" + timeLong[0];
		} else {
			timeStr[0] = timeLong[0] + "";
		}
		if (timeLong[1] < 10) {
			timeStr[1] = "0" + timeLong[1];
		} else {
			timeStr[1] = timeLong[1] + "";
		}
		if (timeLong[2] < 10) {
			timeStr[2] = "0" + timeLong[2];
		} else {
			timeStr[2] = timeLong[2] + "";
		}

		sb.append("距离开始时间：" + timeStr[0] + "时" + timeStr[1] + "分"
				+ timeStr[2] + "秒");
		return sb.toString();
	}
}
