/*
 * Robolectric tests of the settings screen: logout, the update check, cache clearing, the about
 * page and feedback. Each test builds the real activity, clicks views by id and then checks
 * toasts, dialogs, preferences, the next started activity or the records the stub server now
 * holds. Tests that call set() start the stub server before the screen is created, so any request
 * the screen makes on opening reaches it.
 */
package com.mp.zaipang.account;

import static com.mp.zaipang.TestSupport.clickForToast;
import static com.mp.zaipang.TestSupport.next;
import static com.mp.zaipang.TestSupport.text;
import static com.mp.zaipang.TestSupport.type;
import static com.mp.zaipang.TestSupport.waitForAsyncTasks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import com.mp.zaipang.R;
import com.mp.zaipang.TestSupport;
import com.mp.zaipang.Welcome;
import com.mp.zaipang.service.UpdateService;
import com.mp.zaipang.user.About;
import com.mp.zaipang.user.FeedBack;
import com.mp.zaipang.user.My;
import com.mp.zaipang.user.Set;
import com.mp.zaipang.utils.MyApplication;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SetTest {

	/**
	 * Starts the stub server before setup() runs the activity through create, start and resume, so
	 * requests sent while the screen opens find the server.
	 */
	private Activity set() {
		TestSupport.startServer();
		return Robolectric.buildActivity(Set.class).setup().get();
	}

	@Test
	public void logoutClearsTheUserAndTheCookiesAndLeadsToWelcome() throws Exception {
		// A fresh logged-in user gives the logout a stored uid and session cookies to clear.
		TestSupport.newLoggedInUser();
		My my = Robolectric.buildActivity(My.class).setup().get();
		my.findViewById(R.id.my_set).performClick();
		// Set is opened from My with startActivityForResult, and the test keeps that request so
		// that Set's result code can later be handed back to My.
		ShadowActivity.IntentForResult started = shadowOf(my).getNextStartedActivityForResult();
		Activity set = TestSupport.start(started.intent);
		set.findViewById(R.id.set_loginout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.exit_ok).performClick();

		assertTrue(set.isFinishing());
		// The empty default means the assertion passes whether logout removed the uid key or
		// blanked it.
		assertEquals("", set.getSharedPreferences("userinfo", Context.MODE_PRIVATE).getString("uid", ""));
		assertTrue(((MyApplication) set.getApplication()).getCookies().getCookies().isEmpty());
		// Hands Set's result code back to My; My must react by opening Welcome and finishing
		// itself.
		shadowOf(my).receiveResult(started.intent, shadowOf(set).getResultCode(), null);
		next(my, Welcome.class);
		assertTrue(my.isFinishing());
	}

	@Test
	public void updateCheckSaysLatestOrOffersTheNewVersion() {
		Activity set = set();
		// Lets the screen's start-up tasks finish, so the first click compares against the
		// server's unchanged version.
		waitForAsyncTasks();
		clickForToast(set, R.id.set_update, "当前已是最新版本");

		Map<String, String> config = StubServer.state().config;
		String version = config.get("appversion");
		// Raising the server's version one above the local one makes a newer version available; a
		// local version of 5, for example, is stored as "6". The finally block puts the old value
		// back so later tests see the seed config.
		config.put("appversion", String.valueOf(MyApplication.localVersion + 1));
		try {
			Activity newer = set();
			// The update mark appears only after the screen's background check returns, so the
			// test polls for it instead of asserting at once.
			TestSupport.waitFor(() -> newer.findViewById(R.id.set_update_image).getVisibility() == View.VISIBLE, "the update mark");
			newer.findViewById(R.id.set_update).performClick();
			// dialogTap taps OK on the update dialog and returns the dialog's message, which is
			// compared here.
			assertEquals("发现新版本，是否立即更新", TestSupport.dialogTap(R.id.delete_dialog_ok));
			assertEquals("正在后台下载最新版本", ShadowToast.getTextOfLatestToast());
			// Confirming the dialog must start UpdateService with an explicit component, which is
			// checked by class name.
			Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			assertEquals(UpdateService.class.getName(), service.getComponent().getClassName());
		} finally {
			config.put("appversion", version);
		}
	}

	@Test
	public void clearCacheDeletesTheCachedFiles() throws Exception {
		// External storage is marked mounted before the screen is built, so there is an external
		// cache directory for the sample file and for the screen to clear.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity set = set();
		File cached = new File(set.getExternalCacheDir(), "cached_image");
		Files.write(cached.toPath(), new byte[] { 1, 2, 3 });
		clickForToast(set, R.id.set_cache, "清理成功");
		assertFalse(cached.exists());
	}

	@Test
	public void aboutShowsTheVersion() throws Exception {
		Activity set = set();
		set.findViewById(R.id.set_about).performClick();
		// next checks that the click started About and returns its intent; start then builds About
		// from that intent.
		Activity about = TestSupport.start(next(set, About.class));
		assertEquals("版本: " + MyApplication.localVersionName, text(about, R.id.about_us_version));
	}

	@Test
	public void feedbackNeedsATextAndIsHeldByTheServer() throws Exception {
		Map<String, String> user = TestSupport.newLoggedInUser();
		Activity set = set();
		set.findViewById(R.id.set_feedback).performClick();
		Activity feedBack = TestSupport.start(next(set, FeedBack.class));
		// Submitting with no message gives only the prompt toast.
		clickForToast(feedBack, R.id.feed_back_submit, "请输入反馈内容");
		type(feedBack, R.id.feed_back_message, "希望多些夜宵优惠");
		type(feedBack, R.id.feed_back_conect, user.get("phone"));
		clickForToast(feedBack, R.id.feed_back_submit, "感谢您提出的宝贵意见，我们会努力做到更好！");

		assertTrue(feedBack.isFinishing());
		Map<String, String> held = StubServer.state().find("feedbacks", "uid", user.get("uid"));
		// Content and contact are joined with "|" so that one assertion checks both fields of the
		// stored feedback row.
		assertEquals("希望多些夜宵优惠|" + user.get("phone"), held.get("content") + "|" + held.get("contact"));
	}
}
