/*
 * Shows an order's payment page in a WebView and detects when the payment has gone through. After
 * the views are set up, GetPayHidden asks the server for the order's payment URL and loads it when
 * the result is "1". Each link the WebView follows is also fetched separately by GetHtml, which
 * scans the HTML for a success marker and sets the shared paySuccess flag. Its onPostExecute then
 * sets result code 888 and opens OrderNoPay or DoChecked, depending on whether a disprice extra
 * was passed. The back button reads payUrl and paySuccess to decide between returning to the
 * payment page and closing.
 */
package com.mp.zaipang;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import com.mp.zaipang.user.OrderNoPay;
import com.mp.zaipang.utils.CommonUtil;
import com.mp.zaipang.utils.EasyProgress;
import com.mp.zaipang.utils.JSONParser;
import com.mp.zaipang.utils.MyApplication;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class Pay extends Activity{
	private WebView		pay_webview;
	private ImageView	pay_back;
	private EasyProgress		pay_progress;
	
	private String		orderid = "";
	/**
	 * Stays empty until GetPayHidden gets result "1"; the back button compares the current URL
	 * against it.
	 */
	private String		payUrl = "";
	
	/**
	 * Left as "" unless the launching intent carries a "disprice" extra, and that empty check
	 * later chooses the screen opened after payment.
	 */
	private String  	disprice = "";
	private String		price = "";
	
	/**
	 * Set only by GetHtml's background work; read by the back button and by GetHtml.onPostExecute.
	 */
	private boolean 	paySuccess = false;
	
	private JSONParser jp;
	private CommonUtil   commonUtil;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		PushAgent.getInstance(Pay.this).onAppStart();
		initAttr();
		// Runs after initAttr because the task's onPostExecute uses pay_webview and commonUtil.
		new GetPayHidden().execute();
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initAttr(){
		jp = new JSONParser(Pay.this);
		commonUtil = new CommonUtil(Pay.this);
		
		// price is read only when disprice is present, so otherwise both stay "".
		if(getIntent().getStringExtra("disprice") != null){
			disprice = getIntent().getStringExtra("disprice");
			price = getIntent().getStringExtra("price");
		}
		
		orderid     = getIntent().getStringExtra("orderid");
		pay_back    = (ImageView)findViewById(R.id.pay_back);
		pay_progress= (EasyProgress)findViewById(R.id.pay_progress);
		pay_webview = (WebView)findViewById(R.id.pay_webview);
		pay_webview.getSettings().setJavaScriptEnabled(true);
		pay_webview.setWebChromeClient(new WebChromeClient());
		pay_webview.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onReceivedSslError(WebView view,SslErrorHandler handler, SslError error) 
			{
				// Any certificate error aborts the load instead of proceeding.
				handler.cancel();
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The WebView loads the URL while GetHtml fetches the same URL with its own HTTP
				// client to inspect the body; returning true marks the navigation as handled here.
				view.loadUrl(url);
				new GetHtml().execute(url);
				return true;
			}
			
			@Override
			public void onReceivedError(WebView view,int errorCode, String description, String failingUrl) 
			{
				super.onReceivedError(view, errorCode, description, failingUrl);
				Toast.makeText(Pay.this, "显示页面出错! "+description, Toast.LENGTH_SHORT).show();
			}
		});
        
		pay_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Before payment, back from any page other than the payment page returns to it,
				// while back on the payment page, or when getUrl is null, closes the screen.
				if(!paySuccess){
					String currentUrl = pay_webview.getUrl();
					if(currentUrl != null && !currentUrl.equals(payUrl)){
						pay_webview.loadUrl(payUrl);
					}else{
						finish();
						overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
					}
				}else{
					finish();
					overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
				}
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
		// The progress view is hidden only if it is still showing, for example when the page never
		// passed 50%.
		if (pay_progress!=null && (pay_progress.getVisibility()==View.VISIBLE)) {
			pay_progress.setVisibility(View.GONE);
		}
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		pay_webview.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		pay_webview.onPause();
	}
	
	class GetPayHidden extends AsyncTask<String, String, String> {
		/**
		 * Separates "no response" (json null) from a response that failed to parse, which gets an
		 * error toast instead of the no-network handling.
		 */
		private boolean Net = true;
		@Override
		protected String doInBackground(String... args) {
			String result = null;
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP+"api/paykydt/payurl.php?orderid="+orderid+"&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			
			if(json==null){
				Net = false;
			}else{
				try {
					// Expects {"data":{"result":...,"payurl":...}}; payurl is read only for result
					// "1", and a missing key throws, leaving result null.
					JSONObject content = json.getJSONObject("data");
					String status = content.getString("result");
					result = status;

					if(status.equals("1")){
						payUrl = content.getString("payurl");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					result = null;
				}
			}
			return result;
		}
		@Override
		protected void onPostExecute(String res) {
			super.onPostExecute(res);
			// For example, "-5" shows the already-paid toast, while "-3", null or any other code
			// all show the same order-error toast.
			if(Net){
				if(res==null){
					MyApplication.ShowToast(Pay.this, "订单出错");
				}else{
					if(res.equals("1")){
						pay_webview.loadUrl(payUrl);
					}else if(res.equals("-3")){
						MyApplication.ShowToast(Pay.this, "订单出错");
					}else if(res.equals("-5")){
						MyApplication.ShowToast(Pay.this, "已支付过");
					}else{
						MyApplication.ShowToast(Pay.this, "订单出错");
					}
				}
			}else{
				commonUtil.nonet();
			}
		}
	}
	
	class GetHtml extends AsyncTask<String, String, String> {
		private StringBuffer sbHTML;
		@Override
		protected String doInBackground(String... arg0) {
			sbHTML = new StringBuffer();
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(arg0[0]);
			HttpResponse httpResponse;
			try {
				httpResponse = httpClient.execute(httpGet);
				BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
				sbHTML = new StringBuffer();
				// readLine drops line breaks, so the marker is matched against the lines joined
				// with no separators.
				for(;;){
					String line = reader.readLine();
					if(line == null)
						break;
					sbHTML.append(line);
				}
				
				// The payment result page carries this marker when the payment went through
				if(sbHTML.toString().contains("<div id=\"paysuccess\" class=\"payreturn\">1</div>")){
					paySuccess = true;
				}
			} catch (Exception e) {
				// A failed request only prints the exception; paySuccess keeps its value, so no
				// navigation follows.
				System.out.println(e);
			}
			return null;
		}
		@Override
		protected void onPostExecute(String res) {
			super.onPostExecute(res);
			if(paySuccess){
				// 888 tells the caller payment succeeded. With no disprice, OrderNoPay opens with
				// paysubmit "1"; otherwise DoChecked receives both prices and the order id.
				setResult(888);
				if(disprice.equals("")){
					Intent intent = new Intent(Pay.this, OrderNoPay.class);
					intent.putExtra("orderid", orderid);
					intent.putExtra("paysubmit", "1");
					startActivity(intent);
				}else{
					Intent intent = new Intent(Pay.this, DoChecked.class);
					intent.putExtra("disprice", disprice);
					intent.putExtra("price", price);
					intent.putExtra("orderid", orderid);
					startActivity(intent);
				}
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}	
		}
	}
	
	/**
	 * Hides the progress view once loading passes 50%; the visibility check means later progress
	 * updates do nothing until it is shown again.
	 */
	private class WebChromeClient extends android.webkit.WebChromeClient 
	{
		@Override
		public void onProgressChanged(WebView view, int newProgress) 
		{
			if (newProgress > 50 && pay_progress.getVisibility() == View.VISIBLE) 
			{
				pay_progress.setVisibility(View.GONE);
				pay_progress.setVisibility(View.GONE);
				
			}
			super.onProgressChanged(view, newProgress);
		}
	}
}
