/*
 * Exercises claiming a voucher: `claim()` starts `GetCoupon` for an event id, `shows()` waits for
 * one of its answer images to become visible, and `closesWith()` waits for a toast and checks the
 * screen finished. The first test goes through `PartCoupon`'s button to reach `GetCoupon`; the
 * second starts `GetCoupon` directly for event ids whose server answers differ.
 */
package com.mp.zaipang.orders;

import static com.mp.zaipang.TestSupport.next;
import static com.mp.zaipang.TestSupport.text;
import static com.mp.zaipang.TestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.mp.zaipang.GetCoupon;
import com.mp.zaipang.PartCoupon;
import com.mp.zaipang.R;
import com.mp.zaipang.TestSupport;

import stubserver.StubServer;

/** Taking part in a voucher event: PartCoupon's button, then GetCoupon shows the server's answer. */
@RunWith(RobolectricTestRunner.class)
public class VoucherTest {

	private static Activity claim(String veid) throws Exception {
		return TestSupport.start(new Intent(RuntimeEnvironment.getApplication(), GetCoupon.class).putExtra("veid", veid));
	}

	private static void shows(String veid, int image) throws Exception {
		Activity a = claim(veid);
		// Each server answer reveals a different image view, so visibility of the given id tells
		// which answer arrived.
		TestSupport.waitFor(() -> a.findViewById(image).getVisibility() == View.VISIBLE, "the answer's image");
	}

	private static void closesWith(String veid, String toast) throws Exception {
		// Reset so an earlier test's toast cannot satisfy the wait.
		ShadowToast.reset();
		Activity a = claim(veid);
		waitForToast(toast);
		assertTrue(a.isFinishing());
	}

	@Test
	public void theUserGetsACouponOfTheEvent() throws Exception {
		// A fresh user has no coupon of event 1 yet, so the claim succeeds and does not hit the
		// "claimed before" answer.
		Map<String, String> user = TestSupport.newLoggedInUser();
		Activity part = TestSupport.start(new Intent(RuntimeEnvironment.getApplication(), PartCoupon.class).putExtra("veid", "1"));
		part.findViewById(R.id.part_coupon_get).performClick();
		Activity get = TestSupport.start(next(part, GetCoupon.class));
		TestSupport.waitFor(() -> get.findViewById(R.id.get_coupon_have).getVisibility() == View.VISIBLE, "the coupon");
		assertEquals("老街烧烤 - 满100减20代金券", text(get, R.id.get_coupon_name));
		assertEquals("每桌限用一张", text(get, R.id.get_coupon_desc));
		assertEquals("有效期：2024-01-01至2030-12-31", text(get, R.id.get_coupon_time));
		// The remaining count is 100 minus the coupons now held for event 1, this claim included;
		// e.g. with 3 coupons after the claim the label reads 97张.
		assertEquals((100 - StubServer.state().select("coupons", "veid", "1").size()) + "张", text(get, R.id.get_coupon_count));
		// The claim is stored under the new user's uid.
		assertNotNull(StubServer.state().find("coupons", "veid", "1", "uid", user.get("uid")));
	}

	@Test
	public void eachOtherAnswerOfTheServerShows() throws Exception {
		TestSupport.startServer();
		// With the server started but no one logged in, the server answers not logged in, so this
		// case must run before the login below.
		closesWith("1", "当前用户未登录");
		TestSupport.loginSeededUser1();
		// The seeded user 1 already holds a coupon of event 1.
		shows("1", R.id.get_coupon_havedata); // claimed before
		shows("3", R.id.get_coupon_no); // none left
		closesWith("2", "活动已过期");
		closesWith("99", "卡券活动不存在");
		// An id of 0 is still sent and the server's refusal is shown.
		closesWith("0", "veid为0或空");
	}
}
