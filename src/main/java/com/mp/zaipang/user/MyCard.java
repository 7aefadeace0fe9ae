/*
 * Shows the signed-in user's card account and links to the screens that act on it. initAttr binds
 * the views and wires the buttons that need no account data. Each onResume starts GetMyCard, which
 * fetches the account over HTTP on a worker thread, stores the fields in this activity's strings
 * and fills the views in onPostExecute. Because the fetch repeats on every resume, the values
 * refresh when the user comes back from any screen opened here. The split-card button is wired
 * only after a fetch that got a response, because it passes the fetched card number on.
 */
package com.mp.zaipang.user;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.zaipang.R;
import com.mp.zaipang.utils.CommonUtil;
import com.mp.zaipang.utils.JSONParser;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCard extends Activity{

	private ImageView my_card_back;
	private TextView my_card_id,my_card_name,my_card_surplus,my_card_cash,my_card_subsidy,
	my_card_bank,my_card_recharge,my_card_bank_out,my_card_newpass,my_card_spell,my_card_bill;
	private JSONParser jp;
	private CommonUtil commonUtil;
	
	/**
	 * GetMyCard fills these on the worker thread and onPostExecute reads them on the UI thread.
	 * They start empty so the views always get non-null text, even when a parse fails.
	 */
	private String card_no = "",real_name = "",total_amt = "",bank_amt = "",
			r_amt = "",r_bonus = "",CardTypeID = "",CardTypeName = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_card);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		PushAgent.getInstance(this).onAppStart();
		this.initAttr();
		
	}

	private void initAttr() {
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		
		my_card_back = (ImageView)this.findViewById(R.id.my_card_back);
		my_card_id = (TextView)this.findViewById(R.id.my_card_id);
		my_card_recharge = (TextView)this.findViewById(R.id.my_card_recharge);
		my_card_name = (TextView)this.findViewById(R.id.my_card_name);
		my_card_surplus = (TextView)this.findViewById(R.id.my_card_surplus);
		my_card_cash = (TextView)this.findViewById(R.id.my_card_cash);
		my_card_subsidy = (TextView)this.findViewById(R.id.my_card_subsidy);
		my_card_bank = (TextView)this.findViewById(R.id.my_card_bank);
		my_card_bank_out = (TextView)this.findViewById(R.id.my_card_bank_out);
		my_card_newpass = (TextView)this.findViewById(R.id.my_card_newpass);
		my_card_spell = (TextView)this.findViewById(R.id.my_card_spell);
		my_card_bill = (TextView)this.findViewById(R.id.my_card_bill);
		
		my_card_recharge.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(MyCard.this, MyCardRechargeCount.class));
			}
		});
		
		my_card_bill.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MyCard.this, MyCardBillCenter.class));
			}
		});
		
		my_card_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				MyCard.this.finish();
				// Calling overridePendingTransition after finish plays the slide-back animation,
				// the reverse of the slide set in onCreate.
				MyCard.this.overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
		
		my_card_bank_out.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MyCard.this, BankOut.class));
			}
		});
		
		my_card_newpass.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyCard.this, MyCardPassUpdateOne.class);
				MyCard.this.startActivity(intent);
			}
		});
		
	}
	
	/**
	 * Loads the account in doInBackground and shows it in onPostExecute. onResume makes a new
	 * instance each time because an AsyncTask can run only once.
	 */
	class GetMyCard extends AsyncTask<String, String, String>{

		private boolean Net = true;
		
		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> postparams =new ArrayList<NameValuePair>();
			String url_deal = CommonUtil.SERVER_IP + "api/cardkydt/cardaccount.php?action=queryaccount&appflag=1";
			JSONObject json = jp.makeHttpRequest(url_deal, "GET", postparams);
			
			if (json == null) {
				Net = false;
			} else {
				// Net becomes false only when no JSON comes back. A missing key only prints the
				// stack trace and leaves Net true, so the views show the fields parsed before the
				// error, the values from an earlier run, or empty strings.
				try {
					JSONObject data = json.getJSONObject("data");
					JSONObject carddata = data.getJSONObject("carddata");
					card_no = carddata.getString("card_no");
					real_name = carddata.getString("real_name");
					total_amt = carddata.getString("total_amt");
					bank_amt = carddata.getString("bank_amt");
					r_amt = carddata.getString("r_amt");
					r_bonus = carddata.getString("r_bonus");
					CardTypeID = carddata.getString("CardTypeID");
					CardTypeName = carddata.getString("CardTypeName");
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
				String card_number = "";
				// Only numbers longer than 12 characters are masked. The first 4 characters are
				// kept, eight asterisks replace indexes 4 to 11, and the rest follows from index
				// 12, so 1234567890123456 shows as 1234********3456. Shorter numbers are shown
				// unchanged.
				if(card_no.length() > 12) {
					// 隐藏卡号中间部分
					card_number = card_no.substring(0, 4) + "********" + card_no.substring(12, card_no.length());
					my_card_id.setText(card_number);
				} else {
					my_card_id.setText(card_no);
				}
				my_card_name.setText(real_name);
				my_card_surplus.setText(total_amt);
				my_card_cash.setText(r_amt);
				my_card_subsidy.setText(r_bonus);
				my_card_bank.setText(bank_amt);

				// This listener is set here and not in initAttr so the click carries the card
				// number from this run. Each run that gets a response replaces it.
				my_card_spell.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(MyCard.this, MyCardSpell.class);
						intent.putExtra("card_id", card_no);
						MyCard.this.startActivityForResult(intent, 333);
					}
				});
				
				
			} else {
				commonUtil.nonet();
			}
			
		}

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Checks the result code, not the request code. Any screen started from here that returns
		// 333 also closes this one with the backward slide.
		if(resultCode == 333) {
			MyCard.this.finish();
			MyCard.this.overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Starting the fetch here rather than in onCreate reloads the balances each time the
		// screen returns to the foreground.
		new GetMyCard().execute();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		}

}
