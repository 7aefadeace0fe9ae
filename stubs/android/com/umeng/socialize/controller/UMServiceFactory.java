// Stand-in for the Umeng share SDK: nothing is posted anywhere; a share is recorded and reported done.
package com.umeng.socialize.controller;

public class UMServiceFactory {

	public static UMSocialService getUMSocialService(String descriptor) {
		return new UMSocialService(descriptor);
	}
}
