/*
 * Tests CalendarView laid out at 700 by 700 pixels: which month it starts at, stepping by months
 * across a year end, and the range that two taps report. setUp registers a listener that stores
 * the start, the end and the tapped day as yyyy-MM-dd strings in range. range stays null until the
 * listener fires, which lets a test tell whether a tap reported anything. tapMarch2015 turns a day
 * number into the centre of its grid cell and sends a down and an up there.
 */
package com.mp.zaipang.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The month shown and the range picked with two taps.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarViewTest {

	private CalendarView calendar;
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
	private String[] range;

	@Before
	public void setUp() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		calendar = new CalendarView(activity, null);
		// With select-more on, the first tap reports nothing and the second reports a range, as
		// the range test asserts.
		calendar.setSelectMore(true);
		calendar.setOnItemClickListener(new CalendarView.OnItemClickListener() {
			@Override
			public void OnItemClick(Date start, Date end, Date down) {
				range = new String[] { format.format(start), format.format(end), format.format(down) };
			}
		});
		// 7 columns and 7 rows (week names, then 6 weeks) of 100 px each.
		calendar.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY));
		calendar.layout(0, 0, 700, 700);
	}

	/** Taps a day of March 2015, whose 1st is a Sunday (first cell). */
	private void tapMarch2015(int day) {
		int cell = day - 1;
		// Day 20 gives cell 19, column 19 % 7 = 5, so x = 5 * 100 + 50 = 550, the centre of that
		// column.
		float x = (cell % 7) * 100 + 50;
		// The + 1 skips the week-name row: cell 19 is week 19 / 7 = 2, so y = 3 * 100 + 50 = 350.
		float y = (cell / 7 + 1) * 100 + 50;
		// Down and up share one time and one point, so the view gets a tap with no movement.
		long t = SystemClock.uptimeMillis();
		calendar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		calendar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void startsAtThisMonthAndMovesByMonths() throws Exception {
		Calendar now = Calendar.getInstance();
		// Months are 1-based and not zero-padded, as in "2016-1" below.
		assertEquals(now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1),
				calendar.getYearAndmonth());

		calendar.setCalendarData(format.parse("2015-12-31"));
		// From 31 December one step right rolls the year over to 2016-1, and two steps left come
		// back through 2015-12 to 2015-11.
		assertEquals("2016-1", calendar.clickRightMonth());
		assertEquals("2015-12", calendar.clickLeftMonth());
		assertEquals("2015-11", calendar.clickLeftMonth());
	}

	@Test
	public void twoTapsGiveStartNotAfterEndInEitherOrder() throws Exception {
		calendar.setCalendarData(format.parse("2015-03-01"));

		tapMarch2015(20);
		assertNull(range);
		// The later day was tapped first, yet start is the 10th and end the 20th; the third value
		// is the day tapped last.
		tapMarch2015(10);
		assertEquals("2015-03-10", range[0]);
		assertEquals("2015-03-20", range[1]);
		assertEquals("2015-03-10", range[2]);

		// A third tap begins a new range; with taps in order the last-tapped day equals the end,
		// the 5th.
		tapMarch2015(3);
		tapMarch2015(5);
		assertEquals("2015-03-03", range[0]);
		assertEquals("2015-03-05", range[1]);
		assertEquals("2015-03-05", range[2]);
	}
}
