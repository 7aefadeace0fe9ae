package com.mp.zaipang;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import stubserver.StubServer;

/**
 * The start (not a test by name): starts the stub server, launches MainActivity under Robolectric,
 * follows it to the screen that it opens (and IndexMain's current tab) and saves a screenshot of
 * each screen under target/screens/. Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServer.start();
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shot(main, "1-MainActivity");
		TestSupport.waitFor(() -> main.isFinishing(), "MainActivity to open the next screen");
		Intent next = shadowOf(main).getNextStartedActivity();
		if (next == null) {
			System.out.println("MainActivity closed without opening a screen (no network)");
			return;
		}
		Activity screen = TestSupport.start(next);
		settle();
		shot(screen, "2-" + screen.getClass().getSimpleName());
		if (screen instanceof IndexMain) {
			ShadowTabHost tabs = shadowOf(((IndexMain) screen).getTabHost());
			Intent tab = ((ShadowTabHost.ShadowTabSpec) Shadow.extract(tabs.getCurrentTabSpec())).getContentAsIntent();
			Activity first = TestSupport.start(tab);
			settle();
			shot(first, "3-" + first.getClass().getSimpleName());
		}
	}

	/** Gives the screen's first loads a few seconds. */
	private void settle() throws InterruptedException {
		for (int i = 0; i < 30; i++) {
			Thread.sleep(100);
			shadowOf(android.os.Looper.getMainLooper()).idle();
		}
	}

	private void shot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + file);
	}
}
