package com.mp.zaipang.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.TextView;

import com.mp.zaipang.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/**
 * OK writes the picked date into the target's tag as yyyy年MM月dd日 before the dialog closes;
 * cancel leaves the tag.
 */
@RunWith(RobolectricTestRunner.class)
public class DateTimePickDialogUtilTest {

	@Test
	public void okWritesTagBeforeDismissAndCancelKeepsIt() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final TextView target = new TextView(activity);
		target.setTag("");
		final Object[] tagAtDismiss = new Object[1];

		AlertDialog dialog = new DateTimePickDialogUtil(activity, "1990年05月06日").showTime(target);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				tagAtDismiss[0] = target.getTag();
			}
		});
		DatePicker picker = (DatePicker) dialog.findViewById(R.id.datepicker2);
		assertEquals(1990, picker.getYear());
		assertEquals(4, picker.getMonth());
		assertEquals(6, picker.getDayOfMonth());
		picker.updateDate(2001, 0, 2);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2001年01月02日", tagAtDismiss[0]);
		assertFalse(dialog.isShowing());

		// An empty start date opens at today.
		dialog = new DateTimePickDialogUtil(activity, "").showTime(target);
		picker = (DatePicker) dialog.findViewById(R.id.datepicker2);
		Calendar today = Calendar.getInstance();
		assertEquals(today.get(Calendar.YEAR), picker.getYear());
		assertEquals(today.get(Calendar.MONTH), picker.getMonth());
		assertEquals(today.get(Calendar.DAY_OF_MONTH), picker.getDayOfMonth());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2001年01月02日", target.getTag());
	}
}
