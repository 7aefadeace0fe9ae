/*
 * Builds and shows a date-only picker dialog, seeded from a "yyyy年MM月dd日" string, and on confirm
 * stores the chosen date in that same format as the target view's tag. showTime inflates the
 * layout, sets the picker's start date and wires the confirm button; the picker is kept in a field
 * so the button's listener can read it.
 */
package com.mp.zaipang.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.mp.zaipang.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 日期选择对话框。确定时把日期按"yyyy年MM月dd日"写进目标控件的tag，取消时不改
 */
public class DateTimePickDialogUtil {

	private Activity activity;
	private String initDateTime;
	private DatePicker datePicker;
	/**
	 * The same pattern parses the starting string and formats the result, so a saved tag can be
	 * passed back in as initDateTime.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日");

	/**
	 * initDateTime为"yyyy年MM月dd日"，为空时从今天开始
	 */
	public DateTimePickDialogUtil(Activity activity, String initDateTime) {
		this.activity = activity;
		this.initDateTime = initDateTime;
	}

	/**
	 * 显示对话框并返回它，关闭监听由调用者设置
	 */
	public AlertDialog showTime(final TextView target) {
		View layout = activity.getLayoutInflater().inflate(R.layout.datetime, null);
		datePicker = (DatePicker) layout.findViewById(R.id.datepicker2);
		Calendar calendar = Calendar.getInstance();
		// An empty string leaves the calendar at the current date; a string that fails to parse is
		// logged and also falls back to now.
		if (!initDateTime.equals("")) {
			try {
				calendar.setTime(format.parse(initDateTime));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		// Calendar and DatePicker both count months from 0, so the month passes through unchanged.
		datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));

		return new AlertDialog.Builder(activity)
				.setTitle("选择日期")
				.setView(layout)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					// Focus is cleared first so a value typed into the picker's fields is
					// committed before the year, month and day are read.
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 先写tag，对话框随后才关闭
						datePicker.clearFocus();
						Calendar picked = Calendar.getInstance();
						// Only the date parts are set; the time stays at the current time, and the
						// output pattern ignores it.
						picked.set(datePicker.getYear(), datePicker.getMonth(),
								datePicker.getDayOfMonth());
						// The result goes into the tag, not the text, so callers must read
						// getTag() after the dialog closes.
						target.setTag(format.format(picked.getTime()));
					}
				})
				.setNegativeButton("取消", null)
				.show();
	}
}
