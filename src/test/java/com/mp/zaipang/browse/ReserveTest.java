/*
 * Tests the reservations screen, whose pager holds one embedded ReserveContent list per commodity
 * type served by the stub server. ShadowLocalActivityManager is installed through @Config for the
 * embedded activities. The list helper finds a type's list by the "id" extra of the activity that
 * owns it, and the tests check the titles, the detail intents and paging within a type.
 */
package com.mp.zaipang.browse;

import static com.mp.zaipang.TestSupport.count;
import static com.mp.zaipang.TestSupport.inHeaders;
import static com.mp.zaipang.TestSupport.next;
import static com.mp.zaipang.TestSupport.row;
import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mp.zaipang.HotelDetail;
import com.mp.zaipang.PromotionDetail;
import com.mp.zaipang.R;
import com.mp.zaipang.Reserve;
import com.mp.zaipang.ReserveContent;
import com.mp.zaipang.ShadowLocalActivityManager;
import com.mp.zaipang.TestSupport;

import stubserver.StubServer;

/** The reservations tab: a tab per commodity type, each an embedded list. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLocalActivityManager.class)
public class ReserveTest {

	@Before
	public void server() {
		TestSupport.startServer();
	}

	/** The embedded list of the reservation type shown in the pager, or null while it is not in the pager. */
	private static ListView list(ViewPager pager, String typeid) {
		// Only pages the pager has created are children, so a type far from the current page gives
		// null until the pager makes it.
		for (int i = 0; i < pager.getChildCount(); i++) {
			ListView list = pager.getChildAt(i).findViewById(R.id.reserve_content_listview);
			// Each embedded list's context is its own activity, whose "id" extra is the type id.
			if (((Activity) list.getContext()).getIntent().getStringExtra("id").equals(typeid)) return list;
		}
		return null;
	}

	private static String title(ListView list, int i) {
		return ((TextView) row(list, i).findViewById(R.id.promotion_item_title)).getText().toString();
	}

	@Test
	public void aTabPerTypeListsItsItemsAndRowsOpenTheirDetail() {
		Reserve reserve = Robolectric.buildActivity(Reserve.class).setup().get();
		ViewPager pager = reserve.findViewById(R.id.reserve_viewpager);
		TestSupport.waitFor(() -> pager.getAdapter() != null, "the reservation types");
		// The server's three types give three pages, titled in order.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals("餐饮预订", pager.getAdapter().getPageTitle(0));
		assertEquals("酒店客房", pager.getAdapter().getPageTitle(2));

		TestSupport.waitFor(() -> count(list(pager, "1")) == 1, "the first type's items");
		ListView dining = list(pager, "1");
		assertEquals("十人包间预订", title(dining, 0));
		row(dining, 0).performClick();
		// The embedded activity, not Reserve, starts the detail, so next is asked of the list's
		// context.
		Intent commodity = next((Activity) dining.getContext(), PromotionDetail.class);
		assertEquals("21", commodity.getStringExtra("tid"));

		// Moving to the third page makes the pager create that type's list, so the wait checks for
		// null before counting.
		pager.setCurrentItem(2);
		TestSupport.waitFor(() -> list(pager, "3") != null && count(list(pager, "3")) == 2, "the rooms");
		ListView rooms = list(pager, "3");
		assertEquals("标准双床房", title(rooms, 0));
		assertEquals("豪华大床房", title(rooms, 1));
		// Rooms are listed newest first, which puts tid 31 second.
		row(rooms, 1).performClick();
		Intent room = next((Activity) rooms.getContext(), HotelDetail.class);
		assertEquals("31", room.getStringExtra("tid"));
	}

	@Test
	public void aTypeWithMoreThanAPageOffersTheNextAndAddsItBelow() {
		// dining reservations like the seeded one
		Map<String, String> four = TestSupport.copyThread("commodities", "21", "subject", "四人包间预订", "dateline", "1704067100"),
				six = TestSupport.copyThread("commodities", "21", "subject", "六人包间预订", "dateline", "1704067000");
		// Both copies of commodity 21 have earlier datelines, so they sort after it. With a page
		// of two, the third item is left for a second page. The finally block removes both copies.
		try {
			Reserve reserve = Robolectric.buildActivity(Reserve.class).setup().get();
			ViewPager pager = reserve.findViewById(R.id.reserve_viewpager);
			TestSupport.waitFor(() -> count(list(pager, "1")) == 2, "the first page");
			ListView dining = list(pager, "1");
			// The load-more footer shows while a further page exists and is gone once the last
			// page is added.
			assertEquals(View.VISIBLE, inHeaders(dining, R.id.load_more_tv).getVisibility());
			((ReserveContent) dining.getContext()).onLoadMore();
			TestSupport.waitFor(() -> count(dining) == 3, "the second page below the first");
			assertEquals("十人包间预订", title(dining, 0));
			assertEquals("四人包间预订", title(dining, 1));
			assertEquals("六人包间预订", title(dining, 2));
			assertEquals(View.GONE, inHeaders(dining, R.id.load_more_tv).getVisibility());
		} finally {
			StubServer.state().table("commodities").remove(four);
			StubServer.state().table("commodities").remove(six);
		}
	}
}
