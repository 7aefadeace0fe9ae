package com.mp.zaipang.websocket;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.enums.ReadyState;
import org.java_websocket.handshake.ServerHandshake;

import android.os.Handler;
import android.os.Looper;

/**
 * websocket连接（Java-WebSocket客户端）。连接、收发都在它自己的线程上，
 * 回调通过主线程的Handler交给WebSocketConnectionHandler
 */
public class WebSocketConnection {
	private URI uri;
	private WebSocketConnectionHandler connectionHandler;
	private WebSocketClient client;
	// 调用disconnect后不再重连
	private boolean closed = false;
	// 连接打开前要发送的消息，打开后发出
	private final List<String> pending = new ArrayList<String>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public void connect(String wsUri, WebSocketConnectionHandler handler) throws WebSocketException {
		try {
			uri = new URI(wsUri);
		} catch (URISyntaxException e) {
			throw new WebSocketException("bad websocket uri: " + wsUri, e);
		}
		connectionHandler = handler;
		closed = false;
		open();
	}

	public boolean isConnected() {
		return client != null && client.isOpen();
	}

	/**
	 * 重新连接（连接失败后也可以），正在连接或已连接时不做什么
	 */
	public synchronized boolean reconnect() {
		if (uri == null || closed) {
			return false;
		}
		if (client != null && (client.isOpen()
				|| client.getReadyState() == ReadyState.NOT_YET_CONNECTED)) {
			return false;
		}
		open();
		return true;
	}

	/**
	 * 发送文本；未连接时先保存，连接打开后发送。不在调用线程上做网络操作
	 */
	public synchronized void sendTextMessage(String payload) {
		if (isConnected()) {
			client.send(payload);
		} else {
			pending.add(payload);
		}
	}

	public synchronized void disconnect() {
		closed = true;
		if (client != null) {
			client.close();
		}
	}

	private synchronized void open() {
		client = new WebSocketClient(uri, new Draft_6455(), null, 10000) {
			@Override
			public void onOpen(ServerHandshake handshake) {
				synchronized (WebSocketConnection.this) {
					for (String payload : pending) {
						send(payload);
					}
					pending.clear();
				}
			}

			@Override
			public void onMessage(final String message) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!closed) {
							connectionHandler.onTextMessage(message);
						}
					}
				});
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {
			}

			@Override
			public void onError(Exception ex) {
				ex.printStackTrace();
			}
		};
		client.setDaemon(true);
		client.connect();
	}
}
