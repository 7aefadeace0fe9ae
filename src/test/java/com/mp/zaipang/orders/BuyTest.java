/*
 * Tests PayOrder for single purchases against the stub's seeded data. The open helper builds the
 * form for a tid, keeps its controller so a test can pause and resume the form, and waits for the
 * shop title. The refused helper starts the form and expects a toast followed by the form
 * finishing. The pickDates helper feeds CheckTime's result back with code 666, and fields reads a
 * placed order. The submitAfter helper changes one record for the length of one submit and
 * restores it afterwards, so each server refusal is tested on its own.
 */
package com.mp.zaipang.orders;

import static com.mp.zaipang.TestSupport.clickForToast;
import static com.mp.zaipang.TestSupport.next;
import static com.mp.zaipang.TestSupport.text;
import static com.mp.zaipang.TestSupport.waitForToast;
import static com.mp.zaipang.orders.OrderSupport.order;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.mp.zaipang.CheckTime;
import com.mp.zaipang.Pay;
import com.mp.zaipang.PayOrder;
import com.mp.zaipang.R;
import com.mp.zaipang.TestSupport;

import stubserver.State;
import stubserver.StubServer;

/** Buying a promotion or a room: PayOrder's form, the order it places, and the server's refusals. */
@RunWith(RobolectricTestRunner.class)
public class BuyTest {

	private static Intent form(String tid) {
		return new Intent(RuntimeEnvironment.getApplication(), PayOrder.class).putExtra("tid", tid);
	}

	/**
	 * Holds the controller of the most recent open call; the room test pauses and resumes it.
	 */
	private ActivityController<PayOrder> controller;

	/** Opens the order form and waits until it shows the shop. */
	private Activity open(String tid) throws Exception {
		controller = Robolectric.buildActivity(PayOrder.class, form(tid)).setup();
		Activity a = controller.get();
		TestSupport.waitFor(() -> text(a, R.id.pay_order_title).length() > 0, "the order form");
		return a;
	}

	/** Opens the form and waits for the toast with which it closes. */
	private static void refused(String tid, String toast) throws Exception {
		ShadowToast.reset();
		Activity a = TestSupport.start(form(tid));
		waitForToast(toast);
		assertEquals(true, a.isFinishing());
	}

	/** Picks the dates in CheckTime, which hands them back as its result. */
	private static void pickDates(Activity a, String start, String end, String nights) {
		a.findViewById(R.id.pay_order_time_layout).performClick();
		// The number of nights travels as the "distance" string next to the two formatted dates.
		shadowOf(a).receiveResult(next(a, CheckTime.class), 666, new Intent().putExtra("start", start).putExtra("end", end).putExtra("distance", nights));
	}

	/** What the order's fields hold, in the order of the keys. */
	private static String fields(String orderid, String... keys) {
		Map<String, String> o = order(orderid);
		StringBuilder sb = new StringBuilder();
		// The separator goes only between values; a missing key is appended as "null".
		for (String k : keys) sb.append(sb.length() == 0 ? "" : "|").append(o.get(k));
		return sb.toString();
	}

	@Test
	public void submittingTheFormPlacesTheOrderAndOpensPayment() throws Exception {
		TestSupport.loginSeededUser1();
		Activity a = open("11");
		assertEquals("老街烧烤", text(a, R.id.pay_order_title));
		assertEquals("双人烧烤套餐", text(a, R.id.pay_order_name));
		assertEquals("￥98.00", text(a, R.id.pay_order_price));
		assertEquals("每人限购1份", text(a, R.id.pay_order_limit)); // 2 a person, one bought (order 1001)
		// The total is shown with one decimal, unlike the two-decimal unit price above it.
		assertEquals("￥98.0", text(a, R.id.pay_order_allprice));

		a.findViewById(R.id.pay_order_submit_layout).performClick();
		TestSupport.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, "the payment screen");
		Intent pay = next(a, Pay.class);
		// Seeded user 1 ordered one unit of promotion 11 from shop 1 for 98.00, with paypurpose 3,
		// and the order is not yet paid.
		assertEquals("1|11|1|1|98.00|3|0", fields(pay.getStringExtra("orderid"), "uid", "tid", "shoptid", "unitcount", "extprice", "paypurpose", "ispaid"));
	}

	@Test
	public void aRoomIsBookedForTheNightsPickedInCheckTime() throws Exception {
		TestSupport.loginSeededUser1();
		Activity a = open("31");
		assertEquals("房间数量", text(a, R.id.pay_order_count_name));
		assertEquals(View.VISIBLE, a.findViewById(R.id.pay_order_time_layout).getVisibility());
		pickDates(a, "2030年06月01日", "2030年06月03日", "2");
		assertEquals("06月01日入住，06月03日离店", text(a, R.id.pay_order_time));
		assertEquals("共2天", text(a, R.id.pay_order_alltime));
		// 536.0 covers two nights, so it is twice the nightly price.
		assertEquals("￥536.0", text(a, R.id.pay_order_allprice));
		// back from CheckTime the form resumes and reloads the order: the total stays that of the nights
		controller.pause().resume();
		TestSupport.waitForAsyncTasks();
		assertEquals("￥536.0", text(a, R.id.pay_order_allprice));

		a.findViewById(R.id.pay_order_submit_layout).performClick();
		TestSupport.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, "the payment screen");
		// A room order is stored with paypurpose 2 and with the picked dates rewritten as
		// year-month-day.
		assertEquals("31|2|2030-06-01|2030-06-03|536.00", fields(next(a, Pay.class).getStringExtra("orderid"),
				"tid", "paypurpose", "extdatetimestart", "extdatetimeend", "extprice"));
	}

	@Test
	public void theFormClosesWithTheReasonWhenNothingCanBeBought() throws Exception {
		// The server runs but nobody is logged in, so the first refusal is for the missing login.
		TestSupport.startServer();
		refused("11", "当前用户未登录");
		TestSupport.loginSeededUser1();
		// An empty tid is refused before any item is looked up.
		refused("", "tid为空");
		refused("41", "当前主题不能被购买"); // goods go through the cart
		refused("12", "对应商家未开通线上支付功能，无法购买");
		refused("13", "已售完");
		TestSupport.login("13900000002", "654321"); // bought 2 of 2 (order 1003)
		refused("11", "您已购买过");
	}

	/** Changes a record while the form is open (as another buyer or the shop would), submits, and puts it back. */
	private static void submitAfter(Activity a, Map<String, String> record, String key, String value, String toast) {
		State st = StubServer.state();
		String old;
		synchronized (st) {
			// The previous value is kept, even if it is null, so that it can be written back.
			old = record.put(key, value);
		}
		// The finally block restores the value even when the expected toast never comes, so later
		// submits see the seeded data.
		try {
			clickForToast(a, R.id.pay_order_submit_layout, toast);
		} finally {
			synchronized (st) {
				record.put(key, old);
			}
		}
	}

	@Test
	public void theServerRefusesAnOrderWithItsReason() throws Exception {
		TestSupport.loginSeededUser1();
		Activity room = open("31");
		// A room submitted with no dates picked is refused on the client.
		clickForToast(room, R.id.pay_order_submit_layout, "请选择入住与离店日期");
		// Dates in the past and a zero-night stay are both refused with the same date message.
		pickDates(room, "2020年01月01日", "2020年01月02日", "1");
		clickForToast(room, R.id.pay_order_submit_layout, "入住与离店日期不正确");
		pickDates(room, "2030年06月01日", "2030年06月01日", "0");
		clickForToast(room, R.id.pay_order_submit_layout, "入住与离店日期不正确");

		Activity a = open("11");
		// The promotion's record is edited while its form is already open, so the refusals below
		// come from checks done at submit time, not at load.
		Map<String, String> promotion = StubServer.state().thread("11");
		submitAfter(a, promotion, "endtime", "1704153600", "此商品暂时不能购买");
		submitAfter(a, promotion, "countorder", "50", "剩余数量不足");
		// Online payment is switched off on the shop's record, thread 1, rather than on the
		// promotion.
		submitAfter(a, StubServer.state().thread("1"), "onlinepay", "0", "对应商家未开通线上支付功能，无法购买");
		submitAfter(a, promotion, "extpricediscount", "0.00", "价格不能为0");
		String segment = promotion.get("cardsegment");
		// The card segment is changed outside submitAfter because that helper restores only one
		// key; this finally block restores the second.
		promotion.put("cardsegment", "6202");
		try {
			submitAfter(a, promotion, "cardsegmentlimit", "{\"status\":\"1\",\"message\":\"仅限6202卡段\"}", "当前套餐限号购买，您无法购买");
		} finally {
			promotion.put("cardsegment", segment);
		}
	}
}
