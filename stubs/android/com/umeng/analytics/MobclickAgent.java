// Stand-in for the Umeng analytics SDK: records calls; no data leaves the device.
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class MobclickAgent {

	/** Each call as "method ScreenName", in order. */
	public static final List<String> calls = new ArrayList<String>();

	public static void onResume(Context context) {
		calls.add("onResume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		calls.add("onPause " + context.getClass().getSimpleName());
	}

	public static void updateOnlineConfig(Context context) {
		calls.add("updateOnlineConfig " + context.getClass().getSimpleName());
	}
}
