package com.mp.zaipang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import com.mp.zaipang.utils.CommonUtil;
import com.mp.zaipang.utils.JSONParser;
import com.mp.zaipang.websocket.WebSocketConnection;
import com.mp.zaipang.websocket.WebSocketConnectionHandler;

import stubserver.State;
import stubserver.StubServer;

public class TestSupport {

	/** Starts the stub server (once per JVM) and points the app at it, as MainActivity does from the config answer. */
	public static void startServer() {
		StubServer.start();
		CommonUtil.SERVER_IP = StubServer.HOST + "/";
		RuntimeEnvironment.getApplication().getSharedPreferences("host", Context.MODE_PRIVATE).edit()
				.putString("hostappwebsocketip", StubServer.IP).putString("hostappwebsocketport", String.valueOf(StubServer.WS_PORT)).commit();
	}

	/** Logs a seeded user in as Login does: the session cookie in the app's store, userinfo saved. */
	public static void login(String phone, String password) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		String url = CommonUtil.SERVER_IP + "member.php?mod=logging&action=login&appflag=1";
		JSONObject form = new JSONParser(app).makeHttpRequest(url, "GET", new ArrayList<NameValuePair>()).getJSONObject("data");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("formhash", form.getString("formhash")));
		params.add(new BasicNameValuePair("loginfield", "username"));
		params.add(new BasicNameValuePair("username", phone));
		params.add(new BasicNameValuePair("password", password));
		JSONObject data = new JSONParser(app).makeHttpRequest(url + "&mobile=0&regandlgn=regandlgn", "POST", params).getJSONObject("data");
		app.getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit().putString("uid", data.getString("uid"))
				.putString("username", data.getString("username")).putString("phone", phone).commit();
	}

	/** Starts the server and logs the seeded user 1 (李明, his card bound) in. */
	public static void loginSeededUser1() throws Exception {
		startServer();
		login("13800000001", "123456");
	}

	/** Adds a user with a new uid, a phone of his own (136 and the uid), password 111111 and empty profile fields; not logged in. */
	public static Map<String, String> newUser() {
		startServer();
		State st = StubServer.state();
		synchronized (st) {
			String uid = st.nextId("uid", "users");
			String username = "测试用户" + uid, phone = String.format("136%08d", Long.parseLong(uid));
			return st.add("users", "uid", uid, "username", username, "phone", phone, "password", "111111", "realname", "", "mobile", "",
					"company", "", "field1", "", "gender", "0", "birthyear", "0", "birthmonth", "0", "birthday", "0",
					"buyername", username, "buyerphone", phone);
		}
	}

	/** Adds a new user (see newUser) and logs him in as Login does. */
	public static Map<String, String> newLoggedInUser() throws Exception {
		Map<String, String> user = newUser();
		login(user.get("phone"), "111111");
		return user;
	}

	/** Adds a card with a new number and the user's phone, bound to him or not. */
	public static Map<String, String> newCard(Map<String, String> user, boolean bound) {
		State st = StubServer.state();
		synchronized (st) {
			return st.add("cards", "card_no", st.nextId("card_no", "cards"), "real_name", user.get("username"), "mobile", user.get("phone"),
					"total_amt", "320.00", "bank_amt", "50.00", "r_amt", "250.00", "r_bonus", "70.00", "CardTypeID", "2", "CardTypeName", "普通卡",
					"tradepwd", "123456", "uid", bound ? user.get("uid") : "");
		}
	}

	/** Adds a copy of a seeded thread row of the table under a new tid, with the given fields changed; the caller removes it. */
	public static Map<String, String> copyThread(String table, String tid, String... keysAndValues) {
		Map<String, String> r = new LinkedHashMap<String, String>(StubServer.state().find(table, "tid", tid));
		r.put("tid", StubServer.state().nextTid());
		for (int i = 0; i < keysAndValues.length; i += 2) r.put(keysAndValues[i], keysAndValues[i + 1]);
		StubServer.state().table(table).add(r);
		return r;
	}

	/** Sets the cardstatus preference as Login and My store it ("1" = a card bound). */
	public static void setCardStatus(String status) {
		RuntimeEnvironment.getApplication().getSharedPreferences("cardstatus", Context.MODE_PRIVATE).edit().putString("status", status).commit();
	}

	/** The cardstatus preference, "0" when none is stored. */
	public static String cardStatus() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("cardstatus", Context.MODE_PRIVATE).getString("status", "0");
	}

	/** Starts the screen that an intent names, as the system would. */
	public static Activity start(Intent intent) throws ClassNotFoundException {
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
	}

	/** The screen that the activity started next (and forgets it), asserting its class. */
	public static Intent next(Activity from, Class<?> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent == null ? null : intent.getComponent().getClassName());
		return intent;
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

	/** Waits until the AsyncTasks started so far have ended and delivered: AsyncTask runs them in turn, so an empty task started now ends after them. */
	public static void waitForAsyncTasks() {
		final boolean[] done = { false };
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				done[0] = true;
			}
		}.execute();
		waitFor(() -> done[0], "the earlier background tasks");
	}

	/** Waits for a toast with that text. */
	public static void waitForToast(String toast) {
		waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()), "toast " + toast);
	}

	/** Clicks and waits for a toast with that text. */
	public static void clickForToast(Activity a, int id, String toast) {
		ShadowToast.reset();
		a.findViewById(id).performClick();
		waitForToast(toast);
	}

	/** Types the text into the text field with that id. */
	public static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** The text that the text view with that id shows. */
	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The text that the text view with that id in the view (a row, a header) shows. */
	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The first view in the tree (the root included) that passes the test, or null. */
	@SuppressWarnings("unchecked")
	public static <T extends View> T find(View root, Predicate<View> test) {
		if (test.test(root)) return (T) root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), test);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The text of the latest dialog (the app's two-button dialog). */
	public static String dialogText() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.delete_dialog_text)).getText().toString();
	}

	/** Taps the latest dialog's button and returns the dialog's text. */
	public static String dialogTap(int button) {
		String text = dialogText();
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		return text;
	}

	/** The text that the QR code shown by the image view holds, read back with zxing core. */
	public static String qrText(ImageView image) throws Exception {
		Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
	}

	/** The list's own adapter (inside the header/footer wrapper), or null before one is set. */
	@SuppressWarnings("unchecked")
	public static <T extends Adapter> T adapter(AdapterView<?> list) {
		Adapter adapter = list.getAdapter();
		return (T) (adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter);
	}

	/** The number of data rows, 0 before the list or its adapter is there. */
	public static int count(AdapterView<?> list) {
		return list == null || adapter(list) == null ? 0 : adapter(list).getCount();
	}

	/** Row i as the list would show it. */
	public static View row(AdapterView<?> list, int i) {
		return adapter(list).getView(i, null, list);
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

	/** Pulls the list down by that distance from near its top, as a finger does to refresh it. */
	public static void pullDown(AbsListView list, int distance) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		for (int y = 10; y <= 10 + distance; y += distance / 4) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 10 + distance, 0));
	}

	/** The screen's own connection to the websocket relay (its webSocketConnection field). */
	public static WebSocketConnection relayConnection(Activity screen) {
		return ReflectionHelpers.getField(screen, "webSocketConnection");
	}

	/** Another client on the websocket relay (the shop side, another user): a connection that adds the frames it gets to the list; the test disconnects it. */
	public static WebSocketConnection relayClient(final List<String> frames) throws Exception {
		final WebSocketConnection client = new WebSocketConnection();
		client.connect("ws://" + StubServer.IP + ":" + StubServer.WS_PORT, new WebSocketConnectionHandler() {
			@Override
			public void onTextMessage(String payload) {
				frames.add(payload);
			}
		});
		waitFor(() -> client.isConnected(), "the relay client's connection");
		return client;
	}
}
