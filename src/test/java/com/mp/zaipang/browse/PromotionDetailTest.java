/*
 * Exercises the promotion and commodity detail screen against the stub server. It covers the
 * header fields, the image pager, the browser link, the shop, map and call, and the buy gate on
 * card binding and card segment. It also covers sold-out and full-reduction states, the countdown
 * after a refresh, and the not-found and missing-field failures shared with the room and shop
 * screens. The static open, text and view helpers are reused by HotelDetailTest and ShareTest, so
 * they must stay package-visible.
 */
package com.mp.zaipang.browse;

import static com.mp.zaipang.TestSupport.dialogTap;
import static com.mp.zaipang.TestSupport.inHeaders;
import static com.mp.zaipang.TestSupport.next;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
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

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mp.zaipang.Browser;
import com.mp.zaipang.CheckDetail;
import com.mp.zaipang.ErrorActivity;
import com.mp.zaipang.HotelDetail;
import com.mp.zaipang.ImagePagerActivity;
import com.mp.zaipang.MyMap;
import com.mp.zaipang.PayOrder;
import com.mp.zaipang.PromotionDetail;
import com.mp.zaipang.R;
import com.mp.zaipang.TestSupport;
import com.mp.zaipang.user.MyCardNo;
import com.mp.zaipang.utils.CommonUtil;

import stubserver.StubServer;

/** The promotion and commodity detail (and the not-found answer of every detail screen). */
@RunWith(RobolectricTestRunner.class)
public class PromotionDetailTest {

	@Before
	public void server() {
		TestSupport.startServer();
	}

	/** Opens a detail screen on tid (plus extra name/value pairs) and waits for its first load. */
	static Activity open(Class<? extends Activity> screen, String tid, String... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("tid", tid);
		// Extras come in name and value pairs; an odd count throws ArrayIndexOutOfBoundsException
		// on the last name.
		for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
		Activity a = Robolectric.buildActivity(screen, intent).setup().get();
		// CheckDetail keeps its list under its own id; every other screen passed here uses
		// promotion_detail_listview.
		int listId = screen == CheckDetail.class ? R.id.check_detail_listview : R.id.promotion_detail_listview;
		ListView list = a.findViewById(listId);
		// Waiting for either an adapter or a finishing screen lets the not-found test use open
		// too, since a missing tid finishes the screen instead of filling the list.
		TestSupport.waitFor(() -> list.getAdapter() != null || a.isFinishing(), "the detail of " + tid);
		return a;
	}

	static String text(Activity a, int id) {
		// The detail fields live in header views of the list, not in the activity layout, so both
		// text and view search the headers. They only work on screens that use
		// promotion_detail_listview.
		return ((TextView) inHeaders(a.findViewById(R.id.promotion_detail_listview), id)).getText().toString();
	}

	static View view(Activity a, int id) {
		return inHeaders(a.findViewById(R.id.promotion_detail_listview), id);
	}

	@Test
	public void promotionShowsItsItemAndLeadsToImagesPageShopMapAndCall() throws Exception {
		Activity a = open(PromotionDetail.class, "11");
		assertEquals("双人烧烤套餐", text(a, R.id.phd_title));
		assertEquals("现价 ￥98.00", text(a, R.id.pdh_price));
		assertEquals("￥168.00", text(a, R.id.pdh_oldprice));
		assertEquals("仅剩38份", text(a, R.id.pdh_item_surplus));
		assertEquals(View.GONE, view(a, R.id.pdh_ful_duc).getVisibility());
		assertEquals("· 有效期内每天可用", ((TextView) ((LinearLayout) view(a, R.id.pdh_notice)).getChildAt(1)).getText().toString());

		// Tapping the second image must give index 1 and both URLs in their served order.
		TestSupport.find(view(a, R.id.pdlh_header_viewpager),
				v -> (CommonUtil.SERVER_IP + "data/attachment/promotion/taocan_2.jpg").equals(v.getTag())).performClick();
		Intent images = next(a, ImagePagerActivity.class);
		assertEquals(1, images.getIntExtra("image_index", -1));
		assertArrayEquals(new String[] { CommonUtil.SERVER_IP + "data/attachment/promotion/taocan_1.jpg",
				CommonUtil.SERVER_IP + "data/attachment/promotion/taocan_2.jpg" }, images.getStringArrayExtra("image_urls"));

		view(a, R.id.pdh_see_detail).performClick();
		// The browse intent is actually launched, so the URL its WebView loads can be checked.
		Activity browser = TestSupport.start(shadowOf(a).getNextStartedActivity());
		assertEquals(Browser.class, browser.getClass());
		assertEquals(StubServer.HOST + "/forum.php?mod=viewthread&tid=11",
				shadowOf((WebView) browser.findViewById(R.id.browwser_webview)).getLastLoadedUrl());

		view(a, R.id.pdh_shop_name_layout).performClick();
		Intent shop = next(a, CheckDetail.class);
		// Tid "1" is the shop that owns this promotion, not the promotion itself.
		assertEquals("1", shop.getStringExtra("tid"));

		view(a, R.id.pdh_shop_addr_layout).performClick();
		Intent map = next(a, MyMap.class);
		assertEquals("35.302541", map.getStringExtra("geoLat"));
		assertEquals("113.887012", map.getStringExtra("geoLng"));
		assertEquals("老街烧烤", map.getStringExtra("name"));

		view(a, R.id.pdh_shop_phone_layout).performClick();
		assertEquals("0373-5550101", dialogTap(R.id.delete_dialog_ok));
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0373-5550101", call.getDataString());
	}

	@Test
	public void buyNeedsABoundCardAndTheCardSegmentOfALimitedItem() throws Exception {
		// Unbound, the buy button offers binding, and confirming goes to the card screen. Once the
		// status is "1", the same button opens the order.
		TestSupport.setCardStatus("0");
		Activity a = open(PromotionDetail.class, "11");
		a.findViewById(R.id.promotion_detail_buy).performClick();
		assertEquals("你还没有绑定一卡通，是否去绑定？", dialogTap(R.id.delete_dialog_ok));
		next(a, MyCardNo.class);
		TestSupport.setCardStatus("1");
		a.findViewById(R.id.promotion_detail_buy).performClick();
		Intent order = next(a, PayOrder.class);
		assertEquals("11", order.getStringExtra("tid"));

		// 12 is for cards of segment 6201 only: nobody logged in is not let buy
		Activity limited = open(PromotionDetail.class, "12");
		// With nobody logged in, a segment-limited item shows the limit and disables buy.
		assertEquals("仅限6201卡段一卡通用户购买", text(limited, R.id.pdh_intro_numbers));
		assertFalse(limited.findViewById(R.id.promotion_detail_buy).isEnabled());
		// Opened while the status is "0" and tapped after it becomes "1", the buy is refused with
		// a toast rather than starting an order.
		TestSupport.setCardStatus("0");
		limited = open(PromotionDetail.class, "12");
		TestSupport.setCardStatus("1");
		limited.findViewById(R.id.promotion_detail_buy).performClick();
		assertEquals("仅指定用户可购买", ShadowToast.getTextOfLatestToast());
		// 李明's card is of that segment
		TestSupport.login("13800000001", "123456");
		limited = open(PromotionDetail.class, "12");
		assertTrue(limited.findViewById(R.id.promotion_detail_buy).isEnabled());
		limited.findViewById(R.id.promotion_detail_buy).performClick();
		assertEquals("12", shadowOf(limited).getNextStartedActivity().getStringExtra("tid"));
	}

	@Test
	public void soldOutFullReductionCommodityAndFlashSaleCountdown() {
		// Tid 13 is sold out: the surplus shows the ended text and the button is relabelled and
		// disabled, yet the full-reduction line still shows.
		Activity soldOut = open(PromotionDetail.class, "13");
		assertEquals("已结束", text(soldOut, R.id.pdh_item_surplus));
		TextView buy = soldOut.findViewById(R.id.promotion_detail_buy);
		assertEquals("已售完", buy.getText().toString());
		assertFalse(buy.isEnabled());
		assertEquals("满 150元 减 10元", text(soldOut, R.id.pdh_ful_duc));

		// Tid 21 is a commodity, which hides the remaining-count line.
		Activity commodity = open(PromotionDetail.class, "21");
		assertEquals("十人包间预订", text(commodity, R.id.phd_title));
		assertEquals("现价 ￥50.00", text(commodity, R.id.pdh_price));
		assertEquals("老街烧烤", text(commodity, R.id.phd_shop_title));
		assertEquals(View.GONE, view(commodity, R.id.pdh_item_surplus).getVisibility());

		// Type "1" alone turns on the countdown, here without any endtime extra.
		Activity flash = open(PromotionDetail.class, "11", "type", "1");
		assertTrue(text(flash, R.id.pdh_nowbuy_time), text(flash, R.id.pdh_nowbuy_time).startsWith("距离结束时间："));
		assertEquals(View.VISIBLE, view(flash, R.id.pdh_nowbuy_time).getVisibility());
	}

	@Test
	public void aTidTheServerDoesNotHoldOpensTheNotFoundScreen() {
		// No tid 999 is served, so each of the three screens finishes and starts ErrorActivity;
		// open returns because its wait also accepts a finishing screen.
		for (Class<? extends Activity> screen : new Class[] { PromotionDetail.class, HotelDetail.class, CheckDetail.class }) {
			Activity a = open(screen, "999");
			assertTrue(a.isFinishing());
			next(a, ErrorActivity.class);
		}
	}

	@Test
	public void aNewSaleEndAfterAPullTicksOncePerSecondUntilTheScreenCloses() {
		// The map is the server's live record for tid 11, so edits change its next answer; the
		// finally block puts the old end back for other tests.
		Map<String, String> sale = StubServer.state().thread("11");
		String end = sale.get("endtime");
		ActivityController<PromotionDetail> c = Robolectric.buildActivity(PromotionDetail.class,
				new Intent(RuntimeEnvironment.getApplication(), PromotionDetail.class).putExtra("tid", "11").putExtra("type", "1")).setup();
		Activity a = c.get();
		TestSupport.waitFor(() -> ((ListView) a.findViewById(R.id.promotion_detail_listview)).getAdapter() != null, "the sale");
		// A new end two hours ahead means only a refresh that reads it can show 01时.
		sale.put("endtime", String.valueOf(System.currentTimeMillis() / 1000 + 7200));
		try {
			c.get().onRefresh();
			TestSupport.waitFor(() -> text(a, R.id.pdh_nowbuy_time).startsWith("距离结束时间：01时"), "the new end");
		} finally {
			sale.put("endtime", end);
		}
		long left = seconds(text(a, R.id.pdh_nowbuy_time));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// Three idle seconds must mean three ticks: for example, 01时59分58秒 is 7198 seconds and
		// becomes 7195.
		assertEquals(left - 3, seconds(text(a, R.id.pdh_nowbuy_time)));
		// After destroy, further idling must not tick.
		c.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(left - 3, seconds(text(a, R.id.pdh_nowbuy_time)));
	}

	/** The seconds that a countdown such as 距离结束时间：01时59分58秒 shows. */
	private static long seconds(String shown) {
		// Runs of non-digits become spaces, so "距离结束时间：01时59分58秒" gives "01 59 58" and 1*3600 +
		// 59*60 + 58 = 7198. The text must hold at least three digit groups.
		String[] f = shown.replaceAll("[^0-9]+", " ").trim().split(" ");
		return Long.parseLong(f[0]) * 3600 + Long.parseLong(f[1]) * 60 + Long.parseLong(f[2]);
	}

	@Test
	public void anAnswerLackingAFieldIsAFailedLoad() {
		for (String tid : new String[] { "31", "11" }) {
			Map<String, String> item = StubServer.state().thread(tid);
			// remove returns the old value, which the finally block puts back so the seeded record
			// stays whole.
			String limit = item.remove("cardsegmentlimit");
			try {
				// Cleared on each pass, so the wait cannot match the toast left by the previous
				// tid.
				ShadowToast.reset();
				// Tid 31 is a room and 11 a promotion; both screens must treat an answer without
				// this field as a failed load.
				Class<? extends Activity> screen = tid.equals("31") ? HotelDetail.class : PromotionDetail.class;
				Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("tid", tid)).setup();
				TestSupport.waitForToast("网络不可用，请检查网络设置");
			} finally {
				item.put("cardsegmentlimit", limit);
			}
		}
	}
}
