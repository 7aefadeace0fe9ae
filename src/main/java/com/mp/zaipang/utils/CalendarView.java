/*
 * Draws a month as a custom view, with one row of weekday names above 42 day cells, and turns taps
 * on days of the shown month into a one-day selection or a two-tap range. curDate sets which month
 * is shown; setCalendarData, clickLeftMonth and clickRightMonth change it and redraw. onDraw and
 * onTouchEvent both turn a cell index into a date through cellDate, so the drawn grid and tap
 * hit-testing always agree. onDateClick changes the selection fields, onDraw reads them through
 * isSelected, and the listener hears only about finished selections.
 */
package com.mp.zaipang.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;
import java.util.Date;

/**
 * 月历：第一行是星期，下面六行日期（从星期日开始）。默认显示当前月。
 * 多选模式下先后点两天选出一个区间，开始日期不晚于结束日期
 */
public class CalendarView extends View {

	private static final String[] WEEK = { "日", "一", "二", "三", "四", "五", "六" };

	/**
	 * Any day of the month being shown; only its month and year are used to build the grid.
	 */
	private Date curDate;
	/**
	 * Midnight of the day the view was built, compared with equals() against cell dates, which are
	 * midnight too because cellDate starts from a midnight curDate.
	 */
	private Date today;
	/**
	 * The date tapped last, passed to the listener as its third argument.
	 */
	private Date downDate;
	private Date selectedStartDate;
	private Date selectedEndDate;
	private boolean selectMore = false;
	/**
	 * 多选模式下已点了开始日期，等待点结束日期
	 */
	private boolean waitingEnd = false;
	private OnItemClickListener onItemClickListener;

	private Paint textPaint;
	private Paint bgPaint;

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Truncating to midnight lets the equals() check in onDraw match today's cell exactly.
		today = dayStart(new Date());
		curDate = today;
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextAlign(Paint.Align.CENTER);
		// 15 scaled pixels converted to real pixels, so the digits follow the user's font size
		// setting.
		textPaint.setTextSize(15 * getResources().getDisplayMetrics().scaledDensity);
		bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		bgPaint.setStyle(Paint.Style.FILL);
	}

	public void setSelectMore(boolean selectMore) {
		this.selectMore = selectMore;
	}

	public boolean isSelectMore() {
		return selectMore;
	}

	/**
	 * 显示date所在的月份
	 */
	public void setCalendarData(Date date) {
		curDate = dayStart(date);
		invalidate();
	}

	/**
	 * 当前显示的年月，如"2015-1"
	 */
	public String getYearAndmonth() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(curDate);
		return calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1);
	}

	/**
	 * 上一月
	 */
	public String clickLeftMonth() {
		return moveMonth(-1);
	}

	/**
	 * 下一月
	 */
	public String clickRightMonth() {
		return moveMonth(1);
	}

	/**
	 * Pins the day to the 1st before shifting, so curDate becomes the 1st of the target month at
	 * the same midnight time; it returns the new "year-month" text for a title.
	 */
	private String moveMonth(int months) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(curDate);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.add(Calendar.MONTH, months);
		curDate = calendar.getTime();
		invalidate();
		return getYearAndmonth();
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	/**
	 * Clears the time of day in the default time zone, so dates from the same day compare equal.
	 */
	private static Date dayStart(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	/**
	 * 第index格（0到41）的日期，第0格是本月1日所在那周的星期日
	 */
	private Calendar cellDate(int index) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(curDate);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		// The 1st moves back to the Sunday of its week, then forward index days. If the 1st is a
		// Wednesday (DAY_OF_WEEK 4), the shift is 1 - 4 + index: index 0 is three days earlier and
		// index 3 is the 1st. The 1st sits at most 6 cells in, so 42 cells always hold the whole
		// month.
		calendar.add(Calendar.DAY_OF_MONTH,
				Calendar.SUNDAY - calendar.get(Calendar.DAY_OF_WEEK) + index);
		return calendar;
	}

	private boolean inCurrentMonth(Calendar calendar) {
		Calendar current = Calendar.getInstance();
		current.setTime(curDate);
		return calendar.get(Calendar.MONTH) == current.get(Calendar.MONTH)
				&& calendar.get(Calendar.YEAR) == current.get(Calendar.YEAR);
	}

	/**
	 * No start means nothing is selected. A start without an end, while a range waits for its
	 * second tap, marks just that day. Otherwise the range counts both ends. Single mode stores
	 * the same date as start and end, so one cell matches.
	 */
	private boolean isSelected(Date date) {
		if (selectedStartDate == null) {
			return false;
		}
		if (selectedEndDate == null) {
			return date.equals(selectedStartDate);
		}
		return !date.before(selectedStartDate) && !date.after(selectedEndDate);
	}

	/**
	 * Width comes from the spec, or is 350dp when the spec leaves it open. Height matches the
	 * width unless an exact height is given, so the 7 by 7 grid (weekday row plus six weeks) has
	 * square cells.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			width = (int) (350 * getResources().getDisplayMetrics().density);
		}
		// 七行，每格与列宽相同
		int height = width;
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
			height = MeasureSpec.getSize(heightMeasureSpec);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cellWidth = getWidth() / 7f;
		float cellHeight = getHeight() / 7f;
		// Ascent is negative, so the mean of descent and ascent is the offset from baseline to
		// glyph center; subtracting it from a row's middle centers the text vertically.
		float textOffset = (textPaint.descent() + textPaint.ascent()) / 2;

		textPaint.setColor(Color.parseColor("#666666"));
		for (int i = 0; i < 7; i++) {
			canvas.drawText(WEEK[i], cellWidth * (i + 0.5f), cellHeight / 2 - textOffset,
					textPaint);
		}
		for (int i = 0; i < 42; i++) {
			Calendar calendar = cellDate(i);
			Date date = calendar.getTime();
			float left = cellWidth * (i % 7);
			// One row is added to skip the weekday row: cell 8 lands in column 1 of the second
			// week row.
			float top = cellHeight * (i / 7 + 1);
			boolean selected = isSelected(date);
			if (selected) {
				bgPaint.setColor(Color.parseColor("#ff8101"));
				canvas.drawRect(left, top, left + cellWidth, top + cellHeight, bgPaint);
			}
			// Colour order: white text on the filled background when selected, then grey outside
			// the shown month, then the highlight colour for today, else the normal text colour.
			if (selected) {
				textPaint.setColor(Color.WHITE);
			} else if (!inCurrentMonth(calendar)) {
				textPaint.setColor(Color.parseColor("#cccccc"));
			} else if (date.equals(today)) {
				textPaint.setColor(Color.parseColor("#ff8101"));
			} else {
				textPaint.setColor(Color.parseColor("#333333"));
			}
			canvas.drawText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)),
					left + cellWidth / 2, top + cellHeight / 2 - textOffset, textPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Taking the down event is what makes the view receive the matching up event.
			return true;
		case MotionEvent.ACTION_UP:
			// Reverses the layout in onDraw. The row is reduced by one because the top row holds
			// weekday names, so a tap there gives -1 and is ignored.
			int col = (int) (event.getX() / (getWidth() / 7f));
			int row = (int) (event.getY() / (getHeight() / 7f)) - 1;
			if (col >= 0 && col < 7 && row >= 0 && row < 6) {
				Calendar calendar = cellDate(row * 7 + col);
				// 只有本月的日期可以点
				if (inCurrentMonth(calendar)) {
					onDateClick(calendar.getTime());
				}
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * In multi mode the first tap sets the start, clears the end and returns after a redraw
	 * without calling the listener. The second tap closes the range, swapping if it is earlier, so
	 * tapping the 20th then the 5th gives the 5th to the 20th. Single mode sets start and end to
	 * the tapped day. Either way the listener gets start, end and the tapped date after the
	 * redraw.
	 */
	private void onDateClick(Date date) {
		downDate = date;
		if (selectMore) {
			if (!waitingEnd) {
				selectedStartDate = date;
				selectedEndDate = null;
				waitingEnd = true;
				invalidate();
				return;
			}
			waitingEnd = false;
			if (date.before(selectedStartDate)) {
				selectedEndDate = selectedStartDate;
				selectedStartDate = date;
			} else {
				selectedEndDate = date;
			}
		} else {
			selectedStartDate = date;
			selectedEndDate = date;
		}
		invalidate();
		if (onItemClickListener != null) {
			onItemClickListener.OnItemClick(selectedStartDate, selectedEndDate, downDate);
		}
	}

	/**
	 * Called only when a selection is complete; in single mode both range dates are the tapped
	 * day.
	 */
	public interface OnItemClickListener {
		void OnItemClick(Date selectedStartDate, Date selectedEndDate, Date downDate);
	}
}
