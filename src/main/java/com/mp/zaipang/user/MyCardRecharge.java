/*
 * Opens a recharge page for an amount passed in the intent extra "count". On create,
 * GetRechargeHidden sends a GET with that amount to the recharge endpoint. When the reply's result
 * is "1", the returned URL loads into a WebView with JavaScript enabled. Links open inside the
 * same WebView, which builds the history the back key steps through. The progress view is hidden
 * once loading passes 50.
 */
package com.mp.zaipang.user;

import android.app.Activity;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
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

//我的充值 Activity
public class MyCardRecharge extends Activity {

	private ImageView my_card_recharge_back;
	private EasyProgress my_card_recharge_progress;
	private WebView my_card_recharge_webview;
	/**
	 * rechargeurl is filled only by GetRechargeHidden on result "1" and read in its onPostExecute;
	 * count comes from the intent.
	 */
	private String rechargeurl = "", count = "";
	private JSONParser jp;
	private CommonUtil commonUtil;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_card_recharge);
		overridePendingTransition(R.anim.right_to_center,
				R.anim.center_to_left);
		PushAgent.getInstance(this).onAppStart();
		initAttr();
		new GetRechargeHidden().execute();
	}

	private void initAttr() {
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		// If the extra is absent, count is null, and string concatenation puts the text "null"
		// into the request URL.
		count = getIntent().getStringExtra("count");
		my_card_recharge_back = (ImageView) findViewById(R.id.my_card_recharge_back);
		my_card_recharge_progress = (EasyProgress) findViewById(R.id.my_card_recharge_progress);
		my_card_recharge_webview = (WebView) findViewById(R.id.my_card_recharge_webview);
		my_card_recharge_webview.getSettings().setJavaScriptEnabled(true);
		my_card_recharge_webview
				.setWebChromeClient(new MyCardRecharge.WebChromeClient());
		my_card_recharge_webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// A certificate error cancels that load instead of continuing; onReceivedError
				// shows a toast for other load failures.
				handler.cancel();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the link here and returning true keeps navigation inside this WebView,
				// so dispatchKeyEvent has pages to go back through.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				Toast.makeText(MyCardRecharge.this,
						"显示页面出错! " + description, Toast.LENGTH_SHORT).show();
			}
		});

		my_card_recharge_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.left_to_center,
						R.anim.center_to_right);
			}
		});
	}

	/**
	 * Back steps through the page history first and leaves the activity only when none is left.
	 * The press is consumed on key-down.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = false;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if (my_card_recharge_webview.canGoBack())
				my_card_recharge_webview.goBack();
			else {
				finish();
				overridePendingTransition(R.anim.left_to_center,
						R.anim.center_to_right);
			}
			result = true;
		} else {
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center,
				R.anim.center_to_right);
	}

	protected void onDestroy() {
		// The progress view is hidden when it is still visible at teardown, for example if loading
		// never passed 50.
		super.onDestroy();
		if ((my_card_recharge_progress != null)
				&& (my_card_recharge_progress.getVisibility() == View.VISIBLE))
			my_card_recharge_progress.setVisibility(View.GONE);
	}

	private class WebChromeClient extends android.webkit.WebChromeClient {
		public void onProgressChanged(WebView view, int newProgress) {
			// The threshold is strict: progress 50 leaves the view shown, 51 hides it.
			if (newProgress > 50) {
				if (my_card_recharge_progress.getVisibility() == View.VISIBLE) {
					my_card_recharge_progress.setVisibility(View.GONE);
					my_card_recharge_progress.setVisibility(View.GONE);
				}
			}
			super.onProgressChanged(view, newProgress);
		}
	}

	protected void onResume() {
		super.onResume();
		// The WebView is resumed and paused along with the activity, and Umeng analytics is told
		// of each change.
		MobclickAgent.onResume(this);
		my_card_recharge_webview.onResume();
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		my_card_recharge_webview.onPause();
	}

	class GetRechargeHidden extends AsyncTask<String, String, String> {
		private boolean Net = true;

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> nvp = new ArrayList<NameValuePair>();
			String result = null;
			// The amount goes into the query string as it came in, and the name/value list stays
			// empty.
			String url = CommonUtil.SERVER_IP
					+ "api/paykydt/rechargeurl.php?rechargeprice=" + count
					+ "&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "GET", nvp);
			try {
				if (json == null) {
					Net = false;
				} else {
					JSONObject res = json.getJSONObject("data");
					result = res.getString("result");
					// The URL is read only on success; other result values leave rechargeurl as
					// "".
					if (result.equals("1")) {
						rechargeurl = res.getString("rechargeurl");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A parse failure returns null, which shows the same toast as "-3" and any unknown
				// result; only "-5" has its own message.
				result = null;
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (Net) {
				if (result == null) {
					MyApplication.ShowToast(MyCardRecharge.this, "订单出错");
				} else if (result.equals("1")) {
					my_card_recharge_webview.loadUrl(rechargeurl);
				} else if (result.equals("-3")) {
					MyApplication.ShowToast(MyCardRecharge.this, "订单出错");
				} else if (result.equals("-5")) {
					MyApplication.ShowToast(MyCardRecharge.this, "已支付过");
				} else {
					MyApplication.ShowToast(MyCardRecharge.this, "订单出错");
				}
			} else {
				commonUtil.nonet();
			}
		}
	}
}
