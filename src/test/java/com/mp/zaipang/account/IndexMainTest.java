/*
 * Drives IndexMain in Robolectric against the stub server. One test checks that the first back
 * press only warns with a toast and a second one finishes the activity. The other raises the
 * server's advertised version above the local one, confirms the update dialog, then runs
 * UpdateService by hand from the intent the activity started. It checks that the service writes
 * the served APK to external storage, leaves a notification that is not ongoing, and starts a view
 * intent on the file. That test changes shared stub-server config and puts the old value back in
 * its finally block.
 */
package com.mp.zaipang.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;

import com.mp.zaipang.IndexMain;
import com.mp.zaipang.R;
import com.mp.zaipang.TestSupport;
import com.mp.zaipang.service.UpdateService;
import com.mp.zaipang.utils.CommonUtil;
import com.mp.zaipang.utils.MyApplication;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class IndexMainTest {

	@Test
	public void backKeyTwiceExits() {
		// The stub server is started before the activity is built, so requests made during setup
		// reach it.
		TestSupport.startServer();
		IndexMain main = Robolectric.buildActivity(IndexMain.class).setup().get();
		// The first back press only shows the exit hint and leaves the activity running; the
		// second press right after it finishes the activity.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出 " + main.getString(R.string.app_name), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}

	@Test
	public void newerVersionIsOfferedAndItsApkDownloadedWithANotification() throws Exception {
		TestSupport.startServer();
		// The download URL points at the stub server, so the service and the test's own read below
		// fetch the same bytes.
		CommonUtil.SERVER_APK = StubServer.HOST + "/download/zaipang.apk";
		Map<String, String> config = StubServer.state().config;
		String version = config.get("appversion");
		// A version one above the local one makes the server's copy newer, e.g. local 5 gives 6,
		// which triggers the dialog.
		config.put("appversion", String.valueOf(MyApplication.localVersion + 1));
		try {
			IndexMain main = Robolectric.buildActivity(IndexMain.class).setup().get();
			// The version check answers asynchronously, so the dialog is polled for rather than
			// expected at once.
			TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null, "the update dialog");
			// dialogTap presses the given button on the latest dialog and gives back its message,
			// which is compared here.
			assertEquals("发现新版本，是否立即更新", TestSupport.dialogTap(R.id.delete_dialog_ok));
			assertEquals("正在后台下载最新版本", ShadowToast.getTextOfLatestToast());

			// Robolectric only records the started service; it is built and run by hand on the
			// next line with that same intent.
			Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			assertEquals(UpdateService.class.getName(), start.getComponent().getClassName());
			UpdateService service = Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1).get();
			// The service stopping itself is the sign that the download has ended.
			TestSupport.waitFor(() -> shadowOf(service).isStoppedBySelf(), "the download");

			File apk = new File(new File(Environment.getExternalStorageDirectory(), "zaipang"), "zaipang.apk");
			byte[] served;
			try (InputStream in = new URL(CommonUtil.SERVER_APK).openStream()) {
				served = in.readAllBytes();
			}
			assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
			NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
			// The first posted notification is the download's; a cleared ongoing flag means it can
			// be dismissed after completion.
			Notification done = shadowOf(nm).getAllNotifications().get(0);
			assertEquals(0, done.flags & Notification.FLAG_ONGOING_EVENT);
			Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			// Action and file path are joined into one string so that a failure shows both.
			assertEquals(Intent.ACTION_VIEW + " " + apk.getPath(), install.getAction() + " " + install.getData().getPath());
		} finally {
			// Restores the advertised version so that later tests see the original config.
			config.put("appversion", version);
		}
	}
}
