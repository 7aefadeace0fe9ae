// Stand-in for the Umeng push SDK's device token: a random id made once and kept in the app's
// SharedPreferences; no device registers anywhere.
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class UmengRegistrar {

	public static synchronized String getRegistrationId(Context context) {
		SharedPreferences sp = context.getSharedPreferences("push_registrar", Context.MODE_PRIVATE);
		String token = sp.getString("device_token", "");
		if (token.equals("")) {
			token = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString("device_token", token).commit();
		}
		return token;
	}
}
