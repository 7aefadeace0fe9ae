package com.mp.zaipang.orders;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.webkit.WebView;

import com.mp.zaipang.R;
import com.mp.zaipang.TestSupport;
import com.mp.zaipang.utils.CommonUtil;
import com.mp.zaipang.utils.JSONParser;
import com.mp.zaipang.websocket.WebSocketConnection;
import com.mp.zaipang.websocket.WebSocketConnectionHandler;

import stubserver.OrderApi;
import stubserver.State;
import stubserver.StubServer;

/** Test-side helpers of the order tests: users and orders of their own on the stub server, prefs as the app saves them. */
public class OrderSupport {

	/** Starts the server and logs the seeded user 1 in (card bound), with the websocket address saved. */
	public static void user1() throws Exception {
		TestSupport.startServer();
		TestSupport.login("13800000001", "123456");
		saveHost();
	}

	/** Adds a user with a new uid and phone (password 111111) and logs him in as Login does. */
	public static Map<String, String> newUser() throws Exception {
		TestSupport.startServer();
		State st = StubServer.state();
		Map<String, String> user;
		synchronized (st) {
			String uid = st.nextId("uid", "users");
			String phone = String.format("136%08d", Long.parseLong(uid));
			user = st.add("users", "uid", uid, "username", "订单测试" + uid, "phone", phone, "password", "111111",
					"buyername", "订单测试" + uid, "buyerphone", phone);
		}
		TestSupport.login(user.get("phone"), "111111");
		saveHost();
		return user;
	}

	/** The websocket address, as MainActivity saves it from the config answer. */
	public static void saveHost() {
		RuntimeEnvironment.getApplication().getSharedPreferences("host", Context.MODE_PRIVATE).edit()
				.putString("hostappwebsocketip", StubServer.IP).putString("hostappwebsocketport", String.valueOf(StubServer.WS_PORT)).commit();
	}

	/** The cardstatus preference as Login and My store it. */
	public static void setCardStatus(String status) {
		RuntimeEnvironment.getApplication().getSharedPreferences("cardstatus", Context.MODE_PRIVATE).edit().putString("status", status).commit();
	}

	/** Places an unpaid cart order of goods at shop 1 ("tid^count|..."), through the order form as the app does; returns the orderid. */
	public static String cartOrder(String goods) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		String url = CommonUtil.SERVER_IP + "forum.php?mod=threadorder&tid=1&appflag=1";
		JSONObject form = new JSONParser(app).makeHttpRequest(url, "GET", new ArrayList<NameValuePair>()).getJSONObject("data");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("formhash", form.getString("formhash")));
		params.add(new BasicNameValuePair("tid", "1"));
		params.add(new BasicNameValuePair("ordertype", "2"));
		params.add(new BasicNameValuePair("shopgoodsdata", goods));
		JSONObject data = new JSONParser(app).makeHttpRequest(url, "POST", params).getJSONObject("data");
		assertEquals("1", data.getString("result"));
		return data.getString("orderid");
	}

	public static Map<String, String> order(String orderid) {
		return StubServer.state().find("orders", "orderid", orderid);
	}

	/** The screen that the activity started next, asserting its class. */
	public static Intent next(Activity from, Class<?> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent == null ? null : intent.getComponent().getClassName());
		return intent;
	}

	/** The link with that id on the page at the url, as a browser shows it. */
	public static String link(String url, String id) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			Matcher m = Pattern.compile("id=\"" + id + "\" href=\"([^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			m.find();
			return m.group(1);
		}
	}

	/** Opens Pay, waits for the payment page, has the service paid and follows the page's link as the browser would; returns Pay, closed. */
	public static Activity payOnThePage(Intent payIntent) throws Exception {
		Activity pay = TestSupport.start(payIntent);
		WebView web = pay.findViewById(R.id.pay_webview);
		TestSupport.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null, "the payment page");
		String returnPage = link(shadowOf(web).getLastLoadedUrl(), "paylink");
		OrderApi.markPaid(payIntent.getStringExtra("orderid"));
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, returnPage);
		TestSupport.waitFor(() -> pay.isFinishing(), "Pay to close");
		return pay;
	}

	/** The shop side (another program): a connection to the relay that keeps the frames it gets. */
	public static List<String> shopSide() throws Exception {
		final List<String> frames = Collections.synchronizedList(new ArrayList<String>());
		final WebSocketConnection shop = new WebSocketConnection();
		shop.connect("ws://" + StubServer.IP + ":" + StubServer.WS_PORT, new WebSocketConnectionHandler() {
			@Override
			public void onTextMessage(String payload) {
				frames.add(payload);
			}
		});
		TestSupport.waitFor(() -> shop.isConnected(), "the shop side's connection");
		return frames;
	}

	/** Waits until the AsyncTasks started so far (one after another, as AsyncTask runs them) have ended and delivered. */
	public static void drainAsyncTasks() {
		final boolean[] reached = { false };
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... v) {
				reached[0] = true;
				return null;
			}
		}.execute();
		TestSupport.waitFor(() -> reached[0], "the earlier background tasks");
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The list's own adapter (inside the header/footer wrapper), or null before one is set. */
	public static Adapter rows(AdapterView<?> list) {
		Adapter adapter = list.getAdapter();
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	/** The number of data rows, 0 before the list or its adapter is there. */
	public static int count(AdapterView<?> list) {
		return list == null || rows(list) == null ? 0 : rows(list).getCount();
	}

	/** Row i as the list would show it. */
	public static View row(AdapterView<?> list, int i) {
		return rows(list).getView(i, null, list);
	}

	/** The view with that id in the list's header and footer views. */
	public static <T extends View> T inHeaders(AdapterView<?> list, int id) {
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (i >= adapter.getHeadersCount() && i < adapter.getCount() - adapter.getFootersCount()) continue;
			T v = adapter.getView(i, null, list).findViewById(id);
			if (v != null) return v;
		}
		return null;
	}

	/** The first view of the type in the tree (itself included), or null. */
	public static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) return type.cast(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Waits for a toast with that text. */
	public static void waitForToast(String toast) {
		TestSupport.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()), "toast " + toast);
	}

	/** Clicks and waits for a toast with that text. */
	public static void clickForToast(Activity a, int id, String toast) {
		ShadowToast.reset();
		a.findViewById(id).performClick();
		waitForToast(toast);
	}
}
