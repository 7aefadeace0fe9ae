package com.mp.zaipang.account;

import static com.mp.zaipang.TestSupport.next;
import static com.mp.zaipang.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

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
import com.mp.zaipang.user.Notice;
import com.mp.zaipang.user.OrderNoPay;
import com.mp.zaipang.utils.DragListViewFooterGone;

import stubserver.State;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NoticeTest {

	/** Adds new notices from..to for the user, the i-th an hour after the one before, subject "通知i". */
	private List<Map<String, String>> addNotices(Map<String, String> user, int from, int to) {
		State st = StubServer.state();
		List<Map<String, String>> added = new ArrayList<Map<String, String>>();
		synchronized (st) {
			for (int i = from; i <= to; i++) {
				added.add(st.add("notices", "id", st.nextId("id", "notices"), "uid", user.get("uid"), "type", "verifiycoupons", "new", "1",
						"dateline", String.valueOf(1714700000 + i * 3600), "subject", "通知" + i, "orderid", "1002"));
			}
		}
		return added;
	}

	private NoticeAdapter adapter(Activity notice) {
		return TestSupport.adapter((DragListViewFooterGone) notice.findViewById(R.id.notice_listview));
	}

	private int rows(Activity notice) {
		return adapter(notice) == null ? -1 : adapter(notice).getCount();
	}

	private Activity openNotices(int rows) {
		Activity notice = Robolectric.buildActivity(Notice.class).setup().get();
		TestSupport.waitFor(() -> rows(notice) == rows, rows + " notices");
		return notice;
	}

	private String subject(Activity notice, int row) {
		return text(adapter(notice).getView(row, null, null), R.id.notice_item_message);
	}

	/** The list's view of that row (the list laid out), as the user touches it. */
	private View shownRow(Activity notice, int row) {
		DragListViewFooterGone list = (DragListViewFooterGone) notice.findViewById(R.id.notice_listview);
		TestSupport.waitFor(() -> list.getChildCount() > list.getHeaderViewsCount() + row, "row " + row + " on screen");
		return list.getChildAt(list.getHeaderViewsCount() + row - list.getFirstVisiblePosition());
	}

	@Test
	public void badgeShowsWhileThereAreUnreadNotices() throws Exception {
		Map<String, String> user = TestSupport.newLoggedInUser();
		ActivityController<Promotion> controller = Robolectric.buildActivity(Promotion.class).setup();
		Promotion promotion = controller.get();
		TestSupport.waitForAsyncTasks();
		assertEquals(View.GONE, promotion.findViewById(R.id.promotion_notice_new).getVisibility());

		addNotices(user, 1, 1);
		controller.pause().resume();
		TestSupport.waitFor(() -> promotion.findViewById(R.id.promotion_notice_new).getVisibility() == View.VISIBLE, "the badge");
		promotion.findViewById(R.id.promotion_notice).performClick();
		Activity notice = TestSupport.start(next(promotion, Notice.class));
		TestSupport.waitFor(() -> rows(notice) == 1, "the notice");
		controller.pause().resume();
		TestSupport.waitFor(() -> promotion.findViewById(R.id.promotion_notice_new).getVisibility() == View.GONE, "no badge");
	}

	@Test
	public void noticesComeNewestFirstAPageAtATimeAndRefresh() throws Exception {
		Map<String, String> user = TestSupport.newLoggedInUser();
		addNotices(user, 1, 12);
		Activity notice = openNotices(10);
		assertEquals("通知12|通知3", subject(notice, 0) + "|" + subject(notice, 9));

		DragListViewFooterGone list = (DragListViewFooterGone) notice.findViewById(R.id.notice_listview);
		int last = list.getAdapter().getCount() - 1;
		TestSupport.waitFor(() -> {
			list.scrollListBy(200);
			return list.getLastVisiblePosition() == last;
		}, "the end of the list");
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		TestSupport.waitFor(() -> rows(notice) == 12, "the second page");
		assertEquals("通知1", subject(notice, 11));

		addNotices(user, 13, 13);
		TestSupport.waitFor(() -> {
			list.scrollListBy(-200);
			return list.getFirstVisiblePosition() == 0;
		}, "the top of the list");
		TestSupport.pullDown(list, 400);
		TestSupport.waitFor(() -> rows(notice) == 10 && subject(notice, 0).equals("通知13"), "the refreshed first page");
	}

	@Test
	public void rowOpensItsOrderAndALongPressDeletesTheNoticeOnTheServer() throws Exception {
		Map<String, String> user = TestSupport.newLoggedInUser();
		List<Map<String, String>> notices = addNotices(user, 1, 2);
		Activity notice = openNotices(2);
		View row = shownRow(notice, 0);
		row.findViewById(R.id.notice_item_detail).performClick();
		Intent order = next(notice, OrderNoPay.class);
		Map<String, String> newest = notices.get(1);
		assertEquals("1002|" + newest.get("id") + "|verifiycoupons",
				order.getStringExtra("orderid") + "|" + order.getStringExtra("noticeid") + "|" + order.getStringExtra("noticetype"));

		row.performLongClick();
		assertEquals("确定要删除该提醒吗", TestSupport.dialogTap(R.id.delete_dialog_ok));
		assertEquals(1, rows(notice));
		TestSupport.waitFor(() -> StubServer.state().find("notices", "id", newest.get("id")) == null, "the deletion");
		assertNotNull(StubServer.state().find("notices", "id", notices.get(0).get("id")));
	}
}
