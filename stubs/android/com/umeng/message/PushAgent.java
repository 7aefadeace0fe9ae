// Stand-in for the Umeng push SDK: records calls; no device registers anywhere and no push arrives.
package com.umeng.message;

import android.content.Context;

public class PushAgent {

	private static PushAgent instance;

	public boolean enabled = false;
	public boolean pushCheck = false;
	public int appStarts = 0;

	public static synchronized PushAgent getInstance(Context context) {
		if (instance == null) {
			instance = new PushAgent();
		}
		return instance;
	}

	public void onAppStart() {
		appStarts++;
	}

	public void enable() {
		enabled = true;
	}

	public void setPushCheck(boolean pushCheck) {
		this.pushCheck = pushCheck;
	}
}
