/*
 * Runs the first screen of a card password change: it checks the card number and phone, asks the
 * server to text a code, and checks the code the user types. The get-code click starts the GetCode
 * task and a one-second countdown. timeHandler keeps that button disabled and relabels it each
 * tick, using the shared secondsLeft field. When ContrastCode gets result "1", it opens
 * MyCardPassUpdateTwo with request code 333. onActivityResult closes this screen when that screen
 * reports result code 333.
 */
package com.mp.zaipang.user;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.zaipang.R;
import com.mp.zaipang.utils.CommonUtil;
import com.mp.zaipang.utils.JSONParser;
import com.mp.zaipang.utils.MyApplication;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

//修改卡密码Activity
public class MyCardPassUpdateOne extends Activity {

	private ImageView mcpuo_back;
	private EditText mcpuo_id, mcpuo_phone, mcpuo_code;
	private TextView mcpuo_getcode, mcpuo_next;
	private CommonUtil commonUtil;
	private JSONParser jp;
	/**
	 * Seconds left before the get-code button is re-enabled. timeHandler decrements it and resets
	 * it to 60 only after it drops below zero, so each countdown starts from 60.
	 */
	private int secondsLeft = 60;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_card_pass_update_one);
		overridePendingTransition(R.anim.right_to_center,
				R.anim.center_to_left);
		PushAgent.getInstance(this).onAppStart();
		initAttr();
	}

	private void initAttr() {
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		mcpuo_back = (ImageView) findViewById(R.id.mcpuo_back);
		mcpuo_id = (EditText) findViewById(R.id.mcpuo_id);
		mcpuo_phone = (EditText) findViewById(R.id.mcpuo_phone);
		mcpuo_code = (EditText) findViewById(R.id.mcpuo_code);
		mcpuo_getcode = (TextView) findViewById(R.id.mcpuo_getcode);
		mcpuo_next = (TextView) findViewById(R.id.mcpuo_next);

		mcpuo_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.left_to_center,
						R.anim.center_to_right);
			}
		});
		mcpuo_getcode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (volidate()) {
					// The label and disabled state are set before the request goes out, and the
					// first tick comes a second later. The countdown runs whatever the server
					// answers, so the button stays locked even when sending fails.
					mcpuo_getcode.setText("60秒");
					mcpuo_getcode.setEnabled(false);
					timeHandler.sendEmptyMessageDelayed(0, 1000);
					new GetCode().execute();
				}
			}
		});

		mcpuo_next.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Only emptiness after trimming is checked here; ContrastCode sends the untrimmed
				// text.
				if (mcpuo_code.getText().toString().trim().equals("")) {
					MyApplication.ShowToast(MyCardPassUpdateOne.this, "请输入验证码");
				} else {
					new ContrastCode().execute();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// MyCardPassUpdateTwo sets 333 after a successful change, so this screen closes as well
		// and the user returns past both steps. Any other result code, such as a plain back press,
		// leaves this screen open for another try.
		if (resultCode == 333) {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center,
				R.anim.center_to_right);
	}

	/**
	 * Checks run in order and stop at the first failure, each with its own toast: empty card
	 * number, empty phone, then the phone format in isMobileNO.
	 */
	private boolean volidate() {
		boolean result = false;
		if (mcpuo_id.getText().toString().trim().equals("")) {
			MyApplication.ShowToast(MyCardPassUpdateOne.this, "请输入卡号");
		} else if (mcpuo_phone.getText().toString().trim().equals("")) {
			MyApplication.ShowToast(MyCardPassUpdateOne.this, "请输入手机号");
		} else if (isMobileNO()) {
			result = true;
		}
		return result;
	}

	private boolean isMobileNO() {
		boolean result = false;
		String mobiles = mcpuo_phone.getText().toString();
		String telRegex = "[1][0123456789]\\d{9}";// "[1]"代表第1位为数字1，"[0123456789]"代表第二位可以为0～9中的一个，"\\d{9}"代表后面是可以是0～9的数字，有9位。
		// The emptiness test trims, but matches() uses the raw text and must cover the whole
		// string. "13800138000" passes; the same number with a trailing space is 12 characters and
		// fails.
		if (mobiles.trim().equals(""))
			MyApplication.ShowToast(MyCardPassUpdateOne.this, "手机号码不正确");
		else if (mobiles.matches(telRegex))
			result = true;
		else
			MyApplication.ShowToast(MyCardPassUpdateOne.this, "手机号码不正确");
		return result;
	}

	// 发送验证码的线程
	class GetCode extends AsyncTask<String, String, String> {
		private boolean Net = true;
		private String result = null;
		private String message = "";

		@Override
		protected String doInBackground(String... params) {
			// Card number and phone are sent untrimmed as POST form fields. A null reply from
			// makeHttpRequest is treated as no network and ends in commonUtil.nonet().
			List<NameValuePair> nvp = new ArrayList<NameValuePair>();
			nvp.add(new BasicNameValuePair("cardno", mcpuo_id.getText()
					.toString()));
			nvp.add(new BasicNameValuePair("mobile", mcpuo_phone.getText()
					.toString()));
			String url = CommonUtil.SERVER_IP
					+ "api/cardkydt/cardaccountpwd.php?action=getsmscode&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "POST", nvp);
			String s = null;
			if (json == null) {
				Net = false;
			} else {
				// If "data", "result" or "message" is missing, the exception is only logged.
				// result then keeps null (shown as a data error) or whatever was read before the
				// failure, and an unmatched value shows no toast.
				try {
					JSONObject res = json.getJSONObject("data");
					result = res.getString("result");
					message = res.getString("message");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				s = result;
			}
			return s;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Result "1" confirms the text was sent, "-2" shows a fixed error, and "-3" shows the
			// server's own message.
			if (Net) {
				if (result == null) {
					MyApplication.ShowToast(MyCardPassUpdateOne.this, "获取数据错误");
				} else if (result.equals("1")) {
					MyApplication.ShowToast(MyCardPassUpdateOne.this, "短信发送成功");
				} else if (result.equals("-2")) {
					MyApplication.ShowToast(MyCardPassUpdateOne.this, "请求网络数据错误");
				} else if (result.equals("-3")) {
					MyApplication.ShowToast(MyCardPassUpdateOne.this, message);
				}
			} else {
				commonUtil.nonet();
			}
		}
	}

	// 验证码的线程
	class ContrastCode extends AsyncTask<String, String, String> {
		private boolean Net = true;
		private String result = null;
		private String message = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Disabling Next stops repeat submissions while the check is pending; onPostExecute
			// re-enables it on every outcome.
			mcpuo_next.setEnabled(false);
		}

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> nvp = new ArrayList<NameValuePair>();
			nvp.add(new BasicNameValuePair("smscode", mcpuo_code.getText()
					.toString()));
			String url = CommonUtil.SERVER_IP
					+ "api/cardkydt/cardaccountpwd.php?action=checksmsextcode&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "POST", nvp);
			String s = null;
			if (json == null) {
				Net = false;
			} else {
				try {
					JSONObject res = json.getJSONObject("data");
					result = res.getString("result");
					message = res.getString("message");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// As in GetCode, a parse failure leaves result null or partly read, and values
				// other than "1", "-2" or "-3" show no toast.
				s = result;
			}
			return s;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			mcpuo_next.setEnabled(true);
			if (Net) {
				if (result == null) {
					MyApplication.ShowToast(MyCardPassUpdateOne.this, "获取数据错误");
				} else if (result.equals("1")) {
					Intent intent = new Intent(MyCardPassUpdateOne.this,
							MyCardPassUpdateTwo.class);
					// The request code is 333, and the same number comes back as the result code
					// that closes this screen.
					startActivityForResult(intent, 333);
				} else if (result.equals("-2")) {
					MyApplication.ShowToast(MyCardPassUpdateOne.this, "请求网络数据错误");
				} else if (result.equals("-3")) {
					MyApplication.ShowToast(MyCardPassUpdateOne.this, "验证码不正确");
				}
			} else {
				commonUtil.nonet();
			}
		}
	}

	/**
	 * Each message is one tick on the main thread. A tick either reschedules the next one a second
	 * later or ends the countdown.
	 */
	private final Handler timeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			secondsLeft--;
			// Trace: the click shows 60, and later ticks show 59 down to 0. The tick after 0
			// brings secondsLeft to -1, which restores the label, re-enables the button and resets
			// the value to 60. The lock lasts about 61 seconds.
			if (secondsLeft < 0) {
				secondsLeft = 60;
				mcpuo_getcode.setText("发送短信");
				mcpuo_getcode.setEnabled(true);
			} else {
				mcpuo_getcode.setText(secondsLeft + "秒");
				timeHandler.sendEmptyMessageDelayed(0, 1000);
			}
		}
	};
}
