package com.mp.zaipang;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

/**
 * "Not found" page. PromotionDetail, CheckDetail, HotelDetail and HuatiDetail open it in their own
 * place when the server answers with a data object of a single key. Back closes it.
 */
public class ErrorActivity extends Activity {

	private ImageView error_back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.error);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		PushAgent.getInstance(this).onAppStart();
		error_back = (ImageView) findViewById(R.id.error_back);
		error_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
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
