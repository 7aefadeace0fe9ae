/*
 * Tests MyOrder's four tabbed lists: tab 1 holds every order, tab 2 unpaid, tab 3 paid and unused,
 * tab 4 consumed, newest first, as the assertions show. The helpers reach each tab's ListView by
 * reflection, render every row as order id plus state text, and open waits until all four tabs
 * have adapters. Row clicks are checked against the card-binding status set on the server before
 * each click. The paging test also checks that a reload followed at once by a load-more leaves the
 * same rows as one complete load.
 */
package com.mp.zaipang.orders;

import static com.mp.zaipang.TestSupport.count;
import static com.mp.zaipang.TestSupport.next;
import static com.mp.zaipang.TestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mp.zaipang.CheckDetail;
import com.mp.zaipang.R;
import com.mp.zaipang.TestSupport;
import com.mp.zaipang.user.MyOrder;
import com.mp.zaipang.user.OrderNoPay;

import stubserver.OrderApi;

/** My orders: four tabs by pay state, paged; a row opens the order, its shop area the shop. */
@RunWith(RobolectricTestRunner.class)
public class MyOrdersTest {

	/** The list of tab n (1 to 4). */
	static ListView tab(Activity myOrder, int n) {
		// Reads MyOrder's field named "my_order_listview" plus n, so the helper depends on that
		// exact field name.
		return ReflectionHelpers.getField(myOrder, "my_order_listview" + n);
	}

	/** The order id and the state shown on each row of the list. */
	static String rows(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count(list); i++) {
			View row = row(list, i);
			// Each entry is the item map's orderid, a space, then the state and detail texts with
			// no separator, e.g. "1234 未支付去支付".
			sb.append(i == 0 ? "" : ",").append(((Map<?, ?>) TestSupport.adapter(list).getItem(i)).get("orderid")).append(' ')
					.append(((TextView) row.findViewById(R.id.my_order_item_state)).getText())
					.append(((TextView) row.findViewById(R.id.my_order_item_detail)).getText());
		}
		return sb.toString();
	}

	/** Opens MyOrder and waits until all four tabs have answered. */
	static Activity open() {
		Activity a = Robolectric.buildActivity(MyOrder.class).setup().get();
		// Each tab loads separately and gets its adapter only when its answer arrives, so all four
		// are checked for null.
		TestSupport.waitFor(() -> TestSupport.adapter(tab(a, 1)) != null && TestSupport.adapter(tab(a, 2)) != null
				&& TestSupport.adapter(tab(a, 3)) != null && TestSupport.adapter(tab(a, 4)) != null, "the four tabs");
		return a;
	}

	@Test
	public void theTabsShowTheOrdersByPayState() throws Exception {
		TestSupport.newLoggedInUser();
		String unpaid = OrderSupport.cartOrder("41^1");
		String paid = OrderSupport.cartOrder("42^1");
		OrderApi.markPaid(paid);
		String used = OrderSupport.cartOrder("43^1");
		OrderApi.markPaid(used);
		// Consuming the coupon moves this order from the paid tab to the used tab.
		OrderApi.consumeCoupon(OrderSupport.order(used).get("couponnumber"));

		Activity a = open();
		// Newest first: used, paid, unpaid, the reverse of the order they were placed in.
		assertEquals(used + " 已消费查看券码," + paid + " 未消费查看券码," + unpaid + " 未支付去支付", rows(tab(a, 1)));
		assertEquals(unpaid + " 未支付去支付", rows(tab(a, 2)));
		assertEquals(paid + " 未消费查看券码", rows(tab(a, 3)));
		assertEquals(used + " 已消费查看券码", rows(tab(a, 4)));
		View row = row(tab(a, 2), 0);
		// 25.50 is one of goods 41 at 30.00 less 15% (8.5折); below 100 no full-reduction applies.
		assertEquals("老街烧烤|老街烧烤|￥ 25.50", ((TextView) row.findViewById(R.id.my_order_item_title)).getText() + "|"
				+ ((TextView) row.findViewById(R.id.my_order_item_shopname)).getText() + "|" + ((TextView) row.findViewById(R.id.my_order_item_price)).getText());

		// The shop area opens CheckDetail for tid 1, the shop that cartOrder orders from.
		row.findViewById(R.id.my_order_item_shop_layout).performClick();
		assertEquals("1", next(a, CheckDetail.class).getStringExtra("tid"));
		// With card status "0" a row click asks to bind a card instead of opening the order;
		// status "1" lets it open OrderNoPay for a result.
		TestSupport.setCardStatus("0");
		row.performClick();
		assertEquals("你还没有绑定一卡通，是否去绑定？", TestSupport.dialogText());
		TestSupport.setCardStatus("1");
		row.performClick();
		Intent detail = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(OrderNoPay.class.getName() + "|" + unpaid, detail.getComponent().getClassName() + "|" + detail.getStringExtra("orderid"));
	}

	@Test
	public void aTabLoadsItsNextPage() throws Exception {
		TestSupport.newLoggedInUser();
		// Counts 1 to 12 give each order a different price; the oldest has a count of 1.
		for (int i = 0; i < 12; i++) OrderSupport.cartOrder("43^" + (i + 1));
		Activity a = open();
		ListView all = tab(a, 1);
		assertEquals(10, count(all));
		// After a full first page the load-more view is shown; once the second page brings fewer
		// than ten it is hidden.
		assertEquals(View.VISIBLE, TestSupport.inHeaders(all, R.id.load_more_tv).getVisibility());
		((MyOrder) a).onLoadMore();
		TestSupport.waitFor(() -> count(all) == 12, "the second page");
		assertEquals(View.GONE, TestSupport.inHeaders(all, R.id.load_more_tv).getVisibility());
		// 6.80 is 8.00 × 0.85, which puts goods 43 at 8.00 each.
		assertEquals("6.80", ((Map<?, ?>) TestSupport.adapter(all).getItem(11)).get("extprice")); // the oldest: one 酸梅汤 at 8.5折

		// a reload (as after a paid order) with a load-more queued right behind it: both have fetched before either shows
		((MyOrder) a).onRefresh();
		((MyOrder) a).onLoadMore();
		CountDownLatch fetched = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs its tasks one at a time in order, so once this marker runs, the
		// tasks queued on it earlier have finished their background part.
		AsyncTask.SERIAL_EXECUTOR.execute(fetched::countDown);
		fetched.await(15, TimeUnit.SECONDS);
		// Runs the queued results on the main looper, where the lists are updated.
		TestSupport.waitForAsyncTasks();
		// Still 12 and not 22 or 10: the reload and load-more together rebuild the same two pages
		// without duplicates.
		assertEquals(12, count(all));
		assertEquals("6.80", ((Map<?, ?>) TestSupport.adapter(all).getItem(11)).get("extprice"));
	}
}
