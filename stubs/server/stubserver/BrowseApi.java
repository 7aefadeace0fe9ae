/*
 * Part of the stand-in for the app's PHP backend: the browse area (home feed, shop list and search,
 * reservation list, goods, thread details, likes and the lists of liked threads: forum.php,
 * search.php, home.php?mod=space&do=thread*like).
 */
package stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.StubServer.Req;

public class BrowseApi {

	/** Rows per page of the paged lists (small, so that the seed's few records fill more than one page). */
	static final int PAGE_SIZE = 2;

	public static void register(StubServer s) {
		s.route("forum.php?mod=promotionlist", BrowseApi::promotionlist);
		s.route("forum.php?mod=shoplist", BrowseApi::shoplist);
		s.route("search.php?mod=threadshop", BrowseApi::searchShops);
		s.route("forum.php?mod=commoditylist", BrowseApi::commoditylist);
		s.route("forum.php?mod=shopgoodslist", BrowseApi::shopgoodslist);
		s.route("forum.php?mod=viewthread", BrowseApi::viewthread);
		s.route("forum.php?mod=threadlikecp", BrowseApi::threadlikecp);
	}

	// ---- lists ----

	/**
	 * The home feed: the banners, the flash sales still running, and a page of the city's promotions and
	 * rooms on sale (those with a sale's end time), newest first.
	 */
	static Object promotionlist(Req req) {
		State st = StubServer.state();
		List<Map<String, String>> promotions = new ArrayList<Map<String, String>>();
		for (String table : new String[] { "promotions", "rooms" }) {
			for (Map<String, String> p : st.table(table)) {
				if (p.containsKey("endtime") && req.get("cityid").equals(shop(p).get("cityid"))) promotions.add(p);
			}
		}
		Collections.sort(promotions, NEWEST_FIRST);
		List<Object> flashsales = new ArrayList<Object>();
		for (Map<String, String> p : promotions) {
			if ("1".equals(p.get("flashsale")) && Long.parseLong(p.get("endtime")) > State.number(State.now())) {
				flashsales.add(StubServer.obj("tid", p.get("tid"), "special", p.get("special"), "image", p.get("image"),
						"extprice", p.get("extprice"), "extpricediscount", p.get("extpricediscount"),
						"promotionstarttime", p.get("starttime"), "promotionendtime", p.get("endtime")));
			}
		}
		int page = page(req);
		List<Object> list = new ArrayList<Object>();
		for (Map<String, String> p : slice(promotions, page)) list.add(item(p, req.uid()));
		return StubServer.data("formhash", req.formhash(), "nextpage", nextpage(promotions, page),
				"explorerbannerlist", st.table("banners"), "listflashsales", flashsales, "list", list);
	}

	/** The city's shops nearest the given point first, a page of them. */
	static Object shoplist(Req req) {
		final double lng = Double.parseDouble(req.get("longitude")), lat = Double.parseDouble(req.get("latitude"));
		List<Map<String, String>> shops = StubServer.state().select("shops", "cityid", req.get("cityid"));
		Collections.sort(shops, new Comparator<Map<String, String>>() {
			public int compare(Map<String, String> a, Map<String, String> b) {
				return Double.compare(distance(a, lng, lat), distance(b, lng, lat));
			}
		});
		int page = page(req);
		List<Object> list = new ArrayList<Object>();
		for (Map<String, String> shop : slice(shops, page)) list.add(shopRow(shop));
		return StubServer.data("formhash", req.formhash(), "nextpage", nextpage(shops, page), "list", list);
	}

	/** Shops (special 7) whose name holds the search text; every hit at once, as the app sends no page. */
	static Object searchShops(Req req) {
		String text = req.get("srchtxt").trim().toLowerCase();
		List<Object> list = new ArrayList<Object>();
		for (Map<String, String> shop : StubServer.state().table("shops")) {
			if (!text.isEmpty() && shop.get("subject").toLowerCase().contains(text)) list.add(shopRow(shop));
		}
		return StubServer.data("formhash", req.formhash(), "nextpage", "0", "list", list);
	}

	/**
	 * type=0: the reservation types; else a page of the commodities and rooms of that type, newest
	 * first.
	 */
	static Object commoditylist(Req req) {
		State st = StubServer.state();
		if (req.get("type").equals("0")) {
			return StubServer.data("formhash", req.formhash(), "commoditytypes", st.table("commoditytypes"));
		}
		List<Map<String, String>> items = new ArrayList<Map<String, String>>(st.select("commodities", "typeid", req.get("type")));
		items.addAll(st.select("rooms", "typeid", req.get("type")));
		Collections.sort(items, NEWEST_FIRST);
		int page = page(req);
		List<Object> list = new ArrayList<Object>();
		for (Map<String, String> t : slice(items, page)) list.add(item(t, req.uid()));
		return StubServer.data("formhash", req.formhash(), "nextpage", nextpage(items, page), "list", list);
	}

	/** Without type: the shop's goods types; with type: a page of the shop's goods of that type. */
	static Object shopgoodslist(Req req) {
		State st = StubServer.state();
		Map<String, String> shop = st.find("shops", "tid", req.get("shoptid"));
		if (req.get("type").isEmpty()) {
			return StubServer.data("formhash", req.formhash(), "shopgoodstypes", shop == null ? new JSONArray() : State.array(shop, "goodstypes"));
		}
		List<Map<String, String>> goods = st.select("goods", "shoptid", req.get("shoptid"), "typeid", req.get("type"));
		int page = page(req);
		List<Object> list = new ArrayList<Object>();
		for (Map<String, String> g : slice(goods, page)) {
			list.add(StubServer.obj("tid", g.get("tid"), "subject", g.get("subject"), "image", g.get("image"), "extprice", g.get("extprice")));
		}
		return StubServer.data("formhash", req.formhash(), "nextpage", nextpage(goods, page), "list", list);
	}

	/**
	 * home.php?mod=space&do=threadpromotionlike|threadcommoditylike|threadshoplike (AccountApi routes
	 * home.php?mod=space here): a page of the session user's liked promotions, commodities and rooms, or
	 * shops, the latest like first.
	 */
	public static Object space(Req req) {
		State st = StubServer.state();
		String what = req.get("do");
		List<String> tables = what.equals("threadshoplike") ? Arrays.asList("shops")
				: what.equals("threadcommoditylike") ? Arrays.asList("commodities", "rooms") : Arrays.asList("promotions");
		List<Map<String, String>> liked = new ArrayList<Map<String, String>>();
		if (req.uid() != null) {
			for (Map<String, String> like : st.select("likes", "uid", req.uid())) {
				if (tables.contains(st.threadTable(like.get("tid")))) liked.add(0, st.thread(like.get("tid")));
			}
		}
		int page = page(req);
		List<Object> list = new ArrayList<Object>();
		for (Map<String, String> t : slice(liked, page)) {
			list.add(tables.contains("shops") ? shopRow(t) : StubServer.obj("tid", t.get("tid"), "subject", t.get("subject"),
					"special", t.get("special"), "extprice", t.get("extprice"), "extpricediscount", t.get("extpricediscount"),
					"shopname", shop(t).get("subject"), "image", t.get("image")));
		}
		return StubServer.data("formhash", req.formhash(), "nextpage", nextpage(liked, page), "list", list);
	}

	// ---- likes ----

	/** op=like|unlike: the session user follows or unfollows the thread; its liketimes follows. */
	static Object threadlikecp(Req req) {
		State st = StubServer.state();
		String uid = req.uid(), tid = req.get("tid");
		if (uid == null) return StubServer.data("result", "-1");
		if (!req.formhashOk()) return StubServer.data("result", "-2");
		Map<String, String> t = st.thread(tid);
		if (t == null) return StubServer.data("result", "-3");
		boolean liked = st.find("likes", "uid", uid, "tid", tid) != null;
		if (req.get("op").equals("like") && !liked) {
			st.add("likes", "uid", uid, "tid", tid);
			t.put("liketimes", String.valueOf(State.number(t.get("liketimes")) + 1));
		} else if (req.get("op").equals("unlike") && liked) {
			st.remove("likes", "uid", uid, "tid", tid);
			t.put("liketimes", String.valueOf(State.number(t.get("liketimes")) - 1));
		}
		return StubServer.data("result", "1");
	}

	// ---- thread detail ----

	/**
	 * One thread by tid, in the shape of its kind (shop, promotion or commodity, room, goods; topics are
	 * TopicApi's). A tid that is no thread gets the app's "not found": a data object of one key.
	 * Without appflag=1 (webviewurl, share links) the thread is answered as a web page.
	 */
	static Object viewthread(Req req) throws JSONException {
		State st = StubServer.state();
		String tid = req.get("tid"), uid = req.uid();
		String table = st.threadTable(tid);
		if (table == null) return StubServer.data("message", "抱歉，指定的主题不存在或已被删除");
		Map<String, String> t = st.thread(tid);
		if (table.equals("topics")) return TopicApi.viewthread(req, t);
		if (!req.get("appflag").equals("1")) return webpage(t);
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		d.put("formhash", req.formhash());
		d.put("nextpage", "0");
		d.put("subject", t.get("subject"));
		d.put("isliked", isliked(t, uid));
		d.put("special", t.get("special"));
		d.put("webviewurl", StubServer.HOST + "/forum.php?mod=viewthread&tid=" + tid);
		d.put("imglistapp", gallery(t));
		if (table.equals("shops")) {
			shopDetail(t, uid, d);
		} else if (table.equals("goods")) {
			d.put("goodsdata", StubServer.obj("extprice", t.get("extprice"), "shoptid", t.get("shoptid")));
			d.put("details", Arrays.asList(StubServer.obj("message", t.get("message"))));
		} else if (table.equals("rooms")) {
			Map<String, String> shop = shop(t);
			d.put("hotelroomdata", StubServer.obj("image", t.get("image"), "imagedesc", t.get("imagedesc"), "widthdesc", t.get("widthdesc"),
					"extprice", t.get("extprice"), "extpricediscount", t.get("extpricediscount"), "countleft", countleft(t),
					"fullreduction", State.object(t, "fullreduction"), "cardsegmentlimit", State.object(t, "cardsegmentlimit"),
					"cardsegmentlimitpermit", permit(t, uid)));
			d.put("hotelshopdata", StubServer.obj("shoptid", shop.get("tid"), "shopname", shop.get("subject"), "shopaddress", shop.get("shopaddress"),
					"longitude", shop.get("longitude"), "latitude", shop.get("latitude"), "shoptelephone", shop.get("shoptelephone")));
			d.put("roomservicelist", State.array(t, "roomservice"));
		} else {
			// promotions (special 8: promotion* keys) and commodities (commodity* keys)
			String kind = table.equals("promotions") ? "promotion" : "commodity";
			Map<String, String> shop = shop(t);
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("image", t.get("image"));
			item.put("imagedesc", t.get("imagedesc"));
			item.put("widthdesc", t.get("widthdesc"));
			item.put("shoptid", shop.get("tid"));
			item.put("shopname", shop.get("subject"));
			item.put("extprice", t.get("extprice"));
			item.put("extpriceorigin", t.get("extpriceorigin"));
			item.put("extpricediscount", t.get("extpricediscount"));
			item.put("countleft", countleft(t));
			item.put(kind + "count", t.get("count"));
			item.put(kind + "countorder", t.get("countorder"));
			item.put(kind + "starttime", t.get("starttime"));
			item.put(kind + "endtime", t.get("endtime"));
			item.put(kind + "endleft", String.valueOf(Math.max(0, Long.parseLong(t.get("endtime")) - State.number(State.now()))));
			item.put(kind + "attractivepoint", State.array(t, "attractivepoints"));
			item.put(kind + "content", State.array(t, "content"));
			item.put(kind + "consumertips", State.array(t, "consumertips"));
			item.put("fullreduction", State.object(t, "fullreduction"));
			item.put("cardsegmentlimit", State.object(t, "cardsegmentlimit"));
			item.put("cardsegmentlimitpermit", permit(t, uid));
			d.put(kind + "data", item);
			d.put(table.equals("promotions") ? "promshopdata" : "commodityshopdata", StubServer.obj("image", shop.get("image"),
					"shoptype", shop.get("shoptype"), "cityname", StubServer.state().config.get("cityname"), "shopaddress", shop.get("shopaddress"),
					"longitude", shop.get("longitude"), "latitude", shop.get("latitude"), "shoptelephone", shop.get("shoptelephone")));
		}
		return StubServer.data(d);
	}

	/** A shop's detail: its data, facilities, message, and its promotions, commodities, rooms and goods. */
	private static void shopDetail(Map<String, String> shop, String uid, Map<String, Object> d) {
		State st = StubServer.state();
		String tid = shop.get("tid");
		d.put("shopdata", StubServer.obj("image", shop.get("image"), "shopaddress", shop.get("shopaddress"), "longitude", shop.get("longitude"),
				"latitude", shop.get("latitude"), "shoptelephone", shop.get("shoptelephone"), "shopbusinesshours", shop.get("shopbusinesshours"),
				"shopdiscount", shop.get("shopdiscount"), "fullreduction", State.object(shop, "fullreduction")));
		d.put("hotelfacilities", State.array(shop, "hotelfacilities"));
		d.put("details", Arrays.asList(StubServer.obj("message", shop.get("message"))));
		List<Object> promotions = new ArrayList<Object>(), commodities = new ArrayList<Object>(), rooms = new ArrayList<Object>(), goods = new ArrayList<Object>();
		for (Map<String, String> p : st.select("promotions", "shoptid", tid)) {
			long start = Long.parseLong(p.get("starttime")), end = Long.parseLong(p.get("endtime")), now = State.number(State.now());
			String status = now < start ? "0" : now > end ? "-1" : "1";
			promotions.add(shopItem(p, uid, "image", p.get("image"), "promotiontype", p.get("promotiontype"), "promotionstatus", status));
		}
		for (Map<String, String> c : st.select("commodities", "shoptid", tid)) commodities.add(shopItem(c, uid, "image", c.get("image")));
		for (Map<String, String> r : st.select("rooms", "shoptid", tid)) rooms.add(shopItem(r, uid));
		for (Map<String, String> g : st.select("goods", "shoptid", tid)) {
			goods.add(StubServer.obj("tid", g.get("tid"), "subject", g.get("subject"), "extprice", g.get("extprice"), "image", g.get("image")));
		}
		d.put("promotionlist", promotions);
		d.put("commoditylist", commodities);
		d.put("hotelroomlist", rooms);
		d.put("goodslist", goods);
	}

	/** A row of a shop's promotion, commodity or room list, plus the given fields. */
	private static Object shopItem(Map<String, String> t, String uid, Object... more) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (String k : new String[] { "tid", "subject", "extprice", "extpricediscount" }) m.put(k, t.get(k));
		m.put("countleft", countleft(t));
		m.put("cardsegmentlimit", State.object(t, "cardsegmentlimit"));
		m.put("cardsegmentlimitpermit", permit(t, uid));
		for (int i = 0; i < more.length; i += 2) m.put((String) more[i], more[i + 1]);
		return StubServer.json(m);
	}

	/** The thread as a web page (the detail's webviewurl, share links): subject, intro, contents, message, tips. */
	private static Object webpage(Map<String, String> t) throws JSONException {
		StringBuilder b = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>" + t.get("subject") + "</title></head><body>");
		b.append("<h1>").append(t.get("subject")).append("</h1>");
		if (t.containsKey("intro")) b.append("<p>").append(t.get("intro")).append("</p>");
		JSONArray content = State.array(t, "content");
		for (int i = 0; i < content.length(); i++) {
			b.append("<h2>").append(content.getJSONObject(i).getString("title")).append("</h2>");
			b.append(list(content.getJSONObject(i).getJSONArray("valuelist")));
		}
		if (t.containsKey("message")) b.append(t.get("message"));
		b.append(list(State.array(t, "consumertips")));
		return StubServer.html(b.append("</body></html>").toString());
	}

	private static String list(JSONArray items) throws JSONException {
		if (items.length() == 0) return "";
		StringBuilder b = new StringBuilder("<ul>");
		for (int i = 0; i < items.length(); i++) b.append("<li>").append(items.getString(i)).append("</li>");
		return b.append("</ul>").toString();
	}

	// ---- shared rules ----

	/** What is left to sell: "-1" for no limit (no count, as of a shop), else count less countorder (never below 0). */
	static String countleft(Map<String, String> t) {
		if (!t.containsKey("count") || "-1".equals(t.get("count"))) return "-1";
		return String.valueOf(Math.max(0, Long.parseLong(t.get("count")) - Long.parseLong(t.get("countorder"))));
	}

	/**
	 * Whether the user may buy the thread under its card-segment limit (status 1 with a message): "1"
	 * when no limit is on, else only for a user whose bound card number starts with the thread's segment.
	 */
	static String permit(Map<String, String> t, String uid) {
		JSONObject limit = State.object(t, "cardsegmentlimit");
		if (!limit.optString("status").equals("1") || limit.optString("message").equals("")) return "1";
		Map<String, String> card = uid == null ? null : StubServer.state().find("cards", "uid", uid);
		return card != null && card.get("card_no").startsWith(t.get("cardsegment")) ? "1" : "0";
	}

	/** A promotion, commodity or room as a row of the feed and the reservation lists. */
	private static JSONObject item(Map<String, String> t, String uid) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (String k : new String[] { "tid", "subject", "replies", "liketimes", "author", "authorid", "dateline", "image", "shoptid",
				"extprice", "extpriceorigin", "extpricediscount", "intro", "special" }) {
			m.put(k, t.get(k));
		}
		m.put("isliked", isliked(t, uid));
		m.put("shopname", shop(t).get("subject"));
		m.put("countleft", countleft(t));
		m.put("promotioncount", t.get("count"));
		m.put("promotioncountorder", t.get("countorder"));
		m.put("promotionstarttime", t.get("starttime"));
		m.put("promotionendtime", t.get("endtime"));
		return (JSONObject) StubServer.json(m);
	}

	/** A shop as a row of the shop list, the search and the liked shops. */
	private static JSONObject shopRow(Map<String, String> shop) {
		return StubServer.obj("tid", shop.get("tid"), "subject", shop.get("subject"), "shopconsumepercapita", shop.get("shopconsumepercapita"),
				"shopaddress", shop.get("shopaddress"), "image", shop.get("image"), "shopdiscount", shop.get("shopdiscount"),
				"fullreduction", State.object(shop, "fullreduction"));
	}

	private static String isliked(Map<String, String> t, String uid) {
		return uid != null && StubServer.state().find("likes", "uid", uid, "tid", t.get("tid")) != null ? "1" : "0";
	}

	/** The thread's shop (itself for a shop). */
	private static Map<String, String> shop(Map<String, String> t) {
		return t.containsKey("shoptid") ? StubServer.state().find("shops", "tid", t.get("shoptid")) : t;
	}

	private static List<Object> gallery(Map<String, String> t) throws JSONException {
		List<Object> urls = new ArrayList<Object>();
		JSONArray gallery = State.array(t, "gallery");
		for (int i = 0; i < gallery.length(); i++) urls.add(StubServer.obj("url", gallery.getString(i)));
		return urls;
	}

	/** Distance on the ground (in degrees of latitude) from the point to the shop. */
	private static double distance(Map<String, String> shop, double lng, double lat) {
		double dx = (Double.parseDouble(shop.get("longitude")) - lng) * Math.cos(Math.toRadians(lat));
		double dy = Double.parseDouble(shop.get("latitude")) - lat;
		return Math.sqrt(dx * dx + dy * dy);
	}

	private static final Comparator<Map<String, String>> NEWEST_FIRST = new Comparator<Map<String, String>>() {
		public int compare(Map<String, String> a, Map<String, String> b) {
			int c = Long.compare(State.number(b.get("dateline")), State.number(a.get("dateline")));
			return c != 0 ? c : Long.compare(State.number(b.get("tid")), State.number(a.get("tid")));
		}
	};

	// ---- paging ----

	/** The 1-based page asked for (1 when absent). */
	private static int page(Req req) {
		return req.get("page").isEmpty() ? 1 : Math.max(1, Integer.parseInt(req.get("page")));
	}

	private static <T> List<T> slice(List<T> rows, int page) {
		int from = Math.min(rows.size(), (page - 1) * PAGE_SIZE);
		return rows.subList(from, Math.min(rows.size(), from + PAGE_SIZE));
	}

	/** "1" while rows follow the page, else "0". */
	private static String nextpage(List<?> rows, int page) {
		return rows.size() > page * PAGE_SIZE ? "1" : "0";
	}
}
