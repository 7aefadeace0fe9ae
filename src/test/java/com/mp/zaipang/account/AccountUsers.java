package com.mp.zaipang.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.TextView;

import com.mp.zaipang.TestSupport;

import stubserver.State;
import stubserver.StubServer;

/** Test-side records of the account tests: users of their own on the stub server, so tests do not share state. */
public class AccountUsers {

	/** Adds a user with a new uid, a new phone (136…) and that password; not logged in. */
	public static Map<String, String> newUser(String password) {
		TestSupport.startServer();
		State st = StubServer.state();
		synchronized (st) {
			String uid = st.nextId("uid", "users");
			return st.add("users", "uid", uid, "username", "账户" + uid, "phone", String.format("136%08d", Long.parseLong(uid)),
					"password", password, "realname", "", "mobile", "", "company", "", "field1", "", "gender", "0",
					"birthyear", "0", "birthmonth", "0", "birthday", "0");
		}
	}

	/** Adds a user and logs him in as Login does. */
	public static Map<String, String> loggedIn() throws Exception {
		Map<String, String> user = newUser("111111");
		TestSupport.login(user.get("phone"), "111111");
		return user;
	}

	private static int phones = 0;

	/** A phone (135…) that no user has. */
	public static String freePhone() {
		TestSupport.startServer();
		String phone;
		do {
			phone = String.format("135%08d", ++phones);
		} while (StubServer.state().find("users", "phone", phone) != null);
		return phone;
	}

	/** The screen that the activity started next, asserting its class. */
	public static Intent next(Activity from, Class<?> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent == null ? null : intent.getComponent().getClassName());
		return intent;
	}

	/** Clicks and waits for a toast with that text. */
	public static void clickForToast(Activity a, int id, String toast) {
		ShadowToast.reset();
		a.findViewById(id).performClick();
		TestSupport.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()), "toast " + toast);
	}

	/**
	 * Waits until the AsyncTasks that the screen has started so far have ended: AsyncTask runs them one
	 * after the other, so an empty task started now finishes after them.
	 */
	public static void afterTasks() {
		final boolean[] done = { false };
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				done[0] = true;
			}
		}.execute();
		TestSupport.waitFor(() -> done[0], "the screen's tasks");
	}

	public static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
