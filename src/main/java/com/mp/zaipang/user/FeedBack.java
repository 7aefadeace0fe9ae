/*
 * Lets the user send feedback text and optional contact details to the server. Tapping submit
 * checks that the message is not empty and the network is available, then FeedBackSubmit shows a
 * dialog, posts the text in the background and, when it completes, dismisses the dialog, thanks
 * the user and closes the screen. The server's reply is not read, so the thanks appear whatever
 * the post returned.
 */
package com.mp.zaipang.user;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.zaipang.R;
import com.mp.zaipang.utils.CommonUtil;
import com.mp.zaipang.utils.JSONParser;
import com.mp.zaipang.utils.MyApplication;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FeedBack extends Activity {
	private ImageView feed_back_back;
	private TextView feed_back_submit;
	private EditText feed_back_message, feed_back_conect;

	private CommonUtil commonUtil;

	private JSONParser jp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		overridePendingTransition(R.anim.right_to_center,
				R.anim.alpha_have_have);
		PushAgent.getInstance(this).onAppStart();
		initAttr();
	}

	private void initAttr() {
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		feed_back_back = (ImageView) this.findViewById(R.id.feed_back_back);
		feed_back_submit = (TextView) this.findViewById(R.id.feed_back_submit);
		feed_back_message = (EditText) this
				.findViewById(R.id.feed_back_message);
		feed_back_conect = (EditText) this.findViewById(R.id.feed_back_conect);

		feed_back_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				FeedBack.this.finish();
				overridePendingTransition(R.anim.alpha_have_have,
						R.anim.center_to_right);
			}
		});

		feed_back_submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The message is compared without trim, so text of only spaces passes; the contact
				// field is never checked and may be empty.
				if (feed_back_message.getText().toString().equals("")) {
					MyApplication.ShowToast(FeedBack.this, "请输入反馈内容");
				} else {
					// Without a network the tap does nothing further in this method.
					if (commonUtil.isNetworkAvailable()) {
						new FeedBackSubmit().execute();
					}
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Matches the back arrow's closing animation for the system back key.
		overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_right);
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

	class FeedBackSubmit extends AsyncTask<String, String, String> {
		private Dialog pd;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is created in onPreExecute on the main thread and kept in pd so
			// onPostExecute can dismiss it.
			pd = commonUtil.createDialog();
			pd.show();
		}

		@Override
		protected String doInBackground(String... params) {
			String url = CommonUtil.SERVER_IP
					+ "misc.php?mod=about&do=feedback&action=submit&appflag=1";
			String feed_back_message_str = feed_back_message.getText()
					.toString();
			String feed_back_conect_str = feed_back_conect.getText().toString();

			List<NameValuePair> param = new ArrayList<NameValuePair>();
			param.add(new BasicNameValuePair("content",
					feed_back_message_str));
			param.add(new BasicNameValuePair("contact", feed_back_conect_str));
			param.add(new BasicNameValuePair("submit", "1"));
			// makeHttpRequest's return value is dropped, and doInBackground returns null in every
			// case.
			jp.makeHttpRequest(url, "POST", param);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			pd.dismiss();
			MyApplication.ShowToast(FeedBack.this, "感谢您提出的宝贵意见，我们会努力做到更好！");
			// finish runs without overridePendingTransition, so this close uses the default
			// animation rather than the slide used by the back arrow.
			FeedBack.this.finish();
		}

	}
}
