/*
 * Shown when no card is bound, offering to bind an existing card or apply for one. Both choices
 * open a child screen for a result, and onActivityResult routes on the result code alone: 111
 * opens the card screen and closes this one, and 222 opens the bind screen.
 */
package com.mp.zaipang.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.zaipang.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

public class MyCardNo extends Activity {

	private ImageView my_card_no_back;
	private TextView my_card_no_bind;
	private TextView my_card_no_application;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_card_no);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		PushAgent.getInstance(this).onAppStart(); 
		
		initAttr();
	}
	
	private void initAttr()
	{
		my_card_no_back = (ImageView)findViewById(R.id.my_card_no_back);
		my_card_no_bind = (TextView)findViewById(R.id.my_card_no_bind);
		my_card_no_application = (TextView)findViewById(R.id.my_card_no_application);
		
		my_card_no_bind.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Request codes 111 and 222 are passed but never read; only the returned result
				// code decides what happens next.
				startActivityForResult(new Intent(MyCardNo.this, MyCardBind.class), 111);
			}
		});
		
		my_card_no_application.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				startActivityForResult(new Intent(MyCardNo.this, MyCardApplication.class), 222);
			}
		});
		
		my_card_no_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(resultCode==111)
		{
			// MyCardBind returns 111 after a successful bind, and finishing here keeps back
			// navigation from returning to the no-card screen.
			startActivity(new Intent(MyCardNo.this, MyCard.class));
			finish();
		}
		else if(resultCode==222)
		{
			// A 222 result from either child leads straight on to binding, again with request code
			// 111, so a later success reaches the branch above.
			startActivityForResult(new Intent(MyCardNo.this, MyCardBind.class), 111);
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
