/*
 * Tests unbinding through MyCardSpell, which receives the card number in the "card_id" extra and
 * the phone typed on the screen. The two spell helpers build the screen and type the phone. A
 * successful unbind clears the card's uid and sets the app's card status to "0", and MyCard
 * finishes once it receives the screen's result.
 */
package com.mp.zaipang.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.mp.zaipang.R;
import com.mp.zaipang.TestSupport;
import com.mp.zaipang.user.MyCard;
import com.mp.zaipang.user.MyCardSpell;

@RunWith(RobolectricTestRunner.class)
public class UnbindCardTest {

	private Activity spell(String cardId, String phone) {
		// The refusal tests put the card number straight into "card_id" without going through
		// MyCard.
		return spell(new Intent().putExtra("card_id", cardId), phone);
	}

	private Activity spell(Intent intent, String phone) {
		Activity a = Robolectric.buildActivity(MyCardSpell.class, intent).setup().get();
		((EditText) a.findViewById(R.id.my_card_spell_phone)).setText(phone);
		return a;
	}

	@Test
	public void unbindingFromMyCardUnbindsOnTheServer() throws Exception {
		Map<String, String> user = TestSupport.newLoggedInUser();
		Map<String, String> card = TestSupport.newCard(user, true);
		TestSupport.setCardStatus("1");
		MyCard my = Robolectric.buildActivity(MyCard.class).setup().get();
		// The test waits for the account to load before tapping unbind, so MyCard has the card to
		// pass on.
		TestSupport.waitFor(() -> ((TextView) my.findViewById(R.id.my_card_id)).getText().length() > 0, "the card account");
		my.findViewById(R.id.my_card_spell).performClick();
		Intent intent = TestSupport.next(my, MyCardSpell.class);
		Activity spell = spell(intent, user.get("phone"));
		TestSupport.clickForToast(spell, R.id.my_card_spell_submit, "解除绑定成功");

		assertEquals("", card.get("uid"));
		assertEquals("0", TestSupport.cardStatus());
		shadowOf(my).receiveResult(intent, shadowOf(spell).getResultCode(), null);
		assertTrue(my.isFinishing());
	}

	@Test
	public void phoneIsCheckedAndTheServerRefusesAnotherPhone() throws Exception {
		Map<String, String> other = TestSupport.newLoggedInUser();
		Map<String, String> user = TestSupport.newLoggedInUser();
		Map<String, String> card = TestSupport.newCard(user, true);
		// Both an empty phone and an 11-digit phone starting with 2 fail the client-side format
		// check.
		TestSupport.clickForToast(spell(card.get("card_no"), ""), R.id.my_card_spell_submit, "手机号码不正确");
		TestSupport.clickForToast(spell(card.get("card_no"), "23700000001"), R.id.my_card_spell_submit, "手机号码不正确");
		// A valid phone that belongs to another user is refused by the server as a mismatch.
		TestSupport.clickForToast(spell(card.get("card_no"), other.get("phone")), R.id.my_card_spell_submit, "卡号与手机号不对应");
		// After the refusals the card still belongs to its owner.
		assertEquals(user.get("uid"), card.get("uid"));
	}
}
