/*
 * Resolves the code passed in the "code" extra into a destination screen, then closes itself.
 * initAttr picks a lookup by the code's length. A 10-character code goes to GetCodeNumber, which
 * asks the server for a tid, and a 12-character code goes to GetCoupon, which asks for a veid; any
 * other length is rejected at once. Each task makes its HTTP call in doInBackground, then on the
 * UI thread in onPostExecute it toasts and finishes, opens DoCheck or PartCoupon with the id, or
 * falls back to showCardDialog. The tasks read payCode and jp from the activity and keep their own
 * results in their fields.
 */
package com.mp.zaipang;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.mp.zaipang.user.MyCardNo;
import com.mp.zaipang.utils.CommonUtil;
import com.mp.zaipang.utils.EasyProgress;
import com.mp.zaipang.utils.JSONParser;
import com.mp.zaipang.utils.MyApplication;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCode extends Activity {

	private JSONParser jp;
	private String payCode = "";
	private AlertDialog cardDialog;
	private TextView delete_dialog_text1, delete_dialog_cancel1,
			delete_dialog_ok1;
	private EasyProgress get_code_progress;
	private CommonUtil commonUtil;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.get_code);
		overridePendingTransition(R.anim.alpha_none_have,
				R.anim.alpha_have_have);
		initAttr();
	}

	private void initAttr() {
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		payCode = getIntent().getStringExtra("code");
		get_code_progress = (EasyProgress) findViewById(R.id.get_code_progress);
		// Length alone decides the kind of code. A 10-character code takes the tid lookup, a
		// 12-character code takes the coupon lookup, and an 11-character code is toasted as
		// unrecognised and closes the screen.
		if (payCode.length() == 10) {
			new GetCodeNumber().execute();
		} else if (payCode.length() == 12) {
			new GetCoupon().execute();// 获取到卡券数字优惠券
		} else {
			MyApplication.ShowToast(GetCode.this, "不能识别该验证码");
			GetCode.this.finish();
			overridePendingTransition(R.anim.alpha_have_have,
					R.anim.alpha_have_none);
		}
	}

	class GetCodeNumber extends AsyncTask<String, String, String> {

		/**
		 * Net stays true unless the request returned null. A JSON parse failure leaves Net true
		 * and tid still "", which onPostExecute treats as an unrecognised code.
		 */
		private boolean Net = true;
		private String tid = "";

		public GetCodeNumber() {

		}

		@Override
		protected String doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP
					+ "misc.php?mod=threadshopcode&op=gettid&paycode="
					+ payCode + "&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			if (null == json) {
				Net = false;
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					tid = data.getString("tid");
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
				// Both "" and "0" mean no thread was found for this code.
				if (tid.equals("") || tid.equals("0")) {
					MyApplication.ShowToast(GetCode.this, "不能识别该验证码");
					GetCode.this.finish();
					overridePendingTransition(R.anim.alpha_have_have,
							R.anim.alpha_have_none);
				} else {
					// Only a stored status of "1" goes to DoCheck. Any other value, including the
					// default "0" when the preference is absent, leads to the binding prompt.
					SharedPreferences sp = getSharedPreferences("cardstatus",
							MODE_PRIVATE);
					String status = sp.getString("status", "0");
					if (status.equals("1")) {
						Intent intent = new Intent(GetCode.this, DoCheck.class);
						intent.putExtra("tid", tid);
						startActivity(intent);
						GetCode.this.finish();
						overridePendingTransition(R.anim.alpha_have_have,
								R.anim.alpha_have_none);
					} else {
						showCardDialog();
					}
				}
			} else {
				// On network failure the activity stays open and commonUtil.nonet handles the
				// notice.
				commonUtil.nonet();
			}
		}
	}

	/***
	 * 显示卡通提示信息
	 */
	private void showCardDialog() {
		// The dialog view is built once and cached in cardDialog, and later calls only show it
		// again. The three TextView fields are assigned here, so they are set before the listeners
		// below use them.
		if (cardDialog == null) {
			LayoutInflater inflater1 = LayoutInflater.from(GetCode.this);
			View textEntryView = inflater1.inflate(R.layout.delete_dialog,
					null);

			delete_dialog_text1 = (TextView) textEntryView
					.findViewById(R.id.delete_dialog_text);
			delete_dialog_text1.setText("你还没有绑定一卡通，是否去绑定？");
			delete_dialog_cancel1 = (TextView) textEntryView
					.findViewById(R.id.delete_dialog_cancel);
			delete_dialog_cancel1.setText("否");
			delete_dialog_ok1 = (TextView) textEntryView
					.findViewById(R.id.delete_dialog_ok);
			delete_dialog_ok1.setText("去绑定");

			cardDialog = commonUtil.createAlertDialog(textEntryView, true);
		} else {
			cardDialog.show();
		}

		// The listeners are set again on every call and replace the earlier ones.
		delete_dialog_cancel1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				cardDialog.dismiss();
			}
		});

		// 跳转到一卡通绑定页面
		delete_dialog_ok1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// MyCardNo starts before the dismiss, and the dismiss listener then finishes this
				// screen, which leaves the binding page on top.
				startActivity(new Intent(GetCode.this, MyCardNo.class));
				cardDialog.dismiss();
			}
		});
		// Every dismissal, from either button, finishes GetCode, so this prompt is the last thing
		// the screen shows.
		cardDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface arg0) {
				GetCode.this.finish();
				overridePendingTransition(R.anim.alpha_have_have,
						R.anim.alpha_have_none);
			}
		});
	}

	class GetCoupon extends AsyncTask<String, String, String> {

		/**
		 * Same scheme as GetCodeNumber: Net turns false only on a null response, and veid stays ""
		 * if parsing fails.
		 */
		private boolean Net = true;
		private String veid = "";

		public GetCoupon() {

		}

		@Override
		protected String doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP
					+ "misc.php?mod=voucherseventscode&op=getveid&voucherseventscode="
					+ payCode + "&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			if (null == json) {
				Net = false;
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					veid = data.getString("veid");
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
				// An empty or "0" veid is reported as an unrecognised code. Any other value is
				// forwarded to PartCoupon as the "veid" extra.
				if (veid.equals("") || veid.equals("0")) {
					MyApplication.ShowToast(GetCode.this, "不能识别该验证码");
					GetCode.this.finish();
					overridePendingTransition(R.anim.alpha_have_have,
							R.anim.alpha_have_none);
				} else {
					Intent intent = new Intent(GetCode.this, PartCoupon.class);
					intent.putExtra("veid", veid);
					startActivity(intent);
					GetCode.this.finish();
					overridePendingTransition(R.anim.alpha_have_have,
							R.anim.alpha_have_none);
				}
			} else {
				commonUtil.nonet();
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.alpha_have_have,
				R.anim.alpha_have_none);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Hides the progress view if it is still visible while the activity is torn down.
		if (get_code_progress != null) {
			if (get_code_progress.getVisibility() == View.VISIBLE)
				get_code_progress.setVisibility(View.GONE);
		}
	}
}
