/*
 * Displays one purchased order. GetDetail fetches the order's fields by orderid and fills in the
 * shop name, subject, purchase time, price, the coupon number and a QR code of it. Meanwhile
 * initData opens a WebSocket to the host and port stored in the "host" preferences, and mhandler
 * checks the connection every 500 ms until onDestroy. When the screen was opened with a paysubmit
 * extra, a successful load sends an orderpay message. An incoming ordercoupon message for the
 * stored uid sets result code 888. Tapping the order row opens HotelDetail when special is "9",
 * and PromotionDetail otherwise.
 */
package com.mp.zaipang.user;

import android.app.Activity;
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
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.karics.library.zxing.encode.CodeCreator;
import com.mp.zaipang.HotelDetail;
import com.mp.zaipang.PromotionDetail;
import com.mp.zaipang.R;
import com.mp.zaipang.imageloader.ImageLoader;
import com.mp.zaipang.utils.CommonUtil;
import com.mp.zaipang.utils.JSONParser;
import com.mp.zaipang.utils.MyApplication;
import com.mp.zaipang.websocket.WebSocketConnection;
import com.mp.zaipang.websocket.WebSocketConnectionHandler;
import com.mp.zaipang.websocket.WebSocketException;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetail extends Activity {
	private TextView order_detail_shop_title,order_detail_title,order_detail_time,
			order_detail_pass,order_detail_price;
	private ImageView order_detail_back,order_detail_order_image,order_detail_image;
	/**
	 * Values come from the intent, the "userinfo" preferences and the GetDetail response. The
	 * empty defaults let them be compared and joined into URLs and messages without null checks.
	 */
	private String orderid = "",shopname = "",image = "",subject = "",paytime = "",
			couponnumber = "",extprice = "",special = "",tid = "",paysubmit = "",
			shopuid = "",uid = "",username = "",noticeid = "",noticetype = "";
	private JSONParser jp;
	private ImageLoader imageLoader;
	private CommonUtil commonUtil;
	private LinearLayout order_detail_order_layout;
	
	private WebSocketConnection webSocketConnection;
	// Reconnects the socket every 500 ms if it dropped
	private Handler mhandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (webSocketConnection!=null && !webSocketConnection.isConnected()) {
				webSocketConnection.reconnect();
			}
			 sendEmptyMessageDelayed(0, 500);
		};
	};
	
	/**
	 * Used for a deferred send after a reconnect. Each message it handles sends one orderpay line.
	 */
	private Handler sendHander = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Messages are pipe-separated, with the fixed "##MPAPP##" marker first, then the
			// command, the shop uid and the order id.
			webSocketConnection.sendTextMessage("##MPAPP##|orderpay|"+shopuid+"|"+orderid);
		};
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_detail);
        overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		PushAgent.getInstance(this).onAppStart();
        initAttr();
        initData();
        new GetDetail().execute();
    }
    
    private void initAttr() {
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		imageLoader = ImageLoader.getInstance();
		SharedPreferences sp = getSharedPreferences("userinfo", MODE_PRIVATE);	
		uid = sp.getString("uid", "");
		username = sp.getString("username", "");
    	
		// noticetype is read only when noticeid is present, so both stay empty when the screen was
		// not opened from a notice.
		if (getIntent().getStringExtra("noticeid")!=null) {
    		noticeid = getIntent().getStringExtra("noticeid");
    		noticetype = getIntent().getStringExtra("noticetype");
		}
		
		order_detail_order_layout = (LinearLayout) findViewById(R.id.order_detail_order_layout);
        order_detail_back = (ImageView) findViewById(R.id.order_detail_back);
        order_detail_order_image = (ImageView) findViewById(R.id.order_detail_order_image);
        order_detail_image = (ImageView) findViewById(R.id.order_detail_image);
        order_detail_shop_title = (TextView) findViewById(R.id.order_detail_shop_title);
        order_detail_title = (TextView) findViewById(R.id.order_detail_title);
        order_detail_time = (TextView) findViewById(R.id.order_detail_time);
        order_detail_pass = (TextView) findViewById(R.id.order_detail_pass);
        order_detail_price = (TextView) findViewById(R.id.order_detail_price);
        orderid = getIntent().getStringExtra("orderid");
        if (getIntent().getStringExtra("paysubmit")!=null) {
        	paysubmit = getIntent().getStringExtra("paysubmit");
		}
        
		order_detail_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
		        overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
	};

    private void initData() {
    	SharedPreferences host = getSharedPreferences("host", MODE_PRIVATE);
    	// When a preference is missing, the built-in defaults are used for the host and the port.
    	String wsUrl = "ws://"+host.getString("hostappwebsocketip", "203.0.113.10")+
    			":"+host.getString("hostappwebsocketport", "9302");
    	
    	webSocketConnection = new WebSocketConnection();
    	try {
			webSocketConnection.connect(wsUrl, new WebSocketConnectionHandler(){
				public void onTextMessage(String payload) {
					super.onTextMessage(payload);
					if (!payload.equals("")) {
						String[] wsStrs = payload.split("\\|");
						// For example, "##MPAPP##|ordercoupon|42|x" with a stored uid of "42"
						// splits into four parts and sets the result. Any other part count,
						// marker, command or uid is ignored.
						if (wsStrs.length == 4 && wsStrs[0].equals("##MPAPP##")) {
							if (wsStrs[1].equals("ordercoupon") && wsStrs[2].equals(uid)) {
								setResult(888);
							}
						}
					}
				}
			});
		} catch (WebSocketException e) {
			// A failed connect is only printed. The 500 ms loop still starts and keeps calling
			// reconnect.
			e.printStackTrace();
		}
    	mhandler.sendEmptyMessageDelayed(0, 500);
    }
    
    
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
        overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
    }
    
    class GetDetail extends AsyncTask<String, String, String>{
    	private boolean Net = true;

		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The notice extras are always placed in the query, as empty values when absent.
			String url = CommonUtil.SERVER_IP + "forum.php?mod=threadorder&op=view&from=orderpay&orderid="+orderid+"&appflag=1&noticeid="+noticeid+"&noticetype="+noticetype;
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			if (json == null) {
				Net = false;
			}else {
				try {
					JSONObject data = json.getJSONObject("data");
					JSONObject ordershopdata = data.getJSONObject("ordershopdata");
					shopname = ordershopdata.getString("shopname");
					// The image path from the response is made absolute by putting
					// CommonUtil.SERVER_IP in front of it.
					image = CommonUtil.SERVER_IP + data.getString("image");
					tid = data.getString("tid");
					subject = data.getString("subject");
					paytime = data.getString("paytime");
					couponnumber = data.getString("couponnumber");
					extprice = data.getString("extprice");
					special = data.getString("special");
					shopuid = data.getString("shopuid");
				} catch (JSONException e) {
					e.printStackTrace();
					// A non-null result marks a parse failure. Net stays true, so onPostExecute
					// shows this text as a toast instead of the details.
					return "订单出错";
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// There are three outcomes: a parse-error toast, the full display, or the no-network
			// notice when no response arrived.
			if (Net && result != null) {
				MyApplication.ShowToast(OrderDetail.this, result);
			}else if (Net) {
				
				// paysubmit is non-empty only when the intent carried that extra, so the orderpay
				// message is sent only after such a launch.
				if (!paysubmit.equals("")) {
			    	if (webSocketConnection!=null && !webSocketConnection.isConnected()) {
			    		// After a reconnect, the send is deferred 100 ms through sendHander; on a
			    		// live connection the message is sent at once.
			    		webSocketConnection.reconnect();
			    		sendHander.sendEmptyMessageDelayed(0, 100);
					}else {
						webSocketConnection.sendTextMessage("##MPAPP##|orderpay|"+shopuid+"|"+orderid);
					}
				}
				
				imageLoader.loadImage(image, order_detail_order_image, true);
				order_detail_shop_title.setText(shopname);
				order_detail_title.setText(subject);
				order_detail_time.setText(Html.fromHtml("购买时间  "+paytime));
				order_detail_pass.setText(couponnumber);
				// For example, "123456789012" is shown as "1234 5678 9012". Numbers of any other
				// length keep the raw text set just above.
				if (couponnumber.length() == 12) {
					String codeNumber = couponnumber.substring(0,4)+" "+
							couponnumber.substring(4,8)+" "+couponnumber.substring(8, 12);
					order_detail_pass.setText(codeNumber);
				}
				order_detail_price.setText("总价： "+extprice);
				
				try {
					// If QR encoding fails, the image view stays empty, but the other details are
					// still shown.
					Bitmap bitmap = CodeCreator.createQRCode(couponnumber);
					order_detail_image.setImageBitmap(bitmap);
				} catch (WriterException e) {
					e.printStackTrace();
				}
				// The listener is attached only after a successful load, so taps before that do
				// nothing.
				order_detail_order_layout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (special.equals("9")) {
							Intent intent = new Intent(OrderDetail.this,HotelDetail.class);
							intent.putExtra("tid", tid);
							startActivity(intent);
						}else {
							Intent intent = new Intent(OrderDetail.this,PromotionDetail.class);
							intent.putExtra("tid", tid);
							startActivity(intent);
						}
					}
				});
				
			}else {
				commonUtil.nonet();
			}
		}
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Stop the reconnect loop so the socket stays closed
    	mhandler.removeCallbacksAndMessages(null);
    	// This also drops a pending deferred send, so no orderpay message goes out after the
    	// screen is gone.
    	sendHander.removeCallbacksAndMessages(null);
    	if (webSocketConnection!=null && webSocketConnection.isConnected()) {
    		webSocketConnection.disconnect();
		}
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

}
