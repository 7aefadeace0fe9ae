/*
 * Posts the last step of registration: the nickname from this screen, plus the values the earlier
 * steps passed in the intent extras. DoRegister sends the form off the main thread behind a
 * progress dialog. It shows the server's message for any response. On status "1" it opens Login
 * with the phone number and closes this screen.
 */
package com.mp.zaipang.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户注册界面三
 * The last register step: takes the nickname and posts the register form. username, password,
 * password2, email and phone hold the form's field names that member.php?mod=register gave to
 * RegisterOne; they are the keys under which the nickname, the password, the email and the phone
 * are posted.
 */
public class RegisterThree extends Activity {

	private ImageView register_three_back;
	private TextView register_three_submit;
	private EditText register_three_name;

	private JSONParser jp;
	private CommonUtil commonUtil;

	/**
	 * All of these are overwritten from the intent in initAttr. A missing extra becomes null
	 * there, not "".
	 */
	private String formhash = "";
	private String referer = "";
	private String regsubmit = "";
	private String username = "";
	private String password = "";
	private String password2 = "";
	private String email = "";
	private String phone = "";
	/**
	 * phonenumber, passnumber and smscode are the user's values, while username through phone are
	 * the form's field names.
	 */
	private String phonenumber = "";
	private String passnumber = "";
	private String smscode = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_three);
		overridePendingTransition(R.anim.right_to_center, R.anim.alpha_have_have);
		PushAgent.getInstance(this).onAppStart();
		initAttr();
	}

	/**
	 * 加载属性
	 */
	private void initAttr() {
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		register_three_back = (ImageView) findViewById(R.id.register_three_back);
		register_three_submit = (TextView) findViewById(R.id.register_three_submit);
		register_three_name = (EditText) findViewById(R.id.register_three_name);

		Intent intent = getIntent();
		formhash = intent.getStringExtra("formhash");
		referer = intent.getStringExtra("referer");
		regsubmit = intent.getStringExtra("regsubmit");
		username = intent.getStringExtra("username");
		password = intent.getStringExtra("password");
		password2 = intent.getStringExtra("password2");
		email = intent.getStringExtra("email");
		phone = intent.getStringExtra("phone");
		phonenumber = intent.getStringExtra("phonenumber");
		passnumber = intent.getStringExtra("passnumber");
		smscode = intent.getStringExtra("smscode");

		register_three_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				RegisterThree.this.finish();
				overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_right);
			}
		});

		register_three_submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the network is checked; the nickname is posted even when it is empty.
				if (commonUtil.isNetworkAvailable()) {
					new DoRegister().execute();
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_right);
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

	class DoRegister extends AsyncTask<String, String, String> {

		private Dialog pd;

		private String status = "";

		private String message = "";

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
			params.add(new BasicNameValuePair("regsubmit", regsubmit));
			// The key is the field name held in username, not a fixed string.
			params.add(new BasicNameValuePair(username, register_three_name.getText()
					.toString()));
			// The same password value goes under both password fields.
			params.add(new BasicNameValuePair(password, passnumber));
			params.add(new BasicNameValuePair(password2, passnumber));
			// The email field is always posted empty.
			params.add(new BasicNameValuePair(email, ""));
			params.add(new BasicNameValuePair(phone, phonenumber));
			params.add(new BasicNameValuePair("smscode", smscode));

			String url = CommonUtil.SERVER_IP + "member.php?mod=register&appflag=1";

			JSONObject json = jp.makeHttpRequest(url, "POST", params);

			if (json == null) {
				// An empty string marks no response; onPostExecute then shows the no-network
				// prompt.
				return "";
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					status = data.getString("status");
					// If either key is missing, the JSONException leaves status and message as
					// they were ("" if status failed first), so an empty toast may show.
					message = data.getString("message");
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
				// The server's message is shown for every response, whether it succeeded or not.
				MyApplication.ShowToast(RegisterThree.this, message);
				if (status.equals("1")) {
					// The intent has no CLEAR_TOP flag, so a new Login is started on top of the
					// existing stack.
					Intent intent = new Intent(RegisterThree.this, Login.class);
					intent.putExtra("phonenumber", phonenumber);
					startActivity(intent);
					RegisterThree.this.finish();
				}
			} else {
				commonUtil.nonet();
			}
		}
	}
}
