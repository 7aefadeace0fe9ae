/*
 * Runs the forgotten-password screen. "Get code" checks the phone format and the network, then
 * starts a 60-second countdown on timeHandler and runs GetCode. "Submit" checks the phone, the
 * code and the two password fields before running DoReset. The countdown state secondsLeft is
 * shared: timeHandler counts it down, and GetCode sets it to 0 to cut the wait short when the
 * number is unregistered. A successful reset opens Login with the phone number filled in.
 */
package com.mp.zaipang.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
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

/**
 * 找回密码
 * The server sends a code by SMS to the phone (GetCode); the phone, that code and the new password
 * then reset the password on the server (DoReset), which checks the code.
 */
public class LossPass extends Activity {

	private CommonUtil commonUtil;
	private JSONParser jp;
	private ImageView losspass_back;
	private EditText losspass_phone, losspass_code, losspass_newpass, losspass_newpass2;
	private TextView losspass_getcode, losspass_submit;
	/**
	 * Counts down once per second while the code button is disabled. It is reset to 60 when the
	 * count runs out.
	 */
	private int secondsLeft = 60;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.losspass);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		PushAgent.getInstance(this).onAppStart();
		initAttr();
	}

	private void initAttr() {
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		losspass_back = (ImageView) findViewById(R.id.losspass_back);
		losspass_phone = (EditText) findViewById(R.id.losspass_phone);
		losspass_getcode = (TextView) findViewById(R.id.losspass_getcode);
		losspass_code = (EditText) findViewById(R.id.losspass_code);
		losspass_newpass = (EditText) findViewById(R.id.losspass_newpass);
		losspass_newpass2 = (EditText) findViewById(R.id.losspass_newpass2);
		losspass_submit = (TextView) findViewById(R.id.losspass_submit);

		losspass_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});

		losspass_getcode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// isMobileNO runs first, so a bad number shows its toast before the network check.
				if (isMobileNO() && commonUtil.isNetworkAvailable()) {
					// The countdown starts before the request is sent, so the button stays
					// disabled even if the request fails.
					losspass_getcode.setText("60秒");
					losspass_getcode.setEnabled(false);
					timeHandler.sendEmptyMessageDelayed(0, 1000);
					new GetCode().execute();
				}
			}
		});

		losspass_submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (isMobileNO() && volidate() && commonUtil.isNetworkAvailable()) {
					new DoReset().execute();
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}

	// 判断手机格式是否正确
	private boolean isMobileNO() {
		boolean isok = false;
		String mobiles = losspass_phone.getText().toString();
		// Exactly 11 digits beginning with 1; for example "13812345678" matches. matches() tests
		// the whole string, which is not trimmed, so a number with spaces around it fails.
		String telRegex = "[1][0123456789]\\d{9}";
		if (mobiles.trim().equals("")) {
			MyApplication.ShowToast(LossPass.this, "手机号码不正确");
		} else {
			if (mobiles.matches(telRegex)) {
				isok = true;
			} else {
				MyApplication.ShowToast(LossPass.this, "手机号码不正确");
			}
		}
		return isok;
	}

	/**
	 * 验证验证码和新密码
	 */
	private boolean volidate() {
		// The checks run in this order and stop at the first failure: code empty, password empty,
		// passwords differ, password shorter than 6. All are compared after trimming, so "abc12"
		// fails on length.
		if (losspass_code.getText().toString().trim().equals("")) {
			MyApplication.ShowToast(LossPass.this, "请输入验证码");
			return false;
		} else if (losspass_newpass.getText().toString().trim().equals("")) {
			MyApplication.ShowToast(LossPass.this, "密码不能为空");
			return false;
		} else if (!losspass_newpass.getText().toString().trim()
				.equals(losspass_newpass2.getText().toString().trim())) {
			MyApplication.ShowToast(LossPass.this, "两次密码不一致");
			return false;
		} else if (losspass_newpass.getText().toString().trim().length() < 6) {
			MyApplication.ShowToast(LossPass.this, "密码长度不能小于6个字符");
			return false;
		} else {
			return true;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	class GetCode extends AsyncTask<String, String, String> {
		/**
		 * Net becomes false only when no JSON came back at all. A parse failure leaves Net true
		 * and success "", which shows the generic failure toast.
		 */
		private boolean Net = true;
		private String success = "";

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("mobile", losspass_phone.getText()
					.toString()));
			String url = CommonUtil.SERVER_IP
					+ "member.php?mod=lostpasswd&op=sendcode&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "POST", nameValuePairs);
			if (json == null) {
				Net = false;
			} else {
				try {
					JSONObject jo = json.getJSONObject("data");
					success = jo.getString("result");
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
					MyApplication.ShowToast(LossPass.this, "短信发送成功");
				} else if (success.equals("-1")) {
					MyApplication.ShowToast(LossPass.this, "该手机号码尚未注册");
					// The countdown is set to 0. On the next tick it drops to -1, which resets the
					// button, so the user does not wait the full minute.
					secondsLeft = 0;
				} else if (success.equals("-2")) {
					MyApplication.ShowToast(LossPass.this, "请填写正确的手机号");
				} else {
					MyApplication.ShowToast(LossPass.this, "短信发送失败");
				}
			} else {
				commonUtil.nonet();
			}
		}
	}

	class DoReset extends AsyncTask<String, String, String> {

		private Dialog pd;

		private String success = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = commonUtil.createDialog();
			pd.show();
		}

		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("mobile", losspass_phone.getText()
					.toString()));
			params.add(new BasicNameValuePair("code", losspass_code.getText()
					.toString()));
			params.add(new BasicNameValuePair("password", losspass_newpass.getText()
					.toString()));
			String url = CommonUtil.SERVER_IP
					+ "member.php?mod=lostpasswd&op=reset&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "POST", params);
			if (json == null) {
				// An empty string tells onPostExecute that there was no response. null means a
				// response arrived, even one that failed to parse.
				return "";
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					success = data.getString("result");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			pd.dismiss();
			// When result is null and the data fields could not be read, success stays "" and the
			// generic failure toast is shown.
			if (result == null) {
				if (success.equals("1")) {
					MyApplication.ShowToast(LossPass.this, "密码重置成功");
					Intent intent = new Intent(LossPass.this, Login.class);
					intent.putExtra("phonenumber", losspass_phone.getText().toString());
					// The Login below this screen is replaced by one with the phone filled in.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				} else if (success.equals("-1")) {
					MyApplication.ShowToast(LossPass.this, "该手机号码尚未注册");
				} else if (success.equals("-2")) {
					MyApplication.ShowToast(LossPass.this, "请输入正确的验证码");
				} else {
					MyApplication.ShowToast(LossPass.this, "密码重置失败");
				}
			} else {
				commonUtil.nonet();
			}
		}
	}

	private final Handler timeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Trace: the click shows "60秒", and ticks then show 59 down to "0秒". The next tick
			// makes -1, which restores the label and re-enables the button without posting again.
			secondsLeft--;
			if (secondsLeft < 0) {
				// Back to 60, ready for the next click.
				secondsLeft = 60;
				losspass_getcode.setText("获取验证码");
				losspass_getcode.setEnabled(true);
			} else {
				losspass_getcode.setText(secondsLeft + "秒");
				timeHandler.sendEmptyMessageDelayed(0, 1000);
			}
		};
	};
}
