/*
 * Coupon prompt that slides up from the bottom and carries the "veid" extra. Its get button opens
 * GetCoupon with the same veid and closes this screen. Back and the close icon finish it with the
 * reverse slide.
 */
package com.mp.zaipang;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

public class PartCoupon extends Activity{

	private TextView part_coupon_get;
	private ImageView part_coupon_back;
	private String veid = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.part_coupon);
		this.overridePendingTransition(R.anim.bottom_to_center, R.anim.alpha_have_have);
		initAttr();
	}
	private void initAttr() {
		// Is null if the caller passed no veid, and is forwarded to GetCoupon as it is.
		veid = getIntent().getStringExtra("veid");
		part_coupon_get = (TextView) findViewById(R.id.part_coupon_get);
        part_coupon_back = (ImageView) findViewById(R.id.part_coupon_back);
        part_coupon_back.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				PartCoupon.this.finish();
                overridePendingTransition(R.anim.center_to_bottom, R.anim.alpha_have_have);
			}
		});
        part_coupon_get.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Intent intent=new Intent(PartCoupon.this,GetCoupon.class);
				intent.putExtra("veid", veid);
				startActivity(intent);
				// Finishing right after startActivity means back from GetCoupon does not return
				// here.
				PartCoupon.this.finish();
                overridePendingTransition(R.anim.center_to_bottom, R.anim.alpha_have_have);
			}
		});
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.center_to_bottom, R.anim.alpha_have_have);
	}

	
}
