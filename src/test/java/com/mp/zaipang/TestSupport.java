package com.mp.zaipang;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.mp.zaipang.utils.CommonUtil;
import com.mp.zaipang.utils.JSONParser;

import stubserver.StubServer;

public class TestSupport {

	/** Starts the stub server (once per JVM) and points the app at it. */
	public static void startServer() {
		StubServer.start();
		CommonUtil.SERVER_IP = StubServer.HOST + "/";
	}

	/** Logs a seeded user in as Login does: the session cookie in the app's store, userinfo saved. */
	public static void login(String phone, String password) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		String url = CommonUtil.SERVER_IP + "member.php?mod=logging&action=login&appflag=1";
		JSONObject form = new JSONParser(app).makeHttpRequest(url, "GET", new ArrayList<NameValuePair>()).getJSONObject("data");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("formhash", form.getString("formhash")));
		params.add(new BasicNameValuePair("loginfield", "username"));
		params.add(new BasicNameValuePair("username", phone));
		params.add(new BasicNameValuePair("password", password));
		JSONObject data = new JSONParser(app).makeHttpRequest(url + "&mobile=0&regandlgn=regandlgn", "POST", params).getJSONObject("data");
		app.getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit().putString("uid", data.getString("uid"))
				.putString("username", data.getString("username")).putString("phone", phone).commit();
	}

	/** Starts the screen that an intent names, as the system would. */
	public static Activity start(Intent intent) throws ClassNotFoundException {
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
	}

	/** Runs the main looper (its clock 50 ms a step, so delayed posts come due) until the condition holds; fails after about 15 s. */
	public static void waitFor(BooleanSupplier condition, String what) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
