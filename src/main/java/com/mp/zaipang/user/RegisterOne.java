/*
 * First step of phone registration. On start it loads hidden form fields from the server. The user
 * can request an SMS code for a checked mobile number, and the request button stays disabled
 * during a 60-second countdown. The phone number, the code and the form fields are then passed to
 * RegisterTwo. GetHidden fills the form-field strings in the background, and GetCode stores
 * smsphone only when the server answers "1". The next button goes on only when the typed number
 * still equals smsphone, while timeHandler and GetCode share secondsLeft.
 */
package com.mp.zaipang.user;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterOne extends Activity {

	private CommonUtil commonUtil;
	/**
	 * These stay empty if there is no network or GetHidden fails, and they are passed to
	 * RegisterTwo unchanged.
	 */
	private String formhash = "", referer = "", regsubmit = "", username = "",
			password = "", password2 = "", email = "", phone = "";
	/**
	 * Number for which the server reported a sent code; it stays empty until then, which blocks
	 * the next button.
	 */
	private String smsphone = "";
	private JSONParser jp;
	private EditText register_one_phone, register_one_code;
	private ImageView register_one_back;
	private TextView register_one_next, register_one_getcode, register_one_login;
	/**
	 * Countdown value lowered once per second by timeHandler and set back to 60 once it drops
	 * below zero.
	 */
	private int secondsLeft = 60;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_one);
		overridePendingTransition(R.anim.bottom_to_center,
				R.anim.alpha_have_have);
		initAttr();
		PushAgent.getInstance(this).onAppStart();

		// Without network GetHidden is skipped, so formhash stays empty and is sent as such by
		// GetCode.
		if (commonUtil.isNetworkAvailable()) {
			new GetHidden().execute();
		}
	}

	private void initAttr() {
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		register_one_back = (ImageView) findViewById(R.id.register_one_back);
		register_one_next = (TextView) findViewById(R.id.register_one_next);
		register_one_getcode = (TextView) findViewById(R.id.register_one_getcode);
		register_one_phone = (EditText) findViewById(R.id.register_one_phone);
		register_one_code = (EditText) findViewById(R.id.register_one_code);
		register_one_login = (TextView) findViewById(R.id.register_one_login);

		register_one_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.alpha_have_have,
						R.anim.center_to_bottom);
			}
		});

		register_one_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RegisterOne.this, Login.class);
				startActivity(intent);
				finish();
			}
		});

		register_one_getcode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// isMobileNO shows its own toast on a bad number, so nothing more is needed here.
				if (isMobileNO() && commonUtil.isNetworkAvailable()) {
					register_one_getcode.setText("60秒");
					register_one_getcode.setEnabled(false);
					// The countdown starts with the request, and only timeHandler enables the
					// button again, whatever the request returns.
					timeHandler.sendEmptyMessageDelayed(0, 1000);
					new GetCode().execute();
				}
			}
		});

		register_one_next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Matching smsphone means the number was not changed after the code was sent; the
				// code is only checked for being non-empty here.
				if (!smsphone.equals("")
						&& register_one_phone.getText().toString()
								.equals(smsphone)
						&& !register_one_code.getText().toString().equals("")) {
					Intent intent = new Intent(RegisterOne.this,
							RegisterTwo.class);
					intent.putExtra("phonenumber", register_one_phone.getText()
							.toString());
					intent.putExtra("formhash", formhash);
					intent.putExtra("referer", referer);
					intent.putExtra("regsubmit", regsubmit);
					intent.putExtra("username", username);
					intent.putExtra("password", password);
					intent.putExtra("password2", password2);
					intent.putExtra("email", email);
					intent.putExtra("phone", phone);
					intent.putExtra("smscode", register_one_code.getText().toString());
					startActivity(intent);
				} else {
					MyApplication.ShowToast(RegisterOne.this, "请输入正确的验证码");
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.alpha_have_have,
				R.anim.center_to_bottom);
	}

	// 判断手机格式是否正确
	private boolean isMobileNO() {
		boolean isok = false;
		String mobiles = register_one_phone.getText().toString();
		// The whole untrimmed text must be 11 digits starting with 1, so "13812345678" passes
		// while "1381234567" or " 13812345678" fails.
		String telRegex = "[1][0123456789]\\d{9}";
		if (mobiles.trim().equals("")) {
			MyApplication.ShowToast(RegisterOne.this, "手机号码不正确");
		} else {
			if (mobiles.matches(telRegex)) {
				isok = true;
			} else {
				MyApplication.ShowToast(RegisterOne.this, "手机号码不正确");
			}
		}
		return isok;
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		SharedPreferences sPreferences = getSharedPreferences("userinfo",
				MODE_PRIVATE);
		// A stored uid means a user is already logged in, so this screen closes.
		if (!sPreferences.getString("uid", "").equals("")) {
			finish();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	// 获取隐藏字段
	class GetHidden extends AsyncTask<String, String, String> {
		private boolean Net = true;

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP
					+ "member.php?mod=register&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "GET", nameValuePairs);
			if (json == null) {
				Net = false;
			} else {
				try {
					// A missing key throws before later fields are set, so earlier fields keep
					// their new values and later ones stay as they were.
					JSONObject jo = json.getJSONObject("data");

					formhash = jo.getString("formhash");
					referer = jo.getString("referer");
					regsubmit = jo.getString("regsubmit");
					username = jo.getString("username");
					password = jo.getString("password");
					password2 = jo.getString("password2");
					email = jo.getString("email");
					phone = jo.getString("phone");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
	}

	class GetCode extends AsyncTask<String, String, String> {
		/**
		 * False only when the request returned null; onPostExecute then calls nonet instead of
		 * reading success.
		 */
		private boolean Net = true;
		private String success = "";

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			String mobilenumber = register_one_phone.getText().toString();
			nameValuePairs.add(new BasicNameValuePair("formhash", formhash));
			nameValuePairs.add(new BasicNameValuePair("mobilenumber",
					mobilenumber));
			String url = CommonUtil.SERVER_IP
					+ "misc.php?mod=mobileverify&getmobilesubmit=1&submitgetmobile=1&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "POST", nameValuePairs);
			if (json == null) {
				Net = false;
			} else {
				try {
					JSONObject jo = json.getJSONObject("data");
					success = jo.getString("result");
					// Only result "1" records the number, so the next button stays blocked for
					// every other answer.
					if(success.equals("1")){
						smsphone = mobilenumber;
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
			if (Net) {
				if (success.equals("1")) {
					MyApplication.ShowToast(RegisterOne.this, "短信发送成功");
				} else if(success.equals("0")){
					MyApplication.ShowToast(RegisterOne.this, "短信发送失败");
				} else if(success.equals("-1")){
					MyApplication.ShowToast(RegisterOne.this, "该手机号码已经注册过");
					// Setting the count to 0 makes the next tick reach -1, which frees the button
					// within about a second.
					secondsLeft = 0;
				} else if(success.equals("-2")){
					MyApplication.ShowToast(RegisterOne.this, "请填写正确的手机号");
				} else{
					MyApplication.ShowToast(RegisterOne.this, "短信发送失败");
				}
			} else {
				commonUtil.nonet();
			}
		}
	}

	private final Handler timeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The first tick after a click turns 60 into 59 and shows "59秒"; the tick after 0
			// gives -1, which resets the count and the button.
			secondsLeft--;
			if (secondsLeft < 0) {
				secondsLeft = 60;
				register_one_getcode.setText("获取验证码");
				register_one_getcode.setEnabled(true);
			} else {
				register_one_getcode.setText(secondsLeft + "秒");
				timeHandler.sendEmptyMessageDelayed(0, 1000);
			}
		};
	};
}
