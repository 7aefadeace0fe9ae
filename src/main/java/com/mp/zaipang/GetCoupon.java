/*
 * Shows the outcome of attending the coupon event named by the "veid" extra. onCreate wires the
 * views in initAttr, then starts GetCouponData. The task's background request fills the activity's
 * string fields from "returndata" and returns the server's result code. onPostExecute hides the
 * progress view and maps that code either to one of three in-page views or to a toast followed by
 * finish. The back key and the back image both leave with the same slide-down animation.
 */
package com.mp.zaipang;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mp.zaipang.utils.CommonUtil;
import com.mp.zaipang.utils.EasyProgress;
import com.mp.zaipang.utils.JSONParser;
import com.mp.zaipang.utils.MyApplication;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCoupon extends Activity {

	private JSONParser jp;
	/**
	 * Filled by GetCouponData only when the result is "1"; otherwise they stay "".
	 */
	private String veid = "", shopname = "", threadvoucherseventstid = "",
			threadvoucherseventssubject = "", effectivedate = "",
			consumertips = "", countcoupon = "";
	private TextView get_coupon_name, get_coupon_count, get_coupon_desc,
			get_coupon_time;
	private LinearLayout get_coupon_have;
	private ImageView get_coupon_no, get_coupon_havedata;
	private ImageView part_coupon_back;
	private EasyProgress get_coupon_progress;
	private CommonUtil commonUtil;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.get_coupon);
		overridePendingTransition(R.anim.bottom_to_center,
				R.anim.alpha_have_have);
		initAttr();
		new GetCouponData().execute();
	}

	private void initAttr() {
		// veid goes into the request URL unchanged. The server's "-9" code is reported to the user
		// as veid being 0 or empty.
		veid = getIntent().getStringExtra("veid");
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		get_coupon_no = (ImageView) findViewById(R.id.get_coupon_no);
		get_coupon_havedata = (ImageView) findViewById(R.id.get_coupon_havedata);
		get_coupon_count = (TextView) findViewById(R.id.get_coupon_count);
		part_coupon_back = (ImageView) findViewById(R.id.part_coupon_back);
		get_coupon_have = (LinearLayout) findViewById(R.id.get_coupon_have);
		get_coupon_name = (TextView) findViewById(R.id.get_coupon_name);
		get_coupon_desc = (TextView) findViewById(R.id.get_coupon_desc);
		get_coupon_time = (TextView) findViewById(R.id.get_coupon_time);
		get_coupon_progress = (EasyProgress) findViewById(R.id.get_coupon_progress);
		part_coupon_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GetCoupon.this.finish();
				overridePendingTransition(R.anim.center_to_bottom,
						R.anim.alpha_have_have);
			}
		});
	}

	class GetCouponData extends AsyncTask<String, String, String> {

		private boolean Net = true;

		public GetCouponData() {

		}

		@Override
		protected String doInBackground(String... args) {
			// result stays null when the request fails or the JSON cannot be parsed, and
			// onPostExecute shows a null result as a failed fetch.
			String result = null;
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP
					+ "forum.php?mod=voucherseventsusercp&op=attend&veid="
					+ veid + "&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			if (null == json) {
				Net = false;
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					result = data.getString("result");
					// Only code "1" carries returndata. Every other code leaves the fields empty.
					if (result.equals("1")) {
						JSONObject returndata = data
								.getJSONObject("returndata");
						shopname = returndata.getString("shopname");
						threadvoucherseventstid = returndata
								.getString("threadvoucherseventstid");
						threadvoucherseventssubject = returndata
								.getString("threadvoucherseventssubject");
						effectivedate = returndata.getString("effectivedate");
						consumertips = returndata.getString("consumertips");
						countcoupon = returndata.getString("countcoupon");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A missing key inside returndata also lands here and resets result. A partly
					// parsed success therefore counts as a failure instead of showing half-filled
					// text.
					result = null;
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The progress view is hidden before any branch, so it does not stay over the in-page
			// result views.
			if (get_coupon_progress.getVisibility() == View.VISIBLE)
				get_coupon_progress.setVisibility(View.GONE);
			// A null response sets Net false, and that is checked before result, which is also
			// null in that case.
			if (Net) {
				if (result == null) {
					MyApplication.ShowToast(GetCoupon.this, "获取数据失败");
					GetCoupon.this.finish();
					overridePendingTransition(R.anim.center_to_bottom,
							R.anim.alpha_have_have);
				} else if (result.equals("1")) {
					get_coupon_have.setVisibility(View.VISIBLE);
					// Example: shopname "A", subject "B" and countcoupon "3" show as "A - B" and
					// "3张".
					get_coupon_name.setText(shopname + " - "
							+ threadvoucherseventssubject);
					get_coupon_desc.setText(consumertips);
					get_coupon_time.setText("有效期：" + effectivedate);
					get_coupon_count.setText(countcoupon + "张");
				} else if (result.equals("2")) {
					get_coupon_no.setVisibility(View.VISIBLE);
				} else if (result.equals("-1")) {
					MyApplication.ShowToast(GetCoupon.this, "当前用户未登录");
					GetCoupon.this.finish();
					overridePendingTransition(R.anim.center_to_bottom,
							R.anim.alpha_have_have);
				} else if (result.equals("-2")) {
					get_coupon_havedata.setVisibility(View.VISIBLE);
				} else if (result.equals("-3")) {
					MyApplication.ShowToast(GetCoupon.this, "活动已过期");
					GetCoupon.this.finish();
					overridePendingTransition(R.anim.center_to_bottom,
							R.anim.alpha_have_have);
				} else if (result.equals("-4")) {
					MyApplication.ShowToast(GetCoupon.this, "卡券活动不存在");
					GetCoupon.this.finish();
					overridePendingTransition(R.anim.center_to_bottom,
							R.anim.alpha_have_have);
				} else if (result.equals("-9")) {
					MyApplication.ShowToast(GetCoupon.this, "veid为0或空");
					GetCoupon.this.finish();
					overridePendingTransition(R.anim.center_to_bottom,
							R.anim.alpha_have_have);
				} else {
					MyApplication.ShowToast(GetCoupon.this, "获取数据失败");
					GetCoupon.this.finish();
					overridePendingTransition(R.anim.center_to_bottom,
							R.anim.alpha_have_have);
				}
			} else {
				// On network failure the page stays open with the progress view already hidden.
				commonUtil.nonet();
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.center_to_bottom,
				R.anim.alpha_have_have);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (get_coupon_progress != null) {
			if (get_coupon_progress.getVisibility() == View.VISIBLE)
				get_coupon_progress.setVisibility(View.GONE);
		}
	}
}
