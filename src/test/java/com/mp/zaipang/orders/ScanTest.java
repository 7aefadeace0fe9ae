/*
 * Drives the home screen's scan flow end to end: `scanner()` opens the scanner from the home
 * screen's scan button, and `scan()` types a code into the scanner's text field and starts the
 * `GetCode` screen it hands the code to. The same scanner intent is restarted for every code, so
 * one test can scan several codes in a row. The assertions check which screen `GetCode` passes on
 * to and with which extra, or that it shows a toast or dialog and finishes.
 */
package com.mp.zaipang.orders;

import static com.mp.zaipang.TestSupport.next;
import static com.mp.zaipang.TestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.karics.library.zxing.android.CaptureActivity;
import com.mp.zaipang.DoCheck;
import com.mp.zaipang.GetCode;
import com.mp.zaipang.PartCoupon;
import com.mp.zaipang.Promotion;
import com.mp.zaipang.R;
import com.mp.zaipang.TestSupport;

/** Scanning a code from the home screen: a shop's pay code or a voucher event's code. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {

	/** The home screen's scan button opens the scanner. */
	private static Intent scanner() {
		Activity home = Robolectric.buildActivity(Promotion.class).setup().get();
		home.findViewById(R.id.promotion_qrcode).performClick();
		// `next` returns the intent the home screen started for `CaptureActivity`, so callers can
		// start a fresh scanner from it as often as they need.
		return next(home, CaptureActivity.class);
	}

	/** Reads the code in the scanner, which hands it to GetCode; returns GetCode once it is open. */
	private static Activity scan(Intent scanner, String code) throws Exception {
		Activity capture = TestSupport.start(scanner);
		View content = capture.findViewById(android.R.id.content);
		((EditText) TestSupport.find(content, v -> v instanceof EditText)).setText(code);
		TestSupport.find(content, v -> v instanceof Button).performClick();
		// `GetCode` is only started from the intent the scanner launched, so its own checks on the
		// code run as in the app.
		return TestSupport.start(next(capture, GetCode.class));
	}

	@Test
	public void aPayCodeOpensTheShopsBillAndAVoucherCodeItsEvent() throws Exception {
		TestSupport.loginSeededUser1();
		// A bound card (`"1"`) lets the pay code go through to the shop's bill; the second test
		// sets `"0"` to hit the card dialog instead.
		TestSupport.setCardStatus("1");
		Intent scanner = scanner();
		Activity getCode = scan(scanner, "1000000001");
		// `GetCode` finishes once it has started the next screen, so waiting for `isFinishing()`
		// makes sure the started intent is there before `next` reads it.
		TestSupport.waitFor(() -> getCode.isFinishing(), "GetCode to hand on");
		assertEquals("1", next(getCode, DoCheck.class).getStringExtra("tid"));

		// The same scanner intent is reused, so a second capture screen is built for the voucher
		// code.
		Activity getVoucher = scan(scanner, "880000000001");
		TestSupport.waitFor(() -> getVoucher.isFinishing(), "GetCode to hand on");
		assertEquals("1", next(getVoucher, PartCoupon.class).getStringExtra("veid"));
	}

	@Test
	public void anUnknownCodeIsNotRecognisedAndAPayCodeNeedsABoundCard() throws Exception {
		TestSupport.loginSeededUser1();
		Intent scanner = scanner();
		for (String code : new String[] { "12345", "9999999999", "889999999999" }) {
			// Toasts are reset on each pass so `waitForToast` can only match the toast of the code
			// scanned in this pass.
			ShadowToast.reset();
			Activity getCode = scan(scanner, code);
			waitForToast("不能识别该验证码");
			assertTrue(getCode.isFinishing());
		}

		TestSupport.setCardStatus("0");
		Activity getCode = scan(scanner, "1000000001");
		// With the card status `"0"`, the pay code no longer hands on to the bill and shows a
		// dialog instead, which is awaited before tapping.
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null, "the card dialog");
		assertEquals("你还没有绑定一卡通，是否去绑定？", TestSupport.dialogTap(R.id.delete_dialog_cancel));
		// Idling the main looper runs whatever the cancel tap posted, after which `GetCode` is
		// expected to be finishing.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(getCode.isFinishing());
	}
}
