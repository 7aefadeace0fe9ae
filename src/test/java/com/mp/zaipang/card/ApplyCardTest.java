/*
 * Drives the card-application screen against the stub server by filling its form, submitting it,
 * and then reading and editing the stored record directly in the server's state. The open helper
 * blocks until the reply has made either the form or the state panel visible, so every later view
 * read happens after that load. The fill helper only sets the three text fields and returns the
 * same activity so a submit can be chained onto it. One test follows an application from review to
 * approval and on to binding, one walks the client-side checks, and one covers the server's
 * refusals.
 */
package com.mp.zaipang.card;

import static com.mp.zaipang.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.mp.zaipang.R;
import com.mp.zaipang.TestSupport;
import com.mp.zaipang.user.MyCardApplication;
import com.mp.zaipang.user.MyCardBind;
import com.mp.zaipang.user.MyCardNo;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ApplyCardTest {

	/** Opens the application screen and waits until the server's answer shows the form or the state panel. */
	private Activity open(Intent intent) throws Exception {
		Activity a = TestSupport.start(intent != null ? intent : new Intent(RuntimeEnvironment.getApplication(), MyCardApplication.class));
		// Both conditions are needed: a user with no record gets the form, while reopening after a
		// submit lands on the state panel instead.
		TestSupport.waitFor(() -> a.findViewById(R.id.my_card_a_no).getVisibility() == View.VISIBLE
				|| a.findViewById(R.id.my_card_a_ing).getVisibility() == View.VISIBLE, "the application state");
		return a;
	}

	/**
	 * Nothing is submitted here; each test clicks submit itself through clickForToast so it can
	 * name the toast it expects.
	 */
	private Activity fill(Activity a, String name, String id, String phone) {
		((EditText) a.findViewById(R.id.my_card_a_name)).setText(name);
		((EditText) a.findViewById(R.id.my_card_a_id)).setText(id);
		((EditText) a.findViewById(R.id.my_card_a_phone)).setText(phone);
		return a;
	}

	@Test
	public void applicationIsUnderReviewThenOnceApprovedLeadsToBinding() throws Exception {
		Map<String, String> user = TestSupport.newLoggedInUser();
		MyCardNo no = Robolectric.buildActivity(MyCardNo.class).setup().get();
		no.findViewById(R.id.my_card_no_application).performClick();
		// The intent is taken from MyCardNo's button rather than built by hand, so the result set
		// later can be delivered back to that same MyCardNo.
		Intent intent = TestSupport.next(no, MyCardApplication.class);
		Activity apply = fill(open(intent), "张伟", "41070219900101123x", user.get("phone"));
		TestSupport.clickForToast(apply, R.id.my_card_a_submit, "提交成功");
		assertEquals("审核中", text(apply, R.id.my_card_a_state));
		// The joined string checks all four stored values at once; status "0" is what the screen
		// shows as under review.
		Map<String, String> record = StubServer.state().find("cardapplies", "uid", user.get("uid"));
		assertEquals("张伟|41070219900101123x|" + user.get("phone") + "|0",
				record.get("realname") + "|" + record.get("identitynumber") + "|" + record.get("cardmobile") + "|" + record.get("status"));

		record.put("status", "1"); // the card service approves it
		// Reopening with the same intent makes the screen ask the server again, so it now reflects
		// the status written into the record above.
		apply = open(intent);
		assertEquals("审核通过", text(apply, R.id.my_card_a_state));
		// Tapping the approved state ends the screen with result code 222, which MyCardNo answers
		// by starting MyCardBind.
		apply.findViewById(R.id.my_card_a_state_text).performClick();
		assertEquals(222, shadowOf(apply).getResultCode());
		shadowOf(no).receiveResult(intent, 222, null);
		TestSupport.next(no, MyCardBind.class);
	}

	@Test
	public void formIsChecked() throws Exception {
		TestSupport.newLoggedInUser();
		Activity a = open(null);
		// Each case breaks one field and keeps the others valid, so the toast names that check. A
		// name of a single space is refused like an empty one. The later cases use a 17-character
		// ID number and a 10-digit phone starting with 2, which fail the format checks rather than
		// the empty checks.
		TestSupport.clickForToast(fill(a, " ", "410702199001011234", "13700000001"), R.id.my_card_a_submit, "请输入姓名");
		TestSupport.clickForToast(fill(a, "张伟", "", "13700000001"), R.id.my_card_a_submit, "请输入身份证号");
		TestSupport.clickForToast(fill(a, "张伟", "410702199001011234", ""), R.id.my_card_a_submit, "请输入手机号");
		TestSupport.clickForToast(fill(a, "张伟", "41070219900101123", "13700000001"), R.id.my_card_a_submit, "请填写正确的身份证号码");
		TestSupport.clickForToast(fill(a, "张伟", "410702199001011234", "2370000000"), R.id.my_card_a_submit, "手机号码不正确");
		// an ID number whose check letter is written as a capital X is valid
		TestSupport.clickForToast(fill(a, "张伟", "41070219900101004X", "13700000001"), R.id.my_card_a_submit, "提交成功");
	}

	@Test
	public void serverRefusesASecondApplicationAndOneWithACardBound() throws Exception {
		Map<String, String> user = TestSupport.newLoggedInUser();
		// Both screens are opened before either submits, so the second one still shows the form;
		// its refusal can come only from the server.
		Activity first = fill(open(null), "张伟", "410702199001011234", user.get("phone"));
		Activity second = fill(open(null), "张伟", "410702199001011234", user.get("phone"));
		TestSupport.clickForToast(first, R.id.my_card_a_submit, "提交成功");
		TestSupport.clickForToast(second, R.id.my_card_a_submit, "当前用户已申请过,不能重复申请");

		// A fresh user whose card is created already bound hits the other server refusal, even
		// though they have never applied.
		user = TestSupport.newLoggedInUser();
		TestSupport.newCard(user, true);
		TestSupport.clickForToast(fill(open(null), "张伟", "410702199001011234", user.get("phone")), R.id.my_card_a_submit, "当前用户已经绑定一卡通，不能申请开卡");
	}
}
