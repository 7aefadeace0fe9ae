/*
 * Covers paying at a shop: `open()` starts `DoCheck` for a shop id and waits until both the shop's
 * details and its order form have loaded. The tests then type amounts and read the labels
 * `DoCheck` derives from the shop's discount rate and full reduction, submit, and follow the
 * started intents through `Pay` to `DoChecked`. Server records are read back from the stub
 * server's shared state. Any change to that state is undone in a `finally`, because other tests
 * read the same records.
 */
package com.mp.zaipang.orders;

import static com.mp.zaipang.TestSupport.clickForToast;
import static com.mp.zaipang.TestSupport.next;
import static com.mp.zaipang.TestSupport.text;
import static com.mp.zaipang.TestSupport.type;
import static com.mp.zaipang.TestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.mp.zaipang.DoCheck;
import com.mp.zaipang.DoChecked;
import com.mp.zaipang.Pay;
import com.mp.zaipang.R;
import com.mp.zaipang.TestSupport;
import com.mp.zaipang.websocket.WebSocketConnection;

import stubserver.StubServer;

/** Paying the bill at a shop: DoCheck works out the discount and full reduction, Pay takes it, DoChecked tells the shop. */
@RunWith(RobolectricTestRunner.class)
public class ShopBillTest {

	/** Opens DoCheck and waits until both the shop and the order form have answered. */
	private static Activity open(String shoptid) throws Exception {
		Activity a = TestSupport.start(new Intent(RuntimeEnvironment.getApplication(), DoCheck.class).putExtra("tid", shoptid));
		// The title text comes from the shop answer and the submit listener from the order form
		// answer; the test waits for both because they can arrive in either order.
		TestSupport.waitFor(() -> text(a, R.id.do_check_title).length() > 0 && a.findViewById(R.id.do_check_submit).hasOnClickListeners(),
				"the shop and its order form");
		return a;
	}

	@Test
	public void theBillIsPaidAndTheShopIsTold() throws Exception {
		TestSupport.loginSeededUser1();
		TestSupport.setCardStatus("1");
		Activity a = open("1");
		assertEquals("老街烧烤", text(a, R.id.do_check_title));
		assertEquals("8.5折", text(a, R.id.do_check_sale));
		type(a, R.id.do_check_price, "200"); // 200 at 8.5折 = 170, over 100 so 20 off
		// The cut money shows only what the rate takes off: 200 − 170 = 30; the full reduction of
		// 20 is listed on its own line below.
		assertEquals("-￥30.0", text(a, R.id.do_check_cutmoney));
		assertEquals("满 100.0元 减 20.0元", text(a, R.id.do_check_fr));
		assertEquals(View.VISIBLE, a.findViewById(R.id.do_check_fr).getVisibility());
		assertEquals("￥ 150.0    确认支付", text(a, R.id.do_check_submit));

		a.findViewById(R.id.do_check_submit).performClick();
		TestSupport.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, "the payment screen");
		Intent pay = next(a, Pay.class);
		// The discount handed to `Pay` combines both: 30 from the rate plus 20 from the full
		// reduction gives 50, and 200 − 50 leaves 150.
		assertEquals("50.0|150.0", pay.getStringExtra("disprice") + "|" + pay.getStringExtra("price"));
		String orderid = pay.getStringExtra("orderid");
		Map<String, String> order = OrderSupport.order(orderid);
		// The order stored on the server already holds the shop id and the amount formatted to two
		// decimals before anything is paid.
		assertEquals("1|1|150.00", order.get("tid") + "|" + order.get("paypurpose") + "|" + order.get("extprice"));

		Activity paid = OrderSupport.payOnThePage(pay);
		// The result code the paid screen sets must match the value `DoChecked`'s flow expects.
		assertEquals(888, shadowOf(paid).getResultCode());
		Intent receipt = next(paid, DoChecked.class);
		List<String> shop = new ArrayList<String>();
		// A second relay client listens like the shop would; it is disconnected in `finally` so it
		// does not stay open into later tests.
		WebSocketConnection shopClient = TestSupport.relayClient(shop);
		try {
			Activity done = TestSupport.start(receipt);
			assertEquals("150.0元|-50.0元", text(done, R.id.do_checked_price) + "|" + text(done, R.id.do_checked_discount));
			// Opening `DoChecked` is what sends the order-paid frame carrying the order id, so the
			// wait runs after it starts.
			TestSupport.waitFor(() -> shop.contains("##MPAPP##|orderpay|2|" + orderid), "the shop's notice");
		} finally {
			shopClient.disconnect();
		}
		// By the end the stub server has marked the order paid.
		assertEquals("1", OrderSupport.order(orderid).get("ispaid"));
	}

	@Test
	public void anAmountIsNeededAndTheCardGateHolds() throws Exception {
		TestSupport.loginSeededUser1();
		TestSupport.setCardStatus("1");
		Activity a = open("2"); // no discount, no full reduction
		// Shop `"2"` has no rate and no reduction, so 100 passes through unchanged; first an empty
		// amount and then 0 are refused with toasts.
		clickForToast(a, R.id.do_check_submit, "请输入价格");
		type(a, R.id.do_check_price, "100");
		assertEquals("-￥0", text(a, R.id.do_check_cutmoney));
		assertEquals("￥ 100.0    确认支付", text(a, R.id.do_check_submit));
		type(a, R.id.do_check_price, "0");
		clickForToast(a, R.id.do_check_submit, "价格不能为0");

		// The card status is read when submit is pressed, not when the screen opens, so switching
		// to `"0"` here is enough to bring up the bind dialog.
		TestSupport.setCardStatus("0");
		type(a, R.id.do_check_price, "100");
		a.findViewById(R.id.do_check_submit).performClick();
		assertEquals("你还没有绑定一卡通，是否去绑定？", TestSupport.dialogText());

		ShadowToast.reset();
		// Shop `"3"` has online payment switched off, so `DoCheck` shows a toast and finishes
		// without showing the form.
		Activity offline = TestSupport.start(new Intent(RuntimeEnvironment.getApplication(), DoCheck.class).putExtra("tid", "3"));
		waitForToast("对应商家未开通线上支付功能，无法购买");
		assertTrue(offline.isFinishing());
	}

	@Test
	public void anEmptyDiscountAndALoneDecimalPointCountAsNone() throws Exception {
		TestSupport.loginSeededUser1();
		Map<String, String> shop = StubServer.state().thread("2");
		// `put` returns the previous discount so the `finally` can restore it for other tests
		// sharing the stub state.
		String discount = shop.put("shopdiscount", "");
		try {
			Activity a = open("2");
			// A lone `"."` is treated as zero rather than failing to parse, giving a total of 0;
			// with the empty discount treated as none, 100 stays 100.0.
			type(a, R.id.do_check_price, ".");
			assertEquals("￥ 0    确认支付", text(a, R.id.do_check_submit));
			type(a, R.id.do_check_price, "100");
			assertEquals("￥ 100.0    确认支付", text(a, R.id.do_check_submit));
		} finally {
			shop.put("shopdiscount", discount);
		}
	}
}
