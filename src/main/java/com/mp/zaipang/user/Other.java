/*
 * Shows another user's profile from the uid and username passed in the intent: the avatar is
 * loaded through CommonUtil.getImageUrl with size "middle" and the name is set directly. One
 * shared listener class is attached to five views, but its switch has a case only for the back
 * button. Umeng push start-up runs in onCreate and Umeng analytics is paired with onResume and
 * onPause.
 */
package com.mp.zaipang.user;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.zaipang.R;
import com.mp.zaipang.imageloader.ImageLoader;
import com.mp.zaipang.utils.CommonUtil;
import com.mp.zaipang.utils.JSONParser;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

public class Other extends Activity {

	private JSONParser jp;
	private CommonUtil commonUtil;
	private ImageLoader imageLoader;
	
	private ImageView other_back;
	private LinearLayout other_user_layout;
	private ImageView other_photo;
	private TextView other_name;
	private RelativeLayout other_post;
	private RelativeLayout other_part;
	private RelativeLayout other_follow;

	private String uid = "";
	private String username = "";
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.other);
		
		PushAgent.getInstance(this).onAppStart();
		
		this.overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		
		initAttr();
		
	}

	private void initAttr() {
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		imageLoader = ImageLoader.getInstance();
		
		// Both values come only from the intent; nothing here reads stored user info or makes a
		// network request.
		uid = this.getIntent().getStringExtra("uid");
		username = this.getIntent().getStringExtra("username");
		
		other_back = (ImageView) this.findViewById(R.id.other_back);
		other_user_layout = (LinearLayout) this.findViewById(R.id.other_user_layout);
		other_photo = (ImageView) this.findViewById(R.id.other_photo);
		other_name = (TextView) this.findViewById(R.id.other_name);
		other_post = (RelativeLayout) this.findViewById(R.id.other_post);
		other_part = (RelativeLayout) this.findViewById(R.id.other_part);
		other_follow = (RelativeLayout) this.findViewById(R.id.other_follow);

		imageLoader.loadImage(commonUtil.getImageUrl(uid, "middle"), other_photo, true);
		other_name.setText(username);
		
		other_user_layout.setOnClickListener(new DoClickListener());
		other_post.setOnClickListener(new DoClickListener());
		other_part.setOnClickListener(new DoClickListener());
		other_follow.setOnClickListener(new DoClickListener());
		other_back.setOnClickListener(new DoClickListener());
	}

	/**
	 * A new instance is attached to each view; since it keeps no state, each one behaves the same.
	 */
	class DoClickListener implements View.OnClickListener {

		@Override
		public void onClick(View arg0) {
			switch(arg0.getId()){
			case R.id.other_back:
				Other.this.finish();
				// Finishes with the reverse slide, the same as onBackPressed.
				Other.this.overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
				break;
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}
	
	public void onResume() {
	    super.onResume();
	    // Paired with MobclickAgent.onPause below so analytics sees matching resume and pause
	    // events for this screen.
	    MobclickAgent.onResume(this);
	}
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	}
}
