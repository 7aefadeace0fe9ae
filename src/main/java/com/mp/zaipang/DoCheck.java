/*
 * Shows an order screen for one item (`tid` from the launching intent), works out the amount to
 * pay as the user types a price, and submits the order before opening `Pay`. `onCreate` starts two
 * background requests. `GetCheckDetail` loads the title, opening hours, discount and
 * spend-and-save rule, then attaches the price watcher. `GetOrderHidden` checks whether the item
 * can be bought, loads buyer details and, only on success, enables the submit button. The watcher
 * writes `allPrice`, which the submit click checks and `DoSubmit` posts. A pay screen that returns
 * result code 888 also closes this screen.
 */
package com.mp.zaipang;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.zaipang.user.MyCardNo;
import com.mp.zaipang.utils.CommonUtil;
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

public class DoCheck extends Activity{
	//公共
	private JSONParser jp;
	private CommonUtil commonUtil;
	/**
	 * Item id read from the intent in `initAttr`; every request URL here is built from it.
	 */
	private String tid = "";
	/**
	 * Both `GetCheckDetail` and `GetOrderHidden` may write `formhash` and `subject`, so `DoSubmit`
	 * posts whichever value was written last.
	 */
	private String formhash = "";
	private String subject = "";
	private String shopbusinesshours = "";
	private String shopdiscount = "";
	private String buyername = "";
	private String buyerphone = "";
	private String shopname = "";
	/**
	 * Only the value "1" turns the spend-and-save rule on; any other value leaves `ff` and `fr`
	 * unused in the price sums.
	 */
	private String fullStatus = "";
	private String fullFull = "";
	private String fullReduction = "";
	/**
	 * Discount in tenths, as shown with "折": 8 means the buyer pays 8/10 of the price, and 0 means
	 * no discount is applied.
	 */
	private double sale = 0.0;
	/**
	 * Final amount to pay, kept as text. It stays "" until the watcher first runs, and the submit
	 * click refuses both "" and "0".
	 */
	private String allPrice = "";
	/**
	 * `ff` is the spend threshold and `fr` the amount taken off once it is reached, both parsed
	 * from the server strings in `GetCheckDetail`.
	 */
	private double ff = 0.0;
	private double fr = 0.0;
	//控件
	private ImageView do_check_back;
	private TextView do_check_title;
	private TextView do_check_submit;
	private TextView check_detial_time;
	private TextView do_check_sale;
	private TextView do_check_cutmoney;
	private EditText do_check_price;
	private RelativeLayout do_check_coupon;
	private TextView do_check_fr;
	//没有绑定以及未激活
	private AlertDialog cardDialog;
	private TextView delete_dialog_text1;
	private TextView delete_dialog_cancel1;
	private TextView delete_dialog_ok1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.do_check);
		overridePendingTransition(R.anim.right_to_center,R.anim.center_to_left );
		PushAgent.getInstance(this).onAppStart();
		initAttr();
		new GetCheckDetail().execute();
		new GetOrderHidden().execute();
	}
	private void initAttr(){
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		// `tid` is read before either task starts, since both build their URLs from it.
		tid = getIntent().getStringExtra("tid");
		do_check_back = (ImageView) findViewById(R.id.do_check_back);
		do_check_title = (TextView) findViewById(R.id.do_check_title);
		do_check_submit = (TextView) findViewById(R.id.do_check_submit);
		do_check_sale = (TextView) findViewById(R.id.do_check_sale);
		do_check_cutmoney = (TextView) findViewById(R.id.do_check_cutmoney);
		check_detial_time = (TextView) findViewById(R.id.check_detial_time);
		do_check_price = (EditText) findViewById(R.id.do_check_price);
		do_check_coupon = (RelativeLayout) findViewById(R.id.do_check_coupon);
		do_check_fr = (TextView) findViewById(R.id.do_check_fr);
		//返回键监听
		do_check_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.left_to_center,R.anim.center_to_right );
			}
		});
	}
	/**
	 * 弹窗辅助类
	 */
	private void showCardDialog(){
		// The dialog view is inflated only once. Later calls reuse it, so only the `else` branch
		// calls `show()` directly.
		if (cardDialog == null) {
			View view = LayoutInflater.from(this).inflate(R.layout.delete_dialog, null);
			delete_dialog_text1 = (TextView) view.findViewById(R.id.delete_dialog_text);
			delete_dialog_text1.setText("你还没有绑定一卡通，是否去绑定？");
			delete_dialog_cancel1 = (TextView) view.findViewById(R.id.delete_dialog_cancel);
			delete_dialog_cancel1.setText("否");
			delete_dialog_ok1 = (TextView) view.findViewById(R.id.delete_dialog_ok);
			delete_dialog_ok1.setText("去绑定");
			cardDialog = commonUtil.createAlertDialog(view,true);
		}else{
			cardDialog.show();
		}
		// The listeners are set again on every call, which replaces the earlier ones on the same
		// views.
		delete_dialog_cancel1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cardDialog.dismiss();
			}
		});
		delete_dialog_ok1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(DoCheck.this,MyCardNo.class));
				cardDialog.dismiss();
			}
		});
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// This checks the result code, not the request code: any screen started for a result that
		// returns 888 closes this one too.
		if (resultCode == 888) {
			finish();
		}
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center,R.anim.center_to_right );
	}
	public void onResume(){
		super.onResume();
		MobclickAgent.onResume(this);
	}
	public void onPause(){
		super.onPause();
		MobclickAgent.onPause(this);
	}
	/**
	 * 获取列表与formhash subject
	 */
	class GetCheckDetail extends AsyncTask<String, String, String>{
		//网络连接
		private boolean Net = true;
		@Override
		protected String doInBackground(String... param) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP + "forum.php?mod=viewthread&tid="+tid+"&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			// A null response counts as no network, and `onPostExecute` then only shows the
			// no-network notice.
			if(json == null){
				Net = false;
			}else{
				try {
					// If any key is missing, the `JSONException` skips the fields after it, and
					// those keep their earlier values, "" at first.
					JSONObject datajson = json.getJSONObject("data");
					formhash = datajson.getString("formhash");
					subject = datajson.getString("subject");
					JSONObject shopdatajson = datajson.getJSONObject("shopdata");
					shopbusinesshours = shopdatajson.getString("shopbusinesshours");
					shopdiscount = shopdatajson.getString("shopdiscount");
					JSONObject fullreduction = shopdatajson.getJSONObject("fullreduction");
					fullStatus = fullreduction.getString("status");
					fullFull = fullreduction.getString("full");
					fullReduction = fullreduction.getString("reduction");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(Net){
				// Empty strings become "0" before parsing, so `Double.parseDouble` does not fail
				// on a field the server left blank or that parsing never reached.
				if (fullFull.equals("")) {
					fullFull = "0";
				}
				ff = Double.parseDouble(fullFull);
				if (fullReduction.equals("")) {
					fullReduction = "0";
				}
				fr = Double.parseDouble(fullReduction);
				
				if (fullStatus.equals("1")) {
					do_check_fr.setText("满 "+ff+"元 减 "+fr+"元");
				}
				do_check_title.setText(subject);
				check_detial_time.setText(shopbusinesshours);
				do_check_sale.setText(shopdiscount+"折");
				if (shopdiscount.equals("")) {
					shopdiscount = "0";
				}
				sale = Double.parseDouble(shopdiscount);
				// The watcher is only attached when this request reaches the server, so without it
				// `allPrice` never leaves "".
				do_check_price.addTextChangedListener(new TextWatcher() {// 编辑框
				    public void afterTextChanged(Editable s) {
				    	// An empty field or a lone "." counts as zero, because
				    	// `Double.parseDouble` would throw on either.
				    	if (do_check_price.getText().toString().equals("") || do_check_price.getText().toString().equals(".")) {
				    		allPrice = "0";
							do_check_cutmoney.setText("-￥0");
							do_check_submit.setText("￥ 0    确认支付");
							do_check_fr.setVisibility(View.GONE);
						} else if (sale == 0) {
							//fullStatus为1表示打开 0表示关闭
							double price = Double.parseDouble(do_check_price.getText().toString());
							// With no discount the full typed price is the starting amount, and
							// the amount taken off by the discount is shown as 0.
							double payPrice = price;
							do_check_cutmoney.setText("-￥0");
							if (fullStatus.equals("1")) {
								if (payPrice >= ff) {
									payPrice = payPrice-fr;
									do_check_fr.setVisibility(View.VISIBLE);
								}else{
									do_check_fr.setVisibility(View.GONE);
								}
							}
							// Rounds to four decimals to trim floating-point noise. For example,
							// 99.99999999 becomes 100.0 before it is shown and stored.
							payPrice = Math.round(payPrice*10000.0)/10000.0;
							do_check_submit.setText("￥ "+payPrice+"    确认支付");
							allPrice = payPrice+"";
						} else{
							double price = Double.parseDouble(do_check_price.getText().toString());
							// Example: sale 8 and price 100 give payPrice 80 and cutPrice 20.
							double payPrice = sale*price/10.0;
							double cutPrice = (10-sale)*price/10.0;
							cutPrice =  Math.round(cutPrice*10000.0)/10000.0;
							do_check_cutmoney.setText("-￥"+cutPrice);
							if (fullStatus.equals("1")) {
								// The threshold is tested against the discounted amount. With ff
								// 50 and fr 10, the 80 from the example passes, so the buyer pays
								// 70 and the rule label is shown.
								if (payPrice >= ff) {
									payPrice = payPrice-fr;
									do_check_fr.setVisibility(View.VISIBLE);
								}else{
									do_check_fr.setVisibility(View.GONE);
								}
							}
							payPrice =  Math.round(payPrice*10000.0)/10000.0;
							do_check_submit.setText("￥ "+payPrice+"    确认支付");
							allPrice = payPrice+"";
						}
				    }
				    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				    }
				    public void onTextChanged(CharSequence s, int start, int before, int count) {
				    }
				});
			}else{
				commonUtil.nonet();
			}
		}
	}
	class GetOrderHidden extends AsyncTask<String, String, String>{
		//网络连接
		private boolean Net = true;
		private String hiddenresult = "";
		private String errormeg = "";

		@Override
		protected String doInBackground(String... param) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP + "forum.php?mod=threadorder&tid="+tid+"&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			if(json == null){
				Net = false;
			}else{
				try {
					JSONObject datajson = json.getJSONObject("data");
					hiddenresult = datajson.getString("result");
					errormeg = datajson.getString("errormeg");
					// The buyer and shop fields are only read when the result is "1". Other codes
					// carry just `result` and `errormeg`.
					if (hiddenresult.equals("1")) {
						formhash = datajson.getString("formhash");
						subject = datajson.getString("subject");
						buyername = datajson.getString("buyername");
						buyerphone = datajson.getString("buyerphone");
						shopname = datajson.getString("shopname");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(Net){
				if (hiddenresult.equals("1")) {
					// The submit button gets a listener only on this path. For every other code
					// the screen closes before it could be pressed.
					do_check_submit.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (allPrice.equals("0") || allPrice.equals("")) {
								MyApplication.ShowToast(DoCheck.this, "请输入价格");
								return;
							}
							// The saved card status must be "1" to submit. A missing value
							// defaults to "0", which opens the card-binding dialog instead.
							SharedPreferences preference = getSharedPreferences("cardstatus", MODE_PRIVATE);
							String status = preference.getString("status","0");
							if (status.equals("1")) {
								new DoSubmit().execute();
							}else{
								showCardDialog();
							}
						}
					});
				}else if (hiddenresult.equals("-1")) {
					MyApplication.ShowToast(DoCheck.this, "当前用户未登录");
					finish();
					overridePendingTransition(R.anim.left_to_center,R.anim.center_to_right );
				}else if (hiddenresult.equals("-2")) {
					MyApplication.ShowToast(DoCheck.this, "tid为空");
					finish();
					overridePendingTransition(R.anim.left_to_center,R.anim.center_to_right );
				}else if (hiddenresult.equals("-3")) {
					MyApplication.ShowToast(DoCheck.this, "当前主题不能被购买");
					finish();
					overridePendingTransition(R.anim.left_to_center,R.anim.center_to_right );
				}else if (hiddenresult.equals("-4")) {
					MyApplication.ShowToast(DoCheck.this, "剩余数量不足");
					finish();
					overridePendingTransition(R.anim.left_to_center,R.anim.center_to_right );
				}else if (hiddenresult.equals("-5")) {
					MyApplication.ShowToast(DoCheck.this, "对应商家未开通线上支付功能，无法购买");
					finish();
					overridePendingTransition(R.anim.left_to_center,R.anim.center_to_right );
				}else{
					// Codes not listed above fall back to the server's own `errormeg` text, then
					// the screen closes.
					MyApplication.ShowToast(DoCheck.this, errormeg);
					finish();
					overridePendingTransition(R.anim.left_to_center,R.anim.center_to_right );
				}
			}else{
				commonUtil.nonet();
			}
		}
	}
	class DoSubmit extends AsyncTask<String, String, String>{
		//网络连接
		private boolean Net = true;
		private String result = "";
		private String orderid = "";
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... param) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("formhash", formhash));
			params.add(new BasicNameValuePair("tid", tid));
			// `unitprice` and `extprice` both carry `allPrice`, and the count is fixed at 1, so
			// the order total equals the computed amount to pay.
			params.add(new BasicNameValuePair("unitprice", allPrice));
			params.add(new BasicNameValuePair("unitcount", "1"));
			params.add(new BasicNameValuePair("extprice", allPrice));
			params.add(new BasicNameValuePair("buyername", buyername));
			params.add(new BasicNameValuePair("paypurpose", "1"));
			params.add(new BasicNameValuePair("buyerphone", buyerphone));
			// The message and the date-range fields are sent empty. The codes -6 to -8 below
			// report date errors from the server.
			params.add(new BasicNameValuePair("buyermessage", ""));
			params.add(new BasicNameValuePair("extdatetimestart", ""));
			params.add(new BasicNameValuePair("extdatetimeend", ""));
			params.add(new BasicNameValuePair("ordercreatesubmit", "1"));
			
			String url = CommonUtil.SERVER_IP + "forum.php?mod=threadorder&tid="+tid+"&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "POST", params);
			if(json == null){
				Net = false;
				// Setting `result` to null here and in the catch makes `onPostExecute` show the
				// generic "提交出错" message instead of checking codes.
				result = null;
			}else{
				try {
					JSONObject datajson = json.getJSONObject("data");
					result = datajson.getString("result");
					if (result.equals("1")) {
						orderid=datajson.getString("orderid");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					result = null;
				}
			}
			return result;
		}
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(Net){
				if (result != null) {
					if (result.equals("1")) {
						Intent intent = new Intent(DoCheck.this, Pay.class);
						intent.putExtra("orderid", orderid);
						
						double price = 0.0;
						// A blank field is treated as 0. With a typed price of 100 and an
						// `allPrice` of 70, `disprice` becomes 30.0 and `price` is sent as "70.0".
						if (!do_check_price.getText().toString().equals("")) {
							price = Double.parseDouble(do_check_price.getText().toString());
						}
						double payPrice = Double.parseDouble(allPrice);
						double disPrice = price - payPrice;
						disPrice = Math.round(disPrice*10000.0)/10000.0;
						
						intent.putExtra("disprice", disPrice+"");
						intent.putExtra("price", allPrice);
						// 888 is passed only as the request code. `onActivityResult` finishes this
						// screen when the returned result code is 888.
						startActivityForResult(intent, 888);
					}else if (result.equals("-3")) {
						MyApplication.ShowToast(DoCheck.this, "此商品暂时不能购买");
					}else if (result.equals("-5")) {
						MyApplication.ShowToast(DoCheck.this, "对应商家未开通线上支付功能，无法购买");
					}else if (result.equals("-6")) {
						MyApplication.ShowToast(DoCheck.this, "酒店时间不能为空");
					}else if (result.equals("-7")) {
						MyApplication.ShowToast(DoCheck.this, "酒店时间不正确");
					}else if (result.equals("-8")) {
						MyApplication.ShowToast(DoCheck.this, "酒店时间不正确");
					}else if (result.equals("-9")) {
						MyApplication.ShowToast(DoCheck.this, "价格不能为0");
					}else{
						MyApplication.ShowToast(DoCheck.this, "提交出错");
					}
				}else{
					MyApplication.ShowToast(DoCheck.this, "提交出错");
				}
			}else{
				commonUtil.nonet();
			}
		}
	}
}
