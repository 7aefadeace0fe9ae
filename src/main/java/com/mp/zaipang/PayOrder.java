/*
 * Shows an order-confirmation screen for the item whose id arrives as the "tid" extra. The user
 * picks a quantity and, for special type "9", a stay period, then submits, and the returned order
 * id is passed to Pay. Every onResume runs GetOrderHidden, which loads the order data into the
 * shared string fields and then either closes the screen with a toast or fills the views and
 * attaches the quantity and submit listeners. Submitting runs DoSubmit at once when a formhash is
 * held; otherwise GetFormhash fetches one first and then starts DoSubmit. The total in extprice is
 * recomputed from price, priceCount and roomCount wherever one of them changes, and DoSubmit posts
 * that stored value.
 */
package com.mp.zaipang;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.zaipang.utils.CommonUtil;
import com.mp.zaipang.utils.EasyProgress;
import com.mp.zaipang.utils.JSONParser;
import com.mp.zaipang.utils.MyApplication;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PayOrder extends Activity {
	private JSONParser jp;
	private CommonUtil commonUtil;

	/**
	 * Read from the launching intent in initAttr and appended to every request URL; the server
	 * reports an empty one as result -2.
	 */
	private String tid = "";
	private String formhash = "";
	/**
	 * Raw strings copied from the server's data object by GetOrderHidden; they start as "" so the
	 * equals checks below work before any successful load.
	 */
	private String subject = "";
	private String special = "";
	private String buyername = "";
	private String buyerphone = "";
	private String shoptid = "";
	private String shopname = "";
	private String unitprice = "";
	/**
	 * When fullStatus is "1", fullReduction is subtracted from any total that reaches fullFull;
	 * both are parsed into ff and fr after loading.
	 */
	private String fullStatus = "";
	private String fullFull = "";
	private String fullReduction = "";
	/**
	 * countleft "0" and countperpersonme "0" close the screen; countperpersonme "-1" means no
	 * per-person cap, and any other value is parsed into surplus.
	 */
	private String countleft = "";
	private String countperperson = "";
	private String countperpersonme = "";

	/**
	 * Written on the worker threads of GetOrderHidden and GetFormhash and read in their
	 * onPostExecute; errormeg is the server text shown for result codes without a fixed message.
	 */
	private String hiddenresult = "";
	private String errormeg = "";

	/**
	 * price is the parsed unit price; extprice is the total that is displayed and also posted by
	 * DoSubmit.
	 */
	private double price = 0;
	private double extprice = 0;
	/**
	 * priceCount is the chosen quantity, which the cut listener never lets drop below 1; roomCount
	 * is the number of nights from CheckTime and stays 1 until a range is picked.
	 */
	private int priceCount = 1;
	private int roomCount = 1;
	/**
	 * priceCount starts at 1 and only grows, so it can never equal -1 and the cap checks stay
	 * inactive while this default holds.
	 */
	private int surplus = -1;// 默认不限购

	/**
	 * Filled by the CheckTime result; DoSubmit posts them after converting the date characters,
	 * and they stay "" when no range was chosen.
	 */
	private String startTime = "";
	private String endTime = "";
	/**
	 * Parsed from fullFull and fullReduction, with "" treated as 0; a threshold of 0 with status
	 * "1" therefore reduces every total.
	 */
	private double ff = 0;
	private double fr = 0;

	// Control
	private ImageView pay_order_back;
	private EasyProgress pay_order_progress;

	private LinearLayout pay_order_count_layout;
	private LinearLayout pay_order_limit_layout;
	private LinearLayout pay_order_time_layout;

	private TextView pay_order_title;
	private TextView pay_order_price;

	private TextView pay_order_name;
	private TextView pay_order_fr;
	private TextView pay_order_limit;

	private TextView pay_order_count_name;
	private TextView pay_order_count;
	private TextView pay_order_count_cut;
	private TextView pay_order_count_add;

	private TextView pay_order_alltime;
	private TextView pay_order_time;

	private TextView pay_order_allprice;
	private RelativeLayout pay_order_submit_layout;
	private TextView pay_order_submit_text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_order);
		// Applies the slide-in animation for this screen; the back paths use the reverse pair.
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		PushAgent mPushAgent = PushAgent.getInstance(this);
		mPushAgent.onAppStart();
		// Only binds views here; the order data is loaded in onResume, which runs after onCreate.
		initAttr();
	}

	private void initAttr() {
		// Both helpers are built with this Activity as their context; every task below uses jp for
		// HTTP and commonUtil for the no-network notice.
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);

		Intent from = getIntent();
		tid = from.getStringExtra("tid");

		pay_order_back = (ImageView) findViewById(R.id.pay_order_back);
		pay_order_time_layout = (LinearLayout) findViewById(R.id.pay_order_time_layout);
		pay_order_count_layout = (LinearLayout) findViewById(R.id.pay_order_count_layout);

		pay_order_title = (TextView) findViewById(R.id.pay_order_title);
		pay_order_price = (TextView) findViewById(R.id.pay_order_price);

		pay_order_name = (TextView) findViewById(R.id.pay_order_name);
		pay_order_alltime = (TextView) findViewById(R.id.pay_order_alltime);
		pay_order_time = (TextView) findViewById(R.id.pay_order_time);

		pay_order_progress = (EasyProgress) findViewById(R.id.pay_order_progress);

		pay_order_count_add = (TextView) findViewById(R.id.pay_order_count_add);
		// The add button starts grey and disabled, and a disabled view does not deliver clicks to
		// the listener attached later.
		pay_order_count_add.setTextColor(Color.parseColor("#999999"));// 灰色
		pay_order_count_add.setBackgroundResource(R.drawable.border_999);
		pay_order_count_add.setEnabled(false);
		pay_order_count = (TextView) findViewById(R.id.pay_order_count);
		pay_order_count_cut = (TextView) findViewById(R.id.pay_order_count_cut);

		pay_order_submit_layout = (RelativeLayout) findViewById(R.id.pay_order_submit_layout);
		pay_order_allprice = (TextView) findViewById(R.id.pay_order_allprice);
		pay_order_submit_text = (TextView) findViewById(R.id.pay_order_submit_text);
		pay_order_fr = (TextView) findViewById(R.id.pay_order_fr);
		pay_order_limit = (TextView) findViewById(R.id.pay_order_limit);
		pay_order_limit_layout = (LinearLayout) findViewById(R.id.pay_order_limit_layout);
		pay_order_count_name = (TextView) findViewById(R.id.pay_order_count_name);

		// Finishes with the same reverse animation as onBackPressed.
		pay_order_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.left_to_center,
						R.anim.center_to_right);

			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 666)// 时间获取成功
		{

			startTime = data.getStringExtra("start");
			endTime = data.getStringExtra("end");

			String distance = data.getStringExtra("distance");

			// 去掉年份显示
			pay_order_time.setText(startTime.substring(5, startTime.length())
					+ "入住，" + endTime.substring(5, endTime.length()) + "离店");
			pay_order_alltime.setText("共" + distance + "天");
			// distance must be a plain integer, or parseInt throws NumberFormatException.
			roomCount = Integer.parseInt(distance);

			// Example: price 100, priceCount 2 and roomCount 3 give 600; with status "1", ff 500
			// and fr 50 the shown total becomes 550.
			extprice = price * priceCount * roomCount;

			if (fullStatus.equals("1")) {
				if (extprice >= ff) {
					extprice = extprice - fr;
					pay_order_fr.setVisibility(View.VISIBLE);
				} else {
					pay_order_fr.setVisibility(View.GONE);
				}
			}

			// Keeps four decimals: 12.345678 becomes 123456.78, rounds to 123457, and is divided
			// back to 12.3457.
			extprice = Math.round(extprice * 10000) / 10000.0;
			pay_order_allprice.setText("￥" + (extprice));

		} else if (resultCode == 888)// 返回上一级|| 交易结束
		{
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Hides the progress view if it is still showing when the screen is destroyed.
		if ((pay_order_progress != null)
				&& (pay_order_progress.getVisibility() == View.VISIBLE)) {
			pay_order_progress.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Runs on every resume, including the return from CheckTime, so the data is reloaded and
		// the total is recomputed from the current priceCount and roomCount.
		new GetOrderHidden().execute();
	}

	public void onPause() {
		super.onPause();
		// Pairs with the MobclickAgent.onResume call so each visit to this screen is timed by the
		// analytics agent.
		MobclickAgent.onPause(this);
	}

	// 取订单信息
	class GetOrderHidden extends AsyncTask<String, String, String> {
		/**
		 * Becomes false only when the request returns null; a JSON error leaves it true.
		 */
		private boolean Net = true;

		@Override
		protected String doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// All three tasks use this same URL; here it is a GET with no body parameters.
			String url = CommonUtil.SERVER_IP + "forum.php?mod=threadorder&tid="
					+ tid + "&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			if (json == null) {
				Net = false;
			} else {
				try {
					// If "data" or any key is missing, the catch only logs, so the fields keep
					// whatever they held before and onPostExecute acts on that.
					JSONObject data = json.getJSONObject("data");

					hiddenresult = data.getString("result");

					if (hiddenresult.equals("1")) {
						formhash = data.getString("formhash");
						subject = data.getString("subject");
						special = data.getString("special");
						buyername = data.getString("buyername");
						buyerphone = data.getString("buyerphone");
						shoptid = data.getString("shoptid");
						shopname = data.getString("shopname");
						// The unit price is taken from the "extpricediscount" key.
						unitprice = data.getString("extpricediscount");
						JSONObject fullreduction = data
								.getJSONObject("fullreduction");
						fullStatus = fullreduction.getString("status");
						fullFull = fullreduction.getString("full");
						fullReduction = fullreduction.getString("reduction");

						countleft = data.getString("countleft");
						countperperson = data.getString("countperperson");
						countperpersonme = data.getString("countperpersonme");
					}
					// Read for every result, after the success fields, so a missing "errormeg"
					// throws only after those fields are already set.
					errormeg = data.getString("errormeg");
				} catch (JSONException e) {

					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if ((pay_order_progress.getVisibility() == View.VISIBLE)) {
				pay_order_progress.setVisibility(View.GONE);
			}

			if (Net) {
				if (hiddenresult.equals("1")) {
					// The sold-out check runs before the per-person check; either one closes the
					// screen before any view is filled.
					if (countleft.equals("0")) {
						MyApplication.ShowToast(PayOrder.this, "已售完");
						finish();
						overridePendingTransition(R.anim.left_to_center,
								R.anim.center_to_right);
						return;
					}
					if (countperpersonme.equals("0")) {
						MyApplication.ShowToast(PayOrder.this, "您已购买过");
						finish();
						overridePendingTransition(R.anim.left_to_center,
								R.anim.center_to_right);
						return;
					}

					// Any value other than "-1" (and "0", handled above) becomes the cap, and the
					// limit row is shown with it.
					if (!countperpersonme.equals("-1")) {
						surplus = Integer.parseInt(countperpersonme);
						pay_order_limit_layout.setVisibility(View.VISIBLE);
						pay_order_limit.setText("每人限购" + countperpersonme + "份");

					}

					if (special.equals("9")) {// 酒店特殊
						pay_order_count_name.setText("房间数量");
					}

					pay_order_title.setText(shopname);
					pay_order_price.setText("￥" + unitprice);
					pay_order_name.setText(subject);

					// Empty strings become "0" first because Double.parseDouble("") throws
					// NumberFormatException.
					if (fullFull.equals("")) {
						fullFull = "0";
					}
					ff = Double.parseDouble(fullFull);

					if (fullReduction.equals("")) {
						fullReduction = "0";
					}
					fr = Double.parseDouble(fullReduction);

					if (fullStatus.equals("1")) {
						// Example: ff 500.0 and fr 50.0 give the banner text "满 500.0元 减 50.0元".
						pay_order_fr.setText("满 " + ff + "元" + " 减 " + fr
								+ "元");
					}

					if (unitprice.equals("")) {
						unitprice = "0";
					}

					price = Double.parseDouble(unitprice);// 获取单价

					// Same formula as in onActivityResult and the count listeners, but this path
					// sets the text without the four-decimal rounding.
					extprice = price * priceCount * roomCount;

					if (fullStatus.equals("1")) {
						if (extprice >= ff) {
							extprice = extprice - fr;
							pay_order_fr.setVisibility(View.VISIBLE);
						} else {
							pay_order_fr.setVisibility(View.GONE);
						}
					}

					pay_order_allprice.setText("￥" + (extprice));

					// Only type "9" shows the date row; tapping it starts CheckTime with request
					// code 666, and its result comes back through onActivityResult.
					if (special.equals("9")) {
						pay_order_time_layout.setVisibility(View.VISIBLE);
						pay_order_time_layout
								.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										Intent to = new Intent(PayOrder.this,
												CheckTime.class);
										startActivityForResult(to, 666);
									}
								});

						pay_order_submit_layout
								.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {

										if (startTime.equals("")) {
											MyApplication.ShowToast(
													PayOrder.this, "请选择入住与离店日期");
										} else if (formhash.equals("")) {
											new GetFormhash().execute();
										} else {
											new DoSubmit().execute();
										}

									}
								});

					}

					// Shows the quantity kept in the field, which survives reloads on resume.
					pay_order_count.setText(priceCount + "");

					pay_order_count_cut
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									// At 1 the click only recolours the buttons and leaves
									// quantity and total unchanged.
									if (priceCount != 1) {
										priceCount--;
										pay_order_count.setText(priceCount
												+ "");
										extprice = price * priceCount
												* roomCount;

										if (fullStatus.equals("1")) {
											if (extprice >= ff) {
												extprice = extprice - fr;
												pay_order_fr
														.setVisibility(View.VISIBLE);
											} else {
												pay_order_fr
														.setVisibility(View.GONE);
											}
										}

										extprice = Math
												.round(extprice * 10000) / 10000.0;
										pay_order_allprice
												.setText("￥" + (extprice));
									}

									// The cut button is grey at the lower bound of 1 and black
									// above it.
									if (priceCount == 1) {
										pay_order_count_cut
												.setTextColor(Color
														.parseColor("#999999"));// 灰色
										pay_order_count_cut
												.setBackgroundResource(R.drawable.border_999);
									} else {
										pay_order_count_cut
												.setTextColor(Color
														.parseColor("#000000"));// 黑色
										pay_order_count_cut
												.setBackgroundResource(R.drawable.border_black);
									}
									// The add button turns grey once the quantity reaches the
									// per-person cap.
									if (priceCount == surplus) {
										pay_order_count_add
												.setTextColor(Color
														.parseColor("#999999"));// 灰色
										pay_order_count_add
												.setBackgroundResource(R.drawable.border_999);
									} else {
										pay_order_count_add
												.setTextColor(Color
														.parseColor("#000000"));// 黑色
										pay_order_count_add
												.setBackgroundResource(R.drawable.border_black);
									}
								}
							});

					pay_order_count_add
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									// At the cap, only the limit toast is shown and the quantity
									// stays the same.
									if (priceCount == surplus) {
										MyApplication.ShowToast(PayOrder.this,
												"已达购买上限");
									} else {
										priceCount++;
										pay_order_count.setText(priceCount
												+ "");
										extprice = price * priceCount
												* roomCount;
										if (fullStatus.equals("1")) {
											if (extprice >= ff) {
												extprice = extprice - fr;
												pay_order_fr
														.setVisibility(View.VISIBLE);
											} else {
												pay_order_fr
														.setVisibility(View.GONE);
											}
										}

										extprice = Math
												.round(extprice * 10000) / 10000.0;
										pay_order_allprice
												.setText("￥" + (extprice));
									}

									if (priceCount == 1) {
										pay_order_count_cut
												.setTextColor(Color
														.parseColor("#999999"));// 灰色
										pay_order_count_cut
												.setBackgroundResource(R.drawable.border_999);
									} else {
										pay_order_count_cut
												.setTextColor(Color
														.parseColor("#000000"));// 黑色
										pay_order_count_cut
												.setBackgroundResource(R.drawable.border_black);
									}

									if (priceCount == surplus) {
										pay_order_count_add
												.setTextColor(Color
														.parseColor("#999999"));// 灰色
										pay_order_count_add
												.setBackgroundResource(R.drawable.border_999);
									} else {
										pay_order_count_add
												.setTextColor(Color
														.parseColor("#000000"));// 黑色
										pay_order_count_add
												.setBackgroundResource(R.drawable.border_black);
									}
								}
							});

					// Submits at once when a formhash is held; otherwise GetFormhash fetches one
					// first and then starts DoSubmit.
					pay_order_submit_layout
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									if (formhash.equals("")) {
										new GetFormhash().execute();
									} else {
										new DoSubmit().execute();
									}
								}
							});

				} else if (hiddenresult.equals("-1")) {
					MyApplication.ShowToast(PayOrder.this, "当前用户未登录");
					finish();
					overridePendingTransition(R.anim.left_to_center,
							R.anim.center_to_right);
				} else if (hiddenresult.equals("-2")) {
					MyApplication.ShowToast(PayOrder.this, "tid为空");
					finish();
					overridePendingTransition(R.anim.left_to_center,
							R.anim.center_to_right);
				} else if (hiddenresult.equals("-3")) {
					MyApplication.ShowToast(PayOrder.this, "当前主题不能被购买");
					finish();
					overridePendingTransition(R.anim.left_to_center,
							R.anim.center_to_right);
				} else if (hiddenresult.equals("-4")) {
					MyApplication.ShowToast(PayOrder.this, "剩余数量不足");
					finish();
					overridePendingTransition(R.anim.left_to_center,
							R.anim.center_to_right);
				} else if (hiddenresult.equals("-5")) {
					MyApplication
							.ShowToast(PayOrder.this, "对应商家未开通线上支付功能，无法购买");
					finish();
					overridePendingTransition(R.anim.left_to_center,
							R.anim.center_to_right);
				} else {
					// Any other result shows the server's errormeg, which is "" if that key was
					// never read.
					MyApplication.ShowToast(PayOrder.this, errormeg);
					finish();
					overridePendingTransition(R.anim.left_to_center,
							R.anim.center_to_right);
				}
			} else {
				// Reached only when the HTTP helper returned null.
				commonUtil.nonet();
			}
		}

	}

	// 取formhash
	class GetFormhash extends AsyncTask<String, String, String> {
		private boolean Net = true;

		@Override
		protected String doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			String url = CommonUtil.SERVER_IP + "forum.php?mod=threadorder&tid="
					+ tid + "&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			if (json == null) {
				Net = false;
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					hiddenresult = data.getString("result");
					if (hiddenresult.equals("1")) {
						// Only formhash is updated; the price, count and buyer fields keep their
						// earlier values.
						formhash = data.getString("formhash");
					}
					errormeg = data.getString("errormeg");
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
				// On success it chains straight into DoSubmit; unlike GetOrderHidden, a failure
				// only shows a toast and keeps the screen open.
				if (hiddenresult.equals("1")) {
					new DoSubmit().execute();
				} else {
					MyApplication.ShowToast(PayOrder.this, errormeg);
				}
			} else {
				commonUtil.nonet();
			}
		}

	}

	// 提交
	class DoSubmit extends AsyncTask<String, String, String> {
		/**
		 * Set only when the server returns result "1"; it is passed to Pay as the "orderid" extra.
		 */
		private String orderid = "";
		private boolean Net = true;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Disabling the row blocks repeated taps while the POST runs; onPostExecute re-enables
			// it whatever the outcome.
			pay_order_submit_layout.setEnabled(false);
			pay_order_submit_text.setText("支付中...");

		}

		@Override
		protected String doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			params.add(new BasicNameValuePair("formhash", formhash));
			params.add(new BasicNameValuePair("tid", tid));
			params.add(new BasicNameValuePair("unitprice", unitprice));
			// Quantity and total are sent as decimal strings of the fields, so the posted total is
			// the one last computed on this screen.
			params.add(new BasicNameValuePair("unitcount", priceCount + ""));

			params.add(new BasicNameValuePair("extprice", extprice + ""));
			params.add(new BasicNameValuePair("buyername", buyername));

			// Type "8" maps to paypurpose "3", type "9" to "2", and every other type to "4".
			if (special.equals("8")) {
				params.add(new BasicNameValuePair("paypurpose", "3"));
			} else if (special.equals("9")) {
				params.add(new BasicNameValuePair("paypurpose", "2"));
			} else {
				params.add(new BasicNameValuePair("paypurpose", "4"));
			}

			params.add(new BasicNameValuePair("buyerphone", buyerphone));
			params.add(new BasicNameValuePair("buyermessage", ""));

			// Turns the year and month characters into hyphens and removes the day character; an
			// empty time stays "".
			String start = startTime.replace("年", "-").replace("月", "-")
					.replace("日", "");

			String end = endTime.replace("年", "-").replace("月", "-")
					.replace("日", "");

			params.add(new BasicNameValuePair("extdatetimestart", start));
			params.add(new BasicNameValuePair("extdatetimeend", end));

			params.add(new BasicNameValuePair("ordercreatesubmit", "1"));

			String url = CommonUtil.SERVER_IP + "forum.php?mod=threadorder&tid="
					+ tid + "&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "POST", params);

			// Stays null on a network failure and is reset to null on a JSON error, which
			// onPostExecute tells apart using Net.
			String result = null;
			if (json == null) {
				Net = false;
			} else {
				try {
					JSONObject data = json.getJSONObject("data");

					result = data.getString("result");
					if (result.equals("1")) {
						orderid = data.getString("orderid");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					result = null;
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			pay_order_submit_layout.setEnabled(true);
			pay_order_submit_text.setText("确认支付");
			if (Net) {
				if (result != null) {
					// Success opens Pay with request code 888, and a result of 888 returned to
					// this screen closes it in onActivityResult.
					if (result.equals("1")) {
						Intent to = new Intent(PayOrder.this, Pay.class);
						to.putExtra("orderid", orderid);
						startActivityForResult(to, 888);
					} else if (result.equals("-3")) {
						MyApplication.ShowToast(PayOrder.this, "此商品暂时不能购买");
					} else if (result.equals("-4")) {
						MyApplication.ShowToast(PayOrder.this, "剩余数量不足");
					} else if (result.equals("-5")) {
						MyApplication.ShowToast(PayOrder.this,
								"对应商家未开通线上支付功能，无法购买");
					} else if (result.equals("-6")) {
						MyApplication.ShowToast(PayOrder.this, "请选择入住与离店日期");
					} else if (result.equals("-7")) {
						MyApplication.ShowToast(PayOrder.this, "入住与离店日期不正确");
					} else if (result.equals("-8")) {
						MyApplication.ShowToast(PayOrder.this, "入住与离店日期不正确");
					} else if (result.equals("-9")) {
						MyApplication.ShowToast(PayOrder.this, "价格不能为0");
					} else if (result.equals("-12")) {
						MyApplication.ShowToast(PayOrder.this, "当前套餐限号购买，您无法购买");
					} else {
						// Any other result code gets a generic message, and the screen stays open
						// for another try.
						MyApplication.ShowToast(PayOrder.this, "订单不能提交");
					}
				} else {
					// A null result with Net still true means the response arrived but could not
					// be parsed.
					MyApplication.ShowToast(PayOrder.this, "提交出错");
				}
			} else {
				commonUtil.nonet();
			}

		}

	}

}
