/*
 * Runs the user's profile screen, switching between logged-in and logged-out views by the "uid"
 * and "username" kept in the "userinfo" preferences, and sending each tap to the matching screen.
 * At creation a background task fetches the card status and saves it under "cardstatus", where the
 * card and bill taps later read it. Changing the avatar is a chain: the album screen is opened
 * with an empty MyApplication.mSelectedImage, onResume copies the first pick into tempFile and
 * starts the system crop, and onActivityResult decodes the crop, shows it and starts DoUpload.
 * DoUpload posts tempFile as multipart with the stored cookies, and its onPostExecute deletes
 * tempFile, so tempFile must be set in onResume before cropImg and DoUpload read it.
 */
package com.mp.zaipang.user;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.zaipang.R;
import com.mp.zaipang.Welcome;
import com.mp.zaipang.imageloader.ImageLoader;
import com.mp.zaipang.uploadimage.AlbumActivity;
import com.mp.zaipang.utils.CommonUtil;
import com.mp.zaipang.utils.JSONParser;
import com.mp.zaipang.utils.MyApplication;
import com.mp.zaipang.utils.PersistentCookieStore;
import com.mp.zaipang.utils.UploadImageUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.cookie.Cookie;
import org.json.JSONException;
import org.json.JSONObject;

public class My extends Activity {

	/**
	 * Request code for the crop screen; onActivityResult handles the crop result only under this
	 * code.
	 */
	private static final int RESULT_CAMERA_CROP_PATH_RESULT = 303;

	private LinearLayout my_user_layout, my_nologin_layout, my_card;

	// 用户头像
	private ImageView my_photo;

	// 用户名
	private TextView my_name, my_login, my_register;

	// 设置
	private RelativeLayout my_set;

	private RelativeLayout my_order, my_bill, my_coupon, my_huati, my_follow;

	// 临时上传文件
	private File tempFile;

	// 提交的uid
	private String uid = "";
	// 提交的username
	private String username = "";
	// 余额
	private String currentbalance = "";
	// 是否有宅扑卡
	private String cardstatus = "";

	// 处理类
	private JSONParser jp;
	// 公共类
	private CommonUtil commonUtil;
	// ImageLoader
	private ImageLoader imageLoader;
	// 上传图片类
	private UploadImageUtils uiu;
	// 全局变量
	private MyApplication myApplication;
	// Cookie
	private PersistentCookieStore myCookieStore;

	// 最后拍摄的图片
	private Bitmap lastPhoto;

	// 头像的大中小图
	private TextView mud_big;

	private TextView mud_change;

	private TextView mud_cancel;

	// 用户头像的大中小图
	private AlertDialog aDialog;

	/**
	 * Order matters: the views and uid are set in initAttr before GetMyCard starts, and GetMyCard
	 * only writes preferences, so it never touches a view.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my);
		PushAgent.getInstance(this).onAppStart();
		// 初始化变量
		initAttr();
		// 获取我的宅扑卡信息
		new GetMyCard().execute();
	}

	/**
	 * Must run before initUserinfo, which reads uid and the views bound here.
	 */
	private void initAttr() {
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		myApplication = (MyApplication) this.getApplication();
		myCookieStore = myApplication.getCookies();
		uiu = new UploadImageUtils();
		imageLoader = ImageLoader.getInstance();

		// 获取用户头像Uid
		SharedPreferences sp = getSharedPreferences("userinfo", MODE_PRIVATE);
		// An empty uid stands for "not logged in" in both initUserinfo and onResume.
		uid = sp.getString("uid", "");
		username = sp.getString("username", "");

		// 登录
		my_user_layout = (LinearLayout) findViewById(R.id.my_user_layout);
		my_photo = (ImageView) findViewById(R.id.my_photo);
		my_name = (TextView) findViewById(R.id.my_name);
		my_set = (RelativeLayout) findViewById(R.id.my_set);
		// 未登录
		my_login = (TextView) findViewById(R.id.my_login);
		my_register = (TextView) findViewById(R.id.my_register);
		my_card = (LinearLayout) findViewById(R.id.my_card);
		my_nologin_layout = (LinearLayout) findViewById(R.id.my_nologin_layout);

		// 初始化用户启动
		my_order = (RelativeLayout) findViewById(R.id.my_order);
		my_bill = (RelativeLayout) findViewById(R.id.my_bill);
		my_coupon = (RelativeLayout) findViewById(R.id.my_coupon);
		my_huati = (RelativeLayout) findViewById(R.id.my_huati);
		my_follow = (RelativeLayout) findViewById(R.id.my_follow);

		// 注册点击事件
		my_user_layout.setOnClickListener(new DoClickListener());
		// Each view gets its own DoClickListener, but they all dispatch on the view id, so one
		// instance per view behaves the same as a shared one.
		my_set.setOnClickListener(new DoClickListener());
		my_login.setOnClickListener(new DoClickListener());
		my_register.setOnClickListener(new DoClickListener());
		my_huati.setOnClickListener(new DoClickListener());
		my_follow.setOnClickListener(new DoClickListener());
		my_order.setOnClickListener(new DoClickListener());
		my_bill.setOnClickListener(new DoClickListener());
		my_coupon.setOnClickListener(new DoClickListener());
		my_card.setOnClickListener(new DoClickListener());

		// 初始化用户信息
		initUserinfo();
	}

	/**
	 * Shows the small default avatar and the login/register block when uid is empty; otherwise
	 * loads the "middle" avatar for uid and shows the name.
	 */
	private void initUserinfo() {
		// 如果没有登录
		if (uid.equals("")) {
			my_photo.setImageResource(R.drawable.noavatar_small);
			my_name.setVisibility(View.GONE);
			my_nologin_layout.setVisibility(View.VISIBLE);
		} else {
			// 加载用户头像
			imageLoader.loadImage(commonUtil.getImageUrl(uid, "middle"), my_photo, true);
			my_name.setVisibility(View.VISIBLE);
			my_name.setText(username);
			my_nologin_layout.setVisibility(View.GONE);
		}
	}

	/**
	 * Inflates the dialog and looks up its three text views only on the first call, then reuses
	 * them. The click listeners are set again on every call, replacing the earlier ones, and they
	 * all close aDialog.
	 */
	private void showUserDialog() {
		if (aDialog == null) {
			View view = LayoutInflater.from(this).inflate(R.layout.my_user_dialog, null);
			mud_big = (TextView) view.findViewById(R.id.mud_big);
			mud_change = (TextView) view.findViewById(R.id.mud_change);
			mud_cancel = (TextView) view.findViewById(R.id.mud_cancel);

			aDialog = commonUtil.createAlertDialog(view, false);
		} else {
			aDialog.show();
		}

		mud_big.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				aDialog.dismiss();
			}
		});
		mud_change.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A new empty list is set before the album opens, so when this screen resumes,
				// onResume treats a non-empty list as a freshly picked photo.
				MyApplication.mSelectedImage = new ArrayList<>();
				startActivity(new Intent(My.this, AlbumActivity.class));
				aDialog.dismiss();
			}
		});
		mud_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				aDialog.dismiss();
			}
		});
	}

	class DoClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// 如果不是登录状态
			case R.id.my_user_layout:// 修改会员t资料
				startActivity(new Intent(My.this, MyInfo.class));
				break;
			case R.id.my_login:// 登录
				Intent loginI = new Intent(My.this, Login.class);
				startActivity(loginI);
				break;
			case R.id.my_register: // 注册
				Intent registerI = new Intent(My.this, RegisterOne.class);
				startActivity(registerI);
				break;
			case R.id.my_card: // 我的宅扑卡
				// 通过本地保存的 cardstatus 判断是否有卡
				SharedPreferences cards = getSharedPreferences("cardstatus", MODE_PRIVATE);
				// "0" is the default when GetMyCard has stored nothing yet or failed; only "1"
				// opens the card screen.
				String status = cards.getString("status", "0");
				if (status.equals("1")) {// 有卡
					startActivity(new Intent(My.this, MyCard.class));
				} else {
					startActivity(new Intent(My.this, MyCardNo.class));
				}

				break;
			case R.id.my_order:// 我的订单
				startActivity(new Intent(My.this, MyOrder.class));
				break;
			case R.id.my_bill:// 我的账单
				// Same status check as the card tap, but a holder goes to the bill center; any
				// other value goes to the no-card screen.
				SharedPreferences cardstatus = getSharedPreferences("cardstatus", MODE_PRIVATE);
				String status_temp = cardstatus.getString("status", "0");
				if (status_temp.equals("1")) {
					startActivity(new Intent(My.this, MyCardBillCenter.class));
				} else {
					startActivity(new Intent(My.this, MyCardNo.class));
				}
				break;
			case R.id.my_coupon:// 我的宅扑券
				startActivity(new Intent(My.this, MyCoupon.class));
				break;
			case R.id.my_huati:// 我的话题
				startActivity(new Intent(My.this, MyHuati.class));
				break;
			case R.id.my_follow:// 我的关注
				startActivity(new Intent(My.this, MyFollowed.class));
				break;
			case R.id.my_set:// 设置
				Intent setI = new Intent(My.this, Set.class);
				// Request code 333; onActivityResult tests resultCode 333, whatever the request
				// code, to log out.
				startActivityForResult(setI, 333);
				break;

			default:
				break;
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		SharedPreferences sp = getSharedPreferences("userinfo", MODE_PRIVATE);

		// A non-empty selection means the user is coming back from the album; only the first
		// entry's "path" is used.
		if (MyApplication.mSelectedImage != null && MyApplication.mSelectedImage.size() > 0) {
			// 临时文件
			tempFile = uiu.getTempFile();
			// 目标图片
			File myFile = new File(MyApplication.mSelectedImage.get(0).get("path").toString());
			// 和拍摄的一样，先将原图片拷贝到一个临时文件
			try {
				// If the copy fails, the trace is printed and the crop still starts on whatever
				// tempFile holds.
				copyFile(myFile, tempFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// 进入裁切页面
			cropImg(Uri.fromFile(tempFile));
			// Cleared so the next resume does not start the crop again for the same pick.
			MyApplication.mSelectedImage = new ArrayList<>();
		} else {
			// Without a pick, the header is redrawn only when the stored uid differs from the one
			// shown, for example after a login or logout made on another screen.
			if (!uid.equals(sp.getString("uid", ""))) {// 登录类型改变了
				uid = sp.getString("uid", "");
				username = sp.getString("username", "");
				initUserinfo();
			}
		}
	}

	/**
	 * Copies in 5 KB chunks; the source file is left unchanged, so the crop works on a copy.
	 */
	private void copyFile(File sourceFile, File targetFile) throws IOException {
		// 新建文件输入流并对它进行缓冲
		FileInputStream input = new FileInputStream(sourceFile);
		BufferedInputStream inBuff = new BufferedInputStream(input);

		// 新建文件输出流并对它进行缓冲
		FileOutputStream output = new FileOutputStream(targetFile);
		BufferedOutputStream outBuff = new BufferedOutputStream(output);

		// 缓冲数组
		byte[] b = new byte[1024 * 5];
		int len;
		// read returns -1 at end of file; a short read writes only its len bytes, so the copy has
		// exactly the source length.
		while ((len = inBuff.read(b)) != -1) {
			outBuff.write(b, 0, len);
		}
		// 刷新此缓冲的输出流
		outBuff.flush();

		// 关闭流
		inBuff.close();
		outBuff.close();
		output.close();
		input.close();
	}

	// 裁切图片方法实现
	public void cropImg(Uri uri) {
		// 进入裁切页面
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// A 1:1 aspect ratio with a 700x700 output gives a square avatar.
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 700);
		intent.putExtra("outputY", 700);
		// With return-data false the crop writes its result to the EXTRA_OUTPUT file, which is the
		// same tempFile, so onActivityResult decodes it from disk rather than from the intent.
		intent.putExtra("return-data", false);

		// 目标文件
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		startActivityForResult(intent, RESULT_CAMERA_CROP_PATH_RESULT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Checked before RESULT_OK: 333 is the code the settings screen returns to log out, which
		// opens Welcome and closes this screen.
		if (resultCode == 333) {

			// 退出登录，回到Welcome
			Intent intent = new Intent(My.this, Welcome.class);
			startActivity(intent);
			finish();
		} else if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case RESULT_CAMERA_CROP_PATH_RESULT:
				// With no result intent or with extras present, the cropped image is read back from
				// tempFile. Otherwise it is loaded from the URI returned in data.
				if (data == null || data.getExtras() != null) {
					// Decodes the cropped file at full size before uiu scales it with factor 2.
					Bitmap bitmap = BitmapFactory.decodeFile(tempFile.getAbsolutePath(), null);
					if (bitmap != null) {
						// 设置成系统默认最合适的大小
						lastPhoto = uiu.setScaleBitmap(bitmap, 2);
					}
				} else if (data.getData() != null) {
					try {
						// 获取最后拍摄的图片临时文件
						lastPhoto = MediaStore.Images.Media.getBitmap(this.getContentResolver(), data.getData());

					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// The preview and the upload happen only while the network is available; otherwise
				// the new photo is neither shown nor sent.
				if (lastPhoto != null) {
					if (commonUtil.isNetworkAvailable()) {
						my_photo.setImageBitmap(lastPhoto);
						// 提交图片
						new DoUpload().execute();
					}

				}

				break;
			default:
				break;
			}
		}
	}

	/** 上传照片线程 **/
	class DoUpload extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... args) {
			HttpURLConnection httpURLConnection;
			// Path of the cropped image written by the crop screen; its file name is sent as the
			// multipart filename.
			String FileUrl = tempFile.getAbsolutePath();

			try {
				String end = "\r\n";
				String twoHyphens = "--";
				// Boundary written both in the Content-Type header and around the single file part
				// in the body.
				String boundary = "******";
				URL url = new URL(CommonUtil.SERVER_IP + "forum.php?mod=uploadphoto_ios");

				httpURLConnection = (HttpURLConnection) url.openConnection();
				// 设置每次传输的流大小，可以有效防止手机因为内存不足崩溃
				// 此方法用于在预先不知道内容长度时启用没有进行内部缓冲的 HTTP 请求正文的流。
				httpURLConnection.setChunkedStreamingMode(128 * 1024);

				// 因为这个HttpURLConnection对象除了上传文件还需要接收服务器的返回信息，
				// 因此，我们需要将setDoInput（）方法的参数设置为true（默认情况下是true）；
				httpURLConnection.setDoInput(true);
				// 使用 URL 连接进行输出
				httpURLConnection.setDoOutput(true);
				// 忽略缓存
				httpURLConnection.setUseCaches(false);
				// 设置请求用的方法
				httpURLConnection.setRequestMethod("POST");
				// 设置Header
				httpURLConnection.setRequestProperty("Connection", "Keep-Alive"); // 维持长连接
				httpURLConnection.setRequestProperty("Charset", "UTF-8");
				httpURLConnection.setRequestProperty("Content-Type", "multipart/form-data;" + "boundary=" + boundary);

				// 写cookie到头部
				List<Cookie> cookies = myCookieStore.getCookies();
				StringBuffer sb = new StringBuffer();
				// Joins the stored cookies as "name=value;" and skips any with an empty name or
				// value; for example a=1 and b=2 give "a=1;b=2;".
				for (int i = 0; i < cookies.size(); i++) {
					Cookie cookie = cookies.get(i);
					String cookieName = cookie.getName();
					String cookieValue = cookie.getValue();
					if (!TextUtils.isEmpty(cookieName) && !TextUtils.isEmpty(cookieValue)) {
						sb.append(cookieName + "=");
						sb.append(cookieValue + ";");
					}
				}
				// 写到请求的header中
				httpURLConnection.setRequestProperty("Cookie", sb.toString());

				/* 建立输出流，也就接着把头部写出去 */
				DataOutputStream dos = new DataOutputStream(httpURLConnection.getOutputStream());
				// Body layout: "--" plus boundary, a Content-Disposition line naming field "file"
				// with the text after the last "/", a blank line, the file bytes, CRLF, and the
				// closing boundary ending in "--".
				dos.writeBytes(twoHyphens + boundary + end);
				dos.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\""
						+ FileUrl.substring(FileUrl.lastIndexOf("/") + 1) + "\"" + end);
				dos.writeBytes(end);

				/* 取得文件的FileInputStream */
				FileInputStream fis = new FileInputStream(FileUrl);

				/* 设置每次写入8192bytes */
				int bufferSize = 8192;
				byte[] buffer = new byte[bufferSize];
				int length = 0;

				/* 从文件读取数据到缓冲区 */
				while ((length = fis.read(buffer)) != -1) {
					/* 将资料写入DataOutputStream中 */
					dos.write(buffer, 0, length);
				}
				// The file stream is closed before the closing boundary is written.
				fis.close();

				dos.writeBytes(end);
				dos.writeBytes(twoHyphens + boundary + twoHyphens + end);
				dos.flush();

				// 读取返回结果
				InputStream is = httpURLConnection.getInputStream();
				InputStreamReader isr = new InputStreamReader(is, "utf-8");
				BufferedReader br = new BufferedReader(isr);
				// Only the first response line is read: the upload succeeded when its data.status
				// is "1".
				String result = br.readLine();

				dos.close();
				is.close();
				// Returns data.status from the reply; any failure on the way (connection, I/O,
				// JSON, or a null first line) is caught and gives null.
				return new JSONObject(result).getJSONObject("data").getString("status");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Removes the temp file, plus the disk cache file named by the md5 of the "middle"
			// avatar URL, so a later load of that URL does not find the old cached image. A failed
			// upload puts the server's avatar back in place of the new one instead.
			tempFile.delete();
			// A null result from a failed request counts as a failure as well.
			if (!"1".equals(result)) {
				MyApplication.ShowToast(My.this, "头像上传失败");
				imageLoader.loadImage(commonUtil.getImageUrl(uid, "middle"), my_photo, true);
				return;
			}
			// 清空第一次加载
			File file = imageLoader.getDiskCacheDir(My.this,
					imageLoader.md5(commonUtil.getImageUrl(uid, "middle")));
			// The cache file exists only if that URL was cached before; deleting it makes the next
			// load of the avatar fetch it again.
			if (file.exists()) {
				file.delete();
			}
		}
	}

	/**
	 * 获取宅扑卡详细信息
	 * **/
	class GetMyCard extends AsyncTask<String, String, String> {
		private boolean Net = true;

		@Override
		protected String doInBackground(String... params) {

			// Building Parameters
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// 获取json数据
			String url = CommonUtil.SERVER_IP + "member.php?mod=cardstatus&appflag=1";

			// No parameters are sent; the cardstatus query is in the URL itself.
			JSONObject json = jp.makeHttpRequest(url, "GET", nameValuePairs);
			if (json == null) {
				Net = false;
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					// Kept in the field as well as in preferences; a reply without data or
					// cardstatus throws and leaves the stored status unchanged.
					cardstatus = data.getString("cardstatus");

					// 保存到本地
					SharedPreferences mSharedPreferences = getSharedPreferences("cardstatus", MODE_PRIVATE);
					SharedPreferences.Editor editor = mSharedPreferences.edit();
					editor.putString("status", cardstatus);
					// Written on the background thread; until it completes, the card and bill taps
					// read the default "0".
					editor.commit();

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with MobclickAgent.onResume in onResume for session tracking.
		MobclickAgent.onPause(this);
	}

}
