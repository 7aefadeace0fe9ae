package com.mp.zaipang;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.mp.zaipang.utils.CommonUtil;

import stubserver.StubServer;

public class TestSupport {

	/** Starts the stub server (once per JVM) and points the app at it. */
	public static void startServer() {
		StubServer.start();
		CommonUtil.SERVER_IP = StubServer.HOST + "/";
	}

	/** Starts the screen that an intent names, as the system would. */
	public static Activity start(Intent intent) throws ClassNotFoundException {
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
	}

	/** Runs the main looper (its clock 50 ms a step, so delayed posts come due) until the condition holds; fails after about 15 s. */
	public static void waitFor(BooleanSupplier condition, String what) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
