/*
 * Part of the stand-in for the app's PHP backend: the account area (login, register and SMS codes,
 * lost password, profile and avatar, notices, feedback, push tokens: member.php, home.php?mod=spacecp,
 * home.php?mod=space, misc.php, api/appxq/myprompt.php, forum.php?mod=uploadphoto_ios).
 */
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AccountApi {

	static final String PHONE = "1\\d{10}";
	static final int NOTICES_PER_PAGE = 10;
	/** The register form's fields; GET member.php?mod=register hands out a name for each, per session. */
	static final String[] REGISTER_FIELDS = { "username", "password", "password2", "email", "phone" };

	public static void register(StubServer s) {
		// member.php?mod=logging: GET = the login form's hidden fields; POST = log in by login name or phone
		s.route("member.php?mod=logging", new StubServer.Handler() {
			public Object handle(StubServer.Req req) {
				if (req.method.equals("GET")) {
					return StubServer.data("formhash", req.formhash(), "referer", StubServer.HOST + "/", "loginhash", "L" + StubServer.hex(4));
				}
				String name = req.post("username");
				Map<String, String> user = StubServer.state().find("users", "username", name);
				if (user == null) user = StubServer.state().find("users", "phone", name);
				if (!req.formhashOk() || user == null || !user.get("password").equals(req.post("password"))) {
					return StubServer.data("success", "0");
				}
				req.login(user.get("uid"));
				return StubServer.data("success", "1", "uid", user.get("uid"), "username", user.get("username"));
			}
		});
		s.route("member.php?mod=register", new StubServer.Handler() {
			public Object handle(StubServer.Req req) {
				return req.method.equals("GET") ? registerForm(req) : register(req);
			}
		});
		s.route("misc.php?mod=mobileverify", AccountApi::mobileVerify);
		s.route("member.php?mod=lostpasswd", new StubServer.Handler() {
			public Object handle(StubServer.Req req) {
				return req.get("op").equals("sendcode") ? lostSendCode(req) : lostReset(req);
			}
		});
		s.route("misc.php?mod=pushdevicetoken", new StubServer.Handler() {
			public Object handle(StubServer.Req req) {
				if (req.uid() == null || req.post("token").equals("")) return StubServer.data("result", "0");
				StubServer.state().remove("pushtokens", "uid", req.uid(), "type", req.post("type"));
				StubServer.state().add("pushtokens", "uid", req.uid(), "token", req.post("token"), "type", req.post("type"), "dateline", State.now());
				return StubServer.data("result", "1");
			}
		});
		s.route("misc.php?mod=about", new StubServer.Handler() {
			public Object handle(StubServer.Req req) {
				if (!req.get("do").equals("feedback") || req.post("content").equals("")) return StubServer.data("result", "0");
				StubServer.state().add("feedbacks", "uid", req.uid() == null ? "0" : req.uid(), "content", req.post("content"),
						"contact", req.post("contact"), "dateline", State.now());
				return StubServer.data("result", "1");
			}
		});
		s.route("home.php?mod=spacecp", new StubServer.Handler() {
			public Object handle(StubServer.Req req) {
				if (req.get("ac").equals("profile")) return saveProfile(req);
				if (req.get("ac").equals("notice")) return deleteNotice(req);
				return profile(req);
			}
		});
		// home.php?mod=space: the lists of the user's space, by do
		s.route("home.php?mod=space", new StubServer.Handler() {
			public Object handle(StubServer.Req req) throws Exception {
				String d = req.get("do");
				if (d.equals("notice")) return notices(req);
				if (d.equals("threadorderspecial") || d.equals("voucherscoupon") || d.equals("expensesrecord")) return OrderApi.space(req);
				if (d.equals("threadtopic")) return TopicApi.space(req);
				if (d.matches("thread.*like")) return BrowseApi.space(req);
				return null;
			}
		});
		s.route("api/appxq/myprompt.php", new StubServer.Handler() {
			public Object handle(StubServer.Req req) {
				int count = req.uid() == null ? 0 : StubServer.state().select("notices", "uid", req.uid(), "new", "1").size();
				return StubServer.data("count", count);
			}
		});
		// the avatar upload: one multipart file part, the session's user
		s.route("forum.php?mod=uploadphoto_ios", new StubServer.Handler() {
			public Object handle(StubServer.Req req) {
				StubServer.Part file = req.files.get("file");
				if (req.uid() == null || file == null || file.bytes.length == 0) return StubServer.data("status", "0");
				StubServer.state().files.put(State.avatarPath(req.uid()), file.bytes);
				return StubServer.data("status", "1");
			}
		});
	}

	/** The register form: formhash, referer, regsubmit and this session's names of the form's fields. */
	static Object registerForm(StubServer.Req req) {
		Map<String, Object> form = new LinkedHashMap<String, Object>();
		form.put("formhash", req.formhash());
		form.put("referer", StubServer.HOST + "/");
		form.put("regsubmit", "yes");
		for (String field : REGISTER_FIELDS) {
			String name = req.session().data.get("register." + field);
			if (name == null) {
				name = field.substring(0, 1) + StubServer.hex(6);
				req.session().data.put("register." + field, name);
			}
			form.put(field, name);
		}
		return StubServer.data(form);
	}

	/** Creates the account; the phone must be one that this session got an SMS code for, and smscode that code. */
	static Object register(StubServer.Req req) {
		Map<String, String> data = req.session().data;
		if (!req.formhashOk() || data.get("register.username") == null) return registerAnswer("0", "表单验证串不符，无法提交");
		String username = req.post(data.get("register.username")).trim();
		String password = req.post(data.get("register.password"));
		String phone = req.post(data.get("register.phone"));
		if (username.equals("")) return registerAnswer("0", "用户名不能为空");
		if (StubServer.state().find("users", "username", username) != null) return registerAnswer("0", "该用户名已被注册");
		if (!phone.matches(PHONE)) return registerAnswer("0", "请填写正确的手机号");
		if (StubServer.state().find("users", "phone", phone) != null) return registerAnswer("0", "该手机号码已经注册过");
		String code = data.get("mobileverify." + phone);
		if (code == null) return registerAnswer("0", "请先获取手机验证码");
		if (!code.equals(req.post("smscode"))) return registerAnswer("0", "请输入正确的验证码");
		if (password.equals("")) return registerAnswer("0", "密码不能为空");
		if (!password.equals(req.post(data.get("register.password2")))) return registerAnswer("0", "两次输入的密码不一致");
		StubServer.state().add("users", "uid", StubServer.state().nextId("uid", "users"), "username", username, "phone", phone,
				"password", password, "email", req.post(data.get("register.email")), "realname", "", "mobile", phone, "company", "",
				"field1", "", "gender", "0", "birthyear", "0", "birthmonth", "0", "birthday", "0", "buyername", username,
				"buyerphone", phone, "regdate", State.now());
		data.remove("mobileverify." + phone);
		return registerAnswer("1", "注册成功");
	}

	static Object registerAnswer(String status, String message) {
		return StubServer.data("status", status, "message", message);
	}

	/** The register SMS code: sent by the SMS gateway and kept in the session for that phone; register checks it. */
	static Object mobileVerify(StubServer.Req req) {
		String phone = req.post("mobilenumber");
		if (!phone.matches(PHONE)) return StubServer.data("result", "-2");
		if (StubServer.state().find("users", "phone", phone) != null) return StubServer.data("result", "-1");
		if (!req.formhashOk()) return StubServer.data("result", "0");
		req.session().data.put("mobileverify." + phone, StubServer.sendSmsCode(phone));
		return StubServer.data("result", "1");
	}

	static Object lostSendCode(StubServer.Req req) {
		String phone = req.post("mobile");
		if (!phone.matches(PHONE)) return StubServer.data("result", "-2");
		if (StubServer.state().find("users", "phone", phone) == null) return StubServer.data("result", "-1");
		req.session().data.put("lostpasswd." + phone, StubServer.sendSmsCode(phone));
		return StubServer.data("result", "1");
	}

	/** Sets the new password when the code is the one sent to that phone in this session. */
	static Object lostReset(StubServer.Req req) {
		String phone = req.post("mobile");
		Map<String, String> user = StubServer.state().find("users", "phone", phone);
		if (user == null) return StubServer.data("result", "-1");
		String code = req.session().data.get("lostpasswd." + phone);
		if (code == null || !code.equals(req.post("code"))) return StubServer.data("result", "-2");
		if (req.post("password").equals("")) return StubServer.data("result", "0");
		user.put("password", req.post("password"));
		req.session().data.remove("lostpasswd." + phone);
		return StubServer.data("result", "1");
	}

	static final String[] PROFILE_FIELDS = { "realname", "mobile", "company", "field1", "gender", "birthyear", "birthmonth", "birthday" };

	static Object profile(StubServer.Req req) {
		Map<String, String> user = req.uid() == null ? null : StubServer.state().find("users", "uid", req.uid());
		Map<String, Object> form = new LinkedHashMap<String, Object>();
		form.put("formhash", req.formhash());
		for (String field : PROFILE_FIELDS) form.put(field, user == null ? "" : user.get(field));
		return StubServer.data(form);
	}

	/** Saves the base profile; birth fields are kept as plain numbers ("0" = none). */
	static Object saveProfile(StubServer.Req req) {
		Map<String, String> user = req.uid() == null ? null : StubServer.state().find("users", "uid", req.uid());
		if (user == null || !req.formhashOk()) return StubServer.data("success", "0");
		for (String field : PROFILE_FIELDS) {
			String v = req.post(field).trim();
			if (field.startsWith("birth")) v = v.matches("\\d+") ? String.valueOf(Integer.parseInt(v)) : "0";
			user.put(field, v);
		}
		return StubServer.data("success", "1");
	}

	static Object deleteNotice(StubServer.Req req) {
		if (req.uid() == null || !req.formhashOk() || !req.get("op").equals("delete")) return StubServer.data("result", "0");
		int n = StubServer.state().remove("notices", "uid", req.uid(), "id", req.get("noticeid"), "type", req.get("noticetype"));
		return StubServer.data("result", n > 0 ? "1" : "0");
	}

	/** The user's notices, newest first, a page at a time; the listed ones count as read afterwards. */
	static Object notices(StubServer.Req req) {
		List<Map<String, String>> mine = req.uid() == null ? new ArrayList<Map<String, String>>()
				: StubServer.state().select("notices", "uid", req.uid());
		Collections.sort(mine, new Comparator<Map<String, String>>() {
			public int compare(Map<String, String> a, Map<String, String> b) {
				int c = Long.compare(Long.parseLong(b.get("dateline")), Long.parseLong(a.get("dateline")));
				return c != 0 ? c : Long.compare(Long.parseLong(b.get("id")), Long.parseLong(a.get("id")));
			}
		});
		int page = req.get("page").matches("\\d+") ? Math.max(1, Integer.parseInt(req.get("page"))) : 1;
		int from = Math.min(mine.size(), (page - 1) * NOTICES_PER_PAGE);
		int to = Math.min(mine.size(), from + NOTICES_PER_PAGE);
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Map<String, String> n : mine.subList(from, to)) {
			Map<String, String> row = new LinkedHashMap<String, String>();
			row.put("id", n.get("id"));
			row.put("type", n.get("type"));
			row.put("new", n.get("new"));
			row.put("datelineapp", State.time(n.get("dateline"), "yyyy-MM-dd HH:mm"));
			row.put("subject", n.get("subject"));
			row.put("orderid", n.get("orderid"));
			list.add(row);
			n.put("new", "0");
		}
		return StubServer.data("formhash", req.formhash(), "nextpage", to < mine.size() ? "1" : "0", "list", list);
	}
}
