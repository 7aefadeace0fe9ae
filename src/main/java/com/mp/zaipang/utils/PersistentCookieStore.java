package com.mp.zaipang.utils;

import java.util.Date;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.ClientCookie;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存在SharedPreferences中的cookie，重启应用后登录状态仍在
 */
public class PersistentCookieStore implements CookieStore {
	private static final String PREFS = "cookies";
	private static final String KEY = "cookies";

	private final BasicCookieStore store = new BasicCookieStore();
	private final SharedPreferences prefs;

	public PersistentCookieStore(Context context) {
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		try {
			JSONArray array = new JSONArray(prefs.getString(KEY, "[]"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				BasicClientCookie cookie = new BasicClientCookie(item.getString("name"),
						item.getString("value"));
				cookie.setDomain(item.optString("domain", null));
				cookie.setPath(item.optString("path", null));
				if (item.has("expiry")) {
					cookie.setExpiryDate(new Date(item.getLong("expiry")));
				}
				cookie.setSecure(item.getBoolean("secure"));
				cookie.setVersion(item.getInt("version"));
				// 匹配时要看服务器是否明确给过domain、path
				if (item.has("domainattr")) {
					cookie.setAttribute(ClientCookie.DOMAIN_ATTR, item.getString("domainattr"));
				}
				if (item.has("pathattr")) {
					cookie.setAttribute(ClientCookie.PATH_ATTR, item.getString("pathattr"));
				}
				store.addCookie(cookie);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		clearExpired(new Date());
	}

	@Override
	public void addCookie(Cookie cookie) {
		store.addCookie(cookie);
		save();
	}

	@Override
	public List<Cookie> getCookies() {
		return store.getCookies();
	}

	@Override
	public boolean clearExpired(Date date) {
		boolean cleared = store.clearExpired(date);
		if (cleared) {
			save();
		}
		return cleared;
	}

	@Override
	public void clear() {
		store.clear();
		prefs.edit().clear().commit();
	}

	private synchronized void save() {
		JSONArray array = new JSONArray();
		try {
			for (Cookie cookie : store.getCookies()) {
				JSONObject item = new JSONObject();
				item.put("name", cookie.getName());
				item.put("value", cookie.getValue());
				item.put("domain", cookie.getDomain());
				item.put("path", cookie.getPath());
				if (cookie.getExpiryDate() != null) {
					item.put("expiry", cookie.getExpiryDate().getTime());
				}
				item.put("secure", cookie.isSecure());
				item.put("version", cookie.getVersion());
				if (cookie instanceof ClientCookie) {
					ClientCookie clientCookie = (ClientCookie) cookie;
					if (clientCookie.containsAttribute(ClientCookie.DOMAIN_ATTR)) {
						item.put("domainattr", clientCookie.getAttribute(ClientCookie.DOMAIN_ATTR));
					}
					if (clientCookie.containsAttribute(ClientCookie.PATH_ATTR)) {
						item.put("pathattr", clientCookie.getAttribute(ClientCookie.PATH_ATTR));
					}
				}
				array.put(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		prefs.edit().putString(KEY, array.toString()).commit();
	}
}
