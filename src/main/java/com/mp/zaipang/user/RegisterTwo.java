/*
 * Second registration step: it takes the values gathered earlier from its launching Intent, asks
 * for the password twice, and on a valid entry forwards all of them plus the new password to
 * RegisterThree. The incoming extras are only held in fields and passed on unchanged. volidate
 * gates the forward step, and onResume closes the screen once a uid is saved in the userinfo
 * preferences.
 */
package com.mp.zaipang.user;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.zaipang.R;
import com.mp.zaipang.utils.MyApplication;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

/**
 * 用户注册界面二
 * 
 */
public class RegisterTwo extends Activity{
	private ImageView register_two_back;
	private TextView  register_two_next;
	private EditText register_two_pass;
	private EditText register_two_pass2;
	
	/**
	 * These empty defaults are overwritten in initAttr, and getStringExtra yields null for any
	 * extra the caller did not supply, so these fields may hold null and are forwarded as such.
	 */
	private String formhash = "";
	private String referer = "";
	private String regsubmit = "";
	private String username = "";
	private String password = "";
	private String password2 = "";
	private String email = "";
	private String phone = "";
	private String phonenumber = "";
	private String smscode = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_two);
		overridePendingTransition(R.anim.right_to_center, R.anim.alpha_have_have);
		PushAgent mPushAgent = PushAgent.getInstance(this);
		mPushAgent.onAppStart();
		initAttr();
		
	}

	/**
	 * 加载属性
	 */
	private void initAttr() {
		register_two_back = (ImageView) findViewById(R.id.register_two_back);
		register_two_next = (TextView) findViewById(R.id.register_two_next);
		register_two_pass = (EditText) findViewById(R.id.register_two_pass);
		register_two_pass2 = (EditText) findViewById(R.id.register_two_pass2);
		
		Intent intent = getIntent();
		formhash  = intent.getStringExtra("formhash");
		referer = intent.getStringExtra("referer");
		regsubmit = intent.getStringExtra("regsubmit");
		username = intent.getStringExtra("username");
		password = intent.getStringExtra("password");
		password2 = intent.getStringExtra("password2");
		email = intent.getStringExtra("email");
		phone = intent.getStringExtra("phone");
		phonenumber = intent.getStringExtra("phonenumber");
		smscode = intent.getStringExtra("smscode");
		/**
		 * 返回按钮监听
		 */
		register_two_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				RegisterTwo.this.finish();
				// Applied after finish so that leaving through this button uses the same exit
				// animation pair as onBackPressed.
				overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_right);
			}
		});
		/**
		 * 下一步按钮监听
		 */
		register_two_next.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(volidate()){
					Intent intent = new Intent(RegisterTwo.this,RegisterThree.class);
					//加入必要的数据
					intent.putExtra("phonenumber",phonenumber);
					intent.putExtra("formhash", formhash);
					intent.putExtra("referer", referer);
					intent.putExtra("regsubmit", regsubmit);
					intent.putExtra("username", username);
					intent.putExtra("password", password);
					intent.putExtra("password2", password2);
					intent.putExtra("email", email);
					intent.putExtra("phone", phone);
					intent.putExtra("smscode", smscode);
					// The password is sent untrimmed even though volidate checks the trimmed text,
					// so " 123456 " passes (trimmed length 6) and is forwarded with its spaces.
					intent.putExtra("passnumber", register_two_pass.getText().toString());
					startActivity(intent);
				}
			}
		});
	}
	
	@Override
	public void onBackPressed (){
		super.onBackPressed();
		overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_right);
	}
	
	/**
	 * 验证密码的合法性
	 */
	private boolean volidate(){
		// Checks run in order and stop at the first failure with one toast each: empty, then
		// mismatch, then length. Both fields holding "abc" pass the first two checks and fail the
		// length rule with 3 < 6.
		if(register_two_pass.getText().toString().trim().equals("")){
			MyApplication.ShowToast(RegisterTwo.this, "密码不能为空");
			return false;
		}else if(!register_two_pass.getText().toString().trim().equals(register_two_pass2.getText().toString().trim())){
			MyApplication.ShowToast(RegisterTwo.this, "两次密码不一致");
			return false;
		}else if(register_two_pass.getText().toString().trim().length() < 6){
			MyApplication.ShowToast(RegisterTwo.this, "密码长度不能小于6个字符");
			return false;
		}else{
			return true;
		}
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		SharedPreferences userinfo = getSharedPreferences("userinfo", MODE_PRIVATE);
		// The empty default means no uid is stored; any saved uid makes this step finish itself on
		// every resume, so it leaves the back stack once a user id exists.
		if(!userinfo.getString("uid", "").equals("")){
			finish();
		}
	}
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this); 
	}
}
