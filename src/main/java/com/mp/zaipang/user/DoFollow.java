/*
 * Sends a like or unlike request for a thread in the background, building a GET URL from the
 * thread id and form hash passed to the constructor; the server's reply is ignored.
 */
package com.mp.zaipang.user;

import android.content.Context;
import android.os.AsyncTask;

import com.mp.zaipang.utils.CommonUtil;
import com.mp.zaipang.utils.JSONParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class DoFollow extends AsyncTask<String, String, String> {

	private JSONParser jp;

	private String tid = "";

	private String formhash = "";

	private boolean likeState = true;

	public DoFollow(Context context, String tid, String formhash,
			boolean likeState) {
		jp = new JSONParser(context);
		this.tid = tid;
		this.formhash = formhash;
		this.likeState = likeState;
	}

	@Override
	protected String doInBackground(String... arg0) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String url = "";
		// likeState true sends op=like and false sends op=unlike; tid and formhash go into the
		// query string as given.
		if (likeState) {
			url = CommonUtil.SERVER_IP + "forum.php?mod=threadlikecp"
					+ "&op=like&tid=" + tid + "&formhash=" + formhash
					+ "&appflag=1";
		} else {
			url = CommonUtil.SERVER_IP + "forum.php?mod=threadlikecp"
					+ "&op=unlike&tid=" + tid + "&formhash=" + formhash
					+ "&appflag=1";
		}

		jp.makeHttpRequest(url, "GET", params);

		return null;
	}

}
