/*
 * Shows a single web page in a WebView. The activity reads the page address and the header text
 * from its launching intent, loads the page with JavaScript enabled, and hides a progress view
 * once loading passes halfway. Activity lifecycle calls are passed on to both the analytics agent
 * and the WebView. Both ways out, the back icon and the system back key, play the same slide-out
 * animation.
 */
package com.mp.zaipang;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.zaipang.utils.EasyProgress;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

public class Browser extends Activity {
	private String url = "";
	private String title = "";
	private ImageView browser_back;
	private TextView borwser_title;
	private WebView browwser_webview;
	private EasyProgress browser_progress;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browser);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		PushAgent.getInstance(this).onAppStart();
		initAttr();
	}
	
	private void initAttr() {
		// Both extras are read once here, and the title and page are set from these values before
		// any listener is attached.
		url = getIntent().getStringExtra("url");
		title = getIntent().getStringExtra("title");
		browser_back = (ImageView) findViewById(R.id.browser_back);
		borwser_title = (TextView) findViewById(R.id.borwser_title);
		borwser_title.setText(title);
		browwser_webview = (WebView) findViewById(R.id.browwser_webview);
		browwser_webview.getSettings().setJavaScriptEnabled(true);
		// This is the inner WebChromeClient declared below, not the platform class, so progress
		// callbacks reach browser_progress.
		browwser_webview.setWebChromeClient(new WebChromeClient());
		browser_progress = (EasyProgress) findViewById(R.id.browser_progress);
		browwser_webview.loadUrl(url);
		browser_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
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
		if (browser_progress != null && browser_progress.getVisibility() == View.VISIBLE) {
			browser_progress.setVisibility(View.GONE);
		}
	}

	private class WebChromeClient extends android.webkit.WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Only progress strictly above 50 hides the view: 51 hides it and 50 does not. Nothing
			// in this class shows it again.
			if (newProgress > 50) {
			if (browser_progress.getVisibility() == View.VISIBLE) {
				browser_progress.setVisibility(View.GONE);
				browser_progress.setVisibility(View.GONE);
			}
		}

		super.onProgressChanged(view, newProgress);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		browwser_webview.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		browwser_webview.onPause();
	}

}
