// Stand-in for the Umeng share SDK: nothing is posted anywhere; a share is recorded and reported done.
package com.umeng.socialize.bean;

/** What UMSocialService.getConfig() returns: keeps the platforms offered and whether toasts show. */
public class SocializeConfig {

	public SHARE_MEDIA[] platforms = new SHARE_MEDIA[0];
	public boolean toast = true;

	public void setPlatforms(SHARE_MEDIA... platforms) {
		this.platforms = platforms;
	}

	public void closeToast() {
		toast = false;
	}
}
