/*
 * Splash screen that loads the server configuration before entering the app. It goes full screen,
 * creates the app folder when external storage is mounted and, if the network is up, runs
 * GetHostAddr against a fixed config URL. On success the host values are published into
 * CommonUtil's static fields and preferences. Two seconds later the user is sent to Welcome or
 * IndexMain, depending on whether a uid is stored. When offline or given a bad reply, the screen
 * just closes after two seconds.
 */
package com.mp.zaipang;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.WindowManager;

import com.mp.zaipang.utils.CommonUtil;
import com.mp.zaipang.utils.FileControl;
import com.mp.zaipang.utils.JSONParser;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
	private Handler handler; 
	private JSONParser jp ;
	private FileControl fileControl = new FileControl();
	/**
	 * Created as a field with this activity as its context, before onCreate runs.
	 */
	private CommonUtil commonUtil = new CommonUtil(this);
	/**
	 * Filled by GetHostAddr in the background and read in its onPostExecute; they stay empty if
	 * the request fails.
	 */
	private String hostapp="",hostappdownandroidversion="",hostappdownandroid="",hostappweburl="",hostappdownandroidshareicon="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		this.overridePendingTransition(R.anim.alpha_none_have, R.anim.alpha_have_have);
		MobclickAgent.updateOnlineConfig(this);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// 判断SDcard是否存在
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// 创建SD目录
			fileControl.createFolder();
		} 
		jp = new JSONParser(this);
		// Without a network nothing is fetched, and the splash closes itself after 2000 ms.
		if(commonUtil.isNetworkAvailable()){
			new GetHostAddr().execute();//获取服务器
		}else{
			handler = new Handler();  
	        handler.postDelayed(new Runnable() {  
	        
	            @Override  
	            public void run() {  
	            	MainActivity.this.finish();
	        		overridePendingTransition(R.anim.alpha_none_have, R.anim.alpha_have_have);
	            }  
	        }, 2000);  
		}
		
        PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.enable();
        
        PushAgent.getInstance(this).onAppStart();
        mPushAgent.setPushCheck(true);
		
	}
	
	
	/**
	 * 获取服务器地址
	 * 
	 */
	class GetHostAddr extends AsyncTask<String, String, String> {
		 /**
		  * Net turns false when the request returns null or any expected key is missing from data,
		  * which sends onPostExecute to the no-network branch.
		  */
		 boolean Net=true;
		@Override
		protected String doInBackground(String... arg0) {
			// Stays null: results reach onPostExecute through the outer fields, not through the
			// return value.
			String urlString=null;
			List<NameValuePair> params=new ArrayList<NameValuePair>();
			String url = new StringBuilder().append("http://appconfig.example/appconfig.php?appid=").append(128).toString();
			JSONObject json=jp.makeHttpRequest(url, "GET", params);
			if(json==null){
				Net=false;
			}else{
			try {
				JSONObject data = json.getJSONObject("data");
				hostapp = data.getString("hostapp")+"/";
				hostappdownandroidversion = data.getString("hostappdownandroidversion");
				hostappdownandroid = data.getString("hostappdownandroid");
				hostappdownandroidshareicon = data.getString("hostappdownandroidshareicon");
				hostappweburl = data.getString("hostappweburl");
				// The websocket ip and port are written to the "host" preferences right away; if
				// either key is missing, the exception skips this write and fails the whole load.
				getSharedPreferences("host",Context.MODE_PRIVATE).edit().putString("hostappwebsocketip",data.getString("hostappwebsocketip")).putString("hostappwebsocketport",data.getString("hostappwebsocketport")).commit();
				
			} catch (JSONException e) {
				Net=false;
				e.printStackTrace();
			}
			}
			return urlString;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(Net){
				SharedPreferences sp = getSharedPreferences("hostaddr",Context.MODE_PRIVATE);
				// The empty default means the first successful run always counts as a changed
				// address.
				String old_sp = sp.getString("server_ip", "");
				// 服务器地址变化时清除用户信息
				if(!old_sp.equals(hostapp)){
				// Saving the new address and wiping every "userinfo" entry empties the uid, so the
				// check below sends the user to Welcome.
				Editor edit=sp.edit();
				edit.putString("server_ip",hostapp);
				edit.commit();
				SharedPreferences usersp = getSharedPreferences("userinfo",Context.MODE_PRIVATE);
				Editor useredit=usersp.edit();
				useredit.clear();
				useredit.commit();
				}
				// Other screens read these statics; IndexMain, for one, builds its version URL
				// from SERVER_IP.
				CommonUtil.SERVER_IP = hostapp;
				CommonUtil.SERVER_VERSION = hostappdownandroidversion;
				CommonUtil.SERVER_APK = hostappdownandroid;
				CommonUtil.SHARE_IMAGE = hostappdownandroidshareicon;
				CommonUtil.SHARE_URL = hostappweburl;
				
				// The 2000 ms delay keeps the splash visible before routing.
				handler = new Handler();  
		        handler.postDelayed(new Runnable() {  
        
		            @Override  
		            public void run() {  
		            	SharedPreferences sp = getSharedPreferences("userinfo",Context.MODE_PRIVATE);
						String uid = sp.getString("uid", "");// 用户存在uid
						// An empty uid opens Welcome, and any stored uid opens IndexMain.
						if (uid.equals("")) {
							startActivity(new Intent(MainActivity.this, Welcome.class));
						} else {
							startActivity(new Intent(MainActivity.this, IndexMain.class));
						}
						MainActivity.this.finish();
						overridePendingTransition(R.anim.alpha_none_have, R.anim.alpha_have_have);
		            }  
		        }, 2000);  
			}else{
				// A malformed reply takes the same path as having no network.
				commonUtil.nonet();
				handler = new Handler();  
		        handler.postDelayed(new Runnable() {  
		    
		            @Override  
		            public void run() {  
		            	MainActivity.this.finish();
		        		overridePendingTransition(R.anim.alpha_none_have, R.anim.alpha_have_have);
		            }  
		        }, 2000);  
			}
		}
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
