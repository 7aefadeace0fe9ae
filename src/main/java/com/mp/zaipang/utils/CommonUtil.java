/*
 * Holds server settings in static fields shared across the process, and wraps a Context to give
 * network checks, toasts, dialogs, avatar URLs, opening the image viewer, unit conversion and
 * showing the keyboard. Instance methods all work through the stored context, while the static
 * helpers take their own context or view. getImageUrl builds on SERVER_IP, so it gives a full
 * address only after that field has been set.
 */
package com.mp.zaipang.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.mp.zaipang.ImagePagerActivity;
import com.mp.zaipang.R;

/**
 * 公共工具类：服务器地址、网络判断、对话框等
 */
public class CommonUtil {
	// 服务器地址（以"/"结尾），由MainActivity从appconfig取得后设置
	public static String SERVER_IP = "";
	public static String SERVER_VERSION = "";
	public static String SERVER_APK = "";
	public static String SHARE_IMAGE = "";
	public static String SHARE_URL = "";

	private Context context;

	// 只保存Context：MainActivity在字段初始化时就构造本类，那时还不能取系统服务
	public CommonUtil(Context context) {
		this.context = context;
	}

	/**
	 * 判断网络是否可用（不提示）
	 */
	public boolean isNetworkAvailable() {
		// The service is looked up on each call, because the constructor stores only the context.
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A null NetworkInfo means there is no active network at all.
		return info != null && info.isConnected();
	}

	/**
	 * 无网络提示
	 */
	public void nonet() {
		MyApplication.ShowToast(context, "网络不可用，请检查网络设置");
	}

	/**
	 * 显示一个包含content的对话框并返回
	 * centered为true：居中的小对话框；false：底部全宽
	 */
	public AlertDialog createAlertDialog(View content, boolean centered) {
		// The window is changed only after show(). When not centered, it is pinned to the bottom
		// and stretched to full width, with its height wrapping the content.
		AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.setView(content, 0, 0, 0, 0);
		dialog.show();
		if (!centered) {
			Window window = dialog.getWindow();
			window.setGravity(Gravity.BOTTOM);
			window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.WRAP_CONTENT);
		}
		return dialog;
	}

	/**
	 * 创建加载对话框（未显示）
	 */
	public Dialog createDialog() {
		// The caller decides when to show and dismiss the returned dialog.
		Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.progress_dialog);
		return dialog;
	}

	/**
	 * 头像地址
	 */
	public String getImageUrl(String uid, String size) {
		// SERVER_IP is concatenated directly, which relies on its trailing "/". uid and size are
		// appended as given, without URL encoding.
		return SERVER_IP + "uc_server/avatar.php?uid=" + uid + "&size=" + size;
	}

	/**
	 * 打开图片浏览
	 */
	public void imageBrower(int index, String[] urls) {
		// The start index and the URL array go under the keys "image_index" and "image_urls".
		Intent intent = new Intent(context, ImagePagerActivity.class);
		intent.putExtra("image_index", index);
		intent.putExtra("image_urls", urls);
		context.startActivity(intent);
	}

	/**
	 * dp转px
	 */
	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds positive results to the nearest pixel: 15dp at
		// density 1.5 gives 22.5 + 0.5, which is 23.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 弹出软键盘
	 */
	public static void showSoftKeyBoard(EditText editText) {
		// The field is made focusable and focused before the input method is asked to show,
		// because showSoftInput acts on the view that has focus.
		editText.setFocusable(true);
		editText.setFocusableInTouchMode(true);
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) editText.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}
}
