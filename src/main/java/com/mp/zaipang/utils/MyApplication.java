/*
 * An Application subclass holding app-wide static state (cart, selected images, the post id from a
 * push, and version info) plus one PersistentCookieStore created in onCreate. onCreate also reads
 * the version code and name from the package manager, and JSONParser reaches the cookie store
 * through getCookies.
 */
package com.mp.zaipang.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.widget.Toast;

public class MyApplication extends Application {
	// 购物车（跨店铺）
	public static List<Map<String, String>> shopList = new ArrayList<Map<String, String>>();
	// 相册中选中的图片（path、name、size）
	public static List<Map<String, Object>> mSelectedImage = new ArrayList<Map<String, Object>>();
	// 推送打开的帖子id
	public static String PushTid = "";
	public static int localVersion = 0;
	public static String localVersionName = "";

	private PersistentCookieStore cookieStore;

	@Override
	public void onCreate() {
		super.onCreate();
		// Created when the process starts, before any request; getCookies returns null until this
		// runs.
		cookieStore = new PersistentCookieStore(this);
		try {
			// If the lookup fails, the version fields keep 0 and "".
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			localVersion = info.versionCode;
			localVersionName = info.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 全应用共用的cookie
	 */
	public PersistentCookieStore getCookies() {
		return cookieStore;
	}

	/**
	 * Shows a short toast.
	 */
	public static void ShowToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
