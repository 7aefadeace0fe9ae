/*
 * Tests of the shop detail screen, opened through PromotionDetailTest.open with a shop tid after
 * the stub server is started. Shop "1" is an ordinary shop whose header shows its offers,
 * facilities and text, whose rows list promotions and then commodities, and whose buttons lead to
 * PromotionDetail, PayOrder or GoodsMenu. Shop "2" is a hotel: its rooms open HotelDetail, and its
 * header opens CheckTime for a result that then fills in the stay's dates. The private tap helper
 * turns a day of the month into a touch on the CalendarView's grid.
 */
package com.mp.zaipang.browse;

import static com.mp.zaipang.TestSupport.inHeaders;
import static com.mp.zaipang.TestSupport.next;
import static com.mp.zaipang.TestSupport.row;
import static com.mp.zaipang.TestSupport.text;
import static com.mp.zaipang.TestSupport.dialogTap;
import static com.mp.zaipang.browse.PromotionDetailTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.mp.zaipang.CheckDetail;
import com.mp.zaipang.CheckTime;
import com.mp.zaipang.GoodsMenu;
import com.mp.zaipang.HotelDetail;
import com.mp.zaipang.PayOrder;
import com.mp.zaipang.PromotionDetail;
import com.mp.zaipang.R;
import com.mp.zaipang.TestSupport;
import com.mp.zaipang.utils.CalendarView;

/** The shop detail and its date range. */
@RunWith(RobolectricTestRunner.class)
public class CheckDetailTest {

	@Before
	public void server() {
		TestSupport.startServer();
	}

	@Test
	public void shopShowsItsFacilitiesOffersAndGoodsAndItsRowsLeadOn() {
		// Header content is a list header and not a row, so it is looked up with inHeaders.
		Activity a = open(CheckDetail.class, "1");
		ListView list = a.findViewById(R.id.check_detail_listview);
		assertEquals("老街烧烤", ((TextView) inHeaders(list, R.id.cdh_title)).getText().toString());
		assertEquals("满 100元 减 20元", ((TextView) inHeaders(list, R.id.cdh_ful_duc)).getText().toString());
		assertEquals(2, ((GridView) inHeaders(list, R.id.cdh_detail_gridview)).getAdapter().getCount());
		assertEquals("三十年老店，果木炭火现烤，羊肉每日新鲜到店。", ((TextView) inHeaders(list, R.id.check_detail_footer_message)).getText().toString().trim());
		// The date layout is hidden for an ordinary shop and is used only by the hotel test below.
		assertEquals(View.GONE, inHeaders(list, R.id.cdh_date_layout).getVisibility());

		// promotions 11 and 13 (sold out), then commodity 21
		View first = row(list, 0), soldOut = row(list, 1), commodity = row(list, 2);
		// Each group's first row carries the group title with its size: two promotions under 精选
		// and one commodity under 预定.
		assertEquals("精选（2）", text(first, R.id.check_detail_item_title));
		assertEquals("双人烧烤套餐", text(first, R.id.check_detail_item_message));
		assertEquals("仅剩38份", text(first, R.id.check_detail_item_surplus));
		assertEquals("已售完", text(soldOut, R.id.check_detail_item_button));
		assertFalse(soldOut.findViewById(R.id.check_detail_item_button).isEnabled());
		assertEquals("预定（1）", text(commodity, R.id.check_detail_item_title));
		assertEquals("十人包间预订", text(commodity, R.id.check_detail_item_message));

		commodity.performClick();
		Intent detail = next(a, PromotionDetail.class);
		assertEquals("21", detail.getStringExtra("tid"));
		// With card status "0" the buy button opens a dialog asking the user to bind a card, and
		// cancel closes it. With status "1" the same button opens PayOrder for promotion 11.
		TestSupport.setCardStatus("0");
		first.findViewById(R.id.check_detail_item_button).performClick();
		assertEquals("你还没有绑定一卡通，是否去绑定？", dialogTap(R.id.delete_dialog_cancel));
		TestSupport.setCardStatus("1");
		first.findViewById(R.id.check_detail_item_button).performClick();
		Intent order = next(a, PayOrder.class);
		assertEquals("11", order.getStringExtra("tid"));

		// The footer shows the shop's total goods count, and its see-all link passes the shop's
		// tid and name to GoodsMenu.
		assertEquals("全部商品（4）", ((TextView) inHeaders(list, R.id.check_detail_footer_goods_all)).getText().toString());
		inHeaders(list, R.id.check_detail_footer_seeallgoods).performClick();
		Intent goods = next(a, GoodsMenu.class);
		assertEquals("1", goods.getStringExtra("tid"));
		assertEquals("老街烧烤", goods.getStringExtra("name"));
	}

	@Test
	public void hotelPicksItsDateRangeAndItsRoomsOpenTheRoom() throws Exception {
		Activity a = open(CheckDetail.class, "2");
		ListView list = a.findViewById(R.id.check_detail_listview);
		View room = row(list, 0);
		assertEquals("豪华大床房", text(room, R.id.check_detail_item_message));
		assertEquals("预定", text(room, R.id.check_detail_item_button));
		room.performClick();
		Intent hotel = next(a, HotelDetail.class);
		assertEquals("31", hotel.getStringExtra("tid"));

		inHeaders(list, R.id.cdh_date_layout).performClick();
		// The date layout starts CheckTime for a result; building CheckTime from that same intent
		// lets its result be fed back to this screen.
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(CheckTime.class.getName(), pick.intent.getComponent().getClassName());
		CheckTime time = Robolectric.buildActivity(CheckTime.class, pick.intent).setup().get();
		time.findViewById(R.id.check_time_submit).performClick();
		// Submitting before any day is picked gives only a toast and sets no result.
		assertEquals("请选择日期", ShadowToast.getTextOfLatestToast());

		CalendarView calendar = time.findViewById(R.id.check_time_calendar);
		tap(calendar, 10);
		tap(calendar, 12);
		time.findViewById(R.id.check_time_submit).performClick();
		// 666 is the result code CheckTime sets after a valid pick, and CheckDetail receives it
		// together with CheckTime's result intent.
		assertEquals(666, shadowOf(time).getResultCode());
		shadowOf(a).receiveResult(pick.intent, 666, shadowOf(time).getResultIntent());
		// The expected text is rebuilt from today's month with days 10 and 12 and the screen's
		// date pattern, so the test does not depend on the day it runs.
		Calendar day = Calendar.getInstance();
		SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日");
		day.set(Calendar.DAY_OF_MONTH, 10);
		String start = format.format(day.getTime());
		day.set(Calendar.DAY_OF_MONTH, 12);
		assertEquals(start + "入住，" + format.format(day.getTime()) + "离店", ((TextView) inHeaders(list, R.id.cdh_data)).getText().toString());
		// Days 10 to 12 count as 2 days, the difference between the two dates.
		assertEquals("共2天", ((TextView) inHeaders(list, R.id.cdh_date_count)).getText().toString());
	}

	/** Taps a day of the month the calendar shows (this month): 7 columns, a row of week names, then the weeks. */
	private static void tap(CalendarView calendar, int day) {
		Calendar first = Calendar.getInstance();
		first.set(Calendar.DAY_OF_MONTH, 1);
		// cell is the day's index in the grid, with column 0 on Sunday. If the 1st is a Wednesday,
		// DAY_OF_WEEK is 4, so day 10 gives 4 - 1 + 10 - 1 = 12. That is column 5 (Friday) in week
		// row 1.
		int cell = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY + day - 1;
		float w = calendar.getWidth() / 7f, h = calendar.getHeight() / 7f;
		// Each cell is a seventh of the view, and row 0 holds the week names, so the week row is
		// shifted by one. Adding 0.5 aims at the centre of the cell. For cell 12 that gives x =
		// 5.5w and y = 2.5h.
		float x = (cell % 7 + 0.5f) * w, y = (cell / 7 + 1.5f) * h;
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point and time make a tap for the calendar's touch
		// handling.
		calendar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		calendar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
	}
}
