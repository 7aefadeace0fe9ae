/*
 * Tests OrderNoPay and OrderDetail on seeded orders and on orders placed during the test. open
 * starts a screen and waits until its list header shows a shop name, the sign that the order has
 * loaded. An unpaid order shows a bottom bar whose submit starts Pay, and the paid result 888 is
 * passed on to the caller as the screen finishes. A paid order shows its goods, discounts, grouped
 * coupon code and QR code; when the shop consumes the coupon, the message reaches the screen over
 * its relay connection, the screen sets result 888, and MyOrder reloads so the order moves to its
 * used tab.
 */
package com.mp.zaipang.orders;

import static com.mp.zaipang.TestSupport.count;
import static com.mp.zaipang.TestSupport.inHeaders;
import static com.mp.zaipang.TestSupport.next;
import static com.mp.zaipang.TestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mp.zaipang.CheckDetail;
import com.mp.zaipang.Pay;
import com.mp.zaipang.PromotionDetail;
import com.mp.zaipang.R;
import com.mp.zaipang.TestSupport;
import com.mp.zaipang.user.OrderDetail;
import com.mp.zaipang.user.OrderNoPay;

import stubserver.OrderApi;

/** The order screen (OrderNoPay): pay an unpaid order, or show the coupon of a paid one, which the shop then consumes. */
@RunWith(RobolectricTestRunner.class)
public class OrderViewTest {

	private static String text(View v) {
		// Callers pass only TextViews; any other view type fails the cast.
		return ((TextView) v).getText().toString();
	}

	/** Opens the order and waits until it shows its shop. */
	private static Activity open(Intent intent) throws Exception {
		Activity a = TestSupport.start(intent);
		ListView list = a.findViewById(R.id.order_nopay_listview);
		// Both the adapter and a non-empty shop name are needed, since the header text arrives
		// with the order's data.
		TestSupport.waitFor(() -> list.getAdapter() != null && text(inHeaders(list, R.id.order_nopay_header_shopname)).length() > 0, "the order");
		return a;
	}

	@Test
	public void anUnpaidOrderLeadsToPayment() throws Exception {
		TestSupport.loginSeededUser1();
		Activity a = open(new Intent(RuntimeEnvironment.getApplication(), OrderNoPay.class).putExtra("orderid", "1002"));
		ListView list = a.findViewById(R.id.order_nopay_listview);
		assertEquals("牧野假日酒店", text(inHeaders(list, R.id.order_nopay_header_shopname)));
		assertEquals(View.VISIBLE, a.findViewById(R.id.order_nopay_bottom_layout).getVisibility());
		assertEquals("总计：  ￥ 268.00", text(a.findViewById(R.id.order_nopay_bottom_allprice)));
		// The coupon area stays hidden while the order is unpaid.
		assertEquals(View.GONE, inHeaders(list, R.id.onpf_pass_layout).getVisibility());

		a.findViewById(R.id.order_nopay_submit).performClick();
		Intent pay = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Pay.class.getName() + "|1002", pay.getComponent().getClassName() + "|" + pay.getStringExtra("orderid"));
		// 888 stands for Pay's answer once the order is paid (PayTest covers that); the order list behind is told to reload
		shadowOf(a).receiveResult(pay, 888, null);
		// OrderNoPay hands Pay's 888 up to its own caller and finishes.
		assertEquals(888, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());
		// Order 1002 belongs to shop 2, so the header's shop area opens CheckDetail with tid 2.
		inHeaders(list, R.id.order_nopay_header_shop_layout).performClick();
		assertEquals("2", next(a, CheckDetail.class).getStringExtra("tid"));
	}

	@Test
	public void aPaidOrderShowsItsCouponUntilTheShopConsumesIt() throws Exception {
		TestSupport.newLoggedInUser();
		String orderid = OrderSupport.cartOrder("41^4");
		OrderApi.markPaid(orderid);
		String code = OrderSupport.order(orderid).get("couponnumber");
		Activity myOrder = MyOrdersTest.open();
		// The fresh user has a single paid, unconsumed order, so it is the first row of tab 3.
		row(MyOrdersTest.tab(myOrder, 3), 0).performClick();
		Intent intent = shadowOf(myOrder).getNextStartedActivityForResult().intent;

		Activity a = open(intent);
		ListView list = a.findViewById(R.id.order_nopay_listview);
		assertEquals(1, count(list));
		assertEquals("羊肉串（10串）|x 4|￥30.00", text(row(list, 0).findViewById(R.id.pcoi_name)) + "|"
				+ text(row(list, 0).findViewById(R.id.pcoi_count)) + "|" + text(row(list, 0).findViewById(R.id.pcoi_price)));
		// Four at 30.00 make 120.00; 8.5折 takes off 15%, 120 × 0.15 = 18.0.
		assertEquals("8.5折|- ￥18.0", text(inHeaders(list, R.id.onpf_discount)) + "|" + text(inHeaders(list, R.id.onpf_discount_price)));
		assertEquals("满100.00元 减20.00元", text(inHeaders(list, R.id.onpf_full)));
		// 120.00 − 18.00 = 102.00 reaches the 100 threshold, so 20 more comes off, giving 82.00.
		assertEquals("￥ 82.00", text(inHeaders(list, R.id.onpf_all_price)));
		assertEquals(View.GONE, a.findViewById(R.id.order_nopay_bottom_layout).getVisibility());
		// The code is shown in groups of four, e.g. "381726450912" as "3817 2645 0912".
		assertEquals(code.substring(0, 4) + " " + code.substring(4, 8) + " " + code.substring(8), text(inHeaders(list, R.id.onpf_pass)));
		assertEquals(code, TestSupport.qrText(inHeaders(list, R.id.onpf_qrcode)));
		assertEquals("到店出示二维码即可消费", text(inHeaders(list, R.id.onpf_time)));

		// The consume message is only received once the screen's relay connection is up, so the
		// test waits before consuming.
		TestSupport.waitFor(() -> TestSupport.relayConnection(a).isConnected(), "the order screen's connection");
		OrderApi.consumeCoupon(code);
		// Result 888 is the screen's signal that the shop's consume message arrived.
		TestSupport.waitFor(() -> shadowOf(a).getResultCode() == 888, "the shop's message");
		assertEquals("1", OrderSupport.order(orderid).get("isconsumed"));
		// Delivers 888 to MyOrder as though OrderNoPay had returned it, which makes MyOrder reload
		// its tabs.
		shadowOf(myOrder).receiveResult(intent, 888, null);
		TestSupport.waitFor(() -> MyOrdersTest.rows(MyOrdersTest.tab(myOrder, 4)).equals(orderid + " 已消费查看券码"), "the used tab");
		ListView again = open(intent).findViewById(R.id.order_nopay_listview);
		// Once consumed, the hint is replaced by the consumption time.
		assertTrue(text(inHeaders(again, R.id.onpf_time)).startsWith("已消费（消费时间："));
	}

	@Test
	public void orderDetailOpensOnItsExtras() throws Exception {
		TestSupport.loginSeededUser1();
		// Order 1001 belongs to seeded user 1 and is already paid.
		Activity a = TestSupport.start(new Intent(RuntimeEnvironment.getApplication(), OrderDetail.class).putExtra("orderid", "1001"));
		TestSupport.waitFor(() -> text(a.findViewById(R.id.order_detail_shop_title)).length() > 0, "the order");
		assertEquals("老街烧烤|双人烧烤套餐|总价： 98.00", text(a.findViewById(R.id.order_detail_shop_title)) + "|"
				+ text(a.findViewById(R.id.order_detail_title)) + "|" + text(a.findViewById(R.id.order_detail_price)));
		assertEquals("购买时间 2024-05-03 09:33", text(a.findViewById(R.id.order_detail_time)));
		assertEquals("3817 2645 0912", text(a.findViewById(R.id.order_detail_pass)));
		assertNotNull(((ImageView) a.findViewById(R.id.order_detail_image)).getDrawable());
		a.findViewById(R.id.order_detail_order_layout).performClick();
		// The order area opens PromotionDetail with tid 11, the promotion order 1001 was bought
		// from.
		assertEquals("11", next(a, PromotionDetail.class).getStringExtra("tid"));

		TestSupport.newLoggedInUser(); // not his order: the server answers without it
		Activity other = TestSupport.start(new Intent(RuntimeEnvironment.getApplication(), OrderDetail.class).putExtra("orderid", "1001"));
		TestSupport.waitForToast("订单出错");
		// On the server's error the fields stay empty rather than showing stale data.
		assertEquals("", text(other.findViewById(R.id.order_detail_price)));
	}
}
