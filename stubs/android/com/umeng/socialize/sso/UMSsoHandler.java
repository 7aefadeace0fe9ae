// Stand-in for the Umeng share SDK: nothing is posted anywhere; a share is recorded and reported done.
package com.umeng.socialize.sso;

/** A platform handler: addToSocialSDK only marks it as added. */
public class UMSsoHandler {

	public boolean added = false;

	public void addToSocialSDK() {
		added = true;
	}
}
