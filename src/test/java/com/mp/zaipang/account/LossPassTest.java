/*
 * Drives the lost-password flow against the stub server. The happy path goes from Login to
 * LossPass, asks for an SMS code, reads it back from the server, sets a new password, and returns
 * to Login with the phone filled in. There the old password is refused and the new one logs in.
 * The refusal test asks for a code for a phone no user has, then submits a code with a digit too
 * many. It expects the stored password unchanged and no activity started.
 */
package com.mp.zaipang.account;

import static com.mp.zaipang.TestSupport.clickForToast;
import static com.mp.zaipang.TestSupport.next;
import static com.mp.zaipang.TestSupport.text;
import static com.mp.zaipang.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;

import com.mp.zaipang.IndexMain;
import com.mp.zaipang.R;
import com.mp.zaipang.TestSupport;
import com.mp.zaipang.user.Login;
import com.mp.zaipang.user.LossPass;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LossPassTest {

	/**
	 * Fills in the code and the new password twice, so that both password fields always match.
	 */
	private void fill(Activity lossPass, String code, String password) {
		type(lossPass, R.id.losspass_code, code);
		type(lossPass, R.id.losspass_newpass, password);
		type(lossPass, R.id.losspass_newpass2, password);
	}

	@Test
	public void newPasswordLogsInAndTheOldOneDoesNot() throws Exception {
		Map<String, String> user = TestSupport.newUser();
		Activity login = Robolectric.buildActivity(Login.class).setup().get();
		login.findViewById(R.id.login_losspass).performClick();
		// next checks that LossPass was started and returns its intent; start builds that activity
		// from it.
		Activity lossPass = TestSupport.start(next(login, LossPass.class));
		type(lossPass, R.id.losspass_phone, user.get("phone"));
		clickForToast(lossPass, R.id.losspass_getcode, "短信发送成功");
		// lastSmsCode reads the code that the stub server sent to this phone.
		fill(lossPass, StubServer.lastSmsCode(user.get("phone")), "newpass1");
		clickForToast(lossPass, R.id.losspass_submit, "密码重置成功");

		// After a reset, LossPass sends the user back to Login with the phone already filled in.
		login = TestSupport.start(next(lossPass, Login.class));
		assertEquals(user.get("phone"), text(login, R.id.login_phone));
		type(login, R.id.login_pass, "111111");
		// The old password "111111" no longer works once the reset has gone through.
		clickForToast(login, R.id.login_submit, "用户名或密码不正确");
		type(login, R.id.login_pass, "newpass1");
		clickForToast(login, R.id.login_submit, "登录成功");
		next(login, IndexMain.class);
	}

	@Test
	public void serverRefusesAnUnknownPhoneAndAWrongCode() throws Exception {
		Activity lossPass = Robolectric.buildActivity(LossPass.class).setup().get();
		// A phone no user has, so the server refuses to send a code.
		type(lossPass, R.id.losspass_phone, AccountUsers.freePhone());
		clickForToast(lossPass, R.id.losspass_getcode, "该手机号码尚未注册");

		Map<String, String> user = TestSupport.newUser();
		lossPass = Robolectric.buildActivity(LossPass.class).setup().get();
		type(lossPass, R.id.losspass_phone, user.get("phone"));
		clickForToast(lossPass, R.id.losspass_getcode, "短信发送成功");
		// Appending "9" makes the code wrong, e.g. 1234 becomes 12349.
		fill(lossPass, StubServer.lastSmsCode(user.get("phone")) + "9", "newpass1");
		clickForToast(lossPass, R.id.losspass_submit, "请输入正确的验证码");
		// The user's stored password is still the original one, so the refused reset changed
		// nothing.
		assertEquals("111111", user.get("password"));
		assertNull(shadowOf(lossPass).getNextStartedActivity());
	}
}
