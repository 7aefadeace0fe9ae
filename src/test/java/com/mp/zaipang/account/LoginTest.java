/*
 * Drives the Login activity against the stub server. The successful login checks that the user's
 * uid, name and phone land in the "userinfo" preferences, that IndexMain opens, and then polls for
 * the card status and for a push token of type "2" stored on the server. The refusal test walks
 * through the empty-field checks and a wrong password, and expects no new activity and no saved
 * uid.
 */
package com.mp.zaipang.account;

import static com.mp.zaipang.TestSupport.clickForToast;
import static com.mp.zaipang.TestSupport.next;
import static com.mp.zaipang.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.mp.zaipang.IndexMain;
import com.mp.zaipang.R;
import com.mp.zaipang.TestSupport;
import com.mp.zaipang.user.Login;
import com.umeng.message.UmengRegistrar;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * Opens the app's private preference store by name, the same store that the login writes into.
	 */
	private SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	@Test
	public void loginSavesTheUserAndCardStatusPostsThePushTokenAndOpensIndexMain() throws Exception {
		Map<String, String> user = TestSupport.newUser();
		// Gives the user a card, so that the status polled for below can come back as "1".
		TestSupport.newCard(user, true);
		Activity login = Robolectric.buildActivity(Login.class).setup().get();
		type(login, R.id.login_phone, user.get("phone"));
		// "111111" is the password that newUser gives every new user.
		type(login, R.id.login_pass, "111111");
		clickForToast(login, R.id.login_submit, "登录成功");

		next(login, IndexMain.class);
		SharedPreferences info = prefs("userinfo");
		// The three saved fields are joined with "|" into one string so that a single assertion
		// compares them all.
		assertEquals(user.get("uid") + "|" + user.get("username") + "|" + user.get("phone"),
				info.getString("uid", "") + "|" + info.getString("username", "") + "|" + info.getString("phone", ""));
		// The card status arrives after login asynchronously, so it is polled for.
		TestSupport.waitFor(() -> TestSupport.cardStatus().equals("1"), "the card status");
		String token = UmengRegistrar.getRegistrationId(login);
		// The token must be stored for this uid with type "2"; the wait polls the server's
		// pushtokens table until such a row appears.
		TestSupport.waitFor(() -> StubServer.state().find("pushtokens", "uid", user.get("uid"), "token", token, "type", "2") != null, "the push token");
	}

	@Test
	public void loginChecksTheFieldsAndRefusesAWrongPassword() {
		Map<String, String> user = TestSupport.newUser();
		Activity login = Robolectric.buildActivity(Login.class).setup().get();
		// Fields are checked in order: phone first, then password, each refusal with its own
		// toast.
		clickForToast(login, R.id.login_submit, "请输入手机号");
		type(login, R.id.login_phone, user.get("phone"));
		clickForToast(login, R.id.login_submit, "请输入密码");
		type(login, R.id.login_pass, "secret2");
		clickForToast(login, R.id.login_submit, "用户名或密码不正确");
		// A refused login opens no activity and leaves the stored uid empty.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals("", prefs("userinfo").getString("uid", ""));
	}
}
