/*
 * Drives MyCoupon and MyBill with Robolectric against the stub server, polling with
 * TestSupport.waitFor until each screen's background load fills its list. A test logs in either
 * seeded user 1, whose data the server already holds, or a fresh user with none, then adds coupons
 * or paid orders so the expected counts are known. Paging works in pages of ten: the first load
 * shows 10 rows and onLoadMore appends the rest. Any test that changes server state shared with
 * other tests, such as extra coupons or a stopped server, restores it in a finally block.
 */
package com.mp.zaipang.orders;

import static com.mp.zaipang.TestSupport.count;
import static com.mp.zaipang.TestSupport.row;
import static com.mp.zaipang.TestSupport.text;
import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.mp.zaipang.R;
import com.mp.zaipang.TestSupport;
import com.mp.zaipang.user.MyBill;
import com.mp.zaipang.user.MyCoupon;

import stubserver.OrderApi;
import stubserver.StubServer;

/** My coupons with their QR codes, and the spending records of MyBill. */
@RunWith(RobolectricTestRunner.class)
public class CouponsAndBillTest {

	@Test
	public void myCouponsShowTheirCodeAsAQrCode() throws Exception {
		// Seeded user 1 has exactly one coupon on the server, as the count below asserts.
		TestSupport.loginSeededUser1();
		Activity a = Robolectric.buildActivity(MyCoupon.class).setup().get();
		ListView list = a.findViewById(R.id.my_coupon_listview);
		// The list fills asynchronously, so the test waits for any row before asserting the exact
		// count rather than reading an empty adapter.
		TestSupport.waitFor(() -> count(list) > 0, "the coupons");
		assertEquals(1, count(list));
		View row = row(list, 0);
		// The three fields are joined with "|" so one assertion reports all of them when it fails.
		assertEquals("老街烧烤 - 满100减20代金券|每桌限用一张|2024-01-01至2030-12-31", text(row, R.id.my_coupon_item_name) + "|"
				+ text(row, R.id.my_coupon_item_desc) + "|" + text(row, R.id.my_coupon_item_time));
		// The dialog's image encodes the coupon number as a QR code, and qrText decodes it back to
		// the same digits.
		row.findViewById(R.id.my_coupon_item_see).performClick();
		assertEquals("990000000001", TestSupport.qrText(ShadowDialog.getLatestDialog().findViewById(R.id.my_coupon_qrcode_image)));

		// A fresh user has no coupons, so the second screen must show its no-data view instead of
		// rows.
		TestSupport.newLoggedInUser();
		Activity none = Robolectric.buildActivity(MyCoupon.class).setup().get();
		TestSupport.waitFor(() -> none.findViewById(R.id.my_coupon_nodata).getVisibility() == View.VISIBLE, "the empty list");
	}

	@Test
	public void myCouponsLoadTheirNextPage() throws Exception {
		Map<String, String> user = TestSupport.newLoggedInUser();
		// Twelve coupons numbered "98"+uid+"10" to "98"+uid+"21", two-digit suffixes keeping them
		// distinct; the first page of ten leaves two for the next page.
		for (int i = 0; i < 12; i++) StubServer.state().add("coupons", "couponno", "98" + user.get("uid") + (10 + i), "uid", user.get("uid"), "veid", "1");
		try {
			MyCoupon a = Robolectric.buildActivity(MyCoupon.class).setup().get();
			ListView list = a.findViewById(R.id.my_coupon_listview);
			TestSupport.waitFor(() -> count(list) == 10, "the first page");
			a.onLoadMore();
			TestSupport.waitForAsyncTasks();
			assertEquals(12, count(list));
			// Index 11 is the last appended row, suffix 10+11 = 21, so the second page follows the
			// first in server order.
			assertEquals("98" + user.get("uid") + "21", ((Map<?, ?>) TestSupport.adapter(list).getItem(11)).get("couponno"));
		} finally {
			// Removes only this user's coupons, leaving other tests' coupon counts as they were.
			StubServer.state().remove("coupons", "uid", user.get("uid"));
		}
	}

	@Test
	public void myBillListsWhatTheUserPaid() throws Exception {
		TestSupport.newLoggedInUser();
		MyBill a = Robolectric.buildActivity(MyBill.class).setup().get();
		TestSupport.waitFor(() -> a.findViewById(R.id.my_bill_nodata).getVisibility() == View.VISIBLE, "the empty list");

		// Only paid orders count as spending, so this unpaid order must not produce a bill row.
		OrderSupport.cartOrder("42^1"); // not paid: no record
		String paid = OrderSupport.cartOrder("41^2");
		OrderApi.markPaid(paid);
		a.onRefresh();
		ListView list = a.findViewById(R.id.my_bill_listview);
		TestSupport.waitFor(() -> count(list) == 1, "the record");
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		f.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
		// paytime is stored as epoch seconds, so ×1000 gives Date milliseconds; fixing
		// Asia/Shanghai makes the expected text independent of the JVM's default zone.
		String paytime = f.format(new Date(Long.parseLong(OrderSupport.order(paid).get("paytime")) * 1000L));
		// 51.00 is two of goods 41 at 25.50 each, the unit price MyOrdersTest shows for one.
		assertEquals("老街烧烤|" + paytime + "  消费 51.00元", text(row(list, 0), R.id.bill_title) + "|" + text(row(list, 0), R.id.bill_message));
		assertEquals(View.GONE, a.findViewById(R.id.my_bill_nodata).getVisibility());
	}

	@Test
	public void aFailedRefreshKeepsThePageSoLoadMoreBringsTheNextOne() throws Exception {
		TestSupport.newLoggedInUser();
		// 21 paid orders make two full pages of 10 plus one order on a third page, so that page is
		// distinguishable.
		for (int i = 0; i < 21; i++) OrderApi.markPaid(OrderSupport.cartOrder("41^1"));
		MyBill a = Robolectric.buildActivity(MyBill.class).setup().get();
		ListView list = a.findViewById(R.id.my_bill_listview);
		TestSupport.waitFor(() -> count(list) == 10, "the first page");
		a.onLoadMore();
		TestSupport.waitFor(() -> count(list) == 20, "the second page");
		// With the server stopped, the refresh fails and the network toast appears.
		StubServer.stop();
		try {
			// Clears earlier toasts so the wait matches only the one raised by this refresh.
			ShadowToast.reset();
			a.onRefresh();
			TestSupport.waitForToast("网络不可用，请检查网络设置");
		} finally {
			// Restarted in finally so a failed wait cannot leave later tests without a server.
			TestSupport.startServer();
		}
		a.onLoadMore();
		TestSupport.waitForAsyncTasks();
		// 21 is the 20 rows already shown plus the single order on the third page, so the failed
		// refresh left both rows and page position as they were.
		assertEquals(21, count(list));
	}
}
