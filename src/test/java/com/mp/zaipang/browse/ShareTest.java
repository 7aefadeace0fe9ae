/*
 * Tests the share dialog used by the detail screens and by Set's invite. The share helper opens
 * the dialog with a button, taps a platform, and reports whether the dialog closed. Platform
 * shares are read from the static lastPlatform and lastContent fields of UMSocialService, while
 * SMS and mail show up as started intents.
 */
package com.mp.zaipang.browse;

import static com.mp.zaipang.browse.PromotionDetailTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.mp.zaipang.CheckDetail;
import com.mp.zaipang.PromotionDetail;
import com.mp.zaipang.R;
import com.mp.zaipang.TestSupport;
import com.mp.zaipang.user.Set;
import com.mp.zaipang.utils.CommonUtil;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;

import stubserver.StubServer;

/** The share dialog of the detail screens and of Set's invite. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	@Before
	public void server() {
		TestSupport.startServer();
	}

	/** Opens the share dialog with the share button and taps a platform; returns whether the dialog closed. */
	private static boolean share(Activity a, int shareButton, int platform) {
		a.findViewById(shareButton).performClick();
		// Takes the most recently shown dialog, so it must come after the button click that opens
		// it.
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(platform).performClick();
		// True when tapping the platform dismissed the dialog.
		return !dialog.isShowing();
	}

	@Test
	public void detailScreensShareTheItemToEachPlatformAndBySmsOrMail() {
		Activity a = open(PromotionDetail.class, "11");
		String link = StubServer.HOST + "/forum.php?mod=viewthread&tid=11";
		share(a, R.id.promotion_detail_share, R.id.share_qq);
		assertEquals(SHARE_MEDIA.QQ, UMSocialService.lastPlatform);
		assertEquals("老街烧烤", UMSocialService.lastContent.getTitle());
		// For QQ the title, text and link stay in separate fields.
		assertEquals("仅售168.00元！双人烧烤套餐", UMSocialService.lastContent.getShareContent());
		assertEquals(link, UMSocialService.lastContent.getTargetUrl());
		share(a, R.id.promotion_detail_share, R.id.share_sina);
		assertEquals(SHARE_MEDIA.SINA, UMSocialService.lastPlatform);
		// For Sina the title, text and link are joined into the content itself.
		assertEquals("老街烧烤: 仅售168.00元！双人烧烤套餐  " + link, UMSocialService.lastContent.getShareContent());

		share(a, R.id.promotion_detail_share, R.id.share_message);
		Intent sms = shadowOf(a).getNextStartedActivity();
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		// The SMS carries the app's download text, not the item.
		assertEquals("在旁，品质生活在你身旁  下载地址：“" + CommonUtil.SHARE_URL + "”", sms.getStringExtra("sms_body"));
		share(a, R.id.promotion_detail_share, R.id.share_email);
		// The mail is wrapped in a chooser, so the send intent is read from EXTRA_INTENT.
		Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("老街烧烤", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		Activity shop = open(CheckDetail.class, "1");
		// The shop shares its address as text and links to its own thread, tid 1.
		assertTrue(share(shop, R.id.check_detail_share, R.id.share_pengyouquan));
		assertEquals(SHARE_MEDIA.WEIXIN_CIRCLE, UMSocialService.lastPlatform);
		assertEquals("地址：新乡市红旗区平原路88号", UMSocialService.lastContent.getShareContent());
		assertEquals(StubServer.HOST + "/forum.php?mod=viewthread&tid=1", UMSocialService.lastContent.getTargetUrl());
	}

	@Test
	public void setInvitesFriendsThroughTheSameDialog() {
		Activity set = Robolectric.buildActivity(Set.class).setup().get();
		share(set, R.id.set_invite, R.id.share_weixin);
		assertEquals(SHARE_MEDIA.WEIXIN, UMSocialService.lastPlatform);
		// The invite shares fixed app text rather than any item.
		assertEquals("在旁", UMSocialService.lastContent.getTitle());
		assertEquals("品质生活在你身旁", UMSocialService.lastContent.getShareContent());
	}
}
