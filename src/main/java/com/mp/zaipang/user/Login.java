/*
 * Signs a user in with a phone number and password. At start, if the network is available,
 * GetHidden reads formhash, referer and loginhash from the server into activity fields, and
 * DoLogin later posts them with the typed credentials. On success "1", DoLogin's onPostExecute
 * saves uid, username and phone to preferences, starts GetMyCard, which saves the card status to
 * its own preferences, and postUmeng, which posts the push token, then opens IndexMain and
 * finishes. Every request is built on CommonUtil.SERVER_IP and sent through the shared JSONParser.
 */
package com.mp.zaipang.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.zaipang.IndexMain;
import com.mp.zaipang.R;
import com.mp.zaipang.utils.CommonUtil;
import com.mp.zaipang.utils.JSONParser;
import com.mp.zaipang.utils.MyApplication;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengRegistrar;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Login extends Activity {
	private ImageView login_back;

	private TextView login_register, login_losspass, login_submit;

	private EditText login_phone, login_pass;

	private JSONParser jp;

	private CommonUtil commonUtil;

	/**
	 * formhash, referer and loginhash come from GetHidden and are sent back in the login POST;
	 * they stay empty strings if that request failed or has not finished.
	 */
	private String formhash = "";
	private String referer = "";
	private String loginhash = "";

	/**
	 * Written by DoLogin in the background when success is "1", then saved to preferences in its
	 * onPostExecute.
	 */
	private String uid = "";
	private String username = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		overridePendingTransition(R.anim.bottom_to_center,
				R.anim.alpha_have_have);
		PushAgent.getInstance(this).onAppStart();
		initAttr();
		// The hidden login fields are fetched once at start; with no network they are not fetched
		// and later logins post them empty.
		if (commonUtil.isNetworkAvailable()) {
			new GetHidden().execute();
		}
	}

	private void initAttr() {
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		login_back = (ImageView) this.findViewById(R.id.login_back);
		login_phone = (EditText) this.findViewById(R.id.login_phone);
		login_pass = (EditText) this.findViewById(R.id.login_pass);
		login_losspass = (TextView) this.findViewById(R.id.login_losspass);
		login_submit = (TextView) this.findViewById(R.id.login_submit);
		login_register = (TextView) this.findViewById(R.id.login_register);

		// Prefills the phone field when a caller passes phonenumber and puts the cursor after its
		// last character.
		if (getIntent().getStringExtra("phonenumber") != null) {
			login_phone.setText(getIntent().getStringExtra("phonenumber"));
			login_phone.setSelection(getIntent().getStringExtra("phonenumber")
					.length());
		}

		login_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Login.this.finish();
				overridePendingTransition(R.anim.alpha_have_have,
						R.anim.center_to_bottom);
			}
		});

		login_register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(Login.this, RegisterOne.class);
				Login.this.startActivity(intent);
				// Login is finished when opening registration, but stays on the stack under
				// LossPass so the user comes back here.
				Login.this.finish();
			}
		});

		login_losspass.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(Login.this, LossPass.class);
				Login.this.startActivity(intent);
			}
		});

		login_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// volidate shows its own toast for the first empty field, so a false result needs
				// no further message here.
				if (volidate()) {
					if (commonUtil.isNetworkAvailable()) {
						new DoLogin().execute();
					}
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

	private boolean volidate() {
		boolean flag = false;
		// Both fields are trimmed before the empty check, so whitespace-only input is rejected;
		// the phone is checked first.
		if (login_phone.getText().toString().trim().equals("")) {
			MyApplication.ShowToast(this, "请输入手机号");
		} else if (login_pass.getText().toString().trim().equals("")) {
			MyApplication.ShowToast(this, "请输入密码");
		} else {
			flag = true;
		}

		return flag;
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

	class GetHidden extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			String url = CommonUtil.SERVER_IP
					+ "member.php?mod=logging&action=login&appflag=1";

			JSONObject json = jp.makeHttpRequest(url, "GET", params);

			if (json == null) {
				return null;
			} else {
				try {
					// A missing key throws at that key, leaving the later fields at their earlier
					// values; the task's result is not used.
					JSONObject data = json.getJSONObject("data");
					formhash = data.getString("formhash");
					referer = data.getString("referer");
					loginhash = data.getString("loginhash");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
	}

	class DoLogin extends AsyncTask<String, String, String> {

		private Dialog pd;

		/**
		 * Set from the response in doInBackground and read in onPostExecute; it stays empty when
		 * data or success is missing, which onPostExecute reports as wrong credentials.
		 */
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
			params.add(new BasicNameValuePair("formhash", formhash));
			params.add(new BasicNameValuePair("referer", referer));
			params.add(new BasicNameValuePair("loginhash", loginhash));
			params.add(new BasicNameValuePair("loginsubmit", "yes"));
			params.add(new BasicNameValuePair("loginfield", "username"));
			params.add(new BasicNameValuePair("username", login_phone.getText()
					.toString()));
			params.add(new BasicNameValuePair("password", login_pass.getText()
					.toString()));

			String url = CommonUtil.SERVER_IP
					+ "member.php?mod=logging&action=login&appflag=1&mobile=0&regandlgn=regandlgn";

			JSONObject json = jp.makeHttpRequest(url, "POST", params);

			// A non-null result signals a network failure to onPostExecute
			if (json == null) {
				return "";
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					success = data.getString("success");
					if (success.equals("1")) {
						uid = data.getString("uid");
						username = data.getString("username");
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
			pd.dismiss();
			if (result == null) {
				// Result null means a response arrived; only success "1" logs in, and any other
				// value or a parse failure shows the wrong-credentials toast.
				if (success.equals("1")) {
					// GetMyCard and postUmeng are started and not awaited; IndexMain opens right
					// away and the card status is saved whenever GetMyCard completes.
					new GetMyCard().execute();
					MyApplication.ShowToast(Login.this, "登录成功");
					new postUmeng().execute();
					// uid, username and the typed phone go into the private "userinfo"
					// preferences; commit writes them before the next screen starts.
					SharedPreferences sp = getSharedPreferences("userinfo", MODE_PRIVATE);
					SharedPreferences.Editor edit = sp.edit();
					edit.putString("uid", uid);
					edit.putString("username", username);
					edit.putString("phone", login_phone.getText().toString());
					edit.commit();
					Intent intent = new Intent(Login.this, IndexMain.class);
					Login.this.startActivity(intent);
					Login.this.finish();
					overridePendingTransition(R.anim.alpha_have_have,
							R.anim.center_to_bottom);
				} else {
					MyApplication.ShowToast(Login.this, "用户名或密码不正确");
				}
			} else {
				commonUtil.nonet();
			}
		}
	}
	
	class postUmeng extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Posts this device's push registration id with type 2 and submit=1; the reply is
			// ignored.
			params.add(new BasicNameValuePair("token", UmengRegistrar
					.getRegistrationId(Login.this)));
			params.add(new BasicNameValuePair("type", "2"));
			params.add(new BasicNameValuePair("submit", "1"));

			String url = CommonUtil.SERVER_IP
					+ "misc.php?mod=pushdevicetoken&do=addtoken&action=submit&appflag=1";

			jp.makeHttpRequest(url, "POST", params);
			return null;
		}
	}

	class GetMyCard extends AsyncTask<String, String, String> {
		private boolean Net = true;

		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP
					+ "member.php?mod=cardstatus&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			if (json == null) {
				Net = false;
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					// Stores cardstatus under key status in the private "cardstatus" preferences;
					// a missing key throws before anything is written, leaving the earlier value
					// in place.
					String cardstatus = data.getString("cardstatus");

					SharedPreferences sp = getSharedPreferences("cardstatus", MODE_PRIVATE);
					SharedPreferences.Editor edit = sp.edit();
					edit.putString("status", cardstatus);
					edit.commit();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
	}
}
