/*
 * Shows the paid amount and discount passed in by the intent, then tells the shop about the paid
 * order over a WebSocket. `onCreate` opens the socket first. `GetDetail` then fetches the order's
 * `shopuid`, and its `onPostExecute` sends "##MPAPP##|orderpay|shopuid|orderid" either at once or,
 * after a reconnect, 100 ms later through `sendHander`. `onDestroy` closes the socket if it is
 * still connected.
 */
package com.mp.zaipang;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.mp.zaipang.utils.CommonUtil;
import com.mp.zaipang.utils.JSONParser;
import com.mp.zaipang.websocket.WebSocketConnection;
import com.mp.zaipang.websocket.WebSocketConnectionHandler;
import com.mp.zaipang.websocket.WebSocketException;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class DoChecked extends Activity{
	//公共
	private JSONParser jp;
	private CommonUtil commonUtil;
	private String disprice = "";
	private String price = "";
	private String orderid = "";
	/**
	 * This starts from the value saved under "userinfo", and `GetDetail` overwrites it with the
	 * order's own shop id when the response parses.
	 */
	private String shopuid = "";
	//控件
	private TextView do_checked_ok;
	private TextView do_checked_price;
	private TextView do_checked_discount;
	private TextView do_checked_paycount;
	//socket
	private WebSocketConnection webSocketConnection;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.do_checked);
		overridePendingTransition(R.anim.right_to_center,R.anim.center_to_left );
		initAttr();
		initData();
		new GetDetail().execute();
	}
	private void initAttr(){
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		//获取
		shopuid = getSharedPreferences("userinfo", MODE_PRIVATE).getString("shopuid", "");
		orderid = getIntent().getStringExtra("orderid");
		disprice = getIntent().getStringExtra("disprice");
		price = getIntent().getStringExtra("price");
		do_checked_ok = (TextView) findViewById(R.id.do_checked_ok);
		do_checked_price = (TextView) findViewById(R.id.do_checked_price);
		do_checked_discount = (TextView) findViewById(R.id.do_checked_discount);
		do_checked_paycount = (TextView) findViewById(R.id.do_checked_paycount);
		// Both `price` and `disprice` are strings from the intent. For the 70/30 example this
		// shows "70.0元", "-30.0元" and "-70.0元".
		do_checked_price.setText(price+"元");
		do_checked_discount.setText('-'+disprice+"元");
		do_checked_paycount.setText("-"+price+"元");
		//确定
		do_checked_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.left_to_center,R.anim.center_to_right );
			}
		});
	}
	private void initData(){
		SharedPreferences preference = getSharedPreferences("host", MODE_PRIVATE);
		String socketIP = preference.getString("hostappwebsocketip","203.0.113.10");
		String listeningPort = preference.getString("hostappwebsocketport","9302");
		String address = "ws"+"://"+socketIP+":"+listeningPort;
		webSocketConnection = new WebSocketConnection(); 
		try {
			// Incoming text is passed on to the handler's own behaviour. A failed connect is only
			// logged, and `GetDetail` then tries `reconnect()`.
			webSocketConnection.connect(address, new WebSocketConnectionHandler() {
				@Override
				public void onTextMessage(String payload) {
					super.onTextMessage(payload);
				}
			});
		} catch (WebSocketException e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center,R.anim.center_to_right );
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The socket is only closed while it is connected, so a connection that never opened is
		// left alone.
		if (webSocketConnection != null && webSocketConnection.isConnected()) {
			webSocketConnection.disconnect();
		}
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
	 * 获取shopuid
	 */
	class GetDetail extends AsyncTask<String, String, String>{
		//网络连接
		private boolean Net = true;
		@Override
		protected String doInBackground(String... param) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The order id from `Pay` selects the order whose `shopuid` is read. If parsing fails,
			// the value from preferences is kept.
			String url = CommonUtil.SERVER_IP + "forum.php?mod=threadorder&op=view&from=orderpay&orderid="+orderid+"&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			if(json == null){
				Net = false;
			}else{
				try {
					JSONObject datajson = json.getJSONObject("data");
					shopuid = datajson.getString("shopuid");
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
				// A socket that is not connected yet is reopened, and the send is pushed 100 ms
				// later so that the connection has time to open first.
				if (webSocketConnection != null && !webSocketConnection.isConnected()) {
					webSocketConnection.reconnect();
					//这里注意，需要延迟一下，因为socket的连接需要花一点时间
					//否则直接发送是发送不出去的
					sendHander.sendEmptyMessageDelayed(0, 100);
				}else{
					//发送订单通知给商家
					webSocketConnection.sendTextMessage("##MPAPP##|orderpay|"+shopuid+"|"+orderid);
				}
			}else{
				commonUtil.nonet();
			}
		}
	}
	//管理socket
	private Handler sendHander = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			//发送订单通知给商家
			webSocketConnection.sendTextMessage("##MPAPP##|orderpay|"+shopuid+"|"+orderid);
		}
	};
}
