package com.mp.zaipang.card;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.mp.zaipang.TestSupport;

import stubserver.State;
import stubserver.StubServer;

/** Test-side records of the card tests: a user and a card of their own on the stub server, so tests do not share state. */
public class CardUsers {

	/** Adds a user with a new uid and phone (password 111111) and logs him in as Login does. */
	public static Map<String, String> newUser() throws Exception {
		TestSupport.startServer();
		State st = StubServer.state();
		Map<String, String> user;
		synchronized (st) {
			String uid = st.nextId("uid", "users");
			user = st.add("users", "uid", uid, "username", "卡测试" + uid, "phone", String.format("137%08d", Long.parseLong(uid)), "password", "111111");
		}
		TestSupport.login(user.get("phone"), "111111");
		return user;
	}

	/** Adds a card with a new number and the user's phone, bound to him or not. */
	public static Map<String, String> newCard(Map<String, String> user, boolean bound) {
		State st = StubServer.state();
		synchronized (st) {
			return st.add("cards", "card_no", st.nextId("card_no", "cards"), "real_name", user.get("username"), "mobile", user.get("phone"),
					"total_amt", "320.00", "bank_amt", "50.00", "r_amt", "250.00", "r_bonus", "70.00", "CardTypeID", "2", "CardTypeName", "普通卡",
					"tradepwd", "123456", "uid", bound ? user.get("uid") : "");
		}
	}

	/** Sets the cardstatus preference as Login and My store it. */
	public static void setCardStatus(String status) {
		RuntimeEnvironment.getApplication().getSharedPreferences("cardstatus", Context.MODE_PRIVATE).edit().putString("status", status).commit();
	}

	public static String cardStatus() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("cardstatus", Context.MODE_PRIVATE).getString("status", "0");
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
}
