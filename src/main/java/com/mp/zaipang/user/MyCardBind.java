/*
 * Binds a card number to a mobile number on the server. Tapping submit first runs volidate, which
 * checks the phone with isMobileNO and then requires a non-empty card number, showing a toast on
 * the first failure. When both checks pass, DoSubmit disables the button, posts the trimmed mobile
 * and cardno, and reads the reply's data.result code. The button is restored when the request
 * returns. Code 1 saves the bound status, returns result 111 and closes the screen, while the
 * other known codes show a message.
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

public class MyCardBind extends Activity {

	private ImageView my_card_bind_back;
	private EditText my_card_bind_id;
	private EditText my_card_bind_phone;
	private TextView my_card_bind_submit;
	
	private JSONParser jp;
	private CommonUtil commonUtil;
	private String formhash = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_card_bind);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		PushAgent.getInstance(this).onAppStart(); 
		
		initAttr();
	}
	
	private void initAttr()
	{
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		
		my_card_bind_back = (ImageView)findViewById(R.id.my_card_bind_back);
		my_card_bind_id = (EditText)findViewById(R.id.my_card_bind_id);
		my_card_bind_phone = (EditText)findViewById(R.id.my_card_bind_phone);
		my_card_bind_submit = (TextView)findViewById(R.id.my_card_bind_submit);
		
		my_card_bind_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
		
		my_card_bind_submit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(volidate())
				{
					new DoSubmit().execute();
				}
			}
		});
	}
	
	/**
	 * The card number is checked only when the phone passes, so at most one toast appears per tap.
	 */
	private boolean volidate()
	{
		if(isMobileNO())
		{
			if(my_card_bind_id.getText().toString().equals(""))
			{
				MyApplication.ShowToast(this, "请输入卡号");
				return false;
			}
			else
			{
				return true;
			}
		}
		else
		{
			return false;
		}
	}
	
	//验证手机号码
	private boolean isMobileNO()     
	{   
         boolean isMobileNO = false; 
         String str = my_card_bind_phone.getText().toString();
         // The pattern must match the whole text: 11 digits starting with 1. So 13812345678
         // passes, while 1381234567 (ten digits) and 23812345678 fail.
         String telRegex = "[1][0123456789]\\d{9}";//第1位为数字1，第2位为0-9之间的任意数字，后面是9位0～9的数字。    

         // Blank or whitespace-only input gets the same toast as a badly formed number.
         if(str.trim().equals("")) 
         {  
             MyApplication.ShowToast(this, "手机号码不正确");  
         }  
         else 
         {  
             // matches runs on the untrimmed text, so leading or trailing spaces make a number
             // fail here.
             if(str.matches(telRegex)) 
             {  
            	 isMobileNO = true;  
             }  
             else 
             {  
            	 MyApplication.ShowToast(this, "手机号码不正确");  
            	 isMobileNO = false;  
             }  
         }  
         
         return isMobileNO;
    }
	
	//提交
	class DoSubmit extends AsyncTask<String,String,String>
	{
		private boolean Net = true;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The button stays disabled while the request runs, which blocks a second submit;
			// onPostExecute re-enables it on every outcome.
			my_card_bind_submit.setEnabled(false);
			my_card_bind_submit.setText("绑定中...");
		}
		
		@Override
		protected String doInBackground(String... arg0) {
			// Stays null when the reply lacks data or result, which onPostExecute reports as a
			// submit error while Net is still true.
			String code = null;
			
			List<NameValuePair> params = new ArrayList<NameValuePair> ();
			params.add(new BasicNameValuePair("mobile", my_card_bind_phone.getText().toString().trim()));
			params.add(new BasicNameValuePair("cardno", my_card_bind_id.getText().toString().trim()));
			StringBuilder sb = new StringBuilder();
			sb.append(CommonUtil.SERVER_IP);
			sb.append("api/cardkydt/cardaccount.php?action=bindaccount&appflag=1");
			JSONObject json = jp.makeHttpRequest(sb.toString(), "POST", params);
			
			// Only a missing reply clears Net; a reply that parses badly still counts as reached.
			if(json == null)
			{
				Net = false;
			}
			else
			{
				try {
					JSONObject data = json.getJSONObject("data");
					code = data.getString("result");
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			return code;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			my_card_bind_submit.setEnabled(true);
			my_card_bind_submit.setText("绑定");
			if(Net)
			{
				if(result==null)
				{
					MyApplication.ShowToast(MyCardBind.this, "提交错误");
				}
				else
				{
					// Codes 1 and -1 to -4 each have a message; any other code leaves only the
					// restored button.
					if(result.equals("1"))
					{//提交成功
						// commit writes the bound status synchronously before the screen finishes.
						SharedPreferences sp = getSharedPreferences("cardstatus", MODE_PRIVATE);
		        		SharedPreferences.Editor edit = sp.edit();
						edit.putString("status", "1");
						edit.commit();
						MyApplication.ShowToast(MyCardBind.this, "绑定成功");
						// 111 is the result code MyCardNo checks to open the card screen after a
						// bind.
						setResult(111);
						finish();
						overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
					}
					else if(result.equals("-1"))
					{//未登录
						MyApplication.ShowToast(MyCardBind.this, "当前用户未登录");
					}
					else if(result.equals("-2"))
					{//数据请求错误
						MyApplication.ShowToast(MyCardBind.this, "数据请求网络错误");
					}
					else if(result.equals("-3"))
					{//卡号与手机号不对应
						MyApplication.ShowToast(MyCardBind.this, "卡号与手机号不对应");
					}
					else if(result.equals("-4"))
					{//该卡号已被绑定到其他账户
						MyApplication.ShowToast(MyCardBind.this, "该卡号已被绑定到其他账户");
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
