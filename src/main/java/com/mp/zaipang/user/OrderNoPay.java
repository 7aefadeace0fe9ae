/*
 * Shows one order's details and, for unpaid orders, the way to pay. onCreate reads the intent and
 * stored user, opens a WebSocket and starts GetOrder. GetOrder fetches the order into the
 * activity's fields and mapList in the background, then fills a list whose header shows the shop
 * and whose footer shows discount, full-reduction, total and, once status is not "0", the coupon
 * code and QR image. Result 888 is set either by a matching ordercoupon socket message or by Pay
 * returning 888. A 500 ms handler loop keeps the socket reconnected until onDestroy stops it and
 * disconnects.
 */
package com.mp.zaipang.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.karics.library.zxing.encode.CodeCreator;
import com.mp.zaipang.CheckDetail;
import com.mp.zaipang.Pay;
import com.mp.zaipang.R;
import com.mp.zaipang.adapter.OrderNoPayAdapter;
import com.mp.zaipang.imageloader.ImageLoader;
import com.mp.zaipang.utils.CommonUtil;
import com.mp.zaipang.utils.EasyProgress;
import com.mp.zaipang.utils.JSONParser;
import com.mp.zaipang.websocket.WebSocketConnection;
import com.mp.zaipang.websocket.WebSocketConnectionHandler;
import com.mp.zaipang.websocket.WebSocketException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderNoPay extends Activity{
	
	private JSONParser jp;
	private CommonUtil commonUtil;
	private ImageLoader imageLoader;
	private WebSocketConnection webSocketConnection;
	
	private RelativeLayout order_nopay_bottom_layout;
	private ImageView order_nopay_back;
	private TextView order_nopay_submit;
	private TextView order_nopay_bottom_allprice;
	private ListView order_nopay_listview;
	private LinearLayout order_nopay_header_shop_layout;
	private ImageView order_nopay_header_image;
	private TextView order_nopay_header_shopname;
	private LinearLayout onpf_pass_layout;
	private View onpf_topview;
	private TextView onpf_discount;
	private TextView onpf_discount_price;
	private TextView onpf_full;
	private TextView onpf_full_price;
	private TextView onpf_all_price;
	private TextView onpf_pass;
	private TextView onpf_time;
	private ImageView onpf_qrcode;
	private EasyProgress order_nopay_progress;
	
	private RelativeLayout onpf_discount_layout;
	private RelativeLayout onpf_full_layout;
	
	/**
	 * A non-empty value from the intent makes onPostExecute send an orderpay socket message once
	 * the order has loaded.
	 */
	private String paysubmit = "";
	private String orderid = "";
	private String formhash = "";
	private String status = "";
	private String subject = "";
	private String extprice = "";
	private String fullredfull = "";
	private String fullredreduction = "";
	private String extpriceoriginal = "";
	private String shoptid = "";
	private String shopname = "";
	private String image = "";
	
	// 商店的折扣
	private String shopdiscount = "";
	
	private String couponnumber = "";
	private String isconsumed = "";
	private String consumetime = "";
	private String shopuid = "";
	private String ordertype = "";

	private OrderNoPayAdapter orderNoPayAdapter;
	/**
	 * Filled by GetOrder with one map per order line (tid, subject, goodsunitcount,
	 * goodsunitprice) and handed to OrderNoPayAdapter only after loading.
	 */
	private List<Map<String, String>> mapList = new ArrayList<Map<String,String>>();
	private String uid = "";
	private String username = "";
	private String noticeid = "";
	private String noticetype = "";
	
	// 每500毫秒检查一次websocket连接，断开则重连
	private Handler mhandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (webSocketConnection != null) {
				if (!webSocketConnection.isConnected()) {
					webSocketConnection.reconnect();
				}
			}
			// Re-posting itself is what keeps the loop running. initData posts the first message,
			// and nothing else stops the loop except removeCallbacksAndMessages in onDestroy.
			this.sendEmptyMessageDelayed(0, 500);
		}
	};
	
	/**
	 * Used only from onPostExecute after a reconnect, so shopuid and orderid are already filled by
	 * GetOrder when the message is built.
	 */
	private Handler sendHander = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Sent 100 ms after the reconnect call rather than at once, giving the reconnect time
			// before sending.
			webSocketConnection.sendTextMessage("##MPAPP##|orderpay|"+shopuid+"|"+orderid);
		}
	};
	
	/**
	 * initAttr must run first: initData's socket handler compares against uid, and GetOrder builds
	 * its URL from orderid, noticeid and noticetype.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.order_nopay);
		
		this.overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		
		initAttr();
		
		initData();
		
		new GetOrder().execute();
	}

	
	private void initAttr() {
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		
		imageLoader = ImageLoader.getInstance();
		
		SharedPreferences sp = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		uid = sp.getString("uid", "");
		username = sp.getString("username", "");
		
		// noticetype is only read when noticeid is present; otherwise both stay empty strings and
		// go into the request URL that way.
		orderid = this.getIntent().getStringExtra("orderid");
		if(this.getIntent().getStringExtra("paysubmit")!=null){
			paysubmit = this.getIntent().getStringExtra("paysubmit");
		}
		if(this.getIntent().getStringExtra("noticeid")!=null){
			noticeid = this.getIntent().getStringExtra("noticeid");
			noticetype = this.getIntent().getStringExtra("noticetype");
		}
		
		order_nopay_bottom_layout = (RelativeLayout) this.findViewById(R.id.order_nopay_bottom_layout);
		order_nopay_back = (ImageView) this.findViewById(R.id.order_nopay_back);
		order_nopay_submit = (TextView) this.findViewById(R.id.order_nopay_submit);
		order_nopay_bottom_allprice = (TextView) this.findViewById(R.id.order_nopay_bottom_allprice);
		order_nopay_listview = (ListView) this.findViewById(R.id.order_nopay_listview);
		order_nopay_progress = (EasyProgress) this.findViewById(R.id.order_nopay_progress);
		
		// The list view must be found before these calls because they attach header and footer to
		// it, and both are added before onPostExecute calls setAdapter.
		initHeader();
		initFooter();
		
		
		order_nopay_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				OrderNoPay.this.finish();
				OrderNoPay.this.overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
	}
	
	/**
	 * The socket is opened before the order is loaded, so a coupon message can arrive while
	 * GetOrder is still running.
	 */
	private void initData() {
		// 从host配置读取websocket连接地址
		SharedPreferences host = getSharedPreferences("host", Context.MODE_PRIVATE);

		String address = "ws://"+host.getString("hostappwebsocketip", "203.0.113.10")+":"+host.getString("hostappwebsocketport", "9302");
		webSocketConnection = new WebSocketConnection();
		try {
			webSocketConnection.connect(address, new WebSocketConnectionHandler(){
				public void onTextMessage(String payload) {
					super.onTextMessage(payload);
					
					if(!payload.equals("")){
						String[] wsStrs = payload.split("\\|");
						// 长度为四长并且分割的字符串头部为##MPAPP##，并且第二个字符串为ordercoupon，并且为当前用户的payload
						if(wsStrs.length == 4 && wsStrs[0].equals("##MPAPP##") && wsStrs[1].equals("ordercoupon") && wsStrs[2].equals(uid)){
							// Only the result is set; the screen stays open, and 888 reaches the
							// caller when it later finishes.
							OrderNoPay.this.setResult(888);
						}
					}
					
				}
			});
		} catch (WebSocketException e) {
			// A failed connect is only printed; the 500 ms loop below still runs and keeps calling
			// reconnect.
			e.printStackTrace();
		}
		// Starts the reconnect loop in mhandler.
		mhandler.sendEmptyMessageDelayed(0, 500);
	}
	
	private void initHeader(){
		View view = getLayoutInflater().inflate(R.layout.order_nopay_header, null);
		order_nopay_header_shop_layout = (LinearLayout) view.findViewById(R.id.order_nopay_header_shop_layout);
		order_nopay_header_image = (ImageView) view.findViewById(R.id.order_nopay_header_image);
		order_nopay_header_shopname = (TextView) view.findViewById(R.id.order_nopay_header_shopname);
		
		// The header's shop row gets its click handler only after loading, since it needs shoptid.
		order_nopay_listview.addHeaderView(view);
		
	}
	private void initFooter(){
		View view = getLayoutInflater().inflate(R.layout.order_nopay_footer, null);
		onpf_topview = view.findViewById(R.id.onpf_topview);
		onpf_discount_layout = (RelativeLayout) view.findViewById(R.id.onpf_discount_layout);
		onpf_full_layout = (RelativeLayout) view.findViewById(R.id.onpf_full_layout);
		onpf_discount = (TextView) view.findViewById(R.id.onpf_discount);
		onpf_discount_price = (TextView) view.findViewById(R.id.onpf_discount_price);
		onpf_full = (TextView) view.findViewById(R.id.onpf_full);
		onpf_full_price = (TextView) view.findViewById(R.id.onpf_full_price);
		onpf_all_price = (TextView) view.findViewById(R.id.onpf_all_price);
		onpf_pass = (TextView) view.findViewById(R.id.onpf_pass);
		onpf_time = (TextView) view.findViewById(R.id.onpf_time);
		onpf_qrcode = (ImageView) view.findViewById(R.id.onpf_qrcode);
		onpf_pass_layout = (LinearLayout) view.findViewById(R.id.onpf_pass_layout);
		
		// The footer holds discount, full-reduction, total and coupon views whose visibility is
		// decided in onPostExecute.
		order_nopay_listview.addFooterView(view);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Pay is started with 888 at the submit button; when it returns 888 this screen closes as
		// well and hands 888 on, so that MyOrder reloads its tabs.
		if(resultCode == 888){
			OrderNoPay.this.setResult(888);
			OrderNoPay.this.finish();
		}
	}
	
	/**
	 * doInBackground writes the activity's fields on a worker thread; onPostExecute reads them on
	 * the UI thread after the task completes.
	 */
	class GetOrder extends AsyncTask<String, String, String>{
		private boolean Net = true;

		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Only orderid, noticeid and noticetype vary; params stays empty for the GET.
			String url = CommonUtil.SERVER_IP+"forum.php?mod=threadorder&op=view&from=orderpay&orderid="+orderid+"&v=2&appflag=1&noticeid="+noticeid+"&noticetype="+noticetype;
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			
			// Only a null response counts as no network; a JSONException is just printed, and Net
			// stays true.
			if(json == null){
				Net = false;
			}else{
				try {
					JSONObject data = json.getJSONObject("data");
					formhash = data.getString("formhash");
					status = data.getString("status");
					subject = data.getString("subject");
					extprice = data.getString("extprice");
					fullredfull = data.getString("fullredfull");
					fullredreduction = data.getString("fullredreduction");
					extpriceoriginal = data.getString("extpriceoriginal");
					couponnumber = data.getString("couponnumber");
					isconsumed = data.getString("isconsumed");
					consumetime = data.getString("consumetime");
					shopuid = data.getString("shopuid");
					ordertype = data.getString("ordertype");
					
					JSONObject ordershopdata = data.getJSONObject("ordershopdata");
					shoptid = ordershopdata.getString("shoptid");
					shopname =	ordershopdata.getString("shopname");
					shopdiscount = ordershopdata.getString("shopdiscount");
					// The server gives a path, so SERVER_IP is prefixed to form the full image
					// URL.
					image = CommonUtil.SERVER_IP + ordershopdata.getString("image");
					
					JSONArray orderextcontent = data.getJSONArray("orderextcontent");
					
					for (int i = 0; i < orderextcontent.length(); i++) {
						JSONObject c = orderextcontent.getJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();
						map.put("tid", c.getString("tid"));
						map.put("subject", c.getString("subject"));
						map.put("goodsunitcount", c.getString("goodsunitcount"));
						map.put("goodsunitprice", c.getString("goodsunitprice"));
						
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
			// The progress view is hidden whether or not the request succeeded.
			if(order_nopay_progress.getVisibility() == View.VISIBLE){
				order_nopay_progress.setVisibility(View.GONE);
			}
			
			if(Net){
				
				// The orderpay message names the shop's user and this order, using values parsed
				// from the response.
				if(!paysubmit.equals("")){
					if (webSocketConnection != null && !webSocketConnection.isConnected()) {
						webSocketConnection.reconnect();
						sendHander.sendEmptyMessageDelayed(0, 100);
					}else{
						webSocketConnection.sendTextMessage("##MPAPP##|orderpay|"+shopuid+"|"+orderid);
					}
				}
				
				imageLoader.loadImage(image, order_nopay_header_image, true);
				order_nopay_header_shopname.setText(shopname);
				order_nopay_header_shop_layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(OrderNoPay.this, CheckDetail.class);
						intent.putExtra("tid", shoptid);
						startActivity(intent);
					}
				});
				
				// The discount row is shown only for ordertype "2" when both the original price
				// and the shop discount are non-empty and not one of the listed zero spellings.
				if(extpriceoriginal.equals("0.00")||extpriceoriginal.equals("0.0")||extpriceoriginal.equals("0")||extpriceoriginal.equals("")||
						!ordertype.equals("2")||shopdiscount.equals("0.00")||shopdiscount.equals("0.0")||shopdiscount.equals("0")||shopdiscount.equals("")){
					onpf_discount_layout.setVisibility(View.GONE);
				}else{
					// Example: original 20 and discount 8 give ((10-8)*20)/10 = 4.0; "4.0" has one
					// decimal, so rounding leaves it and the row reads "- ￥4.0".
					onpf_discount.setText(shopdiscount+"折");
					// 折扣计算公式是 ((10-折扣)*原价)/10
					double allPrice = Double.parseDouble(extpriceoriginal);
					double disc = Double.parseDouble(shopdiscount);
					double cheapPrice = ((10-disc)*allPrice)/10;
					String cheapstr = cheapPrice+"";
					boolean isbig4 = false;
					// Past two decimals, the value is cut to two and the third decimal decides
					// rounding: a printed 1.2367 has third digit 6 > 4, so 1.23 becomes 1.24;
					// 1.2345 has 4, so it stays 1.23. A value starting "0.00" is never rounded up.
					if(cheapstr.contains(".")){
						int deflen = cheapstr.substring(cheapstr.indexOf(".")+1,cheapstr.length()).length();
						if(deflen>2){
							if(cheapstr.substring(0,4).equals("0.00")){
								isbig4 = false;
							}else{
								String c = cheapstr.substring(cheapstr.indexOf(".")+3,cheapstr.indexOf(".")+4);
								
								if(Integer.parseInt(c) > 4){
									isbig4 = true;
								}
							}
							String cheap4 = cheapstr.substring(0,cheapstr.indexOf(".")+3);
							
							cheapPrice = Double.parseDouble(cheap4);
							if(isbig4){
								cheapPrice = cheapPrice+0.01;
							}
						}
					}
					// Adding 0.01 to a double can leave a long tail (such as 1.2400000000000002);
					// rounding to four places removes it before display.
					cheapPrice = ((double)Math.round(cheapPrice*10000))/10000;
					onpf_discount_price.setText("- ￥"+cheapPrice);
				}
				// Example: fullredfull "100" and fullredreduction "20" give "满100元 减20元" and "-
				// ￥20".
				if(fullredfull.equals("0.00")||fullredfull.equals("0.0")||fullredfull.equals("0")||fullredfull.equals("")){
					onpf_full_layout.setVisibility(View.GONE);
				}else{
					onpf_full.setText("满"+fullredfull+"元 减"+fullredreduction+"元");
					onpf_full_price.setText("- ￥"+fullredreduction);
				}
				
				// The separator above the price rows is hidden only when neither the discount row
				// nor the full-reduction row is shown.
				if(onpf_discount_layout.getVisibility() == View.GONE && onpf_full_layout.getVisibility() == View.GONE){
					onpf_topview.setVisibility(View.GONE);
				}
				
				
				onpf_all_price.setText("￥ "+extprice);
				order_nopay_bottom_allprice.setText("总计：  ￥ "+extprice);
		
				// Status "0" shows the pay bar and hides the coupon area; any other status hides
				// nothing here and fills the coupon area instead.
				if(status.equals("0")){
					order_nopay_bottom_layout.setVisibility(View.VISIBLE);
					onpf_pass_layout.setVisibility(View.GONE);
					order_nopay_submit.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							Intent intent = new Intent(OrderNoPay.this, Pay.class);
							intent.putExtra("orderid", orderid);
							// Request code 888 matches the result code that onActivityResult
							// checks.
							startActivityForResult(intent, 888);
						}
					});
				}else{
					// Only a 12-character code is shown and encoded, split into groups of four:
					// "abcdefghijkl" becomes "abcd efgh ijkl". Any other length leaves the code
					// text and QR image unset.
					if(couponnumber.length() == 12){
						String codeNumber = couponnumber.substring(0, 4)+" "+couponnumber.substring(4, 8)+" "+couponnumber.substring(8, 12);
						onpf_pass.setText(codeNumber);
						try {
							
							Bitmap bitmap = CodeCreator.createQRCode(couponnumber);
							onpf_qrcode.setImageBitmap(bitmap);
						} catch (WriterException e) {
							e.printStackTrace();
						}
					}
					
					if(isconsumed.equals("1")){
						// Html.fromHtml turns any markup in consumetime into styled text.
						onpf_time.setText(Html.fromHtml("已消费（消费时间："+consumetime+"）"));
					}else{
						onpf_time.setText("到店出示二维码即可消费");
					}
					
				}
				
				
				// Created only on success, so without network the list shows just its header and
				// footer.
				orderNoPayAdapter = new OrderNoPayAdapter(OrderNoPay.this, mapList);
				order_nopay_listview.setAdapter(orderNoPayAdapter);
			}else{
				commonUtil.nonet();
			}
		}
		
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs after super.onBackPressed so the reverse slide matches the back button handler in
		// initAttr.
		this.overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if(order_nopay_progress!=null){
			if(order_nopay_progress.getVisibility() == View.VISIBLE){
				order_nopay_progress.setVisibility(View.GONE);
			}
		}
		
		// 停止自动重连，否则断开后会被重新连接
		mhandler.removeCallbacksAndMessages(null);
		
		// Disconnect only after the loop is stopped above, otherwise the next tick would
		// reconnect.
		if (webSocketConnection != null) {
			if (webSocketConnection.isConnected()) {
				webSocketConnection.disconnect();
			}
		}
	}
	
}
