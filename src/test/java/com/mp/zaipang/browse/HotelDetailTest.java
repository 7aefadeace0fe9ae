/*
 * Drives the hotel room detail screen under Robolectric against a stub server started before each
 * test. The tests check the header fields the room loads, the images, shop, map and call it leads
 * to, and the buy gate that depends on card status. They also check the sale countdown, both when
 * it runs to its end and when it stops with the screen. The open, text and view helpers come from
 * PromotionDetailTest, so each test opens the screen by tid and reads fields from the headers of
 * its list.
 */
package com.mp.zaipang.browse;

import static com.mp.zaipang.TestSupport.next;
import static com.mp.zaipang.TestSupport.dialogTap;
import static com.mp.zaipang.browse.PromotionDetailTest.open;
import static com.mp.zaipang.browse.PromotionDetailTest.text;
import static com.mp.zaipang.browse.PromotionDetailTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mp.zaipang.CheckDetail;
import com.mp.zaipang.HotelDetail;
import com.mp.zaipang.ImagePagerActivity;
import com.mp.zaipang.MyMap;
import com.mp.zaipang.PayOrder;
import com.mp.zaipang.R;
import com.mp.zaipang.TestSupport;
import com.mp.zaipang.utils.CommonUtil;

import stubserver.StubServer;

/** The hotel room detail. */
@RunWith(RobolectricTestRunner.class)
public class HotelDetailTest {

	@Before
	public void server() {
		// Runs before every test, so each one loads from a running server, including a test that
		// follows one that stopped it.
		TestSupport.startServer();
	}

	@Test
	public void roomShowsPricesServicesImagesAndLeadsToShopMapCallAndBuy() {
		Activity a = open(HotelDetail.class, "31");
		assertEquals("豪华大床房", text(a, R.id.phd_title));
		assertEquals("现价 ￥268.00", text(a, R.id.pdh_price));
		assertEquals("￥388.00元", text(a, R.id.pdh_oldprice));
		LinearLayout services = (LinearLayout) view(a, R.id.pdh_notice);
		assertEquals("- 早餐 -", ((TextView) services.getChildAt(0)).getText().toString());
		assertEquals("含双早", ((TextView) services.getChildAt(1)).getText().toString());
		// For a room the link to the full detail page is hidden; a promotion shows it and opens
		// the browser.
		assertEquals(View.GONE, view(a, R.id.pdh_see_detail).getVisibility());

		// Pager pages are tagged with the full image URL; tapping the first image still hands both
		// room images to the pager screen.
		TestSupport.find(view(a, R.id.pdlh_header_viewpager),
				v -> (CommonUtil.SERVER_IP + "data/attachment/room/dachuang_1.jpg").equals(v.getTag())).performClick();
		Intent images = next(a, ImagePagerActivity.class);
		assertEquals(2, images.getStringArrayExtra("image_urls").length);

		view(a, R.id.pdh_shop_name_layout).performClick();
		next(a, CheckDetail.class);
		view(a, R.id.pdh_shop_addr_layout).performClick();
		Intent map = next(a, MyMap.class);
		assertEquals("35.315078", map.getStringExtra("geoLat"));
		assertEquals("牧野假日酒店", map.getStringExtra("name"));
		// The call button asks first: the dialog shows the number, and confirming starts a tel:
		// intent for it.
		a.findViewById(R.id.promotion_detail_kefu).performClick();
		assertEquals("0373-5550202", dialogTap(R.id.delete_dialog_ok));
		assertEquals("tel:0373-5550202", shadowOf(a).getNextStartedActivity().getDataString());

		// With card status "0" the buy button offers to bind a card, and cancelling starts
		// nothing; with "1" it opens the order screen for this tid.
		TestSupport.setCardStatus("0");
		a.findViewById(R.id.promotion_detail_buy).performClick();
		assertEquals("你还没有绑定一卡通，是否去绑定？", dialogTap(R.id.delete_dialog_cancel));
		assertEquals(null, shadowOf(a).getNextStartedActivity());
		TestSupport.setCardStatus("1");
		a.findViewById(R.id.promotion_detail_buy).performClick();
		Intent order = next(a, PayOrder.class);
		assertEquals("31", order.getStringExtra("tid"));
	}

	@Test
	public void roomOfAFlashSaleCountsDownToItsEnd() {
		// The end is one hour ahead in seconds since the epoch, so the first reading starts at
		// 00时59分 even if a few seconds pass before it renders.
		String end = String.valueOf(System.currentTimeMillis() / 1000 + 3600);
		Activity a = open(HotelDetail.class, "32", "type", "1", "endtime", end);
		assertEquals("满 400元 减 30元", text(a, R.id.pdh_ful_duc));
		assertTrue(text(a, R.id.pdh_nowbuy_time), text(a, R.id.pdh_nowbuy_time).startsWith("距离结束时间：00时59分"));
		// Idling the main looper for two hours runs the countdown's delayed ticks past the end,
		// after which the ended text shows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2));
		assertEquals("已结束", text(a, R.id.pdh_nowbuy_time));
	}

	@Test
	public void aPullAfterAFailedFirstLoadLoadsTheRoomWhoseCountdownStopsWithTheScreen() {
		String end = String.valueOf(System.currentTimeMillis() / 1000 + 3600);
		ActivityController<HotelDetail> c;
		// With the server stopped, the first load fails with the network toast. The finally block
		// restarts it even if the wait throws, so later tests still have a server.
		StubServer.stop();
		try {
			c = Robolectric.buildActivity(HotelDetail.class, new Intent(RuntimeEnvironment.getApplication(), HotelDetail.class)
					.putExtra("tid", "32").putExtra("type", "1").putExtra("endtime", end)).setup();
			TestSupport.waitForToast("网络不可用，请检查网络设置");
		} finally {
			TestSupport.startServer();
		}
		Activity a = c.get();
		((HotelDetail) a).onRefresh();
		TestSupport.waitFor(() -> ((ListView) a.findViewById(R.id.promotion_detail_listview)).getAdapter() != null, "the room");
		assertEquals("标准双床房", text(a, R.id.phd_title));
		String shown = text(a, R.id.pdh_nowbuy_time);
		// After destroy, three idle seconds must leave the text as it was, which shows the ticking
		// ended with the screen.
		c.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(shown, text(a, R.id.pdh_nowbuy_time));
	}
}
