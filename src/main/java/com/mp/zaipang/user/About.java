/*
 * Shows the about screen with the version name held in MyApplication.localVersionName, slides in
 * on open and slides out on the back arrow or system back key, and reports resume and pause to the
 * analytics agent.
 */
package com.mp.zaipang.user;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.zaipang.R;
import com.mp.zaipang.utils.MyApplication;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

public class About extends Activity {
	private ImageView aboutBack;
	private TextView about_us_version;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		// Setting the transition here, right after the layout, replaces the default open animation
		// for this screen.
		overridePendingTransition(R.anim.right_to_center,
				R.anim.alpha_have_have);
		PushAgent.getInstance(this).onAppStart();
		aboutBack = (ImageView) this.findViewById(R.id.aboutus_back);
		about_us_version = (TextView) this.findViewById(R.id.about_us_version);
		about_us_version.setText("版本: " + MyApplication.localVersionName);
		
		aboutBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				// Called after finish so the closing animation replaces the default; onBackPressed
				// repeats it because the system back key does not go through this listener.
				overridePendingTransition(R.anim.alpha_have_have,
						R.anim.center_to_right);
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_right);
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
