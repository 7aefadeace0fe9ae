/*
 * Runs a promotion list screen: a list with two headers, an auto-advancing banner pager and a
 * flash-sale card with a countdown, followed by rows from PromotionAdapter. onCreate builds the
 * views and starts GetPromotion for page 1, and the list's refresh and load-more callbacks start
 * more GetPromotion tasks whose onPostExecute replaces or appends rows and, for page 1, rebuilds
 * both headers through initHeaderData. The countdown lives in the shared arrays timeLong and
 * timeStr, which getStartDate or getStandardDate seed and runnable steps once a second on
 * timehandler. mHandler advances the banner every three seconds, onResume runs GetNotice for the
 * notice badge, and onDestroy drops both handlers' pending work.
 */
package com.mp.zaipang;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.karics.library.zxing.android.CaptureActivity;
import com.mp.zaipang.adapter.PromotionAdapter;
import com.mp.zaipang.imageloader.ImageLoader;
import com.mp.zaipang.user.Notice;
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
 * Implements the list's listener so that both the pull-to-refresh and load-more gestures end in a
 * GetPromotion task.
 */
public class Promotion extends Activity implements DragListViewFooterGone.OnRefreshLoadingMoreListener {
	private JSONParser jp;
	private CommonUtil commonUtil;
	private ImageLoader imageLoader;
	private ImageView promotion_qrcode, promotion_notice, promotion_notice_new;
	private ViewPager promotion_header_viewpager;
	private LinearLayout promotion_header_point_group;
	private View header2;
	private TextView promotion_header2_price, promotion_header2_daohour,
			promotion_header2_daomin, promotion_header2_daomill,
			promotion_header2_distance_text;
	private LinearLayout promotion_header2_layout;
	private ImageView promotion_header2_image;
	private DragListViewFooterGone promotion_listview;
	private EasyProgress promotion_progress;
	private LayoutInflater mInflater;
	private MyAdpater myAdapter;
	private PromotionAdapter promotionAdapter;
	/**
	 * Both are overwritten by each successful parse. A nextpage of "1" leads to
	 * onLoadMoreComplete(false), and any other value leads to onLoadMoreComplete(true).
	 */
	private String formhash = "", nextpage = "";
	/**
	 * The last page requested. It is shared by every GetPromotion task and changed on their
	 * background threads.
	 */
	private int page = 1;
	/**
	 * Banner entries behind the pager. They are replaced by a task's own list only after a
	 * successful page-1 load.
	 */
	private List<Map<String, String>> imageList = new ArrayList<Map<String, String>>();
	private List<View> imageViewList;
	private int width = 0;
	/**
	 * Copied from the first listflashsales entry of the last successful load, so an empty array
	 * keeps the earlier values. The two Flag fields hold the timestamp that last seeded the
	 * countdown, and "" means none.
	 */
	private String headerPrice = "", headerImage = "", headerStarttime = "",
			headerEndtime = "", headerSpecial = "", headerTid = "",
			headerExtpricediscount = "", headerEndTimeFlag = "",
			headerStartTimeFlag = "";
	/**
	 * Each message moves the pager one page forward and re-posts itself three seconds later. With
	 * 3 banners it goes 0, 1, 2 and then wraps back to 0. It stops re-posting once imageList has
	 * one entry or none, and its first message is sent only when the headers are first built.
	 */
	private Handler mHandler = new Handler() {// 创建消息处理器对象
		public void handleMessage(Message msg) {// 在这里处理消息
			if (imageList.size() > 1) {
				if (promotion_header_viewpager.getCurrentItem() == imageList.size() - 1) {
					promotion_header_viewpager.setCurrentItem(0, true);
				} else {
					// 设置viewpager的现实页面为当前页面的下一页
					promotion_header_viewpager
							.setCurrentItem(
									promotion_header_viewpager
											.getCurrentItem() + 1, true);
				}
				mHandler.sendEmptyMessageDelayed(0, 3 * 1000);// 继续延时3秒发送消息
			}
		}
	};
	/**
	 * Stays true until the first initHeaderData run creates the pager adapter, the page listener
	 * and the banner timer.
	 */
	private boolean firstLoad = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.promotion);
		PushAgent mPushAgent = PushAgent.getInstance(this);
		mPushAgent.onAppStart();
		// initAttr has to run before the task starts, since onPostExecute writes into the views
		// and headers that it creates.
		initAttr();
		new GetPromotion(1).execute();
	}

	private void initAttr() {
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		imageLoader = ImageLoader.getInstance();
		DisplayMetrics dm = new DisplayMetrics();
		// The width is stored before initHeader runs, because the pager size comes from it.
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		width = dm.widthPixels;
		mInflater = LayoutInflater.from(this);
		promotion_notice_new = (ImageView) findViewById(R.id.promotion_notice_new);
		promotion_notice = (ImageView) findViewById(R.id.promotion_notice);
		promotion_qrcode = (ImageView) findViewById(R.id.promotion_qrcode);

		promotion_listview = (DragListViewFooterGone) findViewById(R.id.promotion_listview);
		promotion_listview.setOnRefreshListener(this);
		promotion_progress = (EasyProgress) findViewById(R.id.promotion_progress);
		// The banner header is added first, so it sits above the flash-sale card. Both are added
		// before GetPromotion sets any adapter.
		initHeader();
		initHeader2();
		promotion_notice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Promotion.this, Notice.class));
			}
		});
		promotion_qrcode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Promotion.this, CaptureActivity.class));
			}
		});
	}

	private void initHeader() {
		// 滚动头添加
		View view = mInflater.inflate(R.layout.promotion_header, null);
		promotion_header_viewpager = (ViewPager) view
				.findViewById(R.id.promotion_header_viewpager);
		promotion_header_point_group = (LinearLayout) view
				.findViewById(R.id.promotion_header_point_group);
		ViewGroup.LayoutParams lp = promotion_header_viewpager.getLayoutParams();
		// The pager gets the full screen width and half of it as height, so a screen 1080 px wide
		// gives a 1080 x 540 pager.
		lp.width = width;
		lp.height = width / 2;
		promotion_listview.addHeaderView(view);
	}

	private void initHeader2() {
		// 向ListView中添加header
		header2 = mInflater.inflate(R.layout.promotion_header2, null);
		promotion_header2_layout = (LinearLayout) header2
				.findViewById(R.id.promotion_header2_layout);
		promotion_header2_price = (TextView) header2
				.findViewById(R.id.promotion_header2_price);
		promotion_header2_image = (ImageView) header2
				.findViewById(R.id.promotion_header2_image);
		promotion_header2_daohour = (TextView) header2
				.findViewById(R.id.promotion_header2_daohour);
		promotion_header2_daomin = (TextView) header2
				.findViewById(R.id.promotion_header2_daomin);
		promotion_header2_daomill = (TextView) header2
				.findViewById(R.id.promotion_header2_daomill);
		promotion_header2_distance_text = (TextView) header2
				.findViewById(R.id.promotion_header2_distance_text);
		promotion_listview.addHeaderView(header2);
	}

	private void initHeaderData() {
		// The price label shows extpricediscount, not headerPrice.
		promotion_header2_price.setText("现价 ￥" + headerExtpricediscount);
		imageLoader.loadImage(headerImage, promotion_header2_image, true);
		// The listener reads the header fields at click time, so it follows the latest load. A
		// special value of "9" opens HotelDetail with the end time, and any other value opens
		// PromotionDetail.
		header2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (headerSpecial.equals("9")) {
					Intent intent = new Intent(Promotion.this,
							HotelDetail.class);
					intent.putExtra("tid", headerTid);
					intent.putExtra("type", "1");
					intent.putExtra("endtime", headerEndtime);
					startActivity(intent);
				} else {
					Intent intent = new Intent(Promotion.this,
							PromotionDetail.class);
					intent.putExtra("tid", headerTid);
					intent.putExtra("type", "1");
					startActivity(intent);
				}
			}
		});

		// The dots are cleared and a new page list is built on every call, so repeated refreshes
		// do not stack up old dots or pages.
		promotion_header_point_group.removeAllViews();
		imageViewList = new ArrayList<View>();
		for (int i = 0; i < imageList.size(); i++) {
			View view = mInflater.inflate(R.layout.image, null);
			final ImageView mImageView = (ImageView) view
					.findViewById(R.id.image_view);
			// The placeholder shows until the loader fills in the banner image from the URL also
			// kept as the tag.
			mImageView.setImageResource(R.drawable.empty_photo);
			mImageView.setTag(imageList.get(i).get("image").toString());
			imageLoader.loadImage(imageList.get(i).get("image").toString(),
					mImageView, true);
			final int posi = i;
			mImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A threadshop banner opens CheckDetail, and a threadpromotion or
					// threadcommodity banner opens PromotionDetail. Any other type does nothing on
					// click.
					if (imageList.get(posi).get("type").equals("threadshop")) {
						Intent intent2 = new Intent(Promotion.this,
								CheckDetail.class);
						intent2.putExtra("tid", imageList.get(posi)
								.get("itemid"));
						startActivity(intent2);
					} else if (imageList.get(posi).get("type")
							.equals("threadpromotion")) {
						Intent intent2 = new Intent(Promotion.this,
								PromotionDetail.class);
						intent2.putExtra("tid", imageList.get(posi)
								.get("itemid"));
						startActivity(intent2);
					} else if (imageList.get(posi).get("type")
							.equals("threadcommodity")) {
						Intent intent2 = new Intent(Promotion.this,
								PromotionDetail.class);
						intent2.putExtra("tid", imageList.get(posi)
								.get("itemid"));
						startActivity(intent2);
					}
				}
			});
			imageViewList.add(view);

			// Dots are added only when there is more than one banner. The first dot gets the
			// selected drawable to match page 0.
			if (imageList.size() > 1) {
				LinearLayout point_view = (LinearLayout) mInflater.inflate(
						R.layout.point, null);
				if (i == 0) {
					((ImageView) point_view.getChildAt(0))
							.setImageResource(R.drawable.bg_white_radius90);
				} else {
					((ImageView) point_view.getChildAt(0))
							.setImageResource(R.drawable.bg_white80_radius90);
				}
				promotion_header_point_group.addView(point_view);
			}
		}

		// An empty start time becomes "0", which lies in the past, so control falls to the
		// end-time branch. A value that is not numeric makes Long.parseLong throw.
		if (headerStarttime.equals("")) {
			headerStarttime = "0";
		}
		long startT = Long.parseLong(headerStarttime);
		// This branch is taken only when the start is more than 1 ms away. It counts down to the
		// start.
		if ((startT * 1000) - System.currentTimeMillis() > 1) {
			promotion_header2_distance_text.setText("距离开始时间");
			// The countdown is seeded and a tick chain posted only when the start timestamp
			// differs from the last one seeded, and it replaces any chain still running. A refresh
			// that returns the same timestamp leaves the running countdown alone.
			if (headerStartTimeFlag.equals("")) {
				headerStartTimeFlag = headerStarttime;
				getStartDate(headerStarttime);
				timehandler.removeCallbacks(runnable);
				timehandler.postDelayed(runnable, 1000);
			} else if (!headerStartTimeFlag.equals(headerStarttime)) {
				headerStartTimeFlag = headerStarttime;
				getStartDate(headerStarttime);
				timehandler.removeCallbacks(runnable);
				timehandler.postDelayed(runnable, 1000);
			}
		} else {
			promotion_header2_distance_text.setText("距离结束时间");
			// An empty end time becomes "0", which counts as already ended and hides the card.
			if (headerEndtime.equals("")) {
				headerEndtime = "0";
			}
			long t = Long.parseLong(headerEndtime);
			if ((t * 1000) - System.currentTimeMillis() < 1) {
				promotion_header2_layout.setVisibility(View.GONE);
			} else {
				promotion_header2_layout.setVisibility(View.VISIBLE);
				if (headerEndTimeFlag.equals("")) {
					headerEndTimeFlag = headerEndtime;
					getStandardDate(headerEndtime);
					timehandler.removeCallbacks(runnable);
					timehandler.postDelayed(runnable, 1000);
				} else if (!headerEndTimeFlag.equals(headerEndtime)) {
					headerEndTimeFlag = headerEndtime;
					getStandardDate(headerEndtime);
					timehandler.removeCallbacks(runnable);
					timehandler.postDelayed(runnable, 1000);
				}
			}
		}

		// The first run sets the adapter, the dot listener and the banner timer. Later runs only
		// put a fresh adapter over the new page list.
		if (firstLoad) {
			firstLoad = false;
			myAdapter = new MyAdpater(imageViewList); // 定义PagerAdapter
			promotion_header_viewpager.setAdapter(myAdapter); // 为viewpager添加适配器
																// 滚动效果生成
			promotion_header_viewpager
					.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
						@Override
						public void onPageSelected(int position) {
							// The dot whose index equals the selected page gets the bright
							// drawable, and every other dot gets the dimmer one.
							if (imageList.size() > 1) {
								for (int i = 0; i < promotion_header_point_group
										.getChildCount(); i++) {
									ImageView image = (ImageView) ((LinearLayout) promotion_header_point_group
											.getChildAt(i)).getChildAt(0);
									if (i == position) {
										image.setImageResource(R.drawable.bg_white_radius90);
									} else {
										image.setImageResource(R.drawable.bg_white80_radius90);
									}
								}
							}
						}

						@Override
						public void onPageScrolled(int arg0, float arg1,
								int arg2) {
						}

						@Override
						public void onPageScrollStateChanged(int arg0) {
						}
					});// 为viewpager添加监听器 指示器效果生成
			mHandler.sendEmptyMessageDelayed(0, 3 * 1000);
		} else {
			promotion_header_viewpager.setAdapter(new MyAdpater(imageViewList));
		}

		// The pager is set back to the first banner after each rebuild.
		promotion_header_viewpager.setCurrentItem(0);
	}

	/**
	 * Holds the hours, minutes and seconds of the countdown, with timeStr keeping them as
	 * two-digit strings. The seeding methods and runnable share both arrays.
	 */
	private long[] timeLong = new long[3];
	private String[] timeStr = new String[3];
	/**
	 * A no-argument Handler uses the looper of the thread that builds the activity, so runnable
	 * runs on that thread and may touch views.
	 */
	Handler timehandler = new Handler();
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// Takes one second off, then borrows from the larger units when the seconds go to -1.
			// For example, 01:00:00 becomes 00:59:59, since seconds -1 becomes 59, minutes -1
			// becomes 59 and hours go from 1 to 0.
			timeLong[2] -= 1;
			if (timeLong[0] > 0 && timeLong[1] >= 0 && timeLong[2] == -1) {
				timeLong[2] = 59;
				timeLong[1] = timeLong[1] - 1;
				if (timeLong[0] > 0 && timeLong[1] == -1) {
					timeLong[1] = 59;
					timeLong[0] = timeLong[0] - 1;
					if (timeLong[0] == -1){
						timeLong[0] = 0;
					}
				}
			} else if (timeLong[1] > 0 && timeLong[2] == -1) {
				timeLong[2] = 59;
				timeLong[1] = timeLong[1] - 1;
				if (timeLong[1] == -1){
					timeLong[1] = 0;
				}
			} else if (timeLong[2] == -1) {
				timeStr[2] = "00";
				// An end countdown is running. It shows the final values, hides the card and
				// clears both flags, then returns without re-posting, which ends the tick chain.
				if (!headerEndTimeFlag.equals("")) {
					promotion_header2_daohour.setText(timeStr[0]);
					promotion_header2_daomin.setText(timeStr[1]);
					promotion_header2_daomill.setText(timeStr[2]);
					promotion_header2_layout.setVisibility(View.GONE);
					
					headerEndTimeFlag = "";
					headerStartTimeFlag = "";
					
					return;
				}
				// A start countdown has finished, so the label switches and the same chain goes on
				// with the time left until the end.
				promotion_header2_distance_text.setText("距离结束时间");
				if (headerEndTimeFlag.equals("")) {
					headerEndTimeFlag = headerEndtime;
					getStandardDate(headerEndtime);
				} else if (!headerEndTimeFlag.equals(headerEndtime)) {
					headerEndTimeFlag = headerEndtime;
					getStandardDate(headerEndtime);
				}
			}
			// Each unit is padded to two digits, so 5 becomes "05".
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
			promotion_header2_daohour.setText(timeStr[0]);
			promotion_header2_daomin.setText(timeStr[1]);
			promotion_header2_daomill.setText(timeStr[2]);
			// Re-posts itself every second. Every seeding path removes pending callbacks before
			// posting, so only one chain runs.
			timehandler.postDelayed(this, 1000);
		}
	};

	// time 为秒级时间戳
	private String getStandardDate(String time) {
		StringBuffer sb = new StringBuffer();
		long t = Long.parseLong(time);
		long t2 = (t * 1000) - System.currentTimeMillis();
		// t2 is milliseconds left, and each unit is rounded up and then reduced by one. For
		// exactly one hour left (t2 = 3,600,000) this gives mill 3599, minute 59 and hour 0, so
		// the display reads 00:59:59. Each unit divides t2 as a double, so no fraction is dropped
		// and the minutes and seconds fields stay within 0 to 59.
		long mill = (long) Math.ceil(t2 / 1000d) - 1;
		long minute = (long) Math.ceil(t2 / 1000d / 60) - 1;
		long hour = (long) Math.ceil(t2 / 1000d / 60 / 60) - 1;
		// The returned string is just the remaining milliseconds, and the shown callers discard
		// it.
		sb.append(t2 + "");

		// Each larger unit is taken out of the next smaller one. For t2 = 3,725,000 (1 h 2 min 5
		// s) this gives mill 3724, minute 62 and hour 1, so the fields become 1, 62 - 60 = 2 and
		// 3724 - 3720 = 4, and the display reads 01:02:04.
		timeLong[0] = hour;
		timeLong[1] = minute - 60 * hour;
		timeLong[2] = mill - 60 * minute;
		// A time already past would give negative fields. For example, t2 = -500 gives mill = -1,
		// so all fields are clamped to zero.
		if (t2 < 1) {
			timeLong[0] = 0;
			timeLong[1] = 0;
			timeLong[2] = 0;
		}
		// Pads each field and pushes it straight into the three countdown labels.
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
		promotion_header2_daohour.setText(timeStr[0]);
		promotion_header2_daomin.setText(timeStr[1]);
		promotion_header2_daomill.setText(timeStr[2]);

		return sb.toString();
	}

	/**
	 * Applies the same calculation to the start timestamp. It writes the same shared arrays, so
	 * only one countdown, start or end, is live at a time.
	 */
	private String getStartDate(String time) {
		StringBuffer sb = new StringBuffer();
		long t = Long.parseLong(time);
		long t2 = (t * 1000) - System.currentTimeMillis();
		long mill = (long) Math.ceil(t2 / 1000d) - 1;
		long minute = (long) Math.ceil(t2 / 1000d / 60) - 1;
		long hour = (long) Math.ceil(t2 / 1000d / 60 / 60) - 1;
		sb.append(t2 + "");

		timeLong[0] = hour;
		timeLong[1] = minute - 60 * hour;
		timeLong[2] = mill - 60 * minute;
		if (t2 < 1) {
			timeLong[0] = 0;
			timeLong[1] = 0;
			timeLong[2] = 0;
		}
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

		promotion_header2_daohour.setText(timeStr[0]);
		promotion_header2_daomin.setText(timeStr[1]);
		promotion_header2_daomill.setText(timeStr[2]);

		return sb.toString();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the pending tick and banner work, so neither keeps posting after the screen is
		// destroyed.
		timehandler.removeCallbacks(runnable);
		mHandler.removeMessages(0);
		if (promotion_progress != null
				&& promotion_progress.getVisibility() == View.VISIBLE) {
			promotion_progress.setVisibility(View.GONE);
		}
	}

	@Override
	public void onRefresh() {
		// Index 1 resets page to 1 and replaces the rows.
		new GetPromotion(1).execute();
	}

	@Override
	public void onLoadMore() {
		// Index 2 raises page by one and appends the rows.
		new GetPromotion(2).execute();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// The notice count is rechecked each time the screen comes back to the foreground.
		new GetNotice().execute();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * 后台推送历史相关信息
	 */
	class GetNotice extends AsyncTask<String, String, String> {
		private boolean Net = true;
		private String noticeCount = "0";

		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP + "api/appxq/myprompt.php?op=get&"
					+ "v=2";
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			if (json == null) {
				// Net becomes false only when there is no response at all. A JSON error leaves the
				// count at "0", which hides the badge.
				Net = false;
			} else {
				try {
					noticeCount = json.getJSONObject("data")
							.getString("count");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (Net) {
				// A count of "0" or "" hides the badge, and any other value shows it.
				if (noticeCount.equals("0") || noticeCount.equals("")) {
					promotion_notice_new.setVisibility(View.GONE);
				} else {
					promotion_notice_new.setVisibility(View.VISIBLE);
				}
			} else {
				commonUtil.nonet();
			}
		}
	}

	/**
	 * 获取促销
	 */
	class GetPromotion extends AsyncTask<String, String, String> {
		private int index;
		private boolean Net = true;
		// This load's rows and banners. They are filled on the background thread and handed to the
		// screen only in onPostExecute, so the lists that the screen shows never change under it.
		private List<Map<String, String>> mapList = new ArrayList<Map<String, String>>();
		private List<Map<String, String>> imageList = new ArrayList<Map<String, String>>();

		public GetPromotion(int i) {
			index = i;
		}

		@Override
		protected String doInBackground(String... arg0) {
			// page changes here on the background thread, before the request is built.
			if (index == 1) {
				page = 1;
			} else {
				page++;
			}
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP
					+ "forum.php?mod=promotionlist&cityid=240"
					+ "&longitude=113.885136&latitude=35.299856&appflag=1&page="
					+ page;
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			if (json == null) {
				Net = false;
				// On a failed request the increment is rolled back, so the next load-more asks for
				// the same page again. Page 1 stays at 1.
				if (page > 1) {
					page--;
				}
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					formhash = data.getString("formhash");
					nextpage = data.getString("nextpage");
					JSONArray explorerbannerlist = data
							.getJSONArray("explorerbannerlist");
					for (int i = 0; i < explorerbannerlist.length(); i++) {
						JSONObject c = explorerbannerlist.getJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();
						// The banner paths in the response are turned into full URLs by adding
						// SERVER_IP in front.
						map.put("image", CommonUtil.SERVER_IP + c.getString("image"));
						map.put("itemid", c.getString("itemid"));
						map.put("subject", c.getString("subject"));
						map.put("intro", c.getString("intro"));
						map.put("type", c.getString("type"));
						imageList.add(map);
					}

					JSONArray listflashsales = data
							.getJSONArray("listflashsales");
					// Only the first flash sale feeds the header card. The fields are written here
					// and read later in onPostExecute on the UI thread.
					if (listflashsales.length() > 0) {
						headerPrice = listflashsales.getJSONObject(0)
								.getString("extprice");
						headerImage = CommonUtil.SERVER_IP + listflashsales.getJSONObject(0)
								.getString("image");
						headerStarttime = listflashsales.getJSONObject(0)
								.getString("promotionstarttime");
						headerEndtime = listflashsales.getJSONObject(0)
								.getString("promotionendtime");
						headerSpecial = listflashsales.getJSONObject(0)
								.getString("special");
						headerTid = listflashsales.getJSONObject(0)
								.getString("tid");
						headerExtpricediscount = listflashsales.getJSONObject(0)
								.getString("extpricediscount");
					}

					// A JSONException partway through keeps whatever was parsed so far, and Net
					// stays true, so onPostExecute still shows those partial lists.
					JSONArray list = data.getJSONArray("list");
					for (int i = 0; i < list.length(); i++) {
						JSONObject c = list.getJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();
						map.put("tid", c.getString("tid"));
						map.put("subject", c.getString("subject"));
						map.put("replies", c.getString("replies"));
						map.put("liketimes", c.getString("liketimes"));
						map.put("author", c.getString("author"));
						map.put("authorid", c.getString("authorid"));
						map.put("dateline", c.getString("dateline"));
						map.put("isliked", c.getString("isliked"));
						map.put("image",  CommonUtil.SERVER_IP + c.getString("image"));
						map.put("shoptid", c.getString("shoptid"));
						map.put("shopname", c.getString("shopname"));
						map.put("extprice", c.getString("extprice"));
						map.put("extpriceorigin",
								c.getString("extpriceorigin"));
						map.put("extpricediscount",
								c.getString("extpricediscount"));
						map.put("countleft", c.getString("countleft"));
						map.put("intro", c.getString("intro"));
						map.put("special", c.getString("special"));
						map.put("promotioncount",
								c.getString("promotioncount"));
						map.put("promotioncountorder",
								c.getString("promotioncountorder"));
						map.put("promotionstarttime",
								c.getString("promotionstarttime"));
						map.put("promotionendtime",
								c.getString("promotionendtime"));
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
			// The progress view is hidden after any load, whether it succeeded or failed.
			if (promotion_progress.getVisibility() == View.VISIBLE) {
				promotion_progress.setVisibility(View.GONE);
			}
			if (Net) {
				if (index == 1) {
					// The activity's banner list is swapped for this task's list before the
					// headers are rebuilt from it.
					Promotion.this.imageList = imageList;
					initHeaderData();
					// The first successful page-1 load creates the adapter. Later refreshes swap
					// its mList and notify it.
					if (promotionAdapter == null) {
						promotionAdapter = new PromotionAdapter(Promotion.this,
								mapList);
						promotion_listview.setAdapter(promotionAdapter);
					} else {
						promotionAdapter.mList = mapList;
						promotionAdapter.notifyDataSetChanged();
					}
					promotion_listview.onRefreshComplete();
				} else {
					// Load-more appends this page's rows to the adapter's current list.
					promotionAdapter.mList.addAll(mapList);
					promotionAdapter.notifyDataSetChanged();
				}
				if (nextpage.equals("1")) {
					promotion_listview.onLoadMoreComplete(false);
				} else {
					promotion_listview.onLoadMoreComplete(true);
				}
			} else {
				// A failed refresh still ends the refresh state. nextpage keeps its value from the
				// last successful response.
				if (index == 1) {
					promotion_listview.onRefreshComplete();
				}
				if (nextpage.equals("1")) {
					promotion_listview.onLoadMoreComplete(false);
				} else {
					promotion_listview.onLoadMoreComplete(true);
				}
				commonUtil.nonet();
			}
		}
	}

	/**
	 * Serves a fixed list of prebuilt page views. Each view is added to the container when needed
	 * and removed again by destroyItem.
	 */
	class MyAdpater extends PagerAdapter {

		private List<View> list = null;

		public MyAdpater(List<View> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The view itself is returned as the page key, and isViewFromObject matches it by
			// identity.
			container.addView(list.get(position));// 添加view
			return list.get(position);// 返回view
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(list.get(position));// 删除view
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

	}

}
