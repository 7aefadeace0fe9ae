/*
 * Shows and edits the signed-in user's profile: avatar, gender, birthday, real name, phone, ID
 * field and company. On start, GetHidden fetches the current profile and a formhash from the
 * server and fills the views. DoSubmit later posts the edited values back with that formhash and
 * closes the screen on success. The avatar path runs the camera or gallery, then the system crop
 * activity into one temp file from UploadImageUtils, then DoUploadPhoto, which posts that file as
 * multipart form data with the stored cookies. Gender is sent from the sex view's tag ("0", "1" or
 * "2"); the birthday is sent from the text shown, in the form year年month月day日.
 */
package com.mp.zaipang.user;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.zaipang.R;
import com.mp.zaipang.imageloader.ImageLoader;
import com.mp.zaipang.utils.CommonUtil;
import com.mp.zaipang.utils.DateTimePickDialogUtil;
import com.mp.zaipang.utils.JSONParser;
import com.mp.zaipang.utils.MyApplication;
import com.mp.zaipang.utils.PersistentCookieStore;
import com.mp.zaipang.utils.UploadImageUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.cookie.Cookie;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MyInfo extends Activity{
	private RelativeLayout upload_photo_pop_bg;
	private TextView upload_photo_pop_camera;
	private TextView upload_photo_pop_album;
	private TextView upload_photo_pop_cancel;
	private AlertDialog uploadDialog;
	
	private TextView my_info_sex_dialog_man;
	private TextView my_info_sex_dialog_women;
	private TextView my_info_sex_dialog_cancel;
	private AlertDialog sexDialog;
	
	private ImageView my_info_back;
	private ImageView my_info_photo;
	private TextView my_info_save;
	private TextView my_info_name;
	private TextView my_info_sex;
	private TextView my_info_birthday;
	private EditText my_info_realname;
	private EditText my_info_phone;
	private EditText my_info_id;
	private EditText my_info_company;

	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them to tell camera,
	 * gallery and crop results apart.
	 */
	private static final int RESULT_PHOTO_CROP_PATH = 301;
	private static final int RESULT_ALBUM_CROP_PATH = 302;
	private UploadImageUtils uiu;
	private static final int RESULT_CAMERA_CROP_PATH_RESULT = 303;
	
	/**
	 * Most recent decoded crop result, used only for display; the upload itself sends the temp
	 * file, not this bitmap.
	 */
	private Bitmap lastPhoto;
	
	private CommonUtil commonUtil;
	private ImageLoader imageLoader;
	
	private JSONParser jp;
	/**
	 * Filled by GetHidden from the server's "data" object; formhash stays "" until that request
	 * succeeds, and DoSubmit sends whatever it holds at that moment.
	 */
	private String formhash = "";
	private String realname = "";
	private String mobile = "";
	private String company = "";
	private String field1 = "";
	private String gender = "";
	private String birthyear = "";
	private String birthmonth = "";
	private String birthday = "";
	
	/**
	 * Read from the "userinfo" preferences in initAttr; uid also builds the avatar URL.
	 */
	private String username = "";
	private String uid="";
	private PersistentCookieStore myCookieStore;
	private MyApplication myApplication;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_info);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		PushAgent.getInstance(MyInfo.this).onAppStart();
		// initAttr must run before GetHidden starts, because GetHidden uses jp and its
		// onPostExecute writes into the views that initAttr looks up.
		initAttr();
		
		
		new GetHidden().execute(); 
	}
	
	private void initAttr(){
		jp = new JSONParser(MyInfo.this);  
		
		commonUtil = new CommonUtil(MyInfo.this);
		
		myApplication = (MyApplication)getApplication();
		myCookieStore = myApplication.getCookies();
		
		imageLoader = ImageLoader.getInstance();
		uiu = new UploadImageUtils();
		
		SharedPreferences sp=getSharedPreferences("userinfo", Context.MODE_PRIVATE);

		// Missing keys give "", so a signed-out state still loads, with an empty name and an
		// avatar URL built from an empty uid.
		uid = sp.getString("uid", "");
		username = sp.getString("username", "");
		
		my_info_back = (ImageView)findViewById(R.id.my_info_back);
		my_info_photo = (ImageView)findViewById(R.id.my_info_photo);
		my_info_save = (TextView)findViewById(R.id.my_info_save);
		my_info_name = (TextView)findViewById(R.id.my_info_name);
		
		my_info_sex = (TextView)findViewById(R.id.my_info_sex);
		// The tag holds the gender code that DoSubmit sends: "0" until the user or the server sets
		// "1" or "2".
		my_info_sex.setTag("0");
		my_info_birthday = (TextView)findViewById(R.id.my_info_birthday);
		// The birthday picker is seeded from this tag, and the dismiss listener below reads the
		// chosen value back from it.
		my_info_birthday.setTag("");
		my_info_realname = (EditText)findViewById(R.id.my_info_realname);
		my_info_phone = (EditText)findViewById(R.id.my_info_phone);
		my_info_id = (EditText)findViewById(R.id.my_info_id);
		my_info_company = (EditText)findViewById(R.id.my_info_company);

		//头像
		imageLoader.loadImage(commonUtil.getImageUrl(uid, "middle"), my_info_photo, true);
        my_info_name.setText(username);
        
		my_info_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				MyInfo.this.finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);  
			}
		});
		
		my_info_photo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				showUploadPop();
			}
		});
		
		my_info_sex.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				showSexDialog();
			}
		});
		
		my_info_birthday.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// A new picker is built on every tap and starts from the current tag value.
				DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(MyInfo.this, my_info_birthday.getTag().toString());
				dateTimePicKDialog.showTime(my_info_birthday).setOnDismissListener(new DialogInterface.OnDismissListener() {
					

					@Override
					public void onDismiss(DialogInterface arg0) {

						// An empty tag means nothing was picked, so the text is left as it was.
						if(!my_info_birthday.getTag().toString().equals(""))
						{
							SimpleDateFormat sDateFormat  = new SimpleDateFormat("yyyy-MM-dd");
							String nowStr= sDateFormat.format(new Date()); 
							// The Chinese year, month and day marks are turned into dashes so
							// compare_date can parse the value with "yyyy-MM-dd"; parse reads from
							// the start of the string, so trailing text after the day does not
							// stop it.
							String mydate=my_info_birthday.getTag().toString().replace("年","-").replace("月","-").replace("日","");
		
							// Only a date strictly before today passes; today or a future date
							// shows the toast and leaves the old text in place.
							if(!compare_date(nowStr,mydate))
							{
								MyApplication.ShowToast(MyInfo.this, "时间选择不正确");
							}
							else
							{
								// Dashes go back to 年 and 月, and everything after 日 is cut off.
								// For example, the tag "1990年5月3日" stays "1990年5月3日", which
								// DoSubmit later splits into 1990, 5 and 3.
								String day=my_info_birthday.getTag().toString().replaceFirst("-","年").replaceFirst("-","月");
								day = day.substring(0, day.indexOf("日")+1);
								my_info_birthday.setText(day);
							}
						}	
					}
				});
			}
		});	
		
		my_info_save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				new DoSubmit().execute();
			}
		});
	}
	/**
	 * On the first call the dialog is built through createAlertDialog and cached; show() is called
	 * directly only on later calls. The three listeners are set again on every call, each
	 * replacing the one before.
	 */
	private void showSexDialog(){
		if(sexDialog==null){
			
			View inflate = this.getLayoutInflater().inflate(R.layout.my_info_sex_dialog,null);  
			
			my_info_sex_dialog_man = (TextView)inflate.findViewById(R.id.my_info_sex_dialog_man);
			my_info_sex_dialog_women = (TextView)inflate.findViewById(R.id.my_info_sex_dialog_women);
			my_info_sex_dialog_cancel = (TextView)inflate.findViewById(R.id.my_info_sex_dialog_cancel);
			sexDialog = commonUtil.createAlertDialog(inflate, false);
		}
		else
		{
			sexDialog.show();
		}
		my_info_sex_dialog_man.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The text is what the user sees; the tag "1" or "2" is what gets submitted.
				my_info_sex.setText("男");
				my_info_sex.setTag("1");
				sexDialog.dismiss();
			}
		});
		my_info_sex_dialog_women.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				my_info_sex.setText("女");
				my_info_sex.setTag("2");
				sexDialog.dismiss();
			}
		});
		my_info_sex_dialog_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sexDialog.dismiss();
			}
		});
	}
	/**
	 * Loads the editable profile plus the formhash that the later profile POST needs.
	 */
	class GetHidden extends AsyncTask<String, String, String> { 
		/**
		 * Set to false only when makeHttpRequest returns null. A JSON error leaves it true, so
		 * onPostExecute still fills the views with whatever fields were read before the failing
		 * key, and the rest keep their earlier values.
		 */
		private boolean Net=true;
		@Override
		protected String doInBackground(String... args) { 
			List<NameValuePair> params = new ArrayList<NameValuePair>();   

    		String url= CommonUtil.SERVER_IP+"home.php?mod=spacecp&appflag=1";
    		
			JSONObject json = jp.makeHttpRequest(url,"GET", params);
			if(json==null)
			{
				Net=false;
			}
			else
			{
				try{
					JSONObject json_Obj=json.getJSONObject("data");
					formhash=json_Obj.getString("formhash");
					realname=json_Obj.getString("realname");
					mobile=json_Obj.getString("mobile");
					company=json_Obj.getString("company");
					field1=json_Obj.getString("field1");
					gender=json_Obj.getString("gender");
					birthyear=json_Obj.getString("birthyear");
					birthmonth=json_Obj.getString("birthmonth");
					birthday=json_Obj.getString("birthday");
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
 
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(Net){
				// A code other than "1" or "2" leaves the sex text unchanged but is still copied
				// into the tag, so it is sent back as-is on save.
				if(gender.equals("1")){
					my_info_sex.setText("男");
				}
				else if(gender.equals("2")){
					my_info_sex.setText("女");
				}
				my_info_sex.setTag(gender);
				// A birth year of "0" or "" is treated as unset, and the text stays empty;
				// DoSubmit then sends three empty birthday fields.
				if(!birthyear.equals("0")&&!birthyear.equals("")){
					my_info_birthday.setText(birthyear+"年"+birthmonth+"月"+birthday+"日");
				}
				my_info_realname.setText(realname);
				my_info_phone.setText(mobile);
				my_info_id.setText(field1);
				my_info_company.setText(company);
			}
			else{
				commonUtil.nonet();
			}
		}
	
	}
	
	
	/**
	 * Built and cached like the sex dialog: the first call builds it through createAlertDialog,
	 * later calls show the cached one, and the listeners are reset each time.
	 */
	private void showUploadPop(){
		if(uploadDialog==null){

			View inflate = LayoutInflater.from(this).inflate(R.layout.upload_photo_pop,null);
			upload_photo_pop_camera = (TextView)inflate.findViewById(R.id.upload_photo_pop_camera);
			upload_photo_pop_album = (TextView)inflate.findViewById(R.id.upload_photo_pop_album); 
			upload_photo_pop_cancel = (TextView)inflate.findViewById(R.id.upload_photo_pop_cancel);  
			uploadDialog = commonUtil.createAlertDialog(inflate, false);
		}
		else{
			uploadDialog.show();
		}
		
		

		upload_photo_pop_camera.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// The camera or gallery is launched before the dialog closes; its result arrives
				// later in onActivityResult.
				takePhotoCropPath();
				uploadDialog.dismiss();
			}
		});
		
		upload_photo_pop_album.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				takeAlbumCropPath();
				uploadDialog.dismiss();
			}
		});
		
		upload_photo_pop_cancel.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				uploadDialog.dismiss();
			}
		});
	}
	/**
	 * Runs on DoUploadPhoto's background thread and posts the temp file as one multipart part
	 * named "file". Any exception, including a missing file or a response that is not JSON, makes
	 * it return false.
	 */
	private boolean uploadPhoto(){
		String end = "\r\n";
		String twoHyphens = "--"; 
		// The body is framed as "--******", the part headers, a blank line, the file bytes, then
		// "--******--", each line ending in CRLF. It must match the boundary named in the
		// Content-Type header.
		String boundary = "******";
		String FileUrl = uiu.getTempFile().getAbsolutePath();
		
		try {   
			URL url = new URL(CommonUtil.SERVER_IP+"forum.php?mod=uploadphoto_ios");   
			HttpURLConnection httpURLConnection =(HttpURLConnection) url.openConnection();   
			// Chunked streaming sends the body without knowing its length up front, so the file is
			// not buffered whole in memory.
			httpURLConnection.setChunkedStreamingMode(128 * 1024);// 128K   
			httpURLConnection.setDoInput(true);// 允许输入   
			httpURLConnection.setDoOutput(true);// 允许输出   
			httpURLConnection.setUseCaches(false);// 不使用Cache   
			httpURLConnection.setRequestMethod("POST");// 设置为Post方式   
			httpURLConnection.setRequestProperty("Connection", "Keep-Alive");   
			httpURLConnection.setRequestProperty("Charset", "UTF-8");   
			httpURLConnection.setRequestProperty("Content-Type","multipart/form-data;boundary="+boundary);   
			List<Cookie> cookies = myCookieStore.getCookies();
	        // Cookies from the shared store are joined as name=value; pairs, and any cookie with
	        // an empty name or value is skipped. For example, a=1 and b=2 give "a=1;b=2;". This
	        // sends the app's login session along with the raw connection.
	        StringBuffer sb = new StringBuffer();
	        
	        for(int i=0;i<cookies.size();i++){
	        	Cookie cookie = cookies.get(i);
	        	String cookieName = cookie.getName();
	        	String cookieValue = cookie.getValue();
	        	if (!TextUtils.isEmpty(cookieName)&& !TextUtils.isEmpty(cookieValue)) { 
	        		sb.append(cookieName + "="); 
	        		sb.append(cookieValue + ";"); 
	        	}
	        }
	        httpURLConnection.setRequestProperty("Cookie", sb.toString());
			DataOutputStream dos = new DataOutputStream(httpURLConnection.getOutputStream());   
			dos.writeBytes(twoHyphens + boundary + end); 
			// The filename is the last path segment of the temp file; no per-part Content-Type is
			// written.
			dos.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\""+FileUrl.substring(FileUrl.lastIndexOf("/") + 1)+"\"" + end);  
			dos.writeBytes(end);   
			FileInputStream fis = new FileInputStream(FileUrl);   
			byte[] buffer = new byte[8192]; // 8k   
			int count = 0;   
			// 读取文件   
			while ((count = fis.read(buffer)) != -1){   
			  dos.write(buffer, 0, count);   
			}   
			fis.close();   
			dos.writeBytes(end);   
			dos.writeBytes(twoHyphens + boundary + twoHyphens + end);   
			dos.flush();   
			InputStream is = httpURLConnection.getInputStream();   
			InputStreamReader isr = new InputStreamReader(is, "utf-8");   
			BufferedReader br = new BufferedReader(isr); 
			// Reading the response is what makes the request complete. Only its first line is
			// read: the upload succeeded when its data.status is "1".
			String result = br.readLine();  
			dos.close();   
			is.close();   
			return new JSONObject(result).getJSONObject("data").getString("status").equals("1");
		} catch (Exception e) {   
		  e.printStackTrace();   
		} 	
		return false;
	}
	/**
	 * Lets the user pick any image content. The returned Uri is resolved to a file path in
	 * onActivityResult before cropping.
	 */
	private void takeAlbumCropPath() {  
	    Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);  
	    intent.setType("image/*");  
	    this.startActivityForResult(intent, RESULT_ALBUM_CROP_PATH);  
	}  
	/**
	 * The camera writes its photo straight into the shared temp file, so its result intent is not
	 * read; onActivityResult crops from that file.
	 */
	private void takePhotoCropPath(){  
		Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);   
		i.putExtra(MediaStore.EXTRA_OUTPUT, Uri   
				.fromFile(uiu.getTempFile()));   
		startActivityForResult(i, RESULT_PHOTO_CROP_PATH);   
	}
	
	 /**
	  * Asks the system crop activity for a square 700×700 JPEG written to the temp file rather
	  * than returned as data. For a camera shot, the crop reads from and writes to the same file.
	  */
	 public void cropImg(Uri inUri) { 
	        File outFile = uiu.getTempFile(); 
	        Intent intent = new Intent( "com.android.camera.action.CROP" ); 
	        intent.setDataAndType( inUri, "image/*" ); 
	        intent.putExtra("crop", "true"); 
	        intent.putExtra("aspectX", 1); 
	        intent.putExtra("aspectY", 1); 
	        intent.putExtra("outputX", 700);    
	        intent.putExtra("outputY", 700); 
	        intent.putExtra("return-data", false); 
	        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outFile)); 
	        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString()); 
	        intent.putExtra("noFaceDetection", true); 
	        startActivityForResult(intent, RESULT_CAMERA_CROP_PATH_RESULT); 
	    } 
	  @Override 
	  protected void onActivityResult(int requestCode, int resultCode, Intent data) {   

		  super.onActivityResult(requestCode, resultCode, data);
		  
		 
		  // A cancel at any step (camera, gallery or crop) ends the chain here, and no upload
		  // starts.
		  if (resultCode != RESULT_OK)
		    	 return;
		  File finalFile = null;
		  Uri inputUri=null;
		  switch(requestCode){
			  case RESULT_PHOTO_CROP_PATH:
				  File temp = uiu.getTempFile();
				  inputUri = Uri.fromFile(temp);                       
				  cropImg(inputUri);
				  break;
			  case RESULT_ALBUM_CROP_PATH: 
				  // data.getData() is the gallery Uri; it is turned into a file path so the crop
				  // intent gets a file Uri.
				  String picPath = uiu.parsePicturePath(this, data.getData());
				  finalFile = new File(picPath);
				  inputUri = Uri.fromFile(finalFile);                  
				  cropImg(inputUri);
				  break; 
			  case RESULT_CAMERA_CROP_PATH_RESULT:
				  Bitmap bitmap =null;
				  // When the crop result has no intent or carries extras, the image is read from
				  // the temp file and scaled by setScaleBitmap with factor 2. Otherwise, a
				  // returned Uri is loaded through MediaStore.
				  if (data == null || data.getExtras() != null) {
                     bitmap = BitmapFactory.decodeFile(uiu.getTempFile().getAbsolutePath(), null);
                     if (bitmap!=null){
                    	 lastPhoto = uiu.setScaleBitmap(bitmap, 2); 
                     }            
                 }
                 else if (data.getData() != null) {
                         try {
                                 lastPhoto = MediaStore.Images.Media.getBitmap(this.getContentResolver(), data.getData());
                         } catch (FileNotFoundException e) {
                        	 e.printStackTrace();
                         } catch (IOException e) {
                        	 e.printStackTrace();
                         }

                 }
                 // lastPhoto keeps any value from an earlier crop when neither branch sets it. The
                 // upload starts before the preview is set, but it runs in the background.
                 if(lastPhoto!=null){
                	 new DoUploadPhoto().execute();     
                	 my_info_photo.setImageBitmap(lastPhoto);
                	 my_info_photo.setImageBitmap(null);
                	 my_info_photo.setImageBitmap(lastPhoto);
                 }
                 break;
		  }
	  }
	  
	  
	  /**
	   * Turns uploadPhoto's boolean into "1" or "0" for onPostExecute.
	   */
	  class DoUploadPhoto extends AsyncTask<String, String, String> { 
			
			protected String doInBackground(String... args) { 
				return uploadPhoto() ? "1" : "0";
			}
	 
		@Override
		protected void onPostExecute(String arg0) {
			super.onPostExecute(arg0); 
			
			// The temp file is deleted whatever the outcome; the next camera shot or crop writes a
			// new one.
			File file = uiu.getTempFile();
			file.delete();
			// A failed upload puts the server's avatar back in place of the new one.
			if (!arg0.equals("1")) {
				MyApplication.ShowToast(MyInfo.this, "头像上传失败");
				imageLoader.loadImage(commonUtil.getImageUrl(uid, "middle"), my_info_photo, true);
			}
		}
		}
	  /**
	   * Returns true only when DATE1 is strictly after DATE2, for example "2020-01-02" against
	   * "2020-01-01". The same day or a later DATE2 gives false.
	   */
	  @SuppressLint("SimpleDateFormat") 
	private boolean compare_date(String DATE1, String DATE2) { 
	 		DateFormat df = new SimpleDateFormat("yyyy-MM-dd"); 
	 		try { 
	 		 Date dt1 = df.parse(DATE1); 
	 		   Date dt2 = df.parse(DATE2); 
	 		   if (dt1.getTime() > dt2.getTime()) { 
	 		    System.out.println("dt1 在dt2前"); 
	 		    return true; 
	 		   } else if (dt1.getTime() < dt2.getTime()) { 
	 		    System.out.println("dt1在dt2后"); 
	 		    return false; 
	 		   } else { 
	 		    return false; 
	 		   } 
	 		  } catch (Exception exception) { 
	 		   exception.printStackTrace(); 
	 		  } 
	 		  // an unparsable date is accepted
	 		  return true; 
	}
	  
	/**
	 * Posts the edited profile. The save button is disabled from onPreExecute until onPostExecute,
	 * so a second tap cannot start a parallel submit.
	 */
	class DoSubmit extends AsyncTask<String, String, String> { 
    	private boolean Net=true;
		@Override
		protected void onPreExecute() { 
			super.onPreExecute();
			my_info_save.setEnabled(false);
			my_info_save.setText("保存中...");
		} 
		@Override 
		protected String doInBackground(String... args) { 

			String result = null;   
			List<NameValuePair> params = new ArrayList<NameValuePair>(); 
			params.add(new BasicNameValuePair("formhash",formhash)); 
			params.add(new BasicNameValuePair("profilesubmit","1"));   
			// The text fields are read on the background thread; each value is whatever the views
			// hold when doInBackground runs.
			params.add(new BasicNameValuePair("realname",my_info_realname.getText().toString())); 
			params.add(new BasicNameValuePair("mobile",my_info_phone.getText().toString()));   
			params.add(new BasicNameValuePair("company",my_info_company.getText().toString()));  
			params.add(new BasicNameValuePair("field1",my_info_id.getText().toString())); 
			params.add(new BasicNameValuePair("gender",my_info_sex.getTag().toString()));
	    	// Empty birthday text sends all three fields as empty strings.
	    	if(my_info_birthday.getText().toString().equals("")){
	    		params.add(new BasicNameValuePair("birthyear","")); 
	    		params.add(new BasicNameValuePair("birthmonth",""));  
	    		params.add(new BasicNameValuePair("birthday",""));   
	    	}
	    	else{
	        	// The text must be in the form year年month月day日; the pieces between the marks are
	        	// sent as the year, month and day. For example, "1990年5月3日" gives 1990, 5 and 3.
	        	String day = my_info_birthday.getText().toString();
				params.add(new BasicNameValuePair("birthyear",day.substring(0, day.indexOf("年")))); 
				params.add(new BasicNameValuePair("birthmonth",day.substring(day.indexOf("年")+1,day.indexOf("月")))); 
				params.add(new BasicNameValuePair("birthday",day.substring(day.indexOf("月")+1,day.indexOf("日")))); 
	    	}
	    	
			
			String url=CommonUtil.SERVER_IP+"home.php?mod=spacecp&ac=profile&op=base&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "POST", params);
			
			if(json==null){
				Net=false;
				}
			else{
				try {
					// result stays null on a network failure or when "data.success" is missing;
					// only "1" counts as saved.
					result = json.getJSONObject("data").getString("success");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) { 
			super.onPostExecute(result);
			my_info_save.setEnabled(true);
			my_info_save.setText("保存");
			
			if(Net){
				// A null result and any value other than "1" show the same failure toast; only a
				// missing response goes to nonet.
				if(result==null){
	    			MyApplication.ShowToast(MyInfo.this, "保存失败");
	    		}
	    		else if(result.equals("1")){
	    			MyApplication.ShowToast(MyInfo.this, "保存成功");
	    			MyInfo.this.finish();
	    			overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right); 
	    		}
	    		else{
	    			MyApplication.ShowToast(MyInfo.this, "保存失败");
	    		}
			}
			else{
				commonUtil.nonet();
			}
		}
	}
	
	
	@Override
	public void onBackPressed() { 
		// The slide-out animation must follow the finish started by super so it replaces the
		// default exit transition, as in the back button's listener.
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);   
	}	  
	
	@Override
	public void onResume() {  
	    super.onResume();  
	    // The analytics session is resumed here and paused in onPause, so every visible period of
	    // the screen is counted once.
	    MobclickAgent.onResume(this);  
	}  
	@Override
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);  
	}	
}
