/*
 * Hosts five child activities in a TabHost behind a custom bottom bar of five layouts, each
 * holding an icon and a label. A tap on the bar maps to a tab index, and DoSelect switches the tab
 * and restyles all five icons and labels so only the chosen one is highlighted. On creation, if
 * the network is up, GetVersion asks the server for the current version. When that version is
 * newer than MyApplication.localVersion, showUpdateApkDialog offers to start UpdateService. Back
 * must be pressed twice within two seconds to close, and analytics sessions follow onResume and
 * onPause.
 */
package com.mp.zaipang;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.zaipang.service.UpdateService;
import com.mp.zaipang.user.My;
import com.mp.zaipang.utils.CommonUtil;
import com.mp.zaipang.utils.JSONParser;
import com.mp.zaipang.utils.MyApplication;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class IndexMain extends TabActivity{

	/**
	 * Clickable bottom bar cells; DoClickListener maps each one's id to a tab index, and
	 * index_main_service goes to index 2 even though it is declared last here.
	 */
	private RelativeLayout index_main_shouye,index_main_check,index_main_huati,index_main_my,index_main_service;
	/**
	 * Icons swap between a drawable ending in 1 and one ending in 2, and labels between two
	 * colors, depending on which tab DoSelect selects.
	 */
	private ImageView index_main_shouye_image,index_main_check_image,index_main_huati_image,index_main_my_image,index_main_service_image;
	private TextView index_main_shouye_text,index_main_check_text,index_main_huati_text,index_main_my_text,index_main_service_text;
	
	
	private JSONParser jp;
	private CommonUtil commonUtil;	
	private TabHost tabHost;
	/**
	 * Views inside the update dialog layout; they are looked up once, when the dialog is first
	 * built, and reused afterwards.
	 */
	private TextView alldd_text,alldd_text_cancel,alldd_text_ok;
	/**
	 * Built on the first update prompt and kept for any later prompt.
	 */
	private AlertDialog updateDialog;
	/**
	 * Time of the last back press that showed the exit toast; starting at 0 makes the first press
	 * always count as a first press.
	 */
	private long m_exitTime=0;
	private String countnewnotice="0";
	/**
	 * Server version parsed by GetVersion and compared with the local one.
	 */
	private int sVersion=0;
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index_main);
		PushAgent mPushAgent = PushAgent.getInstance(this);
		mPushAgent.onAppStart();
		// initAttr must run before the network check below because it creates commonUtil.
		initAttr();
		if(commonUtil.isNetworkAvailable()){
			// Offline, the check is skipped, and this class does not retry it.
			new GetVersion().execute();//检查升级
		}
	}
	private void initAttr() {
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		
		// Tabs are added in the order DoSelect's indexes rely on: 0 Promotion, 1 Check, 2 Reserve,
		// 3 Huati, 4 My. The indicators are empty because the visible bar is the custom layout.
		tabHost = this.getTabHost();
		Intent intent1 = new Intent(this, Promotion.class);
		Intent intent2= new Intent(this, Check.class);
		Intent intent3 = new Intent(this, Reserve.class);
		Intent intent4 = new Intent(this, Huati.class);
		Intent intent5 = new Intent(this, My.class);
		tabHost.addTab(tabHost.newTabSpec("A").setContent(intent1).setIndicator(""));
		tabHost.addTab(tabHost.newTabSpec("B").setContent(intent2).setIndicator(""));
		tabHost.addTab(tabHost.newTabSpec("C").setContent(intent3).setIndicator(""));
		tabHost.addTab(tabHost.newTabSpec("D").setContent(intent4).setIndicator(""));
		tabHost.addTab(tabHost.newTabSpec("E").setContent(intent5).setIndicator(""));
		
		index_main_shouye = (RelativeLayout)findViewById(R.id.index_main_shouye);
		index_main_check = (RelativeLayout)findViewById(R.id.index_main_check);
		index_main_service = (RelativeLayout)findViewById(R.id.index_main_service);
		index_main_huati = (RelativeLayout)findViewById(R.id.index_main_huati);
		index_main_my = (RelativeLayout)findViewById(R.id.index_main_my);
		
		index_main_shouye_image = (ImageView)findViewById(R.id.index_main_shouye_image);
		index_main_check_image = (ImageView)findViewById(R.id.index_main_check_image);
		index_main_huati_image = (ImageView)findViewById(R.id.index_main_huati_image);
		index_main_my_image = (ImageView)findViewById(R.id.index_main_my_image);
		index_main_service_image = (ImageView)findViewById(R.id.index_main_service_image);
		index_main_shouye_text = (TextView)findViewById(R.id.index_main_shouye_text);
		index_main_check_text = (TextView)findViewById(R.id.index_main_check_text);
		index_main_service_text = (TextView)findViewById(R.id.index_main_service_text);
		index_main_huati_text = (TextView)findViewById(R.id.index_main_huati_text);
		index_main_my_text = (TextView)findViewById(R.id.index_main_my_text);
		
		// Each cell gets its own listener instance, but all of them share the same id switch.
		index_main_shouye.setOnClickListener(new DoClickListener());
		index_main_check.setOnClickListener(new DoClickListener());
		index_main_huati.setOnClickListener(new DoClickListener());
		index_main_my.setOnClickListener(new DoClickListener());
		index_main_service.setOnClickListener(new DoClickListener());
		
	}
	
	/**
	 * Turns a clicked cell's view id into a tab index; ids not listed are ignored.
	 */
	class DoClickListener implements OnClickListener{

		@Override
		public void onClick(View arg0) {
			switch (arg0.getId()){
			case R.id.index_main_shouye:
				DoSelect(0);
				break;
			case R.id.index_main_check:
				DoSelect(1);
				break;
			// The service cell selects tab 2, which hosts Reserve.
			case R.id.index_main_service:
				DoSelect(2);
				break;
			case R.id.index_main_huati:
				DoSelect(3);
				break;
			case R.id.index_main_my:
				DoSelect(4);
				break;
			default:
				break;
			}
		}
		
	}
	/**
	 * Shows tab select and repaints the whole bar: the chosen cell gets its drawable ending in 2
	 * and orange text, and every other cell gets the drawable ending in 1 and text_666. For
	 * example, DoSelect(3) shows Huati, sets index42 on the huati icon, and sets index11, index21,
	 * index31 and index51 on the rest. Each case rewrites all five cells, so the result never
	 * depends on the previous tab. Values outside 0 to 4 change nothing.
	 */
	public void DoSelect(int select){
		switch (select){
		case 0:
			tabHost.setCurrentTab(0);
			index_main_shouye_image.setImageResource(R.drawable.index12);
			index_main_check_image.setImageResource(R.drawable.index21);
			index_main_service_image.setImageResource(R.drawable.index31);
			index_main_huati_image.setImageResource(R.drawable.index41);
			index_main_my_image.setImageResource(R.drawable.index51);
			index_main_shouye_text.setTextColor(getResources().getColor(R.color.orange));
			index_main_check_text.setTextColor(getResources().getColor(R.color.text_666));
			index_main_service_text.setTextColor(getResources().getColor(R.color.text_666));
			index_main_huati_text.setTextColor(getResources().getColor(R.color.text_666));
			index_main_my_text.setTextColor(getResources().getColor(R.color.text_666));
			break;
		case 1:
			tabHost.setCurrentTab(1);
			index_main_shouye_image.setImageResource(R.drawable.index11);
			index_main_check_image.setImageResource(R.drawable.index22);
			index_main_service_image.setImageResource(R.drawable.index31);
			index_main_huati_image.setImageResource(R.drawable.index41);
			index_main_my_image.setImageResource(R.drawable.index51);
			index_main_shouye_text.setTextColor(getResources().getColor(R.color.text_666));
			index_main_check_text.setTextColor(getResources().getColor(R.color.orange));
			index_main_service_text.setTextColor(getResources().getColor(R.color.text_666));
			index_main_huati_text.setTextColor(getResources().getColor(R.color.text_666));
			index_main_my_text.setTextColor(getResources().getColor(R.color.text_666));
			break;
		case 2:
			tabHost.setCurrentTab(2);
			index_main_shouye_image.setImageResource(R.drawable.index11);
			index_main_check_image.setImageResource(R.drawable.index21);
			index_main_service_image.setImageResource(R.drawable.index32);
			index_main_huati_image.setImageResource(R.drawable.index41);
			index_main_my_image.setImageResource(R.drawable.index51);
			index_main_shouye_text.setTextColor(getResources().getColor(R.color.text_666));
			index_main_check_text.setTextColor(getResources().getColor(R.color.text_666));
			index_main_service_text.setTextColor(getResources().getColor(R.color.orange));
			index_main_huati_text.setTextColor(getResources().getColor(R.color.text_666));
			index_main_my_text.setTextColor(getResources().getColor(R.color.text_666));
			break;
		case 3:
			tabHost.setCurrentTab(3);
			index_main_shouye_image.setImageResource(R.drawable.index11);
			index_main_check_image.setImageResource(R.drawable.index21);
			index_main_service_image.setImageResource(R.drawable.index31);
			index_main_huati_image.setImageResource(R.drawable.index42);
			index_main_my_image.setImageResource(R.drawable.index51);
			index_main_shouye_text.setTextColor(getResources().getColor(R.color.text_666));
			index_main_check_text.setTextColor(getResources().getColor(R.color.text_666));
			index_main_service_text.setTextColor(getResources().getColor(R.color.text_666));
			index_main_huati_text.setTextColor(getResources().getColor(R.color.orange));
			index_main_my_text.setTextColor(getResources().getColor(R.color.text_666));
			break;
		case 4:
			tabHost.setCurrentTab(4);
			index_main_shouye_image.setImageResource(R.drawable.index11);
			index_main_check_image.setImageResource(R.drawable.index21);
			index_main_service_image.setImageResource(R.drawable.index31);
			index_main_huati_image.setImageResource(R.drawable.index41);
			index_main_my_image.setImageResource(R.drawable.index52);
			index_main_shouye_text.setTextColor(getResources().getColor(R.color.text_666));
			index_main_check_text.setTextColor(getResources().getColor(R.color.text_666));
			index_main_service_text.setTextColor(getResources().getColor(R.color.text_666));
			index_main_huati_text.setTextColor(getResources().getColor(R.color.text_666));
			index_main_my_text.setTextColor(getResources().getColor(R.color.orange));
			break;
		}
	}
	//发现新版本提示用户升级的对话框
    private void showUpdateApkDialog() {
		// The view is inflated and its texts set only on the first call; later calls show the kept
		// dialog again. Whether the first call also shows it is left to
		// commonUtil.createAlertDialog, which receives true here.
		if(updateDialog==null){
			View view=LayoutInflater.from(this).inflate(
					R.layout.delete_dialog, null);
			alldd_text=(TextView)view.findViewById(R.id.delete_dialog_text);
			alldd_text.setText("发现新版本，是否立即更新");
			alldd_text_cancel=(TextView)view.findViewById(R.id.delete_dialog_cancel);
			alldd_text_ok=(TextView)view.findViewById(R.id.delete_dialog_ok);
			alldd_text_ok.setText("是");
			alldd_text_cancel.setText("否");
			updateDialog=commonUtil.createAlertDialog(view, true);
		}else{
			updateDialog.show();
		}
		// Listeners are set on every call and replace the previous ones on the same views, so
		// repeated prompts do not stack handlers.
		alldd_text_cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				updateDialog.dismiss();
			}
		});
		alldd_text_ok.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Starts the download in UpdateService with the app name as "app_name", confirms
				// with a toast and closes the dialog; the activity stays usable while the service
				// works.
				Intent updateIntent = new Intent(IndexMain.this, UpdateService.class);
		        updateIntent.putExtra("app_name",getResources().getString(R.string.app_name));
		        updateIntent.setAction("com.mp.roundtable.service.UpdateService");
		        startService(updateIntent);
		        MyApplication.ShowToast(IndexMain.this,"正在后台下载最新版本");
				updateDialog.dismiss();
			
			}
		});
		
	}
    
	/**
	 * Fetches the latest version string off the main thread, and onPostExecute decides whether to
	 * prompt. Net becomes false only when the request returns null; a reply without data.version
	 * leaves the result null instead.
	 */
	class GetVersion extends AsyncTask<String, String, String> {
		boolean Net=true;
    	@Override
    	protected String doInBackground(String... arg0) {
    		String version=null;
			List<NameValuePair> params=new ArrayList<NameValuePair>();
			// SERVER_IP is stored by MainActivity with a trailing slash, so the path is appended
			// directly.
			String url = new StringBuilder().append(CommonUtil.SERVER_IP).append("api/appversion/android.php?appflag=1").toString();
			JSONObject json=jp.makeHttpRequest(url, "GET", params);
			if(json==null){
				Net=false;
			}else{
    		try {
				version = json.getJSONObject("data").getString("version");
				
			} catch (JSONException e) {
				e.printStackTrace();
			}}
    		
    		return version;
    	}
    	@Override
    	protected void onPostExecute(String result) {
    		super.onPostExecute(result);
    		if(Net){
				if(null==result){
					}else{
						// Only all-digit strings count. With a localVersion of 11, "12" is parsed
						// and opens the dialog, while "1.2" or an empty string is ignored.
						if(result.matches("[0-9]+")){
							sVersion=Integer.parseInt(result);
							// An equal or older server version does nothing.
							if(MyApplication.localVersion<sVersion){
								showUpdateApkDialog();	
							}
						}
					}
			}
    		
    		
    	}
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		// The analytics session resumes here and pauses in onPause.
		MobclickAgent.onResume(this);
	} 
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int code = event.getKeyCode();
		boolean ret = false;

		// Only the key-down half of a back press is handled here.
		if ((code == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			// A press more than 2000 ms after the last recorded one shows the toast and records
			// the time, and a second press within 2000 ms finishes. For example, presses at 10,000
			// and 11,500 ms differ by 1,500, so the second press closes the activity.
			if (System.currentTimeMillis() - m_exitTime > 2000) {
				Toast.makeText(this,
						"再按一次退出 "+this.getResources().getString(R.string.app_name), Toast.LENGTH_SHORT)
						.show();
				m_exitTime = System.currentTimeMillis();
			} else {
				finish();
			}
			// The back key-down is consumed either way; other keys and the key-up go to the
			// default dispatch.
			ret = true;
		} else {
			ret = super.dispatchKeyEvent(event);
		}
		return ret;
	}
	@Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    
}
