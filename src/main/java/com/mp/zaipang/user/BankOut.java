/*
 * Shows a withdrawal page inside a WebView. On create, GetBankOutHidden asks the server for the
 * page address in the background, keeps it in withdrawalurl and loads it only when the reply's
 * result is "1"; other results show a toast, and no reply at all calls commonUtil.nonet. The back
 * arrow and back key walk the WebView's history before closing, while the close text finishes at
 * once, each with the same slide-out animation. The progress view hides once loading passes half
 * way, and again on destroy.
 */
package com.mp.zaipang.user;

import android.app.Activity;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.zaipang.R;
import com.mp.zaipang.utils.CommonUtil;
import com.mp.zaipang.utils.EasyProgress;
import com.mp.zaipang.utils.JSONParser;
import com.mp.zaipang.utils.MyApplication;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class BankOut extends Activity {

	private ImageView bank_out_back;
	private TextView bank_out_close;

	private JSONParser jp;

	private WebView bank_out_webview;

	/**
	 * Filled by GetBankOutHidden in the background and read in its onPostExecute; it stays empty
	 * unless the server result is "1".
	 */
	private String withdrawalurl = "";

	private EasyProgress bank_out_progress;

	private CommonUtil commonUtil;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bank_out);
		overridePendingTransition(R.anim.right_to_center,
				R.anim.center_to_left);
		PushAgent.getInstance(this).onAppStart();
		// initAttr must run before the task starts, because the task's onPostExecute loads into
		// bank_out_webview and calls commonUtil.
		initAttr();
		new GetBankOutHidden().execute();
	}

	private void initAttr() {
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		bank_out_back = (ImageView) this.findViewById(R.id.bank_out_back);
		bank_out_progress = (EasyProgress) this
				.findViewById(R.id.bank_out_progress);
		bank_out_close = (TextView) this.findViewById(R.id.bank_out_close);
		bank_out_webview = (WebView) this.findViewById(R.id.bank_out_webview);
		bank_out_webview.getSettings().setJavaScriptEnabled(true);
		// This is the private WebChromeClient subclass at the end of the file, which hides the
		// progress view, not the framework class of that name.
		bank_out_webview.setWebChromeClient(new WebChromeClient());
		bank_out_webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// Cancelling aborts loading any page whose certificate check fails instead of
				// proceeding with it.
				handler.cancel();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the URL in this view and returning true keeps every followed link inside
				// the WebView instead of handing it to another app.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				Toast.makeText(BankOut.this, "显示页面出错! " + description,
						Toast.LENGTH_SHORT).show();
			}
		});

		bank_out_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				BankOut.this.finish();
				overridePendingTransition(R.anim.left_to_center,
						R.anim.center_to_right);
			}
		});

		bank_out_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The back arrow steps back through page history first and closes the activity
				// only when there is no earlier page.
				if (bank_out_webview.canGoBack()) {
					bank_out_webview.goBack();
				} else {
					BankOut.this.finish();
					overridePendingTransition(R.anim.left_to_center,
							R.anim.center_to_right);
				}
			}
		});
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Consumes the back key's down event so the WebView history is walked instead of the
		// default back handling; every other key passes to super.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if (bank_out_webview.canGoBack()) {
				bank_out_webview.goBack();
			} else {
				this.finish();
				overridePendingTransition(R.anim.left_to_center,
						R.anim.center_to_right);
			}
			return true;
		} else
			return super.dispatchKeyEvent(event);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center,
				R.anim.center_to_right);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (bank_out_progress != null
				&& bank_out_progress.getVisibility() == View.VISIBLE) {
			bank_out_progress.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		bank_out_webview.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		bank_out_webview.onPause();
	}

	class GetBankOutHidden extends AsyncTask<String, String, String> {

		/**
		 * Set false only when no JSON arrives, which onPostExecute treats as no network; a JSON
		 * parse failure leaves it true and returns null.
		 */
		private boolean Net = true;

		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			String url = CommonUtil.SERVER_IP
					+ "api/paykydt/withdrawalurl.php?appflag=1";

			JSONObject json = jp.makeHttpRequest(url, "GET", params);

			if (json == null) {
				Net = false;
				return null;
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					String result = data.getString("result");
					if (result.equals("1")) {
						withdrawalurl = data.getString("withdrawalurl");
						return result;
					} else {
						return result;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					return null;
				}
			}

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (Net) {
				// Null here means the reply lacked data or result; "-3", "-5" and any other code
				// each show a toast, and only "1" loads the page.
				if (result == null) {
					MyApplication.ShowToast(BankOut.this, "订单出错");
				} else if (result.equals("1")) {
					bank_out_webview.loadUrl(withdrawalurl);
				} else if (result.equals("-3")) {
					MyApplication.ShowToast(BankOut.this, "订单出错");
				} else if (result.equals("-5")) {
					MyApplication.ShowToast(BankOut.this, "已支付过");
				} else {
					MyApplication.ShowToast(BankOut.this, "订单出错");
				}
			} else {
				commonUtil.nonet();
			}
		}
	}

	private class WebChromeClient extends android.webkit.WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Hides the progress view once loading passes 50 percent rather than waiting for 100.
			if (newProgress > 50) {
				if (bank_out_progress.getVisibility() == View.VISIBLE) {
					bank_out_progress.setVisibility(View.GONE);
					bank_out_progress.setVisibility(View.GONE);
				}
			}
			super.onProgressChanged(view, newProgress);
		}
	}
}
