/*
 * Stands in for the app's PHP backend (forum.php, home.php, member.php, misc.php, search.php, api/*.php,
 * the appconfig host, images and avatars) and for its websocket relay. It runs inside the test JVM:
 * HTTP on 127.0.0.1:80 (com.sun.net.httpserver), the relay on 127.0.0.1:9302 (Java-WebSocket).
 * Every answer is computed from the in-memory State. The endpoints of each area are registered by
 * AccountApi, BrowseApi, OrderApi, TopicApi and CardApi.
 */
package stubserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StubServer {

	/** The address that the app's fixed config host resolves to through stubs/hosts (127.0.0.1). */
	public static final String IP = configAddress();
	public static final String HOST = "http://" + IP;
	public static final int HTTP_PORT = 80, WS_PORT = 9302;
	public static final String COOKIE = "stub_auth";

	/** A route: answers a JSONObject (sent as is, see data()) or a Raw (bytes with a content type). */
	public interface Handler {
		Object handle(Req req) throws Exception;
	}

	/** Bytes with their content type, e.g. an image or an HTML page. */
	public static class Raw {
		public final String type;
		public final byte[] bytes;

		public Raw(String type, byte[] bytes) {
			this.type = type;
			this.bytes = bytes;
		}
	}

	/** A file part of a multipart/form-data body. */
	public static class Part {
		public final String filename;
		public final byte[] bytes;

		public Part(String filename, byte[] bytes) {
			this.filename = filename;
			this.bytes = bytes;
		}
	}

	/** A cookie session (Discuz style): the logged-in uid, a formhash, and room for area data. */
	public static class Session {
		public final String id = hex(16);
		public final String formhash = hex(8);
		public String uid;
		public final Map<String, String> data = new HashMap<String, String>();
	}

	/** One request as the handlers see it. Absent parameters read as "". */
	public static class Req {
		public String method, path, mod;
		public final Map<String, String> query = new LinkedHashMap<String, String>();
		public final Map<String, String> form = new LinkedHashMap<String, String>();
		public final Map<String, Part> files = new LinkedHashMap<String, Part>();
		public byte[] body;
		private String cookie;
		private boolean setCookie;

		public String get(String name) {
			return query.containsKey(name) ? query.get(name) : "";
		}

		public String post(String name) {
			return form.containsKey(name) ? form.get(name) : "";
		}

		/** The query value, else the form value, else "". */
		public String param(String name) {
			return query.containsKey(name) ? query.get(name) : post(name);
		}

		/** The cookie session of this request; made (and sent with Set-Cookie) on first use. */
		public Session session() {
			Session s = sessions.get(cookie);
			if (s == null) {
				s = new Session();
				sessions.put(s.id, s);
				cookie = s.id;
				setCookie = true;
			}
			return s;
		}

		/** The logged-in uid, or null. */
		public String uid() {
			Session s = sessions.get(cookie);
			return s == null ? null : s.uid;
		}

		/** Logs the session in as uid and sends its cookie again. */
		public void login(String uid) {
			session().uid = uid;
			setCookie = true;
		}

		public String formhash() {
			return session().formhash;
		}

		/** Whether the request carries this session's formhash. */
		public boolean formhashOk() {
			return formhash().equals(param("formhash"));
		}
	}

	private static final Map<String, Session> sessions = new HashMap<String, Session>();
	private static final Map<String, String> smsCodes = new HashMap<String, String>();
	private static final SecureRandom random = new SecureRandom();
	private static State state;
	private static StubServer server;
	private static Runnable stopper;

	private final Map<String, Handler> routes = new HashMap<String, Handler>();
	private HttpServer http;
	private Relay relay;

	/** Stops listening, as a server that is down; start() listens again with the same state. */
	public static synchronized void stop() {
		Object running = System.getProperties().remove("stubserver.stop");
		if (running instanceof Runnable) ((Runnable) running).run();
	}

	/**
	 * Starts the server once. Each Robolectric sandbox has its own copy of this class; the copy that
	 * calls start() last takes the ports over from the copy that held them.
	 */
	public static synchronized void start() {
		Object running = System.getProperties().get("stubserver.stop");
		if (server != null && running == stopper) return;
		if (running instanceof Runnable) ((Runnable) running).run();
		try {
			System.setProperty("java.awt.headless", "true");
			if (state == null) state = State.load();
			if (server == null) {
				server = new StubServer();
				server.register();
			}
			server.listen();
		} catch (Exception e) {
			throw new RuntimeException("stub server did not start", e);
		}
		stopper = new Runnable() {
			public void run() {
				server.http.stop(0);
				try {
					server.relay.stop(1000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		};
		System.getProperties().put("stubserver.stop", stopper);
	}

	public static State state() {
		return state;
	}

	/** Adds a route, keyed by the script path plus its mod ("forum.php?mod=viewthread"), or the path alone. */
	public void route(String key, Handler handler) {
		routes.put(key, handler);
	}

	private void register() {
		route("appconfig.php", new Handler() {
			public Object handle(Req req) {
				return data("hostapp", HOST,
						"hostappdownandroidversion", state.config.get("appversionname"),
						"hostappdownandroid", HOST + "/download/zaipang.apk",
						"hostappdownandroidshareicon", HOST + "/static/image/shareicon.png",
						"hostappweburl", HOST + "/",
						"hostappwebsocketip", IP,
						"hostappwebsocketport", String.valueOf(WS_PORT));
			}
		});
		route("api/appversion/android.php", new Handler() {
			public Object handle(Req req) {
				return data("version", state.config.get("appversion"));
			}
		});
		route("download/zaipang.apk", new Handler() {
			public Object handle(Req req) throws IOException {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ZipOutputStream zip = new ZipOutputStream(out);
				ZipEntry entry = new ZipEntry("version.txt");
				entry.setTime(0); // the same bytes on every download
				zip.putNextEntry(entry);
				zip.write(("zaipang " + state.config.get("appversionname")).getBytes(StandardCharsets.UTF_8));
				zip.close();
				return new Raw("application/vnd.android.package-archive", out.toByteArray());
			}
		});
		route("uc_server/avatar.php", new Handler() {
			public Object handle(Req req) throws IOException {
				byte[] avatar = state.files.get(State.avatarPath(req.get("uid")));
				return avatar != null ? new Raw("image/jpeg", avatar) : placeholder("avatar" + req.get("uid"));
			}
		});
		AccountApi.register(this);
		BrowseApi.register(this);
		OrderApi.register(this);
		TopicApi.register(this);
		CardApi.register(this);
	}

	private static String configAddress() {
		try {
			return java.net.InetAddress.getByName("appconfig.example").getHostAddress();
		} catch (java.net.UnknownHostException e) {
			return "127.0.0.1";
		}
	}

	private void listen() throws Exception {
		http = HttpServer.create(new InetSocketAddress(IP, HTTP_PORT), 0);
		http.setExecutor(Executors.newCachedThreadPool());
		http.createContext("/", exchange -> {
			try {
				answer(exchange);
			} catch (Throwable t) {
				t.printStackTrace();
				byte[] b = ("stub server error: " + t).getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(500, b.length);
				exchange.getResponseBody().write(b);
			} finally {
				exchange.close();
			}
		});
		http.start();
		relay = new Relay();
		relay.setReuseAddr(true);
		relay.start();
		if (!relay.started.await(10, TimeUnit.SECONDS)) throw new IOException("relay did not start");
	}

	private void answer(HttpExchange exchange) throws Exception {
		Req req = new Req();
		req.method = exchange.getRequestMethod();
		req.path = exchange.getRequestURI().getRawPath().substring(1);
		parseQuery(exchange.getRequestURI().getRawQuery(), req.query);
		req.mod = req.get("mod");
		req.body = exchange.getRequestBody().readAllBytes();
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			parseQuery(new String(req.body, StandardCharsets.UTF_8), req.form);
		} else if (type != null && type.startsWith("multipart/form-data")) {
			parseMultipart(req, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
		}
		String cookies = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookies != null) {
			for (String c : cookies.split(";")) {
				String[] nv = c.trim().split("=", 2);
				if (nv.length == 2 && nv[0].equals(COOKIE)) req.cookie = nv[1];
			}
		}

		Object result;
		synchronized (state) {
			Handler h = routes.get(req.path + "?mod=" + req.mod);
			if (h == null) h = routes.get(req.path);
			if (h != null) {
				result = h.handle(req);
			} else if (state.files.containsKey(req.path)) {
				result = new Raw(req.path.endsWith(".png") ? "image/png" : "image/jpeg", state.files.get(req.path));
			} else if (req.path.matches(".*\\.(jpg|jpeg|png|gif)")) {
				result = placeholder(req.path);
			} else {
				System.err.println("stub server: no route for " + req.method + " " + exchange.getRequestURI());
				result = null;
			}
		}

		if (req.setCookie) exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + req.cookie + "; Path=/");
		byte[] bytes;
		if (result instanceof Raw) {
			exchange.getResponseHeaders().set("Content-Type", ((Raw) result).type);
			bytes = ((Raw) result).bytes;
		} else if (result != null) {
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			bytes = result.toString().getBytes(StandardCharsets.UTF_8);
		} else {
			bytes = "not found".getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(result == null ? 404 : 200, bytes.length);
		exchange.getResponseBody().write(bytes);
	}

	private static void parseQuery(String text, Map<String, String> into) {
		if (text == null || text.isEmpty()) return;
		for (String pair : text.split("&")) {
			String[] nv = pair.split("=", 2);
			into.put(decode(nv[0]), nv.length > 1 ? decode(nv[1]) : "");
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s; // the app puts some values into URLs unencoded
		}
	}

	/** Text parts go to req.form, parts with a filename to req.files. */
	private static void parseMultipart(Req req, String boundary) {
		byte[] b = req.body;
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(b, delim, 0);
		while (start >= 0) {
			int headersStart = start + delim.length + 2; // skips CRLF (or the "--" of the last delimiter)
			int next = indexOf(b, delim, headersStart);
			if (next < 0) break;
			int headersEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
			if (headersEnd < 0 || headersEnd > next) break;
			String headers = new String(b, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(b, headersEnd + 4, Math.max(headersEnd + 4, next - 2));
			String name = headerParam(headers, "name");
			String filename = headerParam(headers, "filename");
			if (filename != null) {
				req.files.put(name, new Part(filename, content));
			} else if (name != null) {
				req.form.put(name, new String(content, StandardCharsets.UTF_8));
			}
			start = next;
		}
	}

	private static String headerParam(String headers, String param) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + param + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] b, byte[] what, int from) {
		outer: for (int i = from; i <= b.length - what.length; i++) {
			for (int j = 0; j < what.length; j++) {
				if (b[i + j] != what[j]) continue outer;
			}
			return i;
		}
		return -1;
	}

	/** A small solid PNG whose colour follows from the name. */
	public static Raw placeholder(String name) throws IOException {
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.45f, 0.9f);
		for (int y = 0; y < 64; y++) {
			for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return new Raw("image/png", out.toByteArray());
	}

	// ---- answers ----

	/** {"data":{k1:v1,k2:v2,...}}, every scalar as a string (see json()). */
	public static JSONObject data(Object... keysAndValues) {
		return data(pairs(keysAndValues));
	}

	/** {"data":{...fields}}, every scalar as a string. */
	public static JSONObject data(Map<String, ?> fields) {
		return new JSONObject(Collections.singletonMap("data", json(fields)));
	}

	/** A nested object {k1:v1,...}, every scalar as a string. */
	public static JSONObject obj(Object... keysAndValues) {
		return (JSONObject) json(pairs(keysAndValues));
	}

	private static Map<String, Object> pairs(Object... keysAndValues) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return m;
	}

	/**
	 * The JSON form of a value as the app reads it: null becomes "", numbers and booleans become
	 * strings, Maps/JSONObjects become objects and Collections/arrays/JSONArrays become arrays, recursively.
	 */
	public static Object json(Object v) {
		if (v == null || v == JSONObject.NULL) return "";
		if (v instanceof Map) {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) m.put(String.valueOf(e.getKey()), json(e.getValue()));
			return new JSONObject(m);
		}
		if (v instanceof JSONObject) {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			for (Iterator<String> it = ((JSONObject) v).keys(); it.hasNext();) {
				String k = it.next();
				m.put(k, ((JSONObject) v).opt(k));
			}
			return json(m);
		}
		if (v instanceof Collection) {
			JSONArray a = new JSONArray();
			for (Object x : (Collection<?>) v) a.put(json(x));
			return a;
		}
		if (v instanceof Object[]) return json(Arrays.asList((Object[]) v));
		if (v instanceof JSONArray) {
			List<Object> l = new ArrayList<Object>();
			for (int i = 0; i < ((JSONArray) v).length(); i++) l.add(((JSONArray) v).opt(i));
			return json(l);
		}
		return String.valueOf(v);
	}

	public static Raw html(String page) {
		return new Raw("text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
	}

	// ---- SMS gateway and websocket relay ----

	/** The SMS gateway: "sends" a new 6-digit code to the phone, records it and returns it. */
	public static String sendSmsCode(String phone) {
		String code = String.format("%06d", random.nextInt(1000000));
		synchronized (smsCodes) {
			smsCodes.put(phone, code);
		}
		return code;
	}

	/** The last code sent to the phone, or null (for tests). */
	public static String lastSmsCode(String phone) {
		synchronized (smsCodes) {
			return smsCodes.get(phone);
		}
	}

	/** Sends a text frame from the server to every open websocket connection. */
	public static void broadcast(String frame) {
		server.relay.broadcast(frame);
	}

	static String hex(int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) sb.append(Integer.toHexString(random.nextInt(16)));
		return sb.toString();
	}

	/** Relays each text frame to every other open connection. */
	private static class Relay extends WebSocketServer {
		final CountDownLatch started = new CountDownLatch(1);

		Relay() {
			super(new InetSocketAddress(IP, WS_PORT));
		}

		@Override
		public void onStart() {
			started.countDown();
		}

		@Override
		public void onMessage(WebSocket from, String frame) {
			for (WebSocket c : getConnections()) {
				if (c != from && c.isOpen()) c.send(frame);
			}
		}

		@Override
		public void onOpen(WebSocket conn, ClientHandshake handshake) {
		}

		@Override
		public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		}

		@Override
		public void onError(WebSocket conn, Exception e) {
			e.printStackTrace();
		}
	}
}
