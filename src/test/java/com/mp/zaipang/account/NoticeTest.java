/*
 * Tests the notice list and its badge against the stub server. consumedOrders makes notices by
 * buying orders, marking them paid and consuming their coupons, and returns the server's notices
 * in creation order. Promotion's badge is checked to appear after a new notice and to go after the
 * list has been opened, each time re-checked by pausing and resuming the activity. The list is
 * checked to show newest first, ten rows a page, load the rest when scrolled to the end, and
 * refresh to a new first page when pulled down. A row's detail opens its order with the notice's
 * ids. A long press, once confirmed, removes the row at once and the notice on the server.
 */
package com.mp.zaipang.account;

import static com.mp.zaipang.TestSupport.next;
import static com.mp.zaipang.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;

import com.mp.zaipang.Promotion;
import com.mp.zaipang.R;
import com.mp.zaipang.TestSupport;
import com.mp.zaipang.adapter.NoticeAdapter;
import com.mp.zaipang.orders.OrderSupport;
import com.mp.zaipang.user.Notice;
import com.mp.zaipang.user.OrderNoPay;
import com.mp.zaipang.utils.DragListViewFooterGone;

import stubserver.OrderApi;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NoticeTest {

	/** The logged-in user buys n orders and the shop takes their coupons; returns the notices that this brings, oldest first. */
	private List<Map<String, String>> consumedOrders(int n) throws Exception {
		List<Map<String, String>> notices = new ArrayList<Map<String, String>>();
		for (int i = 0; i < n; i++) {
			// Each iteration places one cart order for the same item string.
			String orderid = OrderSupport.cartOrder("41^1");
			OrderApi.markPaid(orderid);
			// Consuming the order's coupon is what makes the server create a notice for that
			// order.
			OrderApi.consumeCoupon(OrderSupport.order(orderid).get("couponnumber"));
			// Looks up the notice that the server made for this order, so the returned list
			// follows creation order.
			notices.add(StubServer.state().find("notices", "orderid", orderid));
		}
		return notices;
	}

	private static String subject(List<Map<String, String>> notices, int i) {
		return notices.get(i).get("subject");
	}

	private NoticeAdapter adapter(Activity notice) {
		return TestSupport.adapter((DragListViewFooterGone) notice.findViewById(R.id.notice_listview));
	}

	private int rows(Activity notice) {
		// -1 while no adapter is set, so a list not yet loaded is told apart from an empty one.
		return adapter(notice) == null ? -1 : adapter(notice).getCount();
	}

	private Activity openNotices(int rows) {
		Activity notice = Robolectric.buildActivity(Notice.class).setup().get();
		// Waits until the adapter holds exactly the expected number of rows.
		TestSupport.waitFor(() -> rows(notice) == rows, rows + " notices");
		return notice;
	}

	private String subject(Activity notice, int row) {
		// getView with no recycled view and no parent builds a fresh row just for reading its
		// text.
		return text(adapter(notice).getView(row, null, null), R.id.notice_item_message);
	}

	/** The list's view of that row (the list laid out), as the user touches it. */
	private View shownRow(Activity notice, int row) {
		DragListViewFooterGone list = (DragListViewFooterGone) notice.findViewById(R.id.notice_listview);
		// Waits until the list has laid out enough children to include header views plus this row.
		TestSupport.waitFor(() -> list.getChildCount() > list.getHeaderViewsCount() + row, "row " + row + " on screen");
		// Child index is headers plus row minus the first visible position, e.g. one header, row 0
		// and first visible 0 give child 1.
		return list.getChildAt(list.getHeaderViewsCount() + row - list.getFirstVisiblePosition());
	}

	@Test
	public void badgeShowsWhileThereAreUnreadNotices() throws Exception {
		TestSupport.newLoggedInUser();
		// The controller is kept so that pause and resume can make Promotion check for notices
		// again.
		ActivityController<Promotion> controller = Robolectric.buildActivity(Promotion.class).setup();
		Promotion promotion = controller.get();
		TestSupport.waitForAsyncTasks();
		// With no notices yet, the badge stays hidden.
		assertEquals(View.GONE, promotion.findViewById(R.id.promotion_notice_new).getVisibility());

		Map<String, String> made = consumedOrders(1).get(0);
		controller.pause().resume();
		TestSupport.waitFor(() -> promotion.findViewById(R.id.promotion_notice_new).getVisibility() == View.VISIBLE, "the badge");
		promotion.findViewById(R.id.promotion_notice).performClick();
		Activity notice = TestSupport.start(next(promotion, Notice.class));
		TestSupport.waitFor(() -> rows(notice) == 1, "the notice");
		assertEquals("消费验券|" + made.get("subject"), text(adapter(notice).getView(0, null, null), R.id.notice_item_type) + "|" + subject(notice, 0));
		assertTrue(made.get("subject"), made.get("subject").startsWith("您购买的 老街烧烤 已验券，券码 "));
		// After the notice list has been opened, the next resume finds nothing unread and hides
		// the badge.
		controller.pause().resume();
		TestSupport.waitFor(() -> promotion.findViewById(R.id.promotion_notice_new).getVisibility() == View.GONE, "no badge");
	}

	@Test
	public void noticesComeNewestFirstAPageAtATimeAndRefresh() throws Exception {
		TestSupport.newLoggedInUser();
		List<Map<String, String>> notices = consumedOrders(12);
		Activity notice = openNotices(10);
		// Twelve notices, oldest first: the first page holds the ten newest, so row 0 is index 11
		// and row 9 is index 2.
		assertEquals(subject(notices, 11) + "|" + subject(notices, 2), subject(notice, 0) + "|" + subject(notice, 9));

		DragListViewFooterGone list = (DragListViewFooterGone) notice.findViewById(R.id.notice_listview);
		int last = list.getAdapter().getCount() - 1;
		TestSupport.waitFor(() -> {
			// Scrolls 200 pixels per poll until the last loaded row is on screen.
			list.scrollListBy(200);
			return list.getLastVisiblePosition() == last;
		}, "the end of the list");
		// Reporting an idle scroll state at the end of the list is what makes it load the next
		// page.
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		TestSupport.waitFor(() -> rows(notice) == 12, "the second page");
		// The second page brings the two oldest; the last row is the very first notice.
		assertEquals(subject(notices, 0), subject(notice, 11));

		String added = subject(consumedOrders(1), 0);
		TestSupport.waitFor(() -> {
			list.scrollListBy(-200);
			return list.getFirstVisiblePosition() == 0;
		}, "the top of the list");
		// A 400-pixel pull from the top refreshes the list back to a single page with the new
		// notice first.
		TestSupport.pullDown(list, 400);
		TestSupport.waitFor(() -> rows(notice) == 10 && subject(notice, 0).equals(added), "the refreshed first page");
	}

	@Test
	public void rowOpensItsOrderAndALongPressDeletesTheNoticeOnTheServer() throws Exception {
		TestSupport.newLoggedInUser();
		List<Map<String, String>> notices = consumedOrders(2);
		Activity notice = openNotices(2);
		// The laid-out row is used because its click listeners are only on the views shown on
		// screen.
		View row = shownRow(notice, 0);
		row.findViewById(R.id.notice_item_detail).performClick();
		Intent order = next(notice, OrderNoPay.class);
		// The newest notice, index 1, is shown in row 0.
		Map<String, String> newest = notices.get(1);
		// The noticetype extra is compared exactly as the app spells it.
		assertEquals(newest.get("orderid") + "|" + newest.get("id") + "|verifiycoupons",
				order.getStringExtra("orderid") + "|" + order.getStringExtra("noticeid") + "|" + order.getStringExtra("noticetype"));

		row.performLongClick();
		assertEquals("确定要删除该提醒吗", TestSupport.dialogTap(R.id.delete_dialog_ok));
		// The row is removed locally at once, while the server deletion is only polled for.
		assertEquals(1, rows(notice));
		TestSupport.waitFor(() -> StubServer.state().find("notices", "id", newest.get("id")) == null, "the deletion");
		// Only the chosen notice is deleted; the other stays on the server.
		assertNotNull(StubServer.state().find("notices", "id", notices.get(0).get("id")));
	}
}
