/*
 * Part of the stand-in for the app's PHP backend: the membership card area (card application, bind and
 * unbind, account, trade records, trade password, recharge and withdrawal: member.php?mod=cardapply,
 * api/cardkydt/*, api/paykydt/rechargeurl.php and withdrawalurl.php).
 * Card accounts are the server's data: table "cards" (card_no, mobile, balances, tradepwd, uid of the
 * account it is bound to or ""), "cardtrades" by card_no, "tradetypes", "cardapplies" by uid. Recharge and
 * withdrawal pages belong to the payment service: they answer unpaid, and nothing here marks one paid.
 */
package stubserver;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CardApi {

	public static final String[] CARDDATA = { "card_no", "real_name", "total_amt", "bank_amt", "r_amt", "r_bonus", "CardTypeID", "CardTypeName" };
	public static final String[] TRADE = { "p_h_rid", "agentid", "c_time", "t_type", "dotype", "billid", "company", "total_amt", "t_bonus", "t_amt" };

	public static void register(StubServer s) {
		// member.php?mod=cardstatus: "1" when a card is bound to the session's user (Login and My read it)
		s.route("member.php?mod=cardstatus", req -> StubServer.data("cardstatus", card(req.uid()) != null ? "1" : "0"));
		s.route("member.php?mod=cardapply", CardApi::cardapply);
		s.route("api/cardkydt/cardaccount.php", CardApi::cardaccount);
		s.route("api/cardkydt/cardaccountpwd.php", CardApi::cardaccountpwd);
		s.route("api/paykydt/rechargeurl.php", CardApi::rechargeurl);
		s.route("api/paykydt/withdrawalurl.php", CardApi::withdrawalurl);
		s.route("api/paykydt/cardrecharge.php", CardApi::rechargePage);
		s.route("api/paykydt/cardwithdrawal.php", CardApi::withdrawalPage);
	}

	/** The card bound to the uid, or null. */
	public static Map<String, String> card(String uid) {
		if (uid == null || uid.equals("")) return null;
		return StubServer.state().find("cards", "uid", uid);
	}

	/**
	 * GET: the application form's hidden fields and the user's application state (isapplied "1" with
	 * status "0" under review, "1" approved). POST: a new application: -1 not logged in or stale form,
	 * -4 a card is already bound, -3 already applied, -2 a field is empty, 1 recorded (under review).
	 */
	static Object cardapply(StubServer.Req req) {
		State st = StubServer.state();
		String uid = req.uid();
		if (req.method.equals("GET")) {
			Map<String, String> user = uid == null ? null : st.find("users", "uid", uid);
			Map<String, String> apply = uid == null ? null : st.find("cardapplies", "uid", uid);
			return StubServer.data("formhash", req.formhash(), "uid", uid,
					"username", user == null ? "" : user.get("username"),
					"phone", user == null ? "" : user.get("phone"),
					"isapplied", apply == null ? "0" : "1",
					"status", apply == null ? "" : apply.get("status"),
					"cardmobile", apply == null ? "" : apply.get("cardmobile"),
					"identitynumber", apply == null ? "" : apply.get("identitynumber"),
					"realname", apply == null ? "" : apply.get("realname"));
		}
		String result;
		if (uid == null || !req.formhashOk()) {
			result = "-1";
		} else if (card(uid) != null) {
			result = "-4";
		} else if (st.find("cardapplies", "uid", uid) != null) {
			result = "-3";
		} else if (req.post("realname").trim().equals("") || req.post("identitynumber").trim().equals("")
				|| req.post("cardmobile").trim().equals("")) {
			result = "-2";
		} else {
			st.add("cardapplies", "applyid", st.nextId("applyid", "cardapplies"), "uid", uid,
					"realname", req.post("realname").trim(), "identitynumber", req.post("identitynumber").trim(),
					"cardmobile", req.post("cardmobile").trim(), "status", "0", "dateline", State.now());
			result = "1";
		}
		return StubServer.data("result", result);
	}

	/** api/cardkydt/cardaccount.php by action: queryaccount, bindaccount, unbindaccount, querytraderecord. */
	static Object cardaccount(StubServer.Req req) {
		State st = StubServer.state();
		String uid = req.uid();
		String action = req.get("action");
		if (action.equals("queryaccount")) {
			Map<String, String> card = card(uid);
			Map<String, Object> carddata = new LinkedHashMap<String, Object>();
			for (String k : CARDDATA) carddata.put(k, card == null ? "" : card.get(k));
			return StubServer.data("result", uid == null ? "-1" : card == null ? "-3" : "1", "carddata", carddata);
		}
		if (action.equals("bindaccount") || action.equals("unbindaccount")) {
			// -1 not logged in; -2 the card system knows no such card; -3 the card's phone is another;
			// -4 the card is bound to another account
			Map<String, String> card = st.find("cards", "card_no", req.post("cardno").trim());
			String result;
			if (uid == null) {
				result = "-1";
			} else if (card == null) {
				result = "-2";
			} else if (!card.get("mobile").equals(req.post("mobile").trim())) {
				result = "-3";
			} else if (!card.get("uid").equals("") && !card.get("uid").equals(uid)) {
				result = "-4";
			} else {
				card.put("uid", action.equals("bindaccount") ? uid : "");
				result = "1";
			}
			return StubServer.data("result", result);
		}
		if (action.equals("querytraderecord")) {
			// not logged in: no records; else the tabs: all, then every trade type; the rows of the bound card, newest first
			if (uid == null) return StubServer.data("result", "-1");
			List<Map<String, String>> types = st.table("tradetypes");
			List<Object> recttypes = new ArrayList<Object>();
			recttypes.add(StubServer.obj("t_type", "-1", "t_typename", "全部"));
			recttypes.addAll(types);
			Map<String, String> card = card(uid);
			List<Map<String, String>> rows = card == null ? new ArrayList<Map<String, String>>()
					: st.select("cardtrades", "card_no", card.get("card_no"));
			Collections.sort(rows, (a, b) -> b.get("c_time").compareTo(a.get("c_time")));
			List<Object> list = new ArrayList<Object>();
			for (Map<String, String> r : rows) {
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				for (String k : TRADE) row.put(k, r.get(k));
				list.add(row);
			}
			return StubServer.data("result", "1", "recttypes", recttypes, "allttypes", types, "list", list);
		}
		return null;
	}

	/**
	 * api/cardkydt/cardaccountpwd.php: getsmscode (cardno, mobile: the card must be the user's own and
	 * the phone its phone; the code goes to that phone and the request is kept in the session),
	 * checksmsextcode (smscode of that request), findtradepwd (the new 6-digit trade password, after a
	 * checked code). Answers result and message.
	 */
	static Object cardaccountpwd(StubServer.Req req) {
		State st = StubServer.state();
		String uid = req.uid();
		Map<String, String> session = req.session().data;
		String action = req.get("action");
		if (uid == null) return StubServer.data("result", "-1", "message", "当前用户未登录");
		if (action.equals("getsmscode")) {
			Map<String, String> card = st.find("cards", "card_no", req.post("cardno").trim());
			if (card == null) return StubServer.data("result", "-2", "message", "卡号不存在");
			if (!card.get("uid").equals(uid)) return StubServer.data("result", "-3", "message", "该卡未绑定到当前账户");
			if (!card.get("mobile").equals(req.post("mobile").trim())) return StubServer.data("result", "-3", "message", "卡号与手机号不对应");
			session.put("cardpwd.cardno", card.get("card_no"));
			session.put("cardpwd.code", StubServer.sendSmsCode(card.get("mobile")));
			session.remove("cardpwd.checked");
			return StubServer.data("result", "1", "message", "短信发送成功");
		}
		if (action.equals("checksmsextcode")) {
			if (!session.containsKey("cardpwd.code")) return StubServer.data("result", "-2", "message", "请先获取验证码");
			if (!session.get("cardpwd.code").equals(req.post("smscode").trim())) return StubServer.data("result", "-3", "message", "验证码不正确");
			session.put("cardpwd.checked", session.get("cardpwd.cardno"));
			return StubServer.data("result", "1", "message", "验证成功");
		}
		if (action.equals("findtradepwd")) {
			Map<String, String> card = session.containsKey("cardpwd.checked") ? st.find("cards", "card_no", session.get("cardpwd.checked")) : null;
			String pwd = req.post("newtradepwd");
			if (card == null) return StubServer.data("result", "-3", "message", "请先验证短信验证码");
			if (!pwd.matches("[0-9]{6}")) return StubServer.data("result", "-3", "message", "交易密码须为6位数字");
			if (!pwd.equals(req.post("newtradepwdconfirm"))) return StubServer.data("result", "-3", "message", "密码与确认密码不一致");
			card.put("tradepwd", pwd);
			session.remove("cardpwd.cardno");
			session.remove("cardpwd.code");
			session.remove("cardpwd.checked");
			return StubServer.data("result", "1", "message", "密码修改成功");
		}
		return null;
	}

	/** A recharge of the bound card by rechargeprice (a positive amount of yuan): its payment page, unpaid. -3: no card or no amount. */
	static Object rechargeurl(StubServer.Req req) {
		State st = StubServer.state();
		Map<String, String> card = card(req.uid());
		String price = req.get("rechargeprice").trim();
		if (req.uid() == null) return StubServer.data("result", "-1");
		if (card == null || !price.matches("[0-9]+(\\.[0-9]{1,2})?") || new BigDecimal(price).signum() <= 0) return StubServer.data("result", "-3");
		String id = st.nextId("rechargeid", "cardrecharges");
		st.add("cardrecharges", "rechargeid", id, "uid", req.uid(), "card_no", card.get("card_no"), "price",
				new BigDecimal(price).setScale(2).toPlainString(), "status", "0", "dateline", State.now());
		return StubServer.data("result", "1", "rechargeurl", StubServer.HOST + "/api/paykydt/cardrecharge.php?rechargeid=" + id);
	}

	/** A withdrawal from the bound card's cash to its bank: its page. -3: no card. */
	static Object withdrawalurl(StubServer.Req req) {
		State st = StubServer.state();
		Map<String, String> card = card(req.uid());
		if (req.uid() == null) return StubServer.data("result", "-1");
		if (card == null) return StubServer.data("result", "-3");
		String id = st.nextId("withdrawalid", "cardwithdrawals");
		st.add("cardwithdrawals", "withdrawalid", id, "uid", req.uid(), "card_no", card.get("card_no"), "status", "0", "dateline", State.now());
		return StubServer.data("result", "1", "withdrawalurl", StubServer.HOST + "/api/paykydt/cardwithdrawal.php?withdrawalid=" + id);
	}

	/** The payment service's page of a recharge: it answers unpaid. */
	static Object rechargePage(StubServer.Req req) {
		Map<String, String> r = StubServer.state().find("cardrecharges", "rechargeid", req.get("rechargeid"));
		if (r == null) return null;
		return StubServer.html("<html><head><meta charset=\"utf-8\"><title>一卡通充值</title></head><body>"
				+ "<p>卡号 " + masked(r.get("card_no")) + "</p><p>充值金额 " + r.get("price") + " 元</p>"
				+ "<p>未支付</p></body></html>");
	}

	/** The payment service's page of a withdrawal: the card's cash and bank; it answers unpaid. */
	static Object withdrawalPage(StubServer.Req req) {
		Map<String, String> w = StubServer.state().find("cardwithdrawals", "withdrawalid", req.get("withdrawalid"));
		Map<String, String> card = w == null ? null : StubServer.state().find("cards", "card_no", w.get("card_no"));
		if (card == null) return null;
		return StubServer.html("<html><head><meta charset=\"utf-8\"><title>提现到银行卡</title></head><body>"
				+ "<p>卡号 " + masked(card.get("card_no")) + "</p><p>可提现 " + card.get("r_amt") + " 元</p><p>银行 "
				+ card.get("bank_amt") + " 元</p><p>未支付</p></body></html>");
	}

	private static String masked(String cardNo) {
		return cardNo.length() > 12 ? cardNo.substring(0, 4) + "********" + cardNo.substring(12) : cardNo;
	}
}
