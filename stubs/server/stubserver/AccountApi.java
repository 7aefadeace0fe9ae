/*
 * Part of the stand-in for the app's PHP backend: the account area (login, register and SMS codes,
 * card status, profile and avatar, notices, feedback, push tokens: member.php, home.php?mod=spacecp,
 * misc.php).
 */
package stubserver;

import java.util.Map;

public class AccountApi {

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
	}
}
