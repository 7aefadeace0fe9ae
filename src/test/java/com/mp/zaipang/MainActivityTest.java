package com.mp.zaipang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.mp.zaipang.utils.CommonUtil;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private Activity launch() {
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.waitFor(() -> main.isFinishing(), "MainActivity to finish");
		return main;
	}

	@Test
	public void launchStoresTheServerAndOpensWelcomeOrIndexMain() throws Exception {
		TestSupport.startServer();
		CommonUtil.SERVER_IP = "";
		RuntimeEnvironment.getApplication().getSharedPreferences("host", Context.MODE_PRIVATE).edit().clear().commit();
		Activity main = launch();
		assertEquals(StubServer.HOST + "/", CommonUtil.SERVER_IP);
		SharedPreferences host = main.getSharedPreferences("host", Context.MODE_PRIVATE);
		assertEquals(StubServer.IP, host.getString("hostappwebsocketip", ""));
		assertEquals(String.valueOf(StubServer.WS_PORT), host.getString("hostappwebsocketport", ""));
		TestSupport.next(main, Welcome.class);

		main.getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit().putString("uid", "1").commit();
		TestSupport.next(launch(), IndexMain.class);
	}

	@Test
	public void launchWithTheServerDownSaysSoAndCloses() {
		StubServer.stop();
		try {
			Activity main = launch();
			assertNull(shadowOf(main).getNextStartedActivity());
			assertEquals("网络不可用，请检查网络设置", ShadowToast.getTextOfLatestToast());
		} finally {
			TestSupport.startServer();
		}
	}
}
