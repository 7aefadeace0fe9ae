/*
 * Part of the stand-in for the app's PHP backend: the order area (order forms and orders, the payment
 * gateway pages, my orders, vouchers and coupons: forum.php?mod=threadorder, api/paykydt/*,
 * home.php?mod=space order, coupon and spending lists, misc.php scanned codes).
 * The payment gateway pages never take a payment: an order becomes paid only through markPaid (a
 * test's own call); the shop side consumes a coupon only through consumeCoupon.
 */
package stubserver;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves the order routes from the shared State tables. create prices a posted form into an unpaid
 * "orders" row, payurl gives that row a random paytoken, and the pay and payreturn pages find the
 * row again by its orderid and that token instead of by session. markPaid issues the order's
 * coupon number and, for a bill paid at a shop, counts it as used. consumeCoupon only takes a
 * paid, unused order, so these calls must come in the order create, payurl, markPaid,
 * consumeCoupon. space and the voucher routes read the same rows and show lists ten at a time,
 * with a nextpage flag.
 */
public class OrderApi {

	static final int PAGE = 10;
	/** The exact text that the app's Pay screen looks for on a page of the payment service. */
	static final String PAID_MARKER = "<div id=\"paysuccess\" class=\"payreturn\">1</div>";
	private static final Random random = new Random();

	public static void register(StubServer s) {
		// forum.php?mod=threadorder: op=view = one order; else GET = the order form's hidden fields, POST = create the order
		s.route("forum.php?mod=threadorder", new StubServer.Handler() {
			public Object handle(StubServer.Req req) {
				if (req.get("op").equals("view")) return view(req);
				if (req.method.equals("POST")) return create(req);
				return form(req);
			}
		});
		s.route("api/paykydt/payurl.php", new StubServer.Handler() {
			public Object handle(StubServer.Req req) {
				Map<String, String> order = ownOrder(req, req.get("orderid"));
				if (order == null) return StubServer.data("result", "-3");
				if (order.get("ispaid").equals("1")) return StubServer.data("result", "-5");
				if (order.get("paytoken") == null) order.put("paytoken", StubServer.hex(16));
				return StubServer.data("result", "1", "payurl", StubServer.HOST + "/api/paykydt/pay.php?orderid=" + order.get("orderid")
						+ "&token=" + order.get("paytoken"));
			}
		});
		// the payment service's page: the amount and a link to its return page (the WebView sends no cookies: the token names the order)
		s.route("api/paykydt/pay.php", new StubServer.Handler() {
			public Object handle(StubServer.Req req) {
				Map<String, String> order = tokenOrder(req);
				if (order == null) return page("订单无效", "<p>订单无效</p>");
				String link = StubServer.HOST + "/api/paykydt/payreturn.php?orderid=" + order.get("orderid") + "&token=" + order.get("paytoken");
				return page("支付", "<p>订单号：" + order.get("orderid") + "</p><p>应付金额：￥" + order.get("extprice") + "</p>"
						+ "<p><a id=\"paylink\" href=\"" + link + "\">确认支付</a></p>");
			}
		});
		// the return page: carries the paid marker only once the order is paid
		s.route("api/paykydt/payreturn.php", new StubServer.Handler() {
			public Object handle(StubServer.Req req) {
				Map<String, String> order = tokenOrder(req);
				if (order == null) return page("订单无效", "<p>订单无效</p>");
				if (order.get("ispaid").equals("1")) return page("支付成功", PAID_MARKER + "<p>支付成功</p>");
				return page("未支付", "<div id=\"paysuccess\" class=\"payreturn\">0</div><p>订单尚未支付</p>"
						+ "<p><a href=\"" + StubServer.HOST + "/api/paykydt/pay.php?orderid=" + order.get("orderid") + "&token=" + order.get("paytoken") + "\">返回支付</a></p>");
			}
		});
		s.route("misc.php?mod=threadshopcode", new StubServer.Handler() {
			public Object handle(StubServer.Req req) {
				String code = req.get("paycode");
				Map<String, String> shop = code.equals("") ? null : StubServer.state().find("shops", "paycode", code);
				return StubServer.data("tid", shop == null ? "0" : shop.get("tid"));
			}
		});
		s.route("misc.php?mod=voucherseventscode", new StubServer.Handler() {
			public Object handle(StubServer.Req req) {
				String code = req.get("voucherseventscode");
				Map<String, String> event = code.equals("") ? null : StubServer.state().find("voucherevents", "code", code);
				return StubServer.data("veid", event == null ? "0" : event.get("veid"));
			}
		});
		// taking part in a voucher event: one coupon per user while the event lasts and has coupons left
		s.route("forum.php?mod=voucherseventsusercp", new StubServer.Handler() {
			public Object handle(StubServer.Req req) {
				State state = StubServer.state();
				String veid = req.get("veid");
				if (veid.equals("") || veid.equals("0")) return StubServer.data("result", "-9");
				if (req.uid() == null) return StubServer.data("result", "-1");
				Map<String, String> event = state.find("voucherevents", "veid", veid);
				if (event == null) return StubServer.data("result", "-4");
				if (Long.parseLong(event.get("endtime")) < Long.parseLong(State.now())) return StubServer.data("result", "-3");
				if (state.find("coupons", "uid", req.uid(), "veid", veid) != null) return StubServer.data("result", "-2");
				int left = Integer.parseInt(event.get("count")) - state.select("coupons", "veid", veid).size();
				if (left <= 0) return StubServer.data("result", "2");
				state.add("coupons", "couponno", newCode(), "uid", req.uid(), "veid", veid, "dateline", State.now());
				Map<String, String> shop = state.thread(event.get("shoptid"));
				return StubServer.data("result", "1", "returndata", StubServer.obj("shopname", shop.get("subject"),
						"threadvoucherseventstid", event.get("tid"), "threadvoucherseventssubject", event.get("subject"),
						"effectivedate", event.get("effectivedate"), "consumertips", event.get("consumertips"), "countcoupon", left - 1));
			}
		});
	}

	// ---- the Java calls of the payment service and of the shop side (another program) ----

	/** The payment service reports the order paid: it gets its coupon number (a bill paid at the shop counts as used). */
	public static void markPaid(String orderid) {
		State state = StubServer.state();
		synchronized (state) {
			Map<String, String> order = state.find("orders", "orderid", orderid);
			if (order == null) throw new IllegalArgumentException("no order " + orderid);
			if (order.get("ispaid").equals("1")) return;
			order.put("ispaid", "1");
			order.put("paytime", State.now());
			order.put("couponnumber", newCode());
			if (order.get("paypurpose").equals("1") && !order.get("ordertype").equals("2")) {
				order.put("isconsumed", "1");
				order.put("consumetime", order.get("paytime"));
			}
			Map<String, String> thread = state.thread(order.get("tid"));
			if (thread != null && thread.containsKey("countorder")) {
				thread.put("countorder", String.valueOf(Integer.parseInt(thread.get("countorder")) + Integer.parseInt(order.get("unitcount"))));
			}
		}
	}

	/** The shop takes the coupon of a paid order: marks it used and tells the buyer, by a notice and over the relay. */
	public static void consumeCoupon(String couponno) {
		State state = StubServer.state();
		Map<String, String> order;
		synchronized (state) {
			order = state.find("orders", "couponnumber", couponno, "ispaid", "1", "isconsumed", "0");
			if (order == null) throw new IllegalArgumentException("no unused coupon " + couponno);
			order.put("isconsumed", "1");
			order.put("consumetime", State.now());
			state.add("notices", "id", state.nextId("id", "notices"), "uid", order.get("uid"), "type", "verifiycoupons", "new", "1",
					"dateline", State.now(), "subject", "您购买的 " + state.thread(order.get("tid")).get("subject") + " 已验券，券码 " + couponno,
					"orderid", order.get("orderid"));
		}
		StubServer.broadcast("##MPAPP##|ordercoupon|" + order.get("uid") + "|" + order.get("orderid"));
	}

	// ---- home.php?mod=space (AccountApi dispatches do=threadorderspecial, voucherscoupon, expensesrecord here) ----

	public static Object space(StubServer.Req req) {
		State state = StubServer.state();
		String d = req.get("do");
		String uid = req.uid();
		int page = (int) Math.max(1, State.number(req.get("page")));
		if (d.equals("voucherscoupon")) {
			List<Map<String, String>> coupons = uid == null ? new ArrayList<Map<String, String>>() : state.select("coupons", "uid", uid);
			List<Object> list = new ArrayList<Object>();
			for (int i = (page - 1) * PAGE; i < Math.min(page * PAGE, coupons.size()); i++) {
				Map<String, String> c = coupons.get(i);
				Map<String, String> event = state.find("voucherevents", "veid", c.get("veid"));
				list.add(StubServer.obj("shoptid", event.get("shoptid"), "shopname", state.thread(event.get("shoptid")).get("subject"),
						"threadvoucherseventstid", event.get("tid"), "threadvoucherseventssubject", event.get("subject"),
						"effectivedate", event.get("effectivedate"), "consumertips", event.get("consumertips"), "couponno", c.get("couponno")));
			}
			return StubServer.data("nextpage", page * PAGE < coupons.size() ? "1" : "0", "list", list);
		}
		List<Map<String, String>> orders = new ArrayList<Map<String, String>>();
		if (uid != null) {
			for (Map<String, String> o : state.select("orders", "uid", uid)) {
				boolean paid = o.get("ispaid").equals("1"), used = o.get("isconsumed").equals("1");
				if (d.equals("expensesrecord") ? paid : inTab(req.get("paytype"), paid, used)) orders.add(o);
			}
		}
		final String key = d.equals("expensesrecord") ? "paytime" : "orderid";
		Collections.sort(orders, new Comparator<Map<String, String>>() {
			public int compare(Map<String, String> a, Map<String, String> b) {
				return Long.compare(Long.parseLong(b.get(key)), Long.parseLong(a.get(key)));
			}
		});
		List<Object> list = new ArrayList<Object>();
		for (int i = (page - 1) * PAGE; i < Math.min(page * PAGE, orders.size()); i++) {
			Map<String, String> o = orders.get(i);
			Map<String, String> thread = state.thread(o.get("tid"));
			Map<String, String> shop = state.thread(o.get("shoptid"));
			if (d.equals("expensesrecord")) {
				list.add(StubServer.obj("paytype", o.get("paypurpose"), "dateline", State.time(o.get("paytime"), "yyyy-MM-dd HH:mm"),
						"datemonth", State.time(o.get("paytime"), "yyyy-MM"), "baseprice", o.get("extprice"), "shopname", shop.get("subject"),
						"basetext", "消费"));
			} else {
				list.add(StubServer.obj("orderid", o.get("orderid"), "tid", o.get("tid"), "subject", thread.get("subject"),
						"extprice", o.get("extprice"), "unitcount", o.get("unitcount"), "ispaid", o.get("ispaid"),
						"iscommented", o.get("iscommented"), "isconsumed", o.get("isconsumed"), "special", special(thread),
						"image", thread.get("image"), "shoptid", o.get("shoptid"), "shopname", shop.get("subject")));
			}
		}
		return StubServer.data("formhash", req.formhash(), "nextpage", page * PAGE < orders.size() ? "1" : "0", "list", list);
	}

	/** paytype 1 = unpaid, 2 = paid and not used, 3 = used, else all. */
	private static boolean inTab(String paytype, boolean paid, boolean used) {
		if (paytype.equals("1")) return !paid;
		if (paytype.equals("2")) return paid && !used;
		if (paytype.equals("3")) return paid && used;
		return true;
	}

	// ---- forum.php?mod=threadorder ----

	/** The order form: the buyer, the thing bought, its price rules and what is left of it for this user. */
	private static Object form(StubServer.Req req) {
		State state = StubServer.state();
		String tid = req.get("tid");
		if (req.uid() == null) return refusal("-1", "当前用户未登录");
		if (tid.equals("")) return refusal("-2", "tid为空");
		String kind = state.threadTable(tid);
		if (!buyable(kind)) return refusal("-3", "当前主题不能被购买");
		Map<String, String> thread = state.thread(tid);
		Map<String, String> shop = kind.equals("shops") ? thread : state.thread(thread.get("shoptid"));
		if (!shop.get("onlinepay").equals("1")) return refusal("-5", "对应商家未开通线上支付功能，无法购买");
		Map<String, String> user = state.find("users", "uid", req.uid());
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("result", "1");
		data.put("errormeg", "");
		data.put("formhash", req.formhash());
		data.put("subject", thread.get("subject"));
		data.put("special", special(thread));
		data.put("buyername", user.get("buyername"));
		data.put("buyerphone", user.get("buyerphone"));
		data.put("shoptid", shop.get("tid"));
		data.put("shopname", shop.get("subject"));
		data.put("discount", shop.get("shopdiscount"));
		data.put("extpricediscount", kind.equals("shops") ? "" : thread.get("extpricediscount"));
		data.put("fullreduction", State.object(thread, "fullreduction"));
		data.put("countleft", BrowseApi.countleft(thread));
		data.put("countperperson", kind.equals("shops") ? "-1" : thread.get("countperperson"));
		data.put("countperpersonme", countLeftForMe(thread, req.uid()));
		data.put("consumertips", State.array(thread, "consumertips"));
		return StubServer.data(data);
	}

	/**
	 * Creates an unpaid order from the posted form, its price computed here: a promotion, commodity or
	 * room (paypurpose 3, 4, 2), a bill paid at a shop (paypurpose 1, the amount the buyer typed) or a
	 * shop's goods from the cart (ordertype 2, shopgoodsdata "tid^count|...").
	 */
	private static Object create(StubServer.Req req) {
		State state = StubServer.state();
		String uid = req.uid();
		String tid = req.get("tid");
		if (uid == null || !req.formhashOk()) return StubServer.data("result", "0");
		String kind = state.threadTable(tid);
		if (!buyable(kind)) return StubServer.data("result", "-3");
		Map<String, String> thread = state.thread(tid);
		Map<String, String> shop = kind.equals("shops") ? thread : state.thread(thread.get("shoptid"));
		if (!shop.get("onlinepay").equals("1")) return StubServer.data("result", "-5");
		String now = State.now();
		if (thread.containsKey("starttime")
				&& (Long.parseLong(thread.get("starttime")) > Long.parseLong(now) || Long.parseLong(thread.get("endtime")) < Long.parseLong(now))) {
			return StubServer.data("result", "-3");
		}
		if (!BrowseApi.permit(thread, uid).equals("1")) return StubServer.data("result", "-12");

		String start = "", end = "";
		int nights = 1;
		if (kind.equals("rooms")) {
			start = req.post("extdatetimestart");
			end = req.post("extdatetimeend");
			if (start.equals("") || end.equals("")) return StubServer.data("result", "-6");
			SimpleDateFormat day = State.format("yyyy-MM-dd");
			day.setLenient(false);
			try {
				Date from = day.parse(start), to = day.parse(end);
				if (from.before(day.parse(day.format(new Date())))) return StubServer.data("result", "-7");
				if (!to.after(from)) return StubServer.data("result", "-8");
				nights = (int) ((to.getTime() - from.getTime()) / 86400000L);
			} catch (ParseException e) {
				return StubServer.data("result", "-7");
			}
		}

		String ordertype = "1", paypurpose, unitcount;
		BigDecimal unitprice, original, total;
		BigDecimal full = BigDecimal.ZERO, reduction = BigDecimal.ZERO;
		JSONArray lines = new JSONArray();
		JSONObject fr = State.object(thread, "fullreduction");
		if (kind.equals("shops") && req.post("ordertype").equals("2")) {
			ordertype = "2";
			paypurpose = "1";
			unitcount = "1";
			original = BigDecimal.ZERO;
			for (String line : req.post("shopgoodsdata").split("\\|")) {
				if (line.equals("")) continue;
				String[] tc = line.split("\\^");
				Map<String, String> goods = state.find("goods", "tid", tc[0], "shoptid", tid);
				long count = tc.length == 2 ? State.number(tc[1]) : 0;
				if (goods == null || count < 1) return StubServer.data("result", "-3");
				original = original.add(new BigDecimal(goods.get("extprice")).multiply(BigDecimal.valueOf(count)));
				lines.put(StubServer.obj("tid", goods.get("tid"), "subject", goods.get("subject"), "goodsunitcount", count,
						"goodsunitprice", goods.get("extprice")));
			}
			total = original;
			BigDecimal discount = new BigDecimal(shop.get("shopdiscount").equals("") ? "0" : shop.get("shopdiscount"));
			if (discount.signum() != 0) {
				total = total.subtract(BigDecimal.TEN.subtract(discount).multiply(original).divide(BigDecimal.TEN).setScale(2, RoundingMode.HALF_UP));
			}
			if (fr.optString("status").equals("1") && total.compareTo(new BigDecimal(fr.optString("full"))) >= 0) {
				full = new BigDecimal(fr.optString("full"));
				reduction = new BigDecimal(fr.optString("reduction"));
				total = total.subtract(reduction);
			}
			unitprice = total;
		} else if (kind.equals("shops")) {
			paypurpose = "1";
			unitcount = "1";
			try {
				total = new BigDecimal(req.post("extprice"));
			} catch (NumberFormatException e) {
				total = BigDecimal.ZERO;
			}
			unitprice = total;
			original = null;
		} else {
			paypurpose = kind.equals("rooms") ? "2" : kind.equals("promotions") ? "3" : "4";
			long count = State.number(req.post("unitcount"));
			if (count < 1) return StubServer.data("result", "0");
			String left = BrowseApi.countleft(thread), mine = countLeftForMe(thread, uid);
			if (!left.equals("-1") && count > Integer.parseInt(left) || !mine.equals("-1") && count > Integer.parseInt(mine)) {
				return StubServer.data("result", "-4");
			}
			unitcount = String.valueOf(count);
			unitprice = new BigDecimal(thread.get("extpricediscount"));
			original = unitprice.multiply(BigDecimal.valueOf(count * nights));
			total = original;
			if (fr.optString("status").equals("1") && total.compareTo(new BigDecimal(fr.optString("full"))) >= 0) {
				full = new BigDecimal(fr.optString("full"));
				reduction = new BigDecimal(fr.optString("reduction"));
				total = total.subtract(reduction);
			}
		}
		if (total.signum() <= 0) return StubServer.data("result", "-9");

		Map<String, String> user = state.find("users", "uid", uid);
		String orderid = state.nextId("orderid", "orders");
		state.add("orders", "orderid", orderid, "uid", uid, "tid", tid, "shoptid", shop.get("tid"), "paypurpose", paypurpose,
				"ordertype", ordertype, "unitprice", money(unitprice), "unitcount", unitcount, "extprice", money(total),
				"extpriceoriginal", original == null ? "" : money(original), "fullredfull", money(full), "fullredreduction", money(reduction),
				"extcontent", lines.toString(), "extdatetimestart", start, "extdatetimeend", end,
				"buyername", req.post("buyername").equals("") ? user.get("buyername") : req.post("buyername"),
				"buyerphone", req.post("buyerphone").equals("") ? user.get("buyerphone") : req.post("buyerphone"),
				"buyermessage", req.post("buyermessage"), "ispaid", "0", "paytime", "", "isconsumed", "0", "consumetime", "",
				"couponnumber", "", "iscommented", "0", "dateline", now);
		return StubServer.data("result", "1", "orderid", orderid);
	}

	/** One order of the user (the order screens and the paid-bill receipt read it), opened from a notice marks that read. */
	private static Object view(StubServer.Req req) {
		State state = StubServer.state();
		if (req.uid() == null) return StubServer.data("result", "-1");
		Map<String, String> order = ownOrder(req, req.get("orderid"));
		if (order == null) return StubServer.data("result", "-3");
		Map<String, String> notice = state.find("notices", "id", req.get("noticeid"), "uid", req.uid());
		if (notice != null) notice.put("new", "0");
		Map<String, String> thread = state.thread(order.get("tid"));
		Map<String, String> shop = state.thread(order.get("shoptid"));
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("result", "1");
		data.put("formhash", req.formhash());
		data.put("status", order.get("ispaid").equals("1") ? "1" : "0");
		data.put("tid", order.get("tid"));
		data.put("special", special(thread));
		data.put("subject", thread.get("subject"));
		data.put("image", thread.get("image"));
		data.put("extprice", order.get("extprice"));
		data.put("fullredfull", order.get("fullredfull"));
		data.put("fullredreduction", order.get("fullredreduction"));
		data.put("extpriceoriginal", order.get("extpriceoriginal"));
		data.put("couponnumber", order.get("couponnumber"));
		data.put("isconsumed", order.get("isconsumed"));
		data.put("consumetime", State.time(order.get("consumetime"), "yyyy-MM-dd HH:mm"));
		data.put("paytime", State.time(order.get("paytime"), "yyyy-MM-dd HH:mm"));
		data.put("shopuid", shop.get("shopuid"));
		data.put("ordertype", order.get("ordertype"));
		data.put("ordershopdata", StubServer.obj("shoptid", shop.get("tid"), "shopname", shop.get("subject"),
				"shopdiscount", shop.get("shopdiscount"), "image", shop.get("image")));
		data.put("orderextcontent", State.array(order, "extcontent"));
		return StubServer.data(data);
	}

	// ---- helpers ----

	private static JSONObject refusal(String result, String message) {
		return StubServer.data("result", result, "errormeg", message);
	}

	private static boolean buyable(String kind) {
		return kind != null && (kind.equals("shops") || kind.equals("promotions") || kind.equals("commodities") || kind.equals("rooms"));
	}

	/** The session user's order, or null. */
	private static Map<String, String> ownOrder(StubServer.Req req, String orderid) {
		if (req.uid() == null) return null;
		return StubServer.state().find("orders", "orderid", orderid, "uid", req.uid());
	}

	/** The order that the payment pages' URL names by its orderid and token, or null. */
	private static Map<String, String> tokenOrder(StubServer.Req req) {
		Map<String, String> order = StubServer.state().find("orders", "orderid", req.get("orderid"));
		return order != null && order.get("paytoken") != null && order.get("paytoken").equals(req.get("token")) ? order : null;
	}

	private static String special(Map<String, String> thread) {
		return thread.containsKey("special") ? thread.get("special") : "";
	}

	/** What the per-person limit leaves this user after his paid orders; "-1" = no limit. */
	private static String countLeftForMe(Map<String, String> thread, String uid) {
		if (!thread.containsKey("countperperson") || thread.get("countperperson").equals("-1")) return "-1";
		int bought = 0;
		for (Map<String, String> o : StubServer.state().select("orders", "uid", uid, "tid", thread.get("tid"), "ispaid", "1")) {
			bought += Integer.parseInt(o.get("unitcount"));
		}
		return String.valueOf(Math.max(0, Integer.parseInt(thread.get("countperperson")) - bought));
	}

	/** A new 12-digit coupon number, unique over orders and voucher coupons. */
	private static String newCode() {
		State state = StubServer.state();
		while (true) {
			String code = String.valueOf(100000000000L + (long) (random.nextDouble() * 900000000000L));
			if (state.find("orders", "couponnumber", code) == null && state.find("coupons", "couponno", code) == null) return code;
		}
	}

	private static String money(BigDecimal v) {
		return v.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	private static StubServer.Raw page(String title, String body) {
		return StubServer.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>" + body
				+ "</body></html>");
	}
}
