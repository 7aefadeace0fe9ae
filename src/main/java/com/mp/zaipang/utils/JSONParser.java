/*
 * Makes one blocking HTTP GET or form POST per call, using a new client that shares the
 * application's persistent cookie store, and parses the response body as a JSONObject. Each call
 * builds its own connection manager and closes the client in finally, so connections are not
 * reused between calls.
 */
package com.mp.zaipang.utils;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import android.content.Context;

/**
 * 访问服务器，返回JSON；cookie保存在MyApplication的PersistentCookieStore中
 */
public class JSONParser {
	private Context context;

	public JSONParser(Context context) {
		this.context = context;
	}

	/**
	 * 同步请求（在子线程调用），网络失败或返回的不是JSON时返回null
	 */
	public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params) {
		// The application context must be a MyApplication. Cookies from responses are stored in
		// its store and sent on later requests.
		PersistentCookieStore cookieStore = ((MyApplication) context.getApplicationContext()).getCookies();
		// 15 seconds to connect and 30 seconds of socket inactivity before the request fails.
		RequestConfig config = RequestConfig.custom().setConnectTimeout(15000)
				.setSocketTimeout(30000).build();
		// 只注册http：httpclient默认的https工厂与Android自带的org.apache.http旧类冲突
		BasicHttpClientConnectionManager manager = new BasicHttpClientConnectionManager(
				RegistryBuilder.<ConnectionSocketFactory> create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory()).build());
		CloseableHttpClient client = HttpClients.custom().setConnectionManager(manager)
				.setDefaultCookieStore(cookieStore).setDefaultRequestConfig(config).build();
		try {
			HttpUriRequest request;
			// The check is case-sensitive: any method other than "POST" becomes a GET, and params
			// are then not sent.
			if (method.equals("POST")) {
				HttpPost post = new HttpPost(url);
				// Parameters are sent form-encoded in UTF-8.
				post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				request = post;
			} else {
				request = new HttpGet(url);
			}
			HttpResponse response = client.execute(request);
			// The body is read as UTF-8 whatever the status code; a body that is not JSON throws,
			// and the catch turns that into null.
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			return new JSONObject(body);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// Errors while closing are only logged, so they never replace the value already
			// returned.
			try {
				client.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
