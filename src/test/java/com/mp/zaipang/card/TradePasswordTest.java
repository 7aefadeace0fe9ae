/*
 * Tests the two-step trade-password change. Step one, MyCardPassUpdateOne, checks the card number
 * and phone, sends an SMS code and verifies it; step two, MyCardPassUpdateTwo, sets a new
 * six-digit password. The stub server records every code it sends, and lastSmsCode reads it back
 * so a test can type the right code or a wrong one. Step two is accepted only after step one's
 * code check, so a step-two screen opened on its own is refused even with valid passwords.
 */
package com.mp.zaipang.card;

import static com.mp.zaipang.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.mp.zaipang.R;
import com.mp.zaipang.TestSupport;
import com.mp.zaipang.user.MyCard;
import com.mp.zaipang.user.MyCardPassUpdateOne;
import com.mp.zaipang.user.MyCardPassUpdateTwo;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TradePasswordTest {

	@Test
	public void smsCodeThenNewPasswordChangesTheTradePassword() throws Exception {
		Map<String, String> user = TestSupport.newLoggedInUser();
		Map<String, String> card = TestSupport.newCard(user, true);
		MyCard my = Robolectric.buildActivity(MyCard.class).setup().get();
		my.findViewById(R.id.my_card_newpass).performClick();
		Activity one = TestSupport.start(TestSupport.next(my, MyCardPassUpdateOne.class));
		type(one, R.id.mcpuo_id, card.get("card_no"));
		type(one, R.id.mcpuo_phone, user.get("phone"));
		TestSupport.clickForToast(one, R.id.mcpuo_getcode, "短信发送成功");
		type(one, R.id.mcpuo_code, StubServer.lastSmsCode(user.get("phone")));
		one.findViewById(R.id.mcpuo_next).performClick();
		// Next starts step two only after the server has verified the code, so the test polls for
		// the started intent instead of reading it at once.
		TestSupport.waitFor(() -> shadowOf(one).peekNextStartedActivity() != null, "step two");
		Intent intent = TestSupport.next(one, MyCardPassUpdateTwo.class);

		Activity two = TestSupport.start(intent);
		type(two, R.id.mcput_pass, "246810");
		type(two, R.id.mcput_pass2, "246810");
		TestSupport.clickForToast(two, R.id.mcput_submit, "密码修改成功");
		// The new password lands in the card record's tradepwd field.
		assertEquals("246810", card.get("tradepwd"));
		// Handing step two's result back to step one makes step one finish, so the whole flow
		// closes.
		shadowOf(one).receiveResult(intent, shadowOf(two).getResultCode(), null);
		assertTrue(one.isFinishing());
	}

	@Test
	public void stepOneChecksTheFormAndTheServerChecksCardPhoneAndCode() throws Exception {
		Map<String, String> other = TestSupport.newLoggedInUser();
		Map<String, String> user = TestSupport.newLoggedInUser();
		Map<String, String> card = TestSupport.newCard(user, true);
		Activity one = Robolectric.buildActivity(MyCardPassUpdateOne.class).setup().get();
		// The client checks run in order: card number, then phone present, then phone format; the
		// 10-digit phone fails the last of them.
		TestSupport.clickForToast(one, R.id.mcpuo_getcode, "请输入卡号");
		type(one, R.id.mcpuo_id, card.get("card_no"));
		TestSupport.clickForToast(one, R.id.mcpuo_getcode, "请输入手机号");
		type(one, R.id.mcpuo_phone, "1370000000");
		TestSupport.clickForToast(one, R.id.mcpuo_getcode, "手机号码不正确");
		// Next with no code typed stops at its own empty check before any server call.
		TestSupport.clickForToast(one, R.id.mcpuo_next, "请输入验证码");

		type(one, R.id.mcpuo_phone, other.get("phone"));
		TestSupport.clickForToast(one, R.id.mcpuo_getcode, "卡号与手机号不对应");
		// A card and phone that don't match send no SMS, so no code is recorded for that phone.
		assertNull(StubServer.lastSmsCode(other.get("phone")));
		type(one, R.id.mcpuo_id, "0000");
		// An unknown card number gets a generic request-error toast rather than a specific reason.
		TestSupport.clickForToast(one, R.id.mcpuo_getcode, "请求网络数据错误");

		type(one, R.id.mcpuo_id, card.get("card_no"));
		type(one, R.id.mcpuo_phone, user.get("phone"));
		TestSupport.clickForToast(one, R.id.mcpuo_getcode, "短信发送成功");
		String code = StubServer.lastSmsCode(user.get("phone"));
		// The typed code always differs from the one sent: 000000, unless that was the code sent,
		// in which case 000001.
		type(one, R.id.mcpuo_code, code.equals("000000") ? "000001" : "000000");
		TestSupport.clickForToast(one, R.id.mcpuo_next, "验证码不正确");
		// A wrong code leaves no step-two screen started.
		assertNull(shadowOf(one).getNextStartedActivity());
	}

	@Test
	public void stepTwoChecksThePasswordsAndTheServerWantsACheckedCode() throws Exception {
		Map<String, String> card = TestSupport.newCard(TestSupport.newLoggedInUser(), true);
		Activity two = Robolectric.buildActivity(MyCardPassUpdateTwo.class).setup().get();
		// Each case passes the checks before its target and fails that one. A single space counts
		// as an empty new password, then come an empty confirmation, five digits, a mismatch, and
		// finally valid matching passwords that the server refuses for lack of a verified code.
		String[][] cases = { { " ", "123456", "请填写新密码" }, { "123456", "", "请填写确认密码" }, { "12345", "12345", "请填写6位数字密码" },
				{ "123456", "123457", "密码与确认密码不一致" }, { "246810", "246810", "请先验证短信验证码" } };
		for (String[] c : cases) {
			type(two, R.id.mcput_pass, c[0]);
			type(two, R.id.mcput_pass2, c[1]);
			TestSupport.clickForToast(two, R.id.mcput_submit, c[2]);
		}
		// tradepwd still holds 123456, so none of the five cases changed the password.
		assertEquals("123456", card.get("tradepwd"));
		// The button shows its normal label again after the server's refusal.
		assertEquals("确认提交", ((TextView) two.findViewById(R.id.mcput_submit)).getText().toString());
	}
}
