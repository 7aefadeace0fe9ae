/*
 * The stub server's data (part of the stand-in for the app's PHP backend), in memory: named tables of
 * records (Map<String,String>) and the config, seeded from stubs/server/seed.json, plus the uploaded
 * files. Each top-level array of the seed becomes a table of that name; a field whose seed value is an
 * array or object holds its JSON text (read it with array()/object()). A tid is unique across the
 * thread tables (THREADS), as forum.php?mod=viewthread&tid= serves every kind. A user's card status is
 * "1" when a record of "cards" has his uid. StubServer runs every handler holding this object's lock.
 */
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class State {

	public static final String[] THREADS = { "shops", "promotions", "commodities", "rooms", "goods", "topics" };

	public final Map<String, String> config = new LinkedHashMap<String, String>();
	public final Map<String, List<Map<String, String>>> tables = new LinkedHashMap<String, List<Map<String, String>>>();
	/** Uploaded files by their path (served at that path). */
	public final Map<String, byte[]> files = new HashMap<String, byte[]>();

	static State load() throws IOException, JSONException {
		return new State(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8));
	}

	State(String seed) throws JSONException {
		JSONObject root = new JSONObject(seed);
		for (Iterator<String> it = root.keys(); it.hasNext();) {
			String name = it.next();
			if (name.equals("config")) {
				config.putAll(record(root.getJSONObject(name)));
			} else {
				JSONArray rows = root.getJSONArray(name);
				List<Map<String, String>> table = table(name);
				for (int i = 0; i < rows.length(); i++) table.add(record(rows.getJSONObject(i)));
			}
		}
	}

	private static Map<String, String> record(JSONObject o) {
		Map<String, String> r = new LinkedHashMap<String, String>();
		for (Iterator<String> it = o.keys(); it.hasNext();) {
			String k = it.next();
			r.put(k, o.opt(k).toString());
		}
		return r;
	}

	/** The table of that name (made empty if there is none). */
	public synchronized List<Map<String, String>> table(String name) {
		List<Map<String, String>> t = tables.get(name);
		if (t == null) {
			t = new ArrayList<Map<String, String>>();
			tables.put(name, t);
		}
		return t;
	}

	/** The records of the table whose fields equal the given key/value pairs, in table order. */
	public synchronized List<Map<String, String>> select(String table, String... keysAndValues) {
		List<Map<String, String>> out = new ArrayList<Map<String, String>>();
		for (Map<String, String> r : table(table)) {
			if (matches(r, keysAndValues)) out.add(r);
		}
		return out;
	}

	/** The first record that matches, or null. */
	public synchronized Map<String, String> find(String table, String... keysAndValues) {
		List<Map<String, String>> found = select(table, keysAndValues);
		return found.isEmpty() ? null : found.get(0);
	}

	/** Appends a new record made of the key/value pairs and returns it. */
	public synchronized Map<String, String> add(String table, String... keysAndValues) {
		Map<String, String> r = new LinkedHashMap<String, String>();
		for (int i = 0; i < keysAndValues.length; i += 2) r.put(keysAndValues[i], keysAndValues[i + 1]);
		table(table).add(r);
		return r;
	}

	/** Removes the records that match; returns how many. */
	public synchronized int remove(String table, String... keysAndValues) {
		List<Map<String, String>> found = select(table, keysAndValues);
		table(table).removeAll(found);
		return found.size();
	}

	/** One more than the largest number in that field over the tables. */
	public synchronized String nextId(String key, String... tableNames) {
		long max = 0;
		for (String t : tableNames) {
			for (Map<String, String> r : table(t)) {
				try {
					max = Math.max(max, Long.parseLong(r.get(key)));
				} catch (NumberFormatException e) {
					// not a number: does not count
				}
			}
		}
		return String.valueOf(max + 1);
	}

	/** A new tid, unique across the thread tables. */
	public String nextTid() {
		return nextId("tid", THREADS);
	}

	/** The thread (shop, promotion, commodity, room, goods or topic) with that tid, or null. */
	public synchronized Map<String, String> thread(String tid) {
		String t = threadTable(tid);
		return t == null ? null : find(t, "tid", tid);
	}

	/** The name of the thread table that holds the tid, or null. */
	public synchronized String threadTable(String tid) {
		for (String t : THREADS) {
			if (find(t, "tid", tid) != null) return t;
		}
		return null;
	}

	private static boolean matches(Map<String, String> r, String... keysAndValues) {
		for (int i = 0; i < keysAndValues.length; i += 2) {
			if (!java.util.Objects.equals(keysAndValues[i + 1], r.get(keysAndValues[i]))) return false;
		}
		return true;
	}

	/** A field that holds a JSON array ([] when absent). */
	public static JSONArray array(Map<String, String> r, String key) {
		try {
			return new JSONArray(r.containsKey(key) ? r.get(key) : "[]");
		} catch (JSONException e) {
			throw new IllegalStateException(key + " is not a JSON array: " + r.get(key), e);
		}
	}

	/** A field that holds a JSON object ({} when absent). */
	public static JSONObject object(Map<String, String> r, String key) {
		try {
			return new JSONObject(r.containsKey(key) ? r.get(key) : "{}");
		} catch (JSONException e) {
			throw new IllegalStateException(key + " is not a JSON object: " + r.get(key), e);
		}
	}

	/** Where the avatar of a uid is kept in files (uc_server/avatar.php serves it). */
	public static String avatarPath(String uid) {
		return "data/avatar/" + uid + ".jpg";
	}

	/** Now, in Unix seconds, as the records hold times. */
	public static String now() {
		return String.valueOf(System.currentTimeMillis() / 1000);
	}

	/** A field as a number: 0 when it is absent, empty or no number. */
	static long number(String s) {
		try {
			return s == null ? 0 : Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** A date format of the forum's local time (Asia/Shanghai). */
	static SimpleDateFormat format(String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
		return f;
	}

	/** Unix seconds as local time text; "" stays "". */
	static String time(String seconds, String pattern) {
		if (seconds == null || seconds.equals("")) return "";
		return format(pattern).format(new Date(number(seconds) * 1000L));
	}
}
