/*
 * Creates a new forum topic whose subject and message are both the text typed into one field. The
 * submit button acts only when the network is up and the trimmed text is not empty. It starts
 * DoSubmit, and first starts GetHidden if no formhash is held yet. GetHidden fills formhash,
 * posttime and fid from the new-thread endpoint, and DoSubmit posts them with the stored user id
 * and name. A success flag of "1" finishes the screen with result code 222. Any other answer shows
 * a failure toast, and a null response shows the no-network notice.
 */
package com.mp.zaipang;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.zaipang.utils.CommonUtil;
import com.mp.zaipang.utils.JSONParser;
import com.mp.zaipang.utils.MyApplication;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateHuati extends Activity {

	/**
	 * formhash, posttime and fid are empty until GetHidden succeeds, then stay set for later
	 * submits in this activity.
	 */
	private String formhash = "";
	private String posttime = "";
	private String fid = "";
	private String uid = "";
	private String username = "";
	private String tid = "";
	private JSONParser jp;
	private CommonUtil commonUtil;
	private ImageView create_huati_back;
	private TextView create_huati_submit;
	private EditText create_huati_edit;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.create_huati);
		overridePendingTransition(R.anim.bottom_to_center, R.anim.alpha_have_have);
		PushAgent.getInstance(this).onAppStart();
		initAttr();
	}

	private void initAttr(){
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		// User id and name come from the userinfo preferences and default to empty strings when
		// absent.
		SharedPreferences sp = this.getSharedPreferences("userinfo", MODE_PRIVATE);
		uid = sp.getString("uid", "");
		username = sp.getString("username", "");
		create_huati_back = (ImageView)findViewById(R.id.create_huati_back);
		create_huati_submit = (TextView)findViewById(R.id.create_huati_submit);
		create_huati_edit = (EditText)findViewById(R.id.create_huati_edit);
		create_huati_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_bottom);
			}
		});
		create_huati_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no network the tap does nothing, not even a notice.
				if(commonUtil.isNetworkAvailable()){
					if(create_huati_edit.getText().toString().trim().equals("")){
						MyApplication.ShowToast(CreateHuati.this, "请输入话题名称");
					}else{
						if(formhash.equals("")){
							// With execute() on AsyncTask's default serial executor, GetHidden's
							// request completes before DoSubmit reads the fields it sets.
							new  GetHidden().execute();
							new DoSubmit().execute();
						}else{
							new DoSubmit().execute();
						}
					}
				}
			}
		});
	}
	
	@Override
	public void onBackPressed(){
		super.onBackPressed();
		overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_bottom);
	}
	
	class GetHidden extends AsyncTask<String, String, String> {

		protected String doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// fid=2 is fixed in this URL, but DoSubmit sends the fid taken from the response.
			String url = CommonUtil.SERVER_IP+ "forum.php?mod=post&action=newthread&fid=2&appflag=1&appedition=b";
			JSONObject json = jp.makeHttpRequest(url,"GET", params);
			// A null or malformed response leaves the fields as they were, so DoSubmit may send
			// empty values.
			if (json != null) {
				try {
					JSONObject data = json.getJSONObject("data");
					formhash = data.getString("formhash");
					posttime = data.getString("posttime");
					fid = data.getString("fid");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

	}
	
	class DoSubmit extends AsyncTask<String, String, String> {
		private boolean Net = true;
		private String success = "";

		protected String doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("formhash", formhash));
			params.add(new BasicNameValuePair("posttime", posttime));
			// The fid from GetHidden is sent both as newthfid and as fid, and again in the URL
			// together with uid.
			params.add(new BasicNameValuePair("newthfid", fid));
			params.add(new BasicNameValuePair("fid", fid));
			params.add(new BasicNameValuePair("uid", uid));
			params.add(new BasicNameValuePair("username", username));
			// The text is sent untrimmed, although only the trimmed text was checked for
			// emptiness.
			params.add(new BasicNameValuePair("message", create_huati_edit.getText().toString()));
			params.add(new BasicNameValuePair("subject", create_huati_edit.getText().toString()));
			String url = CommonUtil.SERVER_IP+ "forum.php?mod=post&appflag=1&action=newthread&topicsubmit=yes&fid="+fid+"&uid="+uid+"&appflag=1&appedition=b";
			JSONObject json = jp.makeHttpRequest(url,"POST", params);
			if (json != null) {
				try {
					JSONObject data = json.getJSONObject("data");
					success = data.getString("success");
					tid = data.getString("tid");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				// Only a null response counts as a network failure. A JSON error leaves success
				// empty, which onPostExecute treats as a failed creation.
				Net=false;
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(Net){
			if(success.equals("1")){
				Intent intent = new Intent();  
		        intent.putExtra("success", "1");   
		        // Failures keep the screen open for another attempt with the same text.
		        setResult(222, intent);  
		        finish();
		        overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_bottom);
			}else{
				MyApplication.ShowToast(CreateHuati.this, "创建失败");
			}
		}else{
			commonUtil.nonet();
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
