/*
 * Shows the service screen and looks up its ten entry rows from the layout. onCreate registers the
 * app start with the push agent, and onResume and onPause report session timing to the analytics
 * agent.
 */
package com.mp.zaipang;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.mp.zaipang.utils.CommonUtil;
import com.mp.zaipang.utils.JSONParser;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

public class Service extends Activity {

	private RelativeLayout service_wuye, service_keji, service_shenghuo,
			service_qiye, service_gongyi, service_shangwang, service_kuaidi,
			service_banshi, service_chuxing, service_youxi;

	// 声明一个工具类的对象
	private CommonUtil commonUtil;
	// 声明一个网络访问的工具类
	private JSONParser jp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.service);

		// 统计
		PushAgent.getInstance(this).onAppStart();

		initAttr();
	}

	/**
	 * setContentView in onCreate has to run first, since each lookup reads the inflated layout and
	 * would return null without it.
	 */
	private void initAttr() {
		// 实例化网络访问的工具对象
		jp = new JSONParser(this);
		// 实例化工具类
		commonUtil = new CommonUtil(this);

		service_wuye = (RelativeLayout) findViewById(R.id.service_wuye);
		service_keji = (RelativeLayout) findViewById(R.id.service_keji);
		service_shenghuo = (RelativeLayout) findViewById(R.id.service_shenghuo);
		service_qiye = (RelativeLayout) findViewById(R.id.service_qiye);
		service_gongyi = (RelativeLayout) findViewById(R.id.service_gongyi);
		service_shangwang = (RelativeLayout) findViewById(R.id.service_shangwang);
		service_kuaidi = (RelativeLayout) findViewById(R.id.service_kuaidi);
		service_banshi = (RelativeLayout) findViewById(R.id.service_banshi);
		service_chuxing = (RelativeLayout) findViewById(R.id.service_chuxing);
		service_youxi = (RelativeLayout) findViewById(R.id.service_youxi);
	}

	@Override
	public void onResume() {
		super.onResume();
		// 友盟统计时长
		MobclickAgent.onResume(this);
	}

	/**
	 * Paired with MobclickAgent.onResume so that each stretch of time the screen is visible gets
	 * timed.
	 */
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
