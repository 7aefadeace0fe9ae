package com.mp.zaipang.websocket;

/**
 * websocket回调，在主线程调用；使用时匿名继承并覆盖需要的方法
 */
public class WebSocketConnectionHandler {

	/**
	 * 收到文本消息
	 */
	public void onTextMessage(String payload) {
	}
}
