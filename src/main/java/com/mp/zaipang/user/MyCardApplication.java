/*
 * Lets a user apply for a card and then follow the review state of that application. onCreate
 * binds the views and starts GetHidden once. GetHidden fetches the form token, the user's details
 * and whether an application exists. Its onPostExecute then either shows the review panel through
 * showStateView or shows the empty form and wires its submit button. On submit, volidate runs
 * first; if it passes, DoSubmit posts the entered name, ID number and phone together with the form
 * token fetched earlier. Submitting is therefore possible only after GetHidden has succeeded.
 */
package com.mp.zaipang.user;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCardApplication extends Activity{

	private ImageView my_card_a_back;
	private EditText my_card_a_name,my_card_a_id,my_card_a_phone;
	private TextView my_card_a_submit,my_card_a_state,my_card_a_state_text;
	private JSONParser jp;
	private CommonUtil commonUtil;
	private LinearLayout my_card_a_no,my_card_a_ing;
	private EasyProgress my_card_a_progress;
	/**
	 * All of these start empty and only GetHidden fills them. formhash has to be set before
	 * DoSubmit can send it with the form.
	 */
	private String formhash = "",uid = "",username = "",phone = "",isapplied = "",status = "",
			cardmobile = "",identitynumber = "",realname = "";
	@Override
	protected void onCreate(Bundle savedInstanceState){
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_card_application);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		PushAgent.getInstance(this).onAppStart();
		
		this.initAttr();
		
		new GetHidden().execute();
		
	}

	private void initAttr() {
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		
		my_card_a_back = (ImageView)this.findViewById(R.id.my_card_a_back);
		my_card_a_name = (EditText)this.findViewById(R.id.my_card_a_name);
		my_card_a_id = (EditText)this.findViewById(R.id.my_card_a_id);
		my_card_a_phone = (EditText)this.findViewById(R.id.my_card_a_phone);
		my_card_a_submit = (TextView)this.findViewById(R.id.my_card_a_submit);
		my_card_a_no = (LinearLayout)this.findViewById(R.id.my_card_a_no);
		my_card_a_ing = (LinearLayout)this.findViewById(R.id.my_card_a_ing);
		my_card_a_progress = (EasyProgress)this.findViewById(R.id.my_card_a_progress);
		my_card_a_state = (TextView)this.findViewById(R.id.my_card_a_state);
		my_card_a_state_text = (TextView)this.findViewById(R.id.my_card_a_state_text);
		
		
		my_card_a_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				MyCardApplication.this.finish();
				MyCardApplication.this.overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
		
	}
	
	/**
	 * Any status other than "0" counts as approved. In that case the state text becomes a tappable
	 * line that returns result code 222 to the caller and closes this screen.
	 */
	private void showStateView() {
		if (status.equals("0")) {
			my_card_a_state.setText("审核中");
			my_card_a_state_text.setText("审核通过后，我们将在24小时内与您联系");
		} else {
			my_card_a_state.setText(Html.fromHtml("<font color='#000000'>" + "审核通过" + "<font />"));
			my_card_a_state_text.setText(Html.fromHtml("<font color='#3eafe5'>" + "+ 绑定一卡通" + "<font />"));
			my_card_a_state_text.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					MyCardApplication.this.setResult(222);
					MyCardApplication.this.finish();
				}
			});
		}
	}
	
	class GetHidden extends AsyncTask<String, String, String>{

		private boolean Net = true;
		
		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> postparams =new ArrayList<NameValuePair>();
			String url_deal = CommonUtil.SERVER_IP + "member.php?mod=cardapply&appflag=1";
			JSONObject json = jp.makeHttpRequest(url_deal, "GET", postparams);
			
			if (json == null) {
				Net = false;
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					formhash = data.getString("formhash");
					uid = data.getString("uid");
					username = data.getString("username");
					phone = data.getString("phone");
					isapplied = data.getString("isapplied");
					status = data.getString("status");
					cardmobile = data.getString("cardmobile");
					identitynumber = data.getString("identitynumber");
					realname = data.getString("realname");
					
				} catch (JSONException e) {
					e.printStackTrace();
					// Here a missing key also clears Net, unlike the card query, so an incomplete
					// response shows the no-network message rather than a half-filled screen.
					Net = false;
				}
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// The spinner is hidden whether the fetch worked or not, so it never stays up after
			// the request ends.
			if (my_card_a_progress.getVisibility() == View.VISIBLE) {
				my_card_a_progress.setVisibility(View.GONE);
			}
			
			if (Net) {
				// Only "1" means an application exists. Any other value, including an empty
				// string, shows the form.
				if (isapplied.equals("1")) {
					my_card_a_ing.setVisibility(View.VISIBLE);
					showStateView();
				} else {
					my_card_a_no.setVisibility(View.VISIBLE);
					// The submit listener is attached only on this path, so the button does
					// nothing until the state fetch has succeeded and formhash is known.
					my_card_a_submit.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (volidate()) {
								new DoSubmit().execute();
							}
						}
					});
				}
			} else {
				commonUtil.nonet();
			}
			
		}

	}
	
	/**
	 * Checks run in a fixed order and stop at the first failure, with one toast for it: empty
	 * name, empty ID, empty phone, ID format, then phone format. The empty checks trim the text
	 * but the ID format check does not, so an ID with surrounding spaces passes the empty check
	 * and then fails the format check. isMobileNO shows its own toast when it fails.
	 */
	private boolean volidate() {
		boolean result = false;
		if (my_card_a_name.getText().toString().trim().equals("")) {
			MyApplication.ShowToast(MyCardApplication.this, "请输入姓名");
		} else if (my_card_a_id.getText().toString().trim().equals("")) {
			MyApplication.ShowToast(MyCardApplication.this, "请输入身份证号");
		} else if (my_card_a_phone.getText().toString().trim().equals("")) {
			MyApplication.ShowToast(MyCardApplication.this, "请输入手机号");
		} else if (!personIdValidation(my_card_a_id.getText().toString())) {
			MyApplication.ShowToast(MyCardApplication.this, "请填写正确的身份证号码");
		} else if (isMobileNO()) {
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Accepts exactly 18 digits, or 17 digits followed by an x or X. The text is not trimmed,
	 * so leading or trailing spaces make it fail.
	 */
	private boolean personIdValidation(String idNum) {
		String regularExpression = "[0-9]{17}[xX]";
		String regularExpression2 = "[0-9]{18}";
		
		return idNum.matches(regularExpression) || idNum.matches(regularExpression2);
	}
	
	/**
	 * The whole untrimmed text has to match. "1" followed by ten digits passes, while the same
	 * text with a trailing space fails. Every failing case shows the same toast.
	 */
	private boolean isMobileNO() {
		boolean result = false;
		String mobiles = my_card_a_phone.getText().toString();
		String telRegex = "[1][0123456789]\\d{9}";// 验证手机号（以1开头的11位数字）
		if (mobiles.trim().equals("")) {
			MyApplication.ShowToast(MyCardApplication.this, "手机号码不正确");
			return result;
		} else if (mobiles.matches(telRegex)) {
			result = true;
			
		} else {
			MyApplication.ShowToast(MyCardApplication.this, "手机号码不正确");
		}
		return result;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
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
	
	class DoSubmit extends AsyncTask<String, String, String>{

		private boolean Net = true;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			my_card_a_submit.setText("提交中...");
			my_card_a_submit.setEnabled(false);
		}

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> postparams =new ArrayList<NameValuePair>();
			postparams.add(new BasicNameValuePair("formhash", formhash));
			postparams.add(new BasicNameValuePair("cardmobile", my_card_a_phone.getText().toString()));
			postparams.add(new BasicNameValuePair("identitynumber", my_card_a_id.getText().toString()));
			postparams.add(new BasicNameValuePair("realname", my_card_a_name.getText().toString()));
			postparams.add(new BasicNameValuePair("cardapplysubmit", "1"));
			String url_deal = CommonUtil.SERVER_IP + "member.php?mod=cardapply&appflag=1";
			JSONObject json = jp.makeHttpRequest(url_deal, "POST", postparams);
			// This stays null when the response lacks data or result, and onPostExecute reports
			// that as a failed submit. Net is cleared only when no JSON came back at all.
			String result = null;
			
			if (json == null) {
				Net = false;
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					result = data.getString("result");
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			my_card_a_submit.setText("提交");
			my_card_a_submit.setEnabled(true);
			if (Net) {
				if (result == null) {
					MyApplication.ShowToast(MyCardApplication.this, "提交失败");
				} else if (result.equals("1")) {
					MyApplication.ShowToast(MyCardApplication.this, "提交成功");
					my_card_a_ing.setVisibility(View.VISIBLE);
					my_card_a_no.setVisibility(View.GONE);
					// Setting status to "0" here makes showStateView show the under-review state
					// without fetching again.
					status="0";
					showStateView();
				} else if (result.equals("-2")) {
					MyApplication.ShowToast(MyCardApplication.this, "请填写所有内容");
				} else if (result.equals("-3")) {
					MyApplication.ShowToast(MyCardApplication.this, "当前用户已申请过,不能重复申请");
				} else if (result.equals("-4")) {
					MyApplication.ShowToast(MyCardApplication.this, "当前用户已经绑定一卡通，不能申请开卡");
				}
			} else {
				commonUtil.nonet();
			}
		}

	}
}
