/*
 * Shows one discussion thread, named by the "tid" intent extra, as a chat-style list, and lets the
 * user send text or picture replies that appear at once. GetHuatiDetail fetches a page in the
 * background, builds mapList, and on the UI thread either creates the adapter (first page) or puts
 * older rows on top when the list is scrolled to its header. Sending appends a placeholder row,
 * then GetTextHidden loads the reply form fields into shared fields and DoPostText submits them
 * and patches that row; pictures pass through Upload first. A successful post is announced over a
 * WebSocket as "##MPAPP##|post|tid|pid", and matching messages for this tid make GetMessage fetch
 * and append that reply.
 */
package com.mp.zaipang;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.mp.zaipang.adapter.HuatiDetailAdapter;
import com.mp.zaipang.uploadimage.AlbumActivity;
import com.mp.zaipang.utils.CommonUtil;
import com.mp.zaipang.utils.EasyProgress;
import com.mp.zaipang.utils.JSONParser;
import com.mp.zaipang.utils.MyApplication;
import com.mp.zaipang.utils.PersistentCookieStore;
import com.mp.zaipang.websocket.WebSocketConnection;
import com.mp.zaipang.websocket.WebSocketConnectionHandler;
import com.mp.zaipang.websocket.WebSocketException;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.cookie.Cookie;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnScrollListener so that a scroll that settles at the top of the list can start
 * loading the next older page.
 */
public class HuatiDetail extends Activity implements OnScrollListener {

	private ImageView huati_detail_back, huati_detail_image;
	private TextView huati_detail_title,loding_more_text;
	private EditText huati_detail_edit;
	private ListView huati_detail_listview;
	private EasyProgress huati_detail_progress;

	/**
	 * Stays null until the first page has loaded; the send key, onResume and the socket handler
	 * all check it before touching rows.
	 */
	private HuatiDetailAdapter huatiDetailAdapter;
	private JSONParser jp;
	private CommonUtil commonUtil;
	private MyApplication myApplication;
	private PersistentCookieStore myCookieStore;

	// 定义变量

	private WebSocketConnection webSocketConnection;
	// 数据变量
	private int page = 1;

	/**
	 * Thread id from the intent; it goes into every request URL and is the key matched in socket
	 * messages.
	 */
	private String tid = "";

	/**
	 * Written both by the page load and by GetTextHidden; DoPostText sends whichever value was
	 * written last.
	 */
	private String formhash = "";

	/**
	 * "1" lets a top-of-list scroll load an older page; "0" hides the loading header.
	 */
	private String nextpage = "";

	/**
	 * Taken from the page data and sent in the URL that registers an uploaded image.
	 */
	private String fid = "";

	private String authorid = "";

	private String author = "";

	private String dateline = "";

	private String subject = "";

	private String uid = "";

	private String username = "";
	/**
	 * Id of the thread's first post, kept from index 0 of page 1 and sent as reppost by
	 * GetTextHidden.
	 */
	private String pid= "";

	/**
	 * These reply form fields are filled by GetTextHidden and passed back unchanged by DoPostText.
	 */
	private String noticeauthor = "";
	private String noticetrimstr = "";
	private String noticeauthormsg = "";
	private String reppid = "";
	private String reppost = "";

	/**
	 * Rows built by the latest page fetch; a new list is made each time so onPostExecute sees only
	 * that page.
	 */
	private List<Map<String, String>> mapList = new ArrayList<Map<String, String>>();

	/**
	 * Text of the latest text reply; DoPostText sends it only when pictureAid is empty.
	 */
	private String postMessage="";

	/**
	 * Non-empty only between a successful upload and the DoPostText that consumes and clears it;
	 * it switches DoPostText into picture mode.
	 */
	private String pictureAid="";
	
	/**
	 * Index of the placeholder row added for an image upload.
	 */
	private int uploadPosition=0;

	
	/**
	 * Reconnect loop: each message reconnects the socket if it is down and posts the next message
	 * 500 ms later, so once initData starts it, it runs until onDestroy removes its messages.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (webSocketConnection != null) {
				if (!webSocketConnection.isConnected()) {
					webSocketConnection.reconnect();
				}
			}
			sendEmptyMessageDelayed(0, 500);
		}
	};

	/**
	 * Sends the pid carried in msg.obj over the socket; DoPostText uses it with a 100 ms delay so
	 * a reconnect has started before the send.
	 */
	@SuppressLint("HandlerLeak")
	private Handler sendHander = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 主线程
			webSocketConnection.sendTextMessage("##MPAPP##|post|" + tid + "|"
					+ msg.obj.toString());
		}
	};

	private String special = "";

	private String posttime = "";

	/**
	 * Position of the first visible row; 0 means the loading header at the top is on screen.
	 */
	private int firstItemIndex = 0;
	
	/**
	 * True while an older-page load is running, so further idle scrolls at the top do not start a
	 * second one.
	 */
	private boolean loadingState = false;

	/**
	 * initAttr must run first: it reads tid and creates commonUtil and jp, which initData and the
	 * page fetch use.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.huati_detail);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);

		// Reports the app start to the push library.
		PushAgent mPushAgent = PushAgent.getInstance(this);
		mPushAgent.onAppStart();

		initAttr();
		initData();
		// Index 1 loads the first page and builds the adapter.
		new GetHuatiDetail(1).execute();
	}

	/**
	 * Reads the logged-in uid and username from "userinfo", the thread id and the views, and wires
	 * the back, picture and send actions.
	 */
	private void initAttr() {
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		myApplication = (MyApplication) getApplication();
		myCookieStore = myApplication.getCookies();
		
		// Resets the shared selection so onResume only uploads pictures chosen after this screen
		// opened.
		MyApplication.mSelectedImage = new ArrayList<>();

		SharedPreferences sp = getSharedPreferences("userinfo", MODE_PRIVATE);
		uid = sp.getString("uid", "");
		username = sp.getString("username", "");

		tid = getIntent().getStringExtra("tid");

		huati_detail_back = (ImageView) findViewById(R.id.huati_detail_back);
		huati_detail_image = (ImageView) findViewById(R.id.huati_detail_image);
		huati_detail_title = (TextView) findViewById(R.id.huati_detail_title);
		huati_detail_edit = (EditText) findViewById(R.id.huati_detail_edit);
		huati_detail_listview = (ListView) findViewById(R.id.huati_detail_listview);
		huati_detail_listview.setOnScrollListener(this);
		huati_detail_progress = (EasyProgress) findViewById(R.id.huati_detail_progress);
		// The header is added here, before GetHuatiDetail later sets the adapter.
		initAdd();

		huati_detail_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.left_to_center,
						R.anim.center_to_right);
			}
		});
		
		huati_detail_image.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The album screen fills MyApplication.mSelectedImage; onResume picks the choice
				// up when this screen returns.
				startActivity(new Intent(HuatiDetail.this,AlbumActivity.class));
			}
		});

		huati_detail_edit
				.setOnEditorActionListener(new OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// Only the Send action is handled; returning false leaves other keys to
						// default handling.
						if (actionId == EditorInfo.IME_ACTION_SEND) { // 点击发送键

							// Without a loaded thread there is no list to show the reply in.
							if (commonUtil.isNetworkAvailable() && huatiDetailAdapter != null) {
								if (huati_detail_edit.getText().toString()
										.trim().equals("")) {
									MyApplication.ShowToast(HuatiDetail.this,
											"请输入内容后进行发送");
								} else {

									postMessage = huati_detail_edit.getText()
											.toString();

									// Placeholder row shown before the server replies; tid "0"
									// marks it as unconfirmed until DoPostText writes the real tid
									// and attachment URL into the last row.
									Map<String, String> map = new HashMap<String, String>();
									map.put("tid", "0");
									map.put("message", postMessage);
									map.put("author", username);
									map.put("authorid", uid);
									map.put("authorphoto",
											commonUtil.getImageUrl(uid,
													"middle"));
									map.put("dateline", "1秒前");
									map.put("messageempty", "0");
									map.put("attachthumburl", "");
									huatiDetailAdapter.mList.add(map);
									huatiDetailAdapter.notifyDataSetChanged();
									// Scrolls to the end; positions are shifted by one because of
									// the header row.
									huati_detail_listview
											.smoothScrollToPosition(huatiDetailAdapter.mList
													.size() + 1);

									InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(
											huati_detail_edit.getWindowToken(),
											0); // 强制隐藏键盘

									// Fetches fresh reply form fields, then GetTextHidden starts
									// DoPostText to submit postMessage.
									new GetTextHidden().execute();
								}
							}
						}
						return false;
					}
				});
	}

	// 初始化接收数据

	private void initData() {
		// Socket host and port come from the "host" preferences, with fixed fallbacks.
		SharedPreferences spHost = getSharedPreferences("host",MODE_PRIVATE);
		String wbsocketip = spHost.getString("hostappwebsocketip", "203.0.113.10");
		String wbsocketport = spHost.getString("hostappwebsocketport", "9302");
		
		String wsuri = "ws://" +  wbsocketip + ":" + wbsocketport;
		webSocketConnection = new WebSocketConnection();
		try {
			webSocketConnection.connect(wsuri, new WebSocketConnectionHandler() {

				@Override
				public void onTextMessage(String payload) {
					super.onTextMessage(payload);
					// Socket接收到消息
					if (huatiDetailAdapter != null) {
						// Exactly four '|'-separated fields are required; "##MPAPP##|post|123|456"
						// gives ["##MPAPP##","post","123","456"], and only when 123 equals tid
						// does GetMessage fetch post 456.
						String[] wsStrs = payload.split("\\|");
						if (wsStrs.length == 4) {
							if (wsStrs[0].equals("##MPAPP##")) {
								if (wsStrs[1].equals("post")) {
									if (wsStrs[2].equals(tid)) {
										if (commonUtil.isNetworkAvailable()) {
											new GetMessage(wsStrs[3]).execute();
										}
									}
								}
							}
						}
					}
				}

			});
		} catch (WebSocketException e) {
			e.printStackTrace();
		}

		// Starts the reconnect loop that mhandler keeps going.
		mhandler.sendEmptyMessageDelayed(0, 500);
	}

	/**
	 * The transition is set after super so leaving plays the reverse slide.
	 */
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	};

	/**
	 * Adds a "loading more" row as the list header; GetHuatiDetail shows or hides its text from
	 * nextpage.
	 */
	private void initAdd() {
		View view = LayoutInflater.from(this).inflate(R.layout.loding_more,
				null);
		loding_more_text = (TextView) view.findViewById(R.id.loding_more_text);
		huati_detail_listview.addHeaderView(view);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		firstItemIndex = firstVisibleItem;
	}

	/**
	 * An older page loads only when scrolling stops with the header visible, the server said there
	 * is more, and no load is running; setting loadingState before execute blocks a repeat from
	 * the next scroll event.
	 */
	@Override
	public void onScrollStateChanged(AbsListView arg0, int scrollState) {
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
				&& firstItemIndex == 0 && nextpage.equals("1") && !loadingState) {
			if (commonUtil.isNetworkAvailable()) {
				loadingState = true;
				new GetHuatiDetail(2).execute();
			}
		}
	}

	/**
	 * Hides the progress view and closes the socket if it is connected.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the 500 ms reconnect loop, which would otherwise run on after the screen is gone.
		mhandler.removeCallbacksAndMessages(null);
		if (huati_detail_progress != null) {
			if (huati_detail_progress.getVisibility() == View.VISIBLE) {
				huati_detail_progress.setVisibility(View.GONE);
			}
		}

		if (webSocketConnection != null) {
			if (webSocketConnection.isConnected()) {
				webSocketConnection.disconnect();
			}
		}
	}

	/**
	 * Also runs on return from AlbumActivity: if a picture was chosen, a placeholder row with the
	 * local file path as thumbnail and messageempty "1" is appended, then Upload starts.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		
		if(MyApplication.mSelectedImage.size()>0){
			if (commonUtil.isNetworkAvailable() && huatiDetailAdapter != null) {
				
				Map<String, String> map= new HashMap<String, String>();
				map.put("tid","0");
				map.put("message","上传图片");
				map.put("author",username);
				map.put("authorid",uid);
				map.put("authorphoto",commonUtil.getImageUrl(uid,"middle"));
				map.put("dateline","1秒前");
				map.put("messageempty","1");
				// Only the first selected picture is used.
				map.put("attachthumburl",MyApplication.mSelectedImage.get(0).get("path").toString());
				huatiDetailAdapter.mList.add(map);
				huatiDetailAdapter.notifyDataSetChanged();
				uploadPosition=huatiDetailAdapter.mList.size()-1;
				
				huati_detail_listview.smoothScrollToPosition(huatiDetailAdapter.mList.size() + 1);
				
				if(commonUtil.isNetworkAvailable()){
					new Upload().execute();
				}
			}
		}
	}

	/**
	 * Index 1 loads the first page and creates the adapter; any other index loads the next older
	 * page and prepends it. Net becomes false when no response came back.
	 */
	class GetHuatiDetail extends AsyncTask<String, String, String> {
		private boolean Net = true;
		private int index = 0;

		public GetHuatiDetail(int index) {
			this.index = index;
		}

		@Override
		protected String doInBackground(String... args) {
			// The page counter moves in the background; a failed load steps it back, so page 2
			// becoming 3 and failing returns to 2 and the next scroll retries page 3.
			if (index == 1) {
				page = 1;
			} else {
				page = page + 1;
				loadingState = true;
			}
			mapList = new ArrayList<Map<String, String>>();

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = commonUtil.SERVER_IP + "forum.php?mod=viewthread&tid="
					+ tid + "&appflag=1&page=" + page;
			JSONObject json = jp.makeHttpRequest(url, "GET", params);

			if (json == null) {
				Net = false;
				if (page > 1) {
					page = page - 1;
				}
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					// A data object with a single key is taken as the thread being unavailable;
					// "0" then opens ErrorActivity on a first load.
					if (data.length() == 1) {
						return "0";
					} else {

						formhash = data.getString("formhash");
						nextpage = data.getString("nextpage");
						fid = data.getString("fid");
						authorid = data.getString("authorid");
						author = data.getString("author");
						dateline = data.getString("dateline");
						subject = data.getString("subject");

						JSONArray details = data.getJSONArray("details");

						// Walks details from last to first, so rows are stored in reverse of
						// server order. On page 1 index 0 is the opening post: its pid is kept and
						// it gets no row, e.g. three entries give rows from i=2 and i=1.
						for (int i = details.length() - 1; i > -1; i--) {
							if (page == 1 && i == 0) {
								pid=details.getJSONObject(i).getString("pid");
							} else {
								JSONObject c = details.getJSONObject(i);
								Map<String, String> map = new HashMap<String, String>();
								map.put("tid", c.getString("tid"));
								map.put("message", c.getString("message"));
								map.put("author", c.getString("author"));
								map.put("authorid", c.getString("authorid"));
								map.put(
										"authorphoto",
										commonUtil.getImageUrl(
												c.getString("authorid"),
												"middle"));
								map.put("dateline", c.getString("dateline"));
								map.put("message", c.getString("message"));
								map.put("messageempty",
										c.getString("messageempty"));

								JSONArray attachments = c
										.getJSONArray("attachments");
								// Only the first attachment is shown, its relative url prefixed
								// with SERVER_IP.
								if (attachments.length() > 0) {
									map.put("attachthumburl",
											commonUtil.SERVER_IP
													+ attachments
															.getJSONObject(0)
															.getString("url"));
								} else {
									map.put("attachthumburl", "");
								}

								mapList.add(map);
							}
						}
					}
				} catch (JSONException e) {
					// On a parse error the rows built so far are kept and Net stays true, so they
					// are still shown.
					e.printStackTrace();
				}

			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// The progress view is hidden whatever the outcome.
			if (huati_detail_progress.getVisibility() == View.VISIBLE) {
				huati_detail_progress.setVisibility(View.GONE);
			}

			if (Net) {
				if (index == 1) {
					// Only a first load can send the user to ErrorActivity; a null result means
					// normal data.
					if (result != null && result.equals("0")) {
						startActivity(new Intent(HuatiDetail.this,
								ErrorActivity.class));
						finish();
						overridePendingTransition(R.anim.left_to_center,
								R.anim.center_to_right);
					} else {
						huati_detail_title.setText(subject);
						huatiDetailAdapter = new HuatiDetailAdapter(
								HuatiDetail.this, mapList);
						huati_detail_listview.setAdapter(huatiDetailAdapter);
						// With the header at position 0, rows sit at 1..size, so
						// setSelection(size) jumps to the newest row; 10 rows put it at position
						// 10.
						huati_detail_listview.setSelection(mapList.size());
						
						if(nextpage.equals("0")){
							loding_more_text.setVisibility(View.GONE);
						}else{
							loding_more_text.setVisibility(View.VISIBLE);
						}
					}
				} else {
					// Older rows go to the front; with n new rows at 1..n, setSelection(n) puts
					// the newest of them at the top, just above where the user was, e.g. 8 rows
					// select position 8.
					huatiDetailAdapter.mList.addAll(0, mapList);
					huatiDetailAdapter.notifyDataSetChanged();
					huati_detail_listview.setSelection(mapList.size());
					
					if(nextpage.equals("0")){
						loding_more_text.setVisibility(View.GONE);
					}else{
						loding_more_text.setVisibility(View.VISIBLE);
					}
				}
			} else {
				commonUtil.nonet();
			}
			
			// Cleared on every outcome, failures too, so the next idle scroll at the top can
			// retry.
			loadingState = false;
		}
	}
	
	/**
	 * Loads the reply form for this thread quoting pid and stores formhash, posttime, the notice
	 * fields and the rep fields that DoPostText sends back.
	 */
	class GetTextHidden extends AsyncTask<String, String, String> {
		private boolean Net = true;
		@Override
		protected String doInBackground(String... arg0) {
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = commonUtil.SERVER_IP + "forum.php?mod=post&action=reply&fid=2&tid=" + tid+"&reppost="+pid+"&appflag=1";
			
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			if(json==null){
				Net=false;
			}else{
				try {
					JSONObject data=json.getJSONObject("data");
					formhash=data.getString("formhash");
		            posttime=data.getString("posttime");
		            noticeauthor=data.getString("noticeauthor");
		            noticetrimstr=data.getString("noticetrimstr");
		            noticeauthormsg=data.getString("noticeauthormsg");
		            reppid=data.getString("reppid");
		            reppost=data.getString("reppost");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		        
				// DoPostText runs only when the form request got a response.
				if(Net){
					if(commonUtil.isNetworkAvailable()){
						new DoPostText().execute();
					}
				}else{
					commonUtil.nonet();
				}
		    }
	}
	
	/**
	 * Uploads the first selected picture with a fixed width of "500" and stores the resulting
	 * attachment id in pictureAid.
	 */
	class Upload extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... arg0) {
			
			pictureAid = DoUploadPicture(MyApplication.mSelectedImage.get(0).get("path").toString(),
			  					                                 MyApplication.mSelectedImage.get(0).get("name").toString(),
			  					                                 "500",
			  					                                 MyApplication.mSelectedImage.get(0).get("size").toString());

			// Clearing the selection stops a later onResume from uploading the same picture again.
			MyApplication.mSelectedImage.clear();
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The chain continues with GetTextHidden and DoPostText, which sees a non-empty
			// pictureAid and posts an image reply. A failed upload stops here, as DoPostText
			// would otherwise post the last text message again.
			if (pictureAid.equals("")) {
				MyApplication.ShowToast(HuatiDetail.this, "发送失败");
			} else {
				new GetTextHidden().execute();
			}
		}
    }
	
	//上传图片
	private String  DoUploadPicture(String picpath,String picname,String picwidth,String picsize){
			
			// Two steps: a multipart POST of the file returns a server filepath, then a form POST
			// registers that path and returns an attachment id. Either step failing returns "".
			String aid="";
			String newLine = "\r\n";  
			String boundaryPrefix = "--"; 
			// Fixed boundary used in the Content-Type header and in the delimiters: "--******",
			// the disposition line, a blank line, the file bytes, CRLF, then "--******--".
			String boundary ="******";
 
		   try{
			URL url = new URL(commonUtil.SERVER_IP+"misc.php?mod=uploadios&appflag=1");
			HttpURLConnection con = (HttpURLConnection) url.openConnection(); 
			// Chunked streaming sends the body in 128 KB chunks without buffering the whole file
			// to work out a Content-Length.
			con.setChunkedStreamingMode(128 * 1024);// 128K  
			con.setDoInput(true); 
			con.setDoOutput(true); 
			con.setUseCaches(false); 

			con.setRequestMethod("POST"); 
			
			con.setRequestProperty("Connection", "Keep-Alive");      // 维持长连接
			con.setRequestProperty("Charset", "UTF-8"); 
			con.setRequestProperty("Content-Type","multipart/form-data;boundary=" + boundary); 
			//设置cookie
			List<Cookie> cookies = myCookieStore.getCookies();
			StringBuffer sb = new StringBuffer();
		   	for (int j = 0; j < cookies.size(); j++) {
		   		Cookie cookie = cookies.get(j);
		   		String cookieName = cookie.getName();
		   		String cookieValue = cookie.getValue();
	   			if (!TextUtils.isEmpty(cookieName) && !TextUtils.isEmpty(cookieValue)) {
		   			sb.append(cookieName + "=");
		   			sb.append(cookieValue + ";");
		   		}
	         }
		   	con.setRequestProperty("Cookie", sb.toString()); //发送cookie
			
			DataOutputStream dos = new DataOutputStream(con.getOutputStream()); 
			
			dos.writeBytes(boundaryPrefix + boundary + newLine);      
			// The filename is the last path segment, so "/sdcard/DCIM/x.jpg" is sent as "x.jpg".
			dos.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + picpath.substring( picpath.lastIndexOf("/") + 1) + "\"" + newLine);  
			dos.writeBytes(newLine);  

			FileInputStream fis = new FileInputStream(picpath); 
			int bytesRead;  
			byte[] buffer=new byte[8192]; 

			// Copies the file into the body in 8 KB blocks.
			while((bytesRead=fis.read(buffer)) != -1){  
				dos.write(buffer,0,bytesRead);  
			}  
			fis.close();   
			dos.writeBytes(newLine);  
			dos.writeBytes(boundaryPrefix + boundary + boundaryPrefix + newLine);
			
			dos.flush();
			// Closed before the response is read: closing it afterwards throws on some
			// HttpURLConnection implementations, and the filepath below would be lost.
			dos.close();

			InputStream is = con.getInputStream(); 
			InputStreamReader isr=new InputStreamReader(is,"utf-8");
			BufferedReader br=new BufferedReader(isr);
			// Only the first line of the response is read and parsed as JSON.
			String result = br.readLine();

			is.close();

			if(result != null){
				JSONObject json= new JSONObject(result);
				// Status "1" means the file was stored; its filepath becomes the value sent in the
				// second step.
				if(json.getString("status").equals("1")){
					aid=json.getString("filepath");
				}else{
					aid="";
				}
			}
		   }catch(Exception e) { 
			   // Any exception in the upload leaves aid empty, which ends the method at the check
			   // below.
			   e.printStackTrace(); 
		   } 
		   // Without a stored file there is nothing to register as an attachment.
		   if (aid.equals("")) {
			   return aid;
		   }
		   
		   //提交数据 
		   
		   List<NameValuePair> params = new ArrayList<NameValuePair>(); 
		   // The second step sends name, width, size and filepath; the server answers with the
		   // attachment id.
		   params.add(new BasicNameValuePair("filename",picname)); 
		   params.add(new BasicNameValuePair("width", picwidth)); 
		   params.add(new BasicNameValuePair("filesize", picsize)); 
		   params.add(new BasicNameValuePair("attachment", aid)); 
		   
		   String insertUrl = commonUtil.SERVER_IP+"misc.php?mod=swfupload&operation=upload&type=image&inajax=yes&infloat=yes&simple=2&appflag=1&uid="+uid+"&fid="+fid; 
		   JSONObject json=jp.makeHttpRequest(insertUrl, "POST", params);
		   
		   if(json==null){ 
			   aid="";
		   }else{ 
			    // aid is reset before reading, so a reply without "aid" also yields "".
			    aid="";
			    try {
			    	aid = json.get("aid").toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}
		   }
		   
		   return aid;
		}
	
    /**
     * Fetches the one reply whose pid came in a socket message and appends it; a missing response
     * or an empty newreplydata adds nothing.
     */
    class GetMessage extends AsyncTask<String, String, String> {
		private String newPid = "";
		private boolean Net = true;
		private Map<String, String> map=null;
		public GetMessage(String newPid) {
			this.newPid=newPid;
		}
		@Override
		protected String doInBackground(String... arg0) {
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = commonUtil.SERVER_IP + "forum.php?mod=misc&action=postview&tid=" + tid+"&pid="+newPid+"&appflag=1";
			
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			if(json==null){
				Net=false;
			}else{
				try {
					JSONObject data=json.getJSONObject("data");
					JSONObject c = data.getJSONObject("newreplydata");
					// An empty newreplydata leaves map null, so onPostExecute appends nothing.
					if(c.length()>0){
						map = new HashMap<String, String>();
						map.put("tid", c.getString("tid"));
						map.put("message", c.getString("message"));
						map.put("author", c.getString("author"));
						map.put("authorid", c.getString("authorid"));
						map.put("authorphoto",commonUtil.getImageUrl(c.getString("authorid"),"middle"));
						map.put("dateline", c.getString("dateline"));
						map.put("message", c.getString("message"));
						map.put("messageempty", c.getString("messageempty"));
						
						JSONArray attachments = c.getJSONArray("attachments");
						if (attachments.length() > 0) {
							map.put("attachthumburl",commonUtil.SERVER_IP+ attachments.getJSONObject(0).getString("url"));
						} else {
							map.put("attachthumburl", "");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		        
				if(Net){
					if(map!=null){
						huatiDetailAdapter.mList.add(map);
						huatiDetailAdapter.notifyDataSetChanged();
						huati_detail_listview.smoothScrollToPosition(huatiDetailAdapter.mList.size());
					}
				}
		    }
	}
	
    /**
     * Posts a reply with the form fields from GetTextHidden plus uid and username, in picture mode
     * when pictureAid is set. On success "1" it keeps the new tid, pid and first attachment URL
     * for the UI thread.
     */
    class DoPostText extends AsyncTask<String, String, String> {
		private boolean Net = true;
		private String returnTid="",returnPid="",returnAtta="";
		@SuppressWarnings("static-access")
		@Override
		protected String doInBackground(String... args) {

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("formhash", formhash));
			 params.add(new BasicNameValuePair("posttime", posttime));
			 params.add(new BasicNameValuePair("noticeauthor", noticeauthor));
			 params.add(new BasicNameValuePair("noticetrimstr", noticetrimstr));
			 params.add(new BasicNameValuePair("noticeauthormsg", noticeauthormsg));
			 params.add(new BasicNameValuePair("reppid", reppid));
			 params.add(new BasicNameValuePair("reppost", reppost));
	            
			params.add(new BasicNameValuePair("uid", uid));
			params.add(new BasicNameValuePair("username", username));
			
			if(!pictureAid.equals("")){
				params.add(new BasicNameValuePair("attachnew_app", pictureAid));
				params.add(new BasicNameValuePair("message", "上传图片"));
				params.add(new BasicNameValuePair("messageempty", "1"));
				
				// Cleared in the background so the next post goes out as text.
				pictureAid="";
			}else{
				params.add(new BasicNameValuePair("attachnew_app", ""));
				params.add(new BasicNameValuePair("message", postMessage));
				params.add(new BasicNameValuePair("messageempty", "0"));
			}
			

			String url = commonUtil.SERVER_IP + "forum.php?mod=post&action=reply&fid=2"+ "&tid=" + tid +"&replysubmit=yes&appflag=1&uid="+uid;
			JSONObject json = jp.makeHttpRequest(url, "POST",params);
			if (json == null) {
				Net = false;
			} else {

				try {
					JSONObject data=json.getJSONObject("data");
					
					if (data.getString("success").equals("1")) {
						
						returnTid = data.getString("tid");
						returnPid = data.getString("pid");
						
						JSONObject newreplydata=data.getJSONObject("newreplydata");
						JSONArray listArray = newreplydata.getJSONArray("attachments");
						if (listArray.length() > 0) {
							returnAtta=commonUtil.SERVER_IP + listArray.getJSONObject(0).getString("url");
						} 
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
		        if (Net) {
					// An empty returnPid means the server did not confirm the post (success not
					// "1" or a parse error), which shows the failure toast.
					if(!returnPid.equals("")){
						huati_detail_edit.setText("");

						// Announces the new pid to other clients on this thread; a disconnected
						// socket is reconnected first and the send goes through sendHander 100 ms
						// later.
						if (webSocketConnection != null && !webSocketConnection.isConnected()) {
							webSocketConnection.reconnect();
							Message msg = Message.obtain();
							msg.obj = returnPid;
							sendHander.sendMessageDelayed(msg, 100);
						} else {
							webSocketConnection.sendTextMessage("##MPAPP##|post|" + tid+ "|" + returnPid);
						}
						
						if(HuatiDetail.this!=null){
							// Patches the last row, the placeholder appended when this send began,
							// replacing tid "0" with the real tid and the local thumbnail with the
							// server URL, or "" for text.
							huatiDetailAdapter.mList.get(huatiDetailAdapter.mList.size()-1)
							.put("tid",returnTid);
							huatiDetailAdapter.mList.get(huatiDetailAdapter.mList.size()-1)
							.put("attachthumburl",returnAtta);
							huatiDetailAdapter.notifyDataSetChanged();
						}
						
					}else{
						MyApplication.ShowToast(HuatiDetail.this, "发送失败");
					}
		        } else {
		        	commonUtil.nonet();
		        }
		}
	}

	/**
	 * Ends the analytics session that onResume started.
	 */
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
