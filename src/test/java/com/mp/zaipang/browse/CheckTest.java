/*
 * Tests of the nearby-shops list and of the search it opens. A test can set a location through the
 * shadow LocationManager's last known fix; without one, the screen retries and then falls back to
 * a fixed point. Results arrive on background tasks, so the tests poll row counts with waitFor and
 * advance the main looper's clock where the screen waits between attempts. Tests that stop the
 * stub server restart it in finally, and seeded copies of shops are removed from the shop table in
 * finally.
 */
package com.mp.zaipang.browse;

import static com.mp.zaipang.TestSupport.count;
import static com.mp.zaipang.TestSupport.next;
import static com.mp.zaipang.TestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mp.zaipang.Check;
import com.mp.zaipang.CheckDetail;
import com.mp.zaipang.R;
import com.mp.zaipang.Search;
import com.mp.zaipang.TestSupport;

import stubserver.StubServer;

/** Nearby shops (after the location) and the shop search. */
@RunWith(RobolectricTestRunner.class)
public class CheckTest {

	@Before
	public void server() {
		TestSupport.startServer();
	}

	/**
	 * Reads a row's shop name by building the row through the shared row helper.
	 */
	private static String name(ListView list, int i) {
		return ((TextView) row(list, i).findViewById(R.id.check_item_name)).getText().toString();
	}

	@Test
	public void atAKnownLocationTheNearestShopsComeFirstAndPage() {
		// At this fix the hotel (tid 2) is nearest and comes first, then shop 1. A first page of
		// two and a second page of one shows the paging.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(35.3150);
		here.setLongitude(113.9020);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		Check check = Robolectric.buildActivity(Check.class).setup().get();
		ListView list = check.findViewById(R.id.check_listview);
		TestSupport.waitFor(() -> count(list) == 2, "the first page of shops");
		assertEquals("牧野假日酒店", name(list, 0));
		assertEquals("老街烧烤", name(list, 1));
		assertEquals("8.5 折", ((TextView) row(list, 1).findViewById(R.id.check_item_discount)).getText().toString());
		assertEquals("满 100元 减 20元", ((TextView) row(list, 1).findViewById(R.id.check_item_fullduc)).getText().toString());

		check.onLoadMore();
		TestSupport.waitFor(() -> count(list) == 3, "the second page");
		assertEquals("悦读书咖", name(list, 2));
		// A refresh goes back to page 1, so the list shrinks from three rows to two.
		check.onRefresh();
		TestSupport.waitFor(() -> count(list) == 2, "page 1 again");

		row(list, 0).performClick();
		Intent shop = next(check, CheckDetail.class);
		assertEquals("2", shop.getStringExtra("tid"));
	}

	@Test
	public void withNoLocationAfterFiveFailuresTheFallbackPointIsUsed() {
		Check check = Robolectric.buildActivity(Check.class).setup().get();
		ListView list = check.findViewById(R.id.check_listview);
		// failures at 0, 2, 4 and 6 s: still no list
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7000));
		assertEquals(0, count(list));
		// The fallback point gives a different order than the known fix: shop 1 and shop 3, and no
		// hotel.
		TestSupport.waitFor(() -> count(list) == 2, "the shops near the fallback point");
		assertEquals("老街烧烤", name(list, 0));
		assertEquals("悦读书咖", name(list, 1));
	}

	@Test
	public void withTheServerDownTheListSaysSo() {
		// With the server stopped, the 8 s of looper time let the location attempts run out. The
		// list request then fails and shows the network toast, and the list stays empty. The
		// server is restarted in finally for the later tests.
		StubServer.stop();
		try {
			Check check = Robolectric.buildActivity(Check.class).setup().get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8000));
			TestSupport.waitForToast("网络不可用，请检查网络设置");
			assertEquals(0, count((ListView) check.findViewById(R.id.check_listview)));
		} finally {
			TestSupport.startServer();
		}
	}

	@Test
	public void searchFromTheListHeaderFindsShopsByName() {
		Check check = Robolectric.buildActivity(Check.class).setup().get();
		ListView list = check.findViewById(R.id.check_listview);
		TestSupport.waitFor(() -> count(list) == 2, "the shops");
		// the list's second header (after the pull-to-refresh one) is the search bar
		list.getAdapter().getView(1, null, list).performClick();
		Intent intent = shadowOf(check).getNextStartedActivity();
		// Search receives the form hash from the list screen and needs it to be non-empty.
		assertFalse(intent.getStringExtra("formhash").isEmpty());
		Search search = Robolectric.buildActivity(Search.class, intent).setup().get();
		EditText edit = search.findViewById(R.id.search_edit);
		ListView results = search.findViewById(R.id.search_listview);

		// Input of only spaces is rejected with a toast and sends no search.
		edit.setText("  ");
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("请输入搜索内容进行搜索", ShadowToast.getTextOfLatestToast());

		edit.setText("烧烤");
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		TestSupport.waitFor(() -> count(results) == 1, "the hit");
		assertEquals("老街烧烤", name(results, 0));
		row(results, 0).performClick();
		assertEquals("1", shadowOf(search).getNextStartedActivity().getStringExtra("tid"));

		// A term with no match shows the no-data view and hides the result list.
		edit.setText("火锅");
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		TestSupport.waitFor(() -> search.findViewById(R.id.search_nodata).getVisibility() == View.VISIBLE, "the no-data view");
		assertEquals(View.GONE, results.getVisibility());
	}

	@Test
	public void aFailedRefreshLeavesLoadMoreOnTheNextPage() {
		// shops like 悦读书咖, at the same place
		Map<String, String> a = TestSupport.copyThread("shops", "3", "subject", "书咖二店"), b = TestSupport.copyThread("shops", "3", "subject", "书咖三店");
		try {
			Location here = new Location(LocationManager.GPS_PROVIDER);
			here.setLatitude(35.3150);
			here.setLongitude(113.9020);
			shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
			Check check = Robolectric.buildActivity(Check.class).setup().get();
			ListView list = check.findViewById(R.id.check_listview);
			TestSupport.waitFor(() -> count(list) == 2, "the first page");
			check.onLoadMore();
			TestSupport.waitFor(() -> count(list) == 4, "the second page");
			StubServer.stop();
			try {
				// The refresh fails while the server is down. It must keep the 4 rows and the page
				// counter, so the next load-more fetches page 3 (书咖三店) instead of page 2 again.
				check.onRefresh();
				TestSupport.waitForToast("网络不可用，请检查网络设置");
			} finally {
				TestSupport.startServer();
			}
			assertEquals(4, count(list));
			check.onLoadMore();
			TestSupport.waitForAsyncTasks();
			assertEquals(5, count(list));
			assertEquals("书咖三店", name(list, 4));
		} finally {
			// The copies are removed from the shop table so other tests see only the seed shops.
			StubServer.state().table("shops").remove(a);
			StubServer.state().table("shops").remove(b);
		}
	}

	@Test
	public void leavingBeforeALocationStopsLocating() {
		ActivityController<Check> controller = Robolectric.buildActivity(Check.class).setup();
		ListView list = controller.get().findViewById(R.id.check_listview);
		// The screen is destroyed before any fix or fallback. Ten seconds of looper time and the
		// finished tasks must leave the list with no rows.
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
		TestSupport.waitForAsyncTasks();
		assertEquals(0, count(list));
	}
}
