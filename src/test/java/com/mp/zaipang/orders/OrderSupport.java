package com.mp.zaipang.orders;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.mp.zaipang.R;
import com.mp.zaipang.TestSupport;
import com.mp.zaipang.utils.CommonUtil;
import com.mp.zaipang.utils.JSONParser;

import stubserver.OrderApi;
import stubserver.StubServer;

/** Test-side helpers of the order tests: orders of their own on the stub server, the payment page. */
public class OrderSupport {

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
}
