/*
 * Unbinds a card from the account after checking a phone number. The card id comes from the
 * launching intent, is shown masked, and DoSubmit sends it with the trimmed phone to the server's
 * unbind action on a background thread. A result of "1" stores status "0" in the "cardstatus"
 * preferences, sets result code 333 and closes the screen. Each of "-1" to "-4" shows its own
 * toast, and a null response shows the no-network prompt. The submit button stays disabled while
 * the request runs.
 */
package com.mp.zaipang.user;

import android.app.Activity;
import android.content.SharedPreferences;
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

public class MyCardSpell extends Activity{
	
	//控件
	private ImageView my_card_spell_back;
	private TextView my_card_spell_id;
	private EditText my_card_spell_phone;
	private TextView my_card_spell_submit;
	//工具
	private JSONParser jp;
	private CommonUtil commonUtil;
	//数据
	private String card_id="";

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_card_spell);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		PushAgent.getInstance(this).onAppStart();
		initAttr();
	}

	private void initAttr() {
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		
		//获取传递的值
		card_id=this.getIntent().getStringExtra("card_id");
		//初始化控件
		my_card_spell_back = (ImageView) findViewById(R.id.my_card_spell_back);
		my_card_spell_id = (TextView) findViewById(R.id.my_card_spell_id);
		my_card_spell_phone = (EditText) findViewById(R.id.my_card_spell_phone);
		my_card_spell_submit = (TextView) findViewById(R.id.my_card_spell_submit);
		
		//初始化卡号
		if(card_id.length()>12)
		{
			StringBuilder head=new StringBuilder(card_id.substring(0, 4));
			StringBuilder stars=new StringBuilder("********");
			StringBuilder tail=new StringBuilder(card_id.substring(12, card_id.length()));
			
			String card_number=head.append(stars).append(tail).toString();
			my_card_spell_id.setText(card_number);
		}
		else
		{
			my_card_spell_id.setText(card_id);
		}
		
		my_card_spell_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MyCardSpell.this.finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
		
		my_card_spell_submit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// volidate only checks the phone number; a request starts only when it returns
				// true.
				if(volidate())
				{
					new DoSubmit().execute();
				}
			}
		});
		
	}
	
	private boolean volidate()
	{
		return isMobileNO();
	}
	
	/**
	 * 判断是否是手机号
	 */
	private boolean isMobileNO() {  
		boolean isPhone=false;
	        String mobiles = my_card_spell_phone.getText().toString();  
	        // matches() tests the whole string, so the text must be a 1 followed by exactly ten
	        // more digits, eleven in all; twelve digits or any other character fails.
	        String telRegex = "[1][0123456789]\\d{9}";// "[1]"代表第1位为数字1，第二位可以是0～9中的任意数字，"\\d{9}"代表后面是可以是0～9的数字，有9位。  
	          
	        // Empty and malformed input show the same toast and leave isPhone false.
	        if(mobiles.trim().equals(""))
	        {
	        	MyApplication.ShowToast(MyCardSpell.this, "手机号码不正确");
	        }
	        else if(mobiles.matches(telRegex))
	        {
	        	isPhone=true;
	        }
	        else
	        {
	        	MyApplication.ShowToast(MyCardSpell.this, "手机号码不正确");
	        }  
	        return isPhone;  
	}  
	
	class DoSubmit extends AsyncTask<String, String, String>
	{
		/**
		 * Set to false only when no JSON object came back; a JSON parse error keeps it true with a
		 * null result, which onPostExecute reports as a submit error.
		 */
		private boolean Net=true;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Disabling the button keeps a second tap from starting another request while this one
			// is running.
			my_card_spell_submit.setEnabled(false);
			my_card_spell_submit.setText("解除绑定中...");
		}
		@Override
		protected String doInBackground(String... params) {
			String result=null;
			List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("mobile", my_card_spell_phone.getText().toString().trim()));
			nameValuePairs.add(new BasicNameValuePair("cardno", card_id));
			
			String url=CommonUtil.SERVER_IP+"api/cardkydt/cardaccount.php?action=unbindaccount&appflag=1";
			// Runs off the UI thread; a null object is treated as a network failure.
			JSONObject jsonObject=jp.makeHttpRequest(url, "POST", nameValuePairs);
			if(jsonObject==null)
			{
				Net=false;
			}
			else
			{
				try {
					result=jsonObject.getJSONObject("data").getString("result");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The button is restored before any branch, so it can be tapped again after every
			// outcome.
			my_card_spell_submit.setEnabled(true);
			my_card_spell_submit.setText("解除绑定");
			if(Net)
			{
				if(result==null)
				{
					MyApplication.ShowToast(MyCardSpell.this, "提交错误");
				}
				else
				{
					if(result.equals("1"))
					{
						//记录当前卡是否绑定
						SharedPreferences sp=getSharedPreferences("cardstatus", MODE_PRIVATE);
						SharedPreferences.Editor edit=sp.edit();
						edit.putString("status", "0");
						edit.commit();
						
						MyApplication.ShowToast(MyCardSpell.this, "解除绑定成功");
						// A caller that started this screen for a result receives 333 in
						// onActivityResult when the unbind succeeded.
						MyCardSpell.this.setResult(333);
						MyCardSpell.this.finish();
						overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
					}
					else if(result.equals("-1"))
					{
						MyApplication.ShowToast(MyCardSpell.this, "当前用户未登录");
					}
					else if(result.equals("-2"))
					{
						MyApplication.ShowToast(MyCardSpell.this, "数据请求网络错误");
					}
					else if(result.equals("-3"))
					{
						MyApplication.ShowToast(MyCardSpell.this, "卡号与手机号不对应");
					}
					else if(result.equals("-4"))
					{
						MyApplication.ShowToast(MyCardSpell.this, "该卡号已被绑定到其他账户");
					}
				}
			}
			else
			{
				commonUtil.nonet();
			}
		}
	}
	

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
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
}
