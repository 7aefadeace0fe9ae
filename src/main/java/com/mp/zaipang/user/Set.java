/*
 * Settings screen offering invite sharing, an update check, feedback, about, cache clearing and
 * logout. On creation it reads the stored uid to decide whether the logout row is shown and, when
 * the network is up, starts GetVersion, whose result is kept in sVersion and drives both the
 * update badge and the later manual check in checkVersion. Clicks on all six rows go through one
 * DoClickListener switch on the view id. Logout wipes the userinfo preferences and the shared
 * cookie store, then finishes with result code 333.
 */
package com.mp.zaipang.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.zaipang.R;
import com.mp.zaipang.SharePopup;
import com.mp.zaipang.service.UpdateService;
import com.mp.zaipang.utils.CommonUtil;
import com.mp.zaipang.utils.JSONParser;
import com.mp.zaipang.utils.MyApplication;
import com.mp.zaipang.utils.PersistentCookieStore;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置界面
 * 
 */
public class Set extends Activity {
	/** 返回 **/
	private ImageView set_back;
	/** 更新 **/
	private ImageView set_update_image;
	/** 邀请 **/
	private RelativeLayout set_invite;
	/** 更新 **/
	private RelativeLayout set_update;
	/** 反馈 **/
	private RelativeLayout set_feedback;
	/** 清理 **/
	private RelativeLayout set_cache;
	/** 退出登录 **/
	private LinearLayout set_loginout;
	/** 关于 **/
	private RelativeLayout set_about;
	
	/**
	 * 退出对话框
	 */
	private AlertDialog aDialog;
	private TextView exit_cancel;
	private TextView exit_ok;
	
	/**
	 * 更新对话框
	 */
	private AlertDialog updateDialog;
	private TextView alldd_text_cancel;
	private TextView alldd_text_ok;
	private TextView alldd_text;
	
	private CommonUtil commonUtil;
	/**
	 * Server version code, set only by GetVersion when its reply is all digits; until then it
	 * stays 0, so a checkVersion run earlier compares localVersion against 0.
	 */
	private int sVersion = 0;
	private JSONParser jp;
	private MyApplication myApplication;
	private PersistentCookieStore persistentCookieStore;
	private String uid = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		PushAgent mPushAgent = PushAgent.getInstance(this);
		mPushAgent.onAppStart();
		
		initAttr();
		// The version lookup runs only when a network is available; otherwise the badge keeps its
		// layout state and sVersion stays 0.
		if (commonUtil.isNetworkAvailable()) {
			new GetVersion().execute();
		}
	}

	/**
	 * 加载属性
	 */
	private void initAttr() {
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		myApplication = (MyApplication) getApplication();
		persistentCookieStore = myApplication.getCookies();
		SharedPreferences userinfo = getSharedPreferences("userinfo", MODE_PRIVATE);
		uid = userinfo.getString("uid", "");
		
		set_back = (ImageView) findViewById(R.id.set_back);
		set_update_image = (ImageView) findViewById(R.id.set_update_image);
		
		set_invite = (RelativeLayout) findViewById(R.id.set_invite);
		set_update = (RelativeLayout) findViewById(R.id.set_update);
		set_feedback = (RelativeLayout) findViewById(R.id.set_feedback);
		set_cache = (RelativeLayout) findViewById(R.id.set_cache);
		set_loginout = (LinearLayout) findViewById(R.id.set_loginout);
		set_about = (RelativeLayout) findViewById(R.id.set_about);
		/**
		 * 返回按钮监听
		 */
		set_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Set.this.finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
		// The logout row is hidden when the userinfo preferences hold no uid, and exit_ok hides it
		// again after logging out.
		if(uid.equals("")){
			set_loginout.setVisibility(View.GONE);
		}else{
			set_loginout.setVisibility(View.VISIBLE);
		}
		

		
		set_loginout.setOnClickListener(new DoClickListener());
		set_about.setOnClickListener(new DoClickListener());
		set_feedback.setOnClickListener(new DoClickListener());
		set_cache.setOnClickListener(new DoClickListener());
		set_update.setOnClickListener(new DoClickListener());
		set_invite.setOnClickListener(new DoClickListener());
		
	}
	
	
	/**
	 * 显示退出对话框
	 */
	private void showLoginOutDialog() {
		// The dialog view is inflated once and cached, and later calls reshow the same dialog. The
		// button listeners are set again on every call, replacing the earlier ones.
		if (aDialog == null) {
			View view = LayoutInflater.from(this).inflate(R.layout.exit, null);
			exit_cancel = (TextView) view.findViewById(R.id.exit_cancel);
			exit_ok = (TextView) view.findViewById(R.id.exit_ok);
			aDialog = commonUtil.createAlertDialog(view, true);
		} else {
			aDialog.show();
		}
		exit_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				aDialog.dismiss();
			}
		});

		exit_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				set_loginout.setVisibility(View.GONE);
				SharedPreferences userinfo = getSharedPreferences("userinfo", MODE_PRIVATE);
				SharedPreferences.Editor userinfo_edit = userinfo.edit();
				// Clearing removes every key in userinfo, uid included, so screens that read uid,
				// such as RegisterTwo.onResume, get the empty default afterwards. commit writes
				// synchronously before the cookies are cleared and the screen closes.
				userinfo_edit.clear();
				userinfo_edit.commit();
				persistentCookieStore.clear();
				aDialog.dismiss();
				// Result code 333 lets a caller that started this screen with
				// startActivityForResult detect the logout.
				setResult(333);
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
	}
	
	
	public void checkVersion(){
		// An update is offered only when the server code is strictly greater: local 5 and server 6
		// shows the dialog, while 6 and 6 gives the already-latest toast.
		if (MyApplication.localVersion < sVersion) {
			showUpdateApkDialog();
		}else{
			MyApplication.ShowToast(Set.this, "当前已是最新版本");
		}
	}
	
	private void showUpdateApkDialog(){
		if (updateDialog == null) {
			View view = LayoutInflater.from(this).inflate(R.layout.delete_dialog, null);
			alldd_text = (TextView) view.findViewById(R.id.delete_dialog_text);
			alldd_text.setText("发现新版本，是否立即更新");
			alldd_text_cancel = (TextView) view.findViewById(R.id.delete_dialog_cancel);
			alldd_text_ok = (TextView) view.findViewById(R.id.delete_dialog_ok);
			alldd_text_ok.setText("是");
			alldd_text_cancel.setText("否");
			updateDialog = commonUtil.createAlertDialog(view, true);
		} else {
			updateDialog.show();
		}
		alldd_text_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateDialog.dismiss();
			}
		});

		alldd_text_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent updateIntent = new Intent(Set.this,
						UpdateService.class);
				updateIntent.putExtra("app_name", getResources().getString(
						R.string.app_name));
				updateIntent
						.setAction("com.mp.roundtable.service.UpdateService");
				startService(updateIntent);
				MyApplication.ShowToast(Set.this, "正在后台下载最新版本");
				updateDialog.dismiss();
			}
		});
		
	}
	
	@Override
	public void onBackPressed (){
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	class DoClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.set_invite:
				@SuppressWarnings("unused")
				SharePopup share = new SharePopup(Set.this, "在旁", "品质生活在你身旁",
						CommonUtil.SHARE_IMAGE, CommonUtil.SHARE_URL);
				break;
			case R.id.set_update:
				// Without a network the update row does nothing, not even a toast.
				if (commonUtil.isNetworkAvailable()) {
					checkVersion();
				}
				break;
			case R.id.set_feedback:
				startActivity(new Intent(Set.this,FeedBack.class));
				break;
			case R.id.set_cache:
				new DoClear().execute();
				break;
			case R.id.set_about:
				startActivity(new Intent(Set.this,About.class));
				break;

			// This case has no break and falls into default, which only breaks.
			case R.id.set_loginout:
				showLoginOutDialog();
			default:
				break;
			}
		}
	}
	
	class GetVersion extends AsyncTask<String, String, String> {
		/**
		 * Net separates a failed request (null JSON) from a reply lacking the version. In the
		 * second case doInBackground returns "", which fails the digit check, so onPostExecute
		 * leaves the badge and sVersion untouched either way.
		 */
		boolean Net = true;

		@Override
		protected String doInBackground(String... values) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP+"api/appversion/android.php?appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			if (json == null) {
				Net = false;
				return null;
			} else {
				String data = "";
				try {
					data = json.getJSONObject("data").getString("version");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return data;
			}

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (Net) {
				// Only a plain digit string is parsed: "12" gives 12, while "1.2" or "" is
				// skipped.
				if (result.matches("[0-9]+")) {
					sVersion = Integer.parseInt(result);
					if (MyApplication.localVersion < sVersion) {
						set_update_image.setVisibility(View.VISIBLE);
					} else {
						set_update_image.setVisibility(View.GONE);
					}
				}
			}
		}

	}
	class DoClear extends AsyncTask<String, String, String>{

		@Override
		protected String doInBackground(String... params) {
			String cachePath;
			// The external cache is used when storage is mounted and the internal cache otherwise,
			// so only one of the two is cleared per run.
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
		            cachePath = getExternalCacheDir().getPath();
		        } else {
		            cachePath = getCacheDir().getPath();
		        }
			File file = new File(cachePath);
			if (file.isDirectory()) {
				File[] fileList = file.listFiles();
				for (File f : fileList) {
					// Only regular files directly in the cache directory are deleted;
					// subdirectories and their contents stay, and a failed delete is ignored.
					if (f.isFile()) {
						f.delete();
					}
				}
			}
			return null;
			
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The toast appears after every background pass, whether or not any file was removed.
			MyApplication.ShowToast(Set.this, "清理成功");
		}
		
		
	}
	
}
