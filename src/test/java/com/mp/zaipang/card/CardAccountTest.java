/*
 * Tests MyCard's account figures and the recharge and withdrawal pages it leads to. The open
 * helper waits until the masked card number is shown, which marks the arrival of the account
 * answer. The page helper waits until a WebView has been handed a URL, fetches that URL itself
 * from the stub server, and returns the URL and the body joined by a newline. A test can therefore
 * check both which order the page belongs to and what the page says.
 */
package com.mp.zaipang.card;

import static com.mp.zaipang.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.mp.zaipang.R;
import com.mp.zaipang.TestSupport;
import com.mp.zaipang.user.BankOut;
import com.mp.zaipang.user.MyCard;
import com.mp.zaipang.user.MyCardRecharge;
import com.mp.zaipang.user.MyCardRechargeCount;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CardAccountTest {

	private MyCard open() {
		MyCard card = Robolectric.buildActivity(MyCard.class).setup().get();
		TestSupport.waitFor(() -> text(card, R.id.my_card_id).length() > 0, "the card account");
		return card;
	}

	/** Waits for the WebView to load the page that the server gives, and reads that page. */
	private static String page(Activity a, int webview) throws Exception {
		WebView web = (WebView) a.findViewById(webview);
		// The shadow only records the URL it was asked to load, so the following lines fetch it
		// directly to see the content.
		TestSupport.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null, "the page");
		try (InputStream in = new URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
			return shadowOf(web).getLastLoadedUrl() + "\n" + new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void myCardShowsTheAccountFromTheServer() throws Exception {
		Map<String, String> user = TestSupport.newLoggedInUser();
		Map<String, String> card = TestSupport.newCard(user, true);
		MyCard my = open();
		String no = card.get("card_no");
		// Only the middle is hidden: the first four characters and everything from index 12 on
		// stay visible, and indexes 4 to 11 become eight asterisks.
		assertEquals(no.substring(0, 4) + "********" + no.substring(12), text(my, R.id.my_card_id));
		// The figures come from the card newCard created; 320.00 matches 250.00 in cash plus 70.00
		// in subsidy, and 50.00 is shown in a separate field.
		assertEquals(user.get("username") + " 320.00 250.00 70.00 50.00", text(my, R.id.my_card_name) + " " + text(my, R.id.my_card_surplus) + " "
				+ text(my, R.id.my_card_cash) + " " + text(my, R.id.my_card_subsidy) + " " + text(my, R.id.my_card_bank));
	}

	@Test
	public void rechargeLoadsTheUnpaidPageOfThatAmount() throws Exception {
		Map<String, String> user = TestSupport.newLoggedInUser();
		Map<String, String> card = TestSupport.newCard(user, true);
		MyCard my = open();
		my.findViewById(R.id.my_card_recharge).performClick();
		Activity count = TestSupport.start(TestSupport.next(my, MyCardRechargeCount.class));
		// Submitting before an amount is typed stops at the client check and does not start
		// MyCardRecharge.
		TestSupport.clickForToast(count, R.id.mcrc_submit, "请输入充值金额");
		((EditText) count.findViewById(R.id.mcrc_edit)).setText("50");
		count.findViewById(R.id.mcrc_submit).performClick();
		Activity recharge = TestSupport.start(TestSupport.next(count, MyCardRecharge.class));

		String page = page(recharge, R.id.my_card_recharge_webview);
		Map<String, String> order = StubServer.state().find("cardrecharges", "uid", user.get("uid"));
		// The trailing "\n" makes sure the URL ends right after the order id, so a longer id that
		// merely begins with the same digits would fail.
		assertTrue(page, page.startsWith(StubServer.HOST + "/api/paykydt/cardrecharge.php?rechargeid=" + order.get("rechargeid") + "\n"));
		// The typed "50" is stored as price 50.00 against the user's card, with status 0, matching
		// the unpaid text checked on the page.
		assertEquals(card.get("card_no") + " 50.00 0", order.get("card_no") + " " + order.get("price") + " " + order.get("status"));
		assertTrue(page, page.contains("未支付"));
	}

	@Test
	public void rechargeOfNoAmountIsAnOrderError() throws Exception {
		TestSupport.newCard(TestSupport.newLoggedInUser(), true);
		// A count that is not a number leads the server to refuse the order.
		Activity recharge = Robolectric.buildActivity(MyCardRecharge.class, new Intent().putExtra("count", "abc")).setup().get();
		TestSupport.waitForToast("订单出错");
		// A null URL shows the WebView was never sent to any page after the refusal.
		assertNull(shadowOf((WebView) recharge.findViewById(R.id.my_card_recharge_webview)).getLastLoadedUrl());
	}

	@Test
	public void withdrawalLoadsTheUnpaidPageOfTheCard() throws Exception {
		Map<String, String> user = TestSupport.newLoggedInUser();
		TestSupport.newCard(user, true);
		MyCard my = open();
		my.findViewById(R.id.my_card_bank_out).performClick();
		Activity out = TestSupport.start(TestSupport.next(my, BankOut.class));

		String page = page(out, R.id.bank_out_webview);
		Map<String, String> w = StubServer.state().find("cardwithdrawals", "uid", user.get("uid"));
		assertTrue(page, page.startsWith(StubServer.HOST + "/api/paykydt/cardwithdrawal.php?withdrawalid=" + w.get("withdrawalid") + "\n"));
		// The withdrawable amount on the page is the same 250.00 that MyCard shows as the card's
		// cash.
		assertTrue(page, page.contains("可提现 250.00 元") && page.contains("未支付"));
	}
}
