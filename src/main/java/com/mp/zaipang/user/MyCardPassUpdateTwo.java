/*
 * Runs the second step of the card password change: it collects a new password twice, checks it
 * locally, and posts both fields to the findtradepwd action. On result "1" it sets result code 333
 * and finishes. That code tells MyCardPassUpdateOne to close too. The submit button is disabled
 * and relabelled while the request runs and restored when it ends.
 */
package com.mp.zaipang.user;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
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
public class MyCardPassUpdateTwo extends Activity {

	private ImageView mcput_back;
	private EditText mcput_pass, mcput_pass2;
	private TextView mcput_submit;
	private CommonUtil commonUtil;
	private JSONParser jp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_card_pass_update_two);
		overridePendingTransition(R.anim.right_to_center,
				R.anim.center_to_left);
		PushAgent.getInstance(this).onAppStart();
		initAttr();
	}

	private void initAttr() {
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		mcput_back = (ImageView) findViewById(R.id.mcput_back);
		mcput_pass = (EditText) findViewById(R.id.mcput_pass);
		mcput_pass2 = (EditText) findViewById(R.id.mcput_pass2);
		mcput_submit = (TextView) findViewById(R.id.mcput_submit);

		mcput_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.left_to_center,
						R.anim.center_to_right);
			}
		});
		mcput_submit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (volidate())
					new DoUpdate().execute();
			}
		});
	}

	/**
	 * Checks stop at the first failure, each with one toast: empty new password, empty
	 * confirmation, wrong length, then a mismatch. Only a full pass starts DoUpdate.
	 */
	private boolean volidate() {
		boolean result = false;
		if (mcput_pass.getText().toString().trim().equals("")) {
			MyApplication.ShowToast(MyCardPassUpdateTwo.this, "请填写新密码");
		} else if (mcput_pass2.getText().toString().trim().equals("")) {
			MyApplication.ShowToast(MyCardPassUpdateTwo.this, "请填写确认密码");
		} else if (mcput_pass.getText().toString().length() != 6) {
			MyApplication.ShowToast(MyCardPassUpdateTwo.this, "请填写6位数字密码");
		} else if (!(mcput_pass.getText().toString().equals(mcput_pass2
				.getText().toString()))) {
			MyApplication.ShowToast(MyCardPassUpdateTwo.this, "密码与确认密码不一致");
		} else {
			result = true;
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center,
				R.anim.center_to_right);
	}

	class DoUpdate extends AsyncTask<String, String, String> {
		private boolean Net = true;
		/**
		 * result starts as "" rather than null. If "data" or "result" is missing, doInBackground
		 * returns "" and no branch in onPostExecute matches, so no toast appears.
		 */
		private String result = "";
		private String message = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Disabling the button and changing its label stops repeat submissions; onPostExecute
			// restores both on every outcome, including no network.
			mcput_submit.setEnabled(false);
			mcput_submit.setText("提交中...");
		}

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> nvp = new ArrayList<NameValuePair>();
			// Only the two password fields are posted; nothing else from the first step is sent
			// with this request.
			nvp.add(new BasicNameValuePair("newtradepwd", mcput_pass.getText()
					.toString()));
			nvp.add(new BasicNameValuePair("newtradepwdconfirm", mcput_pass2
					.getText().toString()));
			String url = CommonUtil.SERVER_IP
					+ "api/cardkydt/cardaccountpwd.php?action=findtradepwd&appflag=1";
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
				s = result;
			}
			return s;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			mcput_submit.setEnabled(true);
			mcput_submit.setText("确认提交");
			if (Net) {
				if (result == null) {
					MyApplication.ShowToast(MyCardPassUpdateTwo.this, "获取数据错误");
				} else if (result.equals("1")) {
					MyApplication.ShowToast(MyCardPassUpdateTwo.this, "密码修改成功");
					// The result code must match the 333 that MyCardPassUpdateOne tests in
					// onActivityResult, or the first screen stays open after a successful change.
					setResult(333);
					finish();
					overridePendingTransition(R.anim.left_to_center,
							R.anim.center_to_right);
				} else if (result.equals("-2")) {
					MyApplication.ShowToast(MyCardPassUpdateTwo.this, "请求网络数据错误");
				} else if (result.equals("-3")) {
					// "-3" shows the server's message; any other result besides "1" and "-2" shows
					// nothing.
					MyApplication.ShowToast(MyCardPassUpdateTwo.this, message);
				}
			} else {
				commonUtil.nonet();
			}
		}
	}
}
