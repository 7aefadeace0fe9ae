/*
 * Tests the home feed screen. The @Before method opens Promotion and waits for its first page of
 * two rows. The tests then page, refresh, and tap rows, banners and the flash-sale header, reading
 * header views through inHeaders. controller, screen and list are set fresh before each test and
 * used by the title and shown helpers.
 */
package com.mp.zaipang.browse;

import static com.mp.zaipang.TestSupport.count;
import static com.mp.zaipang.TestSupport.inHeaders;
import static com.mp.zaipang.TestSupport.next;
import static com.mp.zaipang.TestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mp.zaipang.CheckDetail;
import com.mp.zaipang.HotelDetail;
import com.mp.zaipang.Promotion;
import com.mp.zaipang.PromotionDetail;
import com.mp.zaipang.R;
import com.mp.zaipang.TestSupport;
import com.mp.zaipang.utils.CommonUtil;

import stubserver.StubServer;

/** The home feed: its pages, its banners and the flash-sale header. */
@RunWith(RobolectricTestRunner.class)
public class PromotionTest {

	private ActivityController<Promotion> controller;
	private Promotion screen;
	private ListView list;

	@Before
	public void open() {
		TestSupport.startServer();
		controller = Robolectric.buildActivity(Promotion.class).setup();
		screen = controller.get();
		list = screen.findViewById(R.id.promotion_listview);
		// Every test starts with page 1 fully loaded, so its row and header reads do not race the
		// first answer.
		TestSupport.waitFor(() -> count(list) == 2, "the feed's first page");
	}

	private String title(int i) {
		return ((TextView) row(list, i).findViewById(R.id.promotion_item_title)).getText().toString();
	}

	@Test
	public void feedPagesNewestFirstAndARowOpensItsDetail() {
		assertEquals("烤全羊腿", title(0));
		assertEquals("已结束", ((TextView) row(list, 0).findViewById(R.id.promotion_item_surplus)).getText().toString());
		assertEquals("标准双床房", title(1)); // a room on sale
		assertEquals(View.GONE, row(list, 1).findViewById(R.id.promotion_item_surplus).getVisibility());

		// Loading more appends page 2 below page 1, giving four rows with the first unchanged.
		screen.onLoadMore();
		TestSupport.waitFor(() -> count(list) == 4, "the second page after the first");
		assertEquals("烤全羊腿", title(0));
		assertEquals("金卡专享双人下午茶", title(2));
		assertEquals("双人烧烤套餐", title(3));
		assertEquals("仅剩38份", ((TextView) row(list, 3).findViewById(R.id.promotion_item_surplus)).getText().toString());
		assertEquals("￥98.00", ((TextView) row(list, 3).findViewById(R.id.promotion_item_nowprice)).getText().toString());
		assertEquals("￥168.00", ((TextView) row(list, 3).findViewById(R.id.promotion_item_oldprice)).getText().toString());

		// A refresh replaces the rows instead of appending, so the count drops back to two.
		screen.onRefresh();
		TestSupport.waitFor(() -> count(list) == 2, "page 1 again");
		// The kind of row picks the screen: row 0 is a promotion and opens PromotionDetail, row 1
		// is a room and opens HotelDetail.
		row(list, 0).performClick();
		assertEquals("13", next(screen, PromotionDetail.class).getStringExtra("tid"));
		row(list, 1).performClick();
		assertEquals("32", next(screen, HotelDetail.class).getStringExtra("tid"));
	}

	@Test
	public void bannersOpenTheShopOrThePromotion() {
		ViewPager pager = inHeaders(list, R.id.promotion_header_viewpager);
		// Two banners are seeded; one points to a shop and opens CheckDetail, the other points to
		// a promotion and opens PromotionDetail.
		assertEquals(2, pager.getAdapter().getCount());
		TestSupport.find(pager, v -> (CommonUtil.SERVER_IP + "data/attachment/banner/laojie.jpg").equals(v.getTag())).performClick();
		Intent shop = next(screen, CheckDetail.class);
		assertEquals("1", shop.getStringExtra("tid"));
		TestSupport.find(pager, v -> (CommonUtil.SERVER_IP + "data/attachment/banner/taocan.jpg").equals(v.getTag())).performClick();
		Intent promotion = next(screen, PromotionDetail.class);
		assertEquals("11", promotion.getStringExtra("tid"));

		// a banner added on the server shows after a pull
		Map<String, String> added = StubServer.state().add("banners", "image", "data/attachment/banner/new.jpg", "itemid", "12",
				"subject", "下午茶", "intro", "", "type", "threadpromotion");
		// The banner row added for this test is removed in the finally block, so other tests still
		// see two.
		try {
			screen.onRefresh();
			TestSupport.waitFor(() -> pager.getAdapter().getCount() == 3, "the new banner");
			// Pages are found by tag only once the pager has made their views, so it moves to the
			// third page and waits for that view before tapping it.
			pager.setCurrentItem(2);
			TestSupport.waitFor(() -> TestSupport.find(pager, v -> (CommonUtil.SERVER_IP + "data/attachment/banner/new.jpg").equals(v.getTag())) != null, "its page");
			TestSupport.find(pager, v -> (CommonUtil.SERVER_IP + "data/attachment/banner/new.jpg").equals(v.getTag())).performClick();
			assertEquals("12", next(screen, PromotionDetail.class).getStringExtra("tid"));
		} finally {
			StubServer.state().table("banners").remove(added);
		}
	}

	@Test
	public void flashSaleHeaderCountsDownToItsEndAndOpensTheSale() {
		TextView price = inHeaders(list, R.id.promotion_header2_price);
		assertEquals("现价 ￥218.00", price.getText().toString()); // the room's flash sale
		assertEquals("距离结束时间", ((TextView) inHeaders(list, R.id.promotion_header2_distance_text)).getText().toString());
		long left = shown();
		// 1893456000 is the room's end in seconds since the epoch, as the intent below confirms;
		// the shown value may lag by up to two seconds.
		assertTrue("shown " + left, Math.abs(left - (1893456000L - System.currentTimeMillis() / 1000)) <= 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(left - 3, shown());

		((View) inHeaders(list, R.id.promotion_header2_layout).getParent()).performClick();
		Intent sale = next(screen, HotelDetail.class);
		assertEquals("32|1|1893456000", sale.getStringExtra("tid") + "|" + sale.getStringExtra("type") + "|" + sale.getStringExtra("endtime"));
	}

	@Test
	public void aFailedPullKeepsTheBanners() {
		ViewPager pager = inHeaders(list, R.id.promotion_header_viewpager);
		// The pull fails while the server is down; the finally block restarts it, and the banners
		// loaded earlier must still open their targets.
		StubServer.stop();
		try {
			screen.onRefresh();
			TestSupport.waitForToast("网络不可用，请检查网络设置");
		} finally {
			TestSupport.startServer();
		}
		TestSupport.find(pager, v -> (CommonUtil.SERVER_IP + "data/attachment/banner/laojie.jpg").equals(v.getTag())).performClick();
		assertEquals("1", next(screen, CheckDetail.class).getStringExtra("tid"));
	}

	@Test
	public void aNewSaleEndAfterAPullTicksOncePerSecondUntilTheScreenCloses() {
		Map<String, String> room = StubServer.state().thread("32");
		String end = room.get("endtime");
		// The seeded end is far more than 7200 seconds away, so a reading below 7200 proves that
		// the refreshed end is in use.
		room.put("endtime", String.valueOf(System.currentTimeMillis() / 1000 + 7200));
		try {
			screen.onRefresh();
			TestSupport.waitFor(() -> shown() < 7200, "the new end");
		} finally {
			room.put("endtime", end);
		}
		long left = shown();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(left - 3, shown());
		// After destroy, three more idle seconds must not change the reading.
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(left - 3, shown());
	}

	/** The countdown shown, in seconds. */
	private long shown() {
		// Adds the hour, minute and second fields: for example, 01, 59 and 58 give 7198.
		return Long.parseLong(((TextView) inHeaders(list, R.id.promotion_header2_daohour)).getText().toString()) * 3600
				+ Long.parseLong(((TextView) inHeaders(list, R.id.promotion_header2_daomin)).getText().toString()) * 60
				+ Long.parseLong(((TextView) inHeaders(list, R.id.promotion_header2_daomill)).getText().toString());
	}
}
