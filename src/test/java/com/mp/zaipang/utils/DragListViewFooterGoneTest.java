/*
 * Tests when DragListViewFooterGone calls onLoadMore and onRefresh, by counting the calls in loads
 * and refreshes. setUp completes both states before a three-row adapter is set, then runs the main
 * looper so the rows are laid out. scrollStopsAtFooter sends an idle scroll state straight to the
 * list, standing for a scroll that ends at the footer.
 */
package com.mp.zaipang.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.mp.zaipang.TestSupport;

/**
 * Load-more fires once per page, never after "no more", and again after a pull-down refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class DragListViewFooterGoneTest {

	private DragListViewFooterGone list;
	private int refreshes = 0;
	private int loads = 0;

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		list = new DragListViewFooterGone(activity, null);
		list.setOnRefreshListener(new DragListViewFooterGone.OnRefreshLoadingMoreListener() {
			@Override
			public void onRefresh() {
				refreshes++;
			}

			@Override
			public void onLoadMore() {
				loads++;
			}
		});
		activity.setContentView(list);
		// As on a failed first load: the screens end both states before any adapter is set.
		list.onRefreshComplete();
		list.onLoadMoreComplete(false);
		list.setAdapter(new ArrayAdapter<String>(activity,
				android.R.layout.simple_list_item_1, new String[] { "a", "b", "c" }));
		// Runs pending main-thread work so the list has laid out its rows before any test scrolls.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The user's scroll stops with the footer on screen. */
	private void scrollStopsAtFooter() {
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	@Test
	public void loadMoreFiresOncePerPageAndNeverAfterNoMore() {
		scrollStopsAtFooter();
		// A second stop while the first load is still open adds no call, so loads stays at 1.
		scrollStopsAtFooter();
		assertEquals(1, loads);

		// Completing with false lets the next stop load again; completing with true at the next
		// step keeps loads at 2 however often the list stops.
		list.onLoadMoreComplete(false);
		scrollStopsAtFooter();
		assertEquals(2, loads);

		list.onLoadMoreComplete(true);
		scrollStopsAtFooter();
		assertEquals(2, loads);
	}

	@Test
	public void pullDownRefreshesAndReopensLoadMore() {
		// Load-more is closed first, so the rest of the test shows that a refresh opens it again.
		list.onLoadMoreComplete(true);

		// A 40 pixel pull does not refresh; the 400 pixel pull below does.
		TestSupport.pullDown(list, 40);
		assertEquals(0, refreshes);

		TestSupport.pullDown(list, 400);
		assertEquals(1, refreshes);
		// While that refresh is open, another pull and a stop at the footer fire neither listener.
		TestSupport.pullDown(list, 400);
		scrollStopsAtFooter();
		assertEquals(1, refreshes);
		assertEquals(0, loads);

		list.onRefreshComplete();
		// After the refresh ends, completing load-more with false reopens it even though it was
		// closed with true.
		list.onLoadMoreComplete(false);
		scrollStopsAtFooter();
		assertEquals(1, loads);
	}
}
