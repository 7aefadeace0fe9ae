/*
 * Connects two WebSocketConnections to the stub server's WebSocket port, sends one text frame from
 * one of them, and checks that the other receives the same payload. The receiving handler also
 * records whether it runs on the main looper's thread, which the test requires.
 */
package com.mp.zaipang.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.os.Looper;

import com.mp.zaipang.TestSupport;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WebSocketConnectionTest {

	@Test
	public void frameSentByOneConnectionReachesTheOtherOnTheMainThread() throws Exception {
		TestSupport.startServer();
		final List<String> received = new ArrayList<String>();
		// One entry per message received, true when the callback ran on the main looper.
		final List<Boolean> onMainThread = new ArrayList<Boolean>();
		final WebSocketConnection sender = new WebSocketConnection();
		final WebSocketConnection receiver = new WebSocketConnection();
		receiver.connect("ws://" + StubServer.IP + ":" + StubServer.WS_PORT, new WebSocketConnectionHandler() {
			@Override
			public void onTextMessage(String payload) {
				// Keeps the base handler's behaviour before recording the message.
				super.onTextMessage(payload);
				received.add(payload);
				onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
			}
		});
		sender.connect("ws://" + StubServer.IP + ":" + StubServer.WS_PORT, new WebSocketConnectionHandler());
		// Sending waits until both are connected, so the receiver is already connected when the
		// frame goes out.
		TestSupport.waitFor(() -> sender.isConnected() && receiver.isConnected(), "both connections");

		sender.sendTextMessage("##MPAPP##|post|51|5");
		// The frame arrives on another thread's schedule, so the test waits for it before
		// asserting.
		TestSupport.waitFor(() -> !received.isEmpty(), "the frame at the other connection");

		assertEquals("##MPAPP##|post|51|5", received.get(0));
		assertTrue(onMainThread.get(0));
		// Both connections are closed so they do not outlive the test.
		sender.disconnect();
		receiver.disconnect();
	}
}
