/*
 * Collects a recharge amount and hands it on. Empty or whitespace-only input shows a toast.
 * Otherwise the text goes to MyCardRecharge as the "count" extra and this screen finishes. Each
 * exit through finish or back plays the slide-out animation pair, and resume and pause are
 * reported to the analytics agent.
 */
package com.mp.zaipang.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.zaipang.R;
import com.mp.zaipang.utils.MyApplication;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

public class MyCardRechargeCount extends Activity{

	
	//控件
	private ImageView mcrc_back;
	private EditText mcrc_edit;
	private TextView mcrc_submit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_card_recharge_count);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		PushAgent.getInstance(this).onAppStart();
		initAttr();
	}

	private void initAttr() {
		mcrc_back = (ImageView) findViewById(R.id.mcrc_back);
		mcrc_edit = (EditText) findViewById(R.id.mcrc_edit);
		mcrc_submit = (TextView) findViewById(R.id.mcrc_submit);
		
		mcrc_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MyCardRechargeCount.this.finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
		
		mcrc_submit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only the trimmed text is tested for emptiness; the untrimmed text is what goes
				// into the extra, so surrounding spaces reach MyCardRecharge.
				if(mcrc_edit.getText().toString().trim().equals(""))
				{
					MyApplication.ShowToast(MyCardRechargeCount.this, "请输入充值金额");
				}
				else
				{
					Intent intent=new Intent(MyCardRechargeCount.this, MyCardRecharge.class);
					intent.putExtra("count", mcrc_edit.getText().toString());
					startActivity(intent);
					// Finishing right after starting MyCardRecharge removes this screen from the
					// back stack, so going back from there skips the amount entry.
					MyCardRechargeCount.this.finish();
					overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
				}
			}
		});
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
