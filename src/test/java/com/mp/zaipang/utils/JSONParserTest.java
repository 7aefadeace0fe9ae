/*
 * Runs JSONParser against the stub server using MyApplication's cookie store. The first test
 * fetches the login form, posts a login with its formhash, and checks that the session cookie the
 * app holds is also read back by a new PersistentCookieStore. Clearing the store then makes the
 * same formhash fail, because the request no longer carries the session. The second test expects
 * null from makeHttpRequest when nothing answers.
 */
package com.mp.zaipang.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.cookie.Cookie;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.mp.zaipang.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class JSONParserTest {

	private MyApplication app;

	@Before
	public void setUp() {
		TestSupport.startServer();
		// The cast needs the Robolectric application to be MyApplication, whose cookie store the
		// test reads and clears.
		app = (MyApplication) RuntimeEnvironment.getApplication();
	}

	@Test
	public void sessionCookieGoesWithTheNextRequestAndSurvivesARestart() throws Exception {
		String url = CommonUtil.SERVER_IP + "member.php?mod=logging&action=login&appflag=1";
		// Each request builds a new JSONParser on the same app, so the test exercises what is kept
		// between parser instances.
		JSONObject form = new JSONParser(app).makeHttpRequest(url, "GET", new ArrayList<NameValuePair>());
		String formhash = form.getJSONObject("data").getString("formhash");

		// the server accepts the formhash only from the session that its cookie names
		JSONObject login = new JSONParser(app).makeHttpRequest(url + "&mobile=0&regandlgn=regandlgn", "POST", loginParams(formhash));
		assertEquals("1", login.getJSONObject("data").getString("success"));
		// The account in loginParams is the one the stub server answers for with uid 1.
		assertEquals("1", login.getJSONObject("data").getString("uid"));

		// The first cookie the app holds after login is taken as the session cookie.
		Cookie session = app.getCookies().getCookies().get(0);
		// A new PersistentCookieStore reads back what was saved, as a restarted app would; it must
		// hold exactly that one cookie.
		List<Cookie> restored = new PersistentCookieStore(app).getCookies();
		assertEquals(1, restored.size());
		assertEquals(session.getName(), restored.get(0).getName());
		assertEquals(session.getValue(), restored.get(0).getValue());

		// logout clears the store: the next request has no session, so the same form is refused
		app.getCookies().clear();
		assertTrue(new PersistentCookieStore(app).getCookies().isEmpty());
		login = new JSONParser(app).makeHttpRequest(url + "&mobile=0&regandlgn=regandlgn", "POST", loginParams(formhash));
		// Same form and formhash as the successful login; only the missing session cookie differs,
		// and the result is success 0.
		assertEquals("0", login.getJSONObject("data").getString("success"));
	}

	@Test
	public void noAnswerWhenTheServerIsDown() {
		// Nothing listens on port 1 of the loopback address, so the connection fails and the call
		// must return null.
		assertNull(new JSONParser(app).makeHttpRequest("http://127.0.0.1:1/member.php?mod=logging&action=login&appflag=1",
				"GET", new ArrayList<NameValuePair>()));
	}

	private List<NameValuePair> loginParams(String formhash) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("formhash", formhash));
		// referer and loginhash go as empty fields.
		params.add(new BasicNameValuePair("referer", ""));
		params.add(new BasicNameValuePair("loginhash", ""));
		params.add(new BasicNameValuePair("loginsubmit", "yes"));
		params.add(new BasicNameValuePair("loginfield", "username"));
		params.add(new BasicNameValuePair("username", "13800000001"));
		params.add(new BasicNameValuePair("password", "123456"));
		return params;
	}
}
