/*
 * Tests Pay, which shows the payment service's page in a WebView, by playing the browser: it reads
 * the return link with id paylink from the loaded page and hands it to the WebView's client
 * through shouldOverrideUrlLoading. The return link only closes Pay once the server records the
 * order as paid; Pay then finishes with result 888 and starts OrderNoPay with paysubmit "1". That
 * screen shows the coupon, and a notice with the order id reaches a relay client that stands in
 * for the shop. Orders already paid, or belonging to another user, are refused with a toast.
 */
package com.mp.zaipang.orders;

import static com.mp.zaipang.TestSupport.next;
import static com.mp.zaipang.TestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.mp.zaipang.Pay;
import com.mp.zaipang.R;
import com.mp.zaipang.TestSupport;
import com.mp.zaipang.user.OrderNoPay;
import com.mp.zaipang.websocket.WebSocketConnection;

import stubserver.OrderApi;

/** Paying an order on the payment service's web page inside Pay. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {

	private static Intent pay(String orderid) {
		return new Intent(RuntimeEnvironment.getApplication(), Pay.class).putExtra("orderid", orderid);
	}

	@Test
	public void theReturnPageEndsInTheOrderOnlyOnceTheOrderIsPaid() throws Exception {
		TestSupport.loginSeededUser1();
		String orderid = OrderSupport.cartOrder("41^2");
		Activity pay = TestSupport.start(pay(orderid));
		WebView web = pay.findViewById(R.id.pay_webview);
		TestSupport.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null, "the payment page");
		String returnPage = OrderSupport.link(shadowOf(web).getLastLoadedUrl(), "paylink");
		WebViewClient browser = shadowOf(web).getWebViewClient();

		// Followed before the order is paid, the link leaves Pay open on the return page.
		browser.shouldOverrideUrlLoading(web, returnPage);
		TestSupport.waitForAsyncTasks();
		assertFalse(pay.isFinishing()); // the service has not been paid: the page stays
		assertEquals(returnPage, shadowOf(web).getLastLoadedUrl());

		// With the order marked paid on the server, the same link now closes Pay.
		OrderApi.markPaid(orderid);
		browser.shouldOverrideUrlLoading(web, returnPage);
		TestSupport.waitFor(() -> pay.isFinishing(), "Pay to close");
		assertEquals(888, shadowOf(pay).getResultCode());
		Intent done = next(pay, OrderNoPay.class);
		assertEquals(orderid + "|1", done.getStringExtra("orderid") + "|" + done.getStringExtra("paysubmit"));

		List<String> shop = new ArrayList<String>();
		// Collects every relay message into shop; it is disconnected in finally so a failed wait
		// does not leave the connection open.
		WebSocketConnection shopClient = TestSupport.relayClient(shop);
		try {
			Activity view = TestSupport.start(done);
			String code = OrderSupport.order(orderid).get("couponnumber");
			TestSupport.waitFor(() -> ((TextView) view.findViewById(R.id.onpf_pass)).getText().toString()
					.equals(code.substring(0, 4) + " " + code.substring(4, 8) + " " + code.substring(8)), "the coupon code");
			// The shop receives the pay notice only after the paid order's screen has opened.
			TestSupport.waitFor(() -> shop.contains("##MPAPP##|orderpay|2|" + orderid), "the shop's notice");
		} finally {
			shopClient.disconnect();
		}
	}

	@Test
	public void anOrderThatIsPaidOrNotYoursIsNotPaidAgain() throws Exception {
		TestSupport.loginSeededUser1();
		TestSupport.start(pay("1001"));
		// Order 1001 is already paid.
		waitForToast("已支付过");
		// Clears the first toast so the next wait cannot match it.
		ShadowToast.reset();
		TestSupport.start(pay("1003")); // user 2's
		waitForToast("订单出错");
	}
}
