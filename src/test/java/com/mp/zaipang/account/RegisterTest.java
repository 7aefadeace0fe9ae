/*
 * Tests the three-step registration against the stub server. askCode builds RegisterOne, types a
 * phone and asks for an SMS code, expecting a given toast. toStepThree then types the code read
 * back from the server, with an optional typo appended, and passes RegisterTwo with a fixed
 * password to reach RegisterThree. RegisterOne lets a wrong code through to the next step; it is
 * the server that refuses it when RegisterThree submits. The tests cover a successful sign-up
 * ending on Login with the phone filled in, the phone and code checks of step one, and the
 * password checks of step two. They also cover the server refusing an empty or taken name, and a
 * phone that was taken while the form was being filled.
 */
package com.mp.zaipang.account;

import static com.mp.zaipang.TestSupport.clickForToast;
import static com.mp.zaipang.TestSupport.next;
import static com.mp.zaipang.TestSupport.text;
import static com.mp.zaipang.TestSupport.type;
import static com.mp.zaipang.account.AccountUsers.freePhone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.mp.zaipang.R;
import com.mp.zaipang.TestSupport;
import com.mp.zaipang.user.Login;
import com.mp.zaipang.user.RegisterOne;
import com.mp.zaipang.user.RegisterThree;
import com.mp.zaipang.user.RegisterTwo;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	/** RegisterOne with the phone typed and the SMS code asked for, until the answer's toast. */
	private Activity askCode(String phone, String toast) {
		// Starts the server itself and builds a fresh RegisterOne each call, so each call begins
		// from an empty form.
		TestSupport.startServer();
		Activity one = Robolectric.buildActivity(RegisterOne.class).setup().get();
		type(one, R.id.register_one_phone, phone);
		clickForToast(one, R.id.register_one_getcode, toast);
		return one;
	}

	/** Through RegisterOne (the code that the SMS brought, then typo) and RegisterTwo (password abc123) to RegisterThree. */
	private Activity toStepThree(String phone, String typo) throws Exception {
		Activity one = askCode(phone, "短信发送成功");
		// An empty typo leaves the code right; "1" makes it wrong without stopping the flow before
		// RegisterThree.
		type(one, R.id.register_one_code, StubServer.lastSmsCode(phone) + typo);
		one.findViewById(R.id.register_one_next).performClick();
		Activity two = TestSupport.start(next(one, RegisterTwo.class));
		type(two, R.id.register_two_pass, "abc123");
		type(two, R.id.register_two_pass2, "abc123");
		two.findViewById(R.id.register_two_next).performClick();
		return TestSupport.start(next(two, RegisterThree.class));
	}

	@Test
	public void registerCreatesTheAccountAndOpensLoginWithThePhone() throws Exception {
		String phone = freePhone();
		Activity three = toStepThree(phone, "");
		type(three, R.id.register_three_name, "新人" + phone);
		clickForToast(three, R.id.register_three_submit, "注册成功");

		// The new account is read straight from the server's users table.
		Map<String, String> user = StubServer.state().find("users", "phone", phone);
		assertEquals("新人" + phone + "|abc123", user.get("username") + "|" + user.get("password"));
		// Registering ends on Login with the phone already filled in.
		Activity login = TestSupport.start(next(three, Login.class));
		assertEquals(phone, text(login, R.id.login_phone));
	}

	@Test
	public void registerOneChecksThePhoneAndTheCode() {
		askCode("", "手机号码不正确");
		// Ten digits and a letter are refused before anything is sent.
		askCode("2380000000a", "手机号码不正确");
		// This phone already belongs to a user in the stub data, so the server refuses it.
		Activity one = askCode("13800000001", "该手机号码已经注册过");
		// After the refusal and two seconds of main-looper time, the button shows its starting
		// label again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("获取验证码", text(one, R.id.register_one_getcode));

		String phone = freePhone();
		one = askCode(phone, "短信发送成功");
		type(one, R.id.register_one_code, StubServer.lastSmsCode(phone));
		// Changing to another phone after the code was sent makes the code fail, so the code is
		// tied to the phone it went to.
		type(one, R.id.register_one_phone, freePhone());
		clickForToast(one, R.id.register_one_next, "请输入正确的验证码");
		assertNull(shadowOf(one).getNextStartedActivity());
	}

	@Test
	public void serverRefusesAWrongCode() throws Exception {
		String phone = freePhone();
		Activity three = toStepThree(phone, "1");
		type(three, R.id.register_three_name, "新人" + phone);
		clickForToast(three, R.id.register_three_submit, "请输入正确的验证码");
		// The refused submission leaves no user with this phone.
		assertNull(StubServer.state().find("users", "phone", phone));
	}

	@Test
	public void registerTwoChecksThePasswords() {
		// RegisterTwo is built alone with an empty intent, since only its own checks are tested.
		Activity two = Robolectric.buildActivity(RegisterTwo.class, new Intent()).setup().get();
		// A password of just a space counts as empty.
		type(two, R.id.register_two_pass, " ");
		clickForToast(two, R.id.register_two_next, "密码不能为空");
		type(two, R.id.register_two_pass, "abc123");
		type(two, R.id.register_two_pass2, "abc124");
		clickForToast(two, R.id.register_two_next, "两次密码不一致");
		// Matching passwords of five characters are still refused; six characters pass elsewhere.
		type(two, R.id.register_two_pass, "abc12");
		type(two, R.id.register_two_pass2, "abc12");
		clickForToast(two, R.id.register_two_next, "密码长度不能小于6个字符");
		assertNull(shadowOf(two).getNextStartedActivity());
	}

	@Test
	public void serverRefusesAnEmptyOrTakenNameAndARegisteredPhone() throws Exception {
		String phone = freePhone();
		Activity three = toStepThree(phone, "");
		// Submitting with no name typed is refused.
		clickForToast(three, R.id.register_three_submit, "用户名不能为空");
		// This name is already taken in the stub data.
		type(three, R.id.register_three_name, "李明");
		clickForToast(three, R.id.register_three_submit, "该用户名已被注册");
		// Another user with this phone is added straight to the server after the code was sent, so
		// the final submission finds the phone taken.
		StubServer.state().add("users", "uid", StubServer.state().nextId("uid", "users"), "username", "抢先" + phone, "phone", phone, "password", "x");
		type(three, R.id.register_three_name, "新人" + phone);
		clickForToast(three, R.id.register_three_submit, "该手机号码已经注册过");
		assertNull(shadowOf(three).getNextStartedActivity());
	}
}
