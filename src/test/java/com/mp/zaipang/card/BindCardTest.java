/*
 * Tests binding an existing card to the logged-in user through MyCardBind. The two bind helpers
 * build the screen, optionally from the intent MyCardNo started, and type the card number and
 * phone into it. Each test then clicks submit and waits for the toast. A successful bind is
 * checked three ways: the uid written into the card record, the app's stored card status, and
 * result code 111, which MyCardNo turns into opening MyCard.
 */
package com.mp.zaipang.card;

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
import android.widget.EditText;

import com.mp.zaipang.R;
import com.mp.zaipang.TestSupport;
import com.mp.zaipang.user.MyCard;
import com.mp.zaipang.user.MyCardBind;
import com.mp.zaipang.user.MyCardNo;
import com.mp.zaipang.utils.MyApplication;

@RunWith(RobolectricTestRunner.class)
public class BindCardTest {

	private Activity bind(String cardno, String phone) throws Exception {
		// Used by the tests that only check toasts and server state, where no calling screen has
		// to receive a result.
		return bind(new Intent(), cardno, phone);
	}

	private Activity bind(Intent intent, String cardno, String phone) throws Exception {
		Activity bind = Robolectric.buildActivity(MyCardBind.class, intent).setup().get();
		((EditText) bind.findViewById(R.id.my_card_bind_id)).setText(cardno);
		((EditText) bind.findViewById(R.id.my_card_bind_phone)).setText(phone);
		return bind;
	}

	@Test
	public void bindingFromMyCardNoBindsOnTheServerAndOpensMyCard() throws Exception {
		Map<String, String> user = TestSupport.newLoggedInUser();
		Map<String, String> card = TestSupport.newCard(user, false);
		MyCardNo no = Robolectric.buildActivity(MyCardNo.class).setup().get();
		no.findViewById(R.id.my_card_no_bind).performClick();
		Intent intent = TestSupport.next(no, MyCardBind.class);
		Activity bind = bind(intent, card.get("card_no"), user.get("phone"));
		TestSupport.clickForToast(bind, R.id.my_card_bind_submit, "绑定成功");

		// The card map was fetched before the click, so this equality holds only because binding
		// wrote the user's uid into that same record.
		assertEquals(user.get("uid"), card.get("uid"));
		// "1" is the status value that OpenCardTest shows makes the card row open MyCard.
		assertEquals("1", TestSupport.cardStatus());
		assertEquals(111, shadowOf(bind).getResultCode());
		shadowOf(no).receiveResult(intent, shadowOf(bind).getResultCode(), null);
		TestSupport.next(no, MyCard.class);
	}

	@Test
	public void phoneAndCardNumberAreChecked() throws Exception {
		TestSupport.newLoggedInUser();
		// The phone is checked before the card number: both an empty phone and one containing a
		// letter are refused while a card number is present.
		TestSupport.clickForToast(bind("6209", ""), R.id.my_card_bind_submit, "手机号码不正确");
		TestSupport.clickForToast(bind("6209", "1370000000x"), R.id.my_card_bind_submit, "手机号码不正确");
		// Only once the phone is valid does the empty card number produce its own toast.
		TestSupport.clickForToast(bind("", "13700000001"), R.id.my_card_bind_submit, "请输入卡号");
	}

	@Test
	public void serverRefusalsShowTheirMessages() throws Exception {
		Map<String, String> other = TestSupport.newLoggedInUser();
		Map<String, String> taken = TestSupport.newCard(other, true);
		Map<String, String> user = TestSupport.newLoggedInUser();
		Map<String, String> card = TestSupport.newCard(user, false);
		// An unknown card number gets a generic request-error toast, not a specific reason.
		TestSupport.clickForToast(bind("0000", user.get("phone")), R.id.my_card_bind_submit, "数据请求网络错误");
		// The user's own unbound card typed with another user's phone is refused as a mismatch.
		TestSupport.clickForToast(bind(card.get("card_no"), other.get("phone")), R.id.my_card_bind_submit, "卡号与手机号不对应");
		TestSupport.clickForToast(bind(taken.get("card_no"), other.get("phone")), R.id.my_card_bind_submit, "该卡号已被绑定到其他账户");
		// Neither refusal changed a record: the taken card keeps its first owner and the free card
		// stays unbound with an empty uid.
		assertEquals(other.get("uid"), taken.get("uid"));
		assertEquals("", card.get("uid"));

		((MyApplication) RuntimeEnvironment.getApplication()).getCookies().clear(); // logged out
		// With the cookies cleared, the request carries no session, so the server answers
		// not-logged-in and the free card stays unbound.
		TestSupport.clickForToast(bind(card.get("card_no"), user.get("phone")), R.id.my_card_bind_submit, "当前用户未登录");
		assertEquals("", card.get("uid"));
	}
}
