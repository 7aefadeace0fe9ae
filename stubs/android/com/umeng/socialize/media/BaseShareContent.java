// Stand-in for the Umeng share SDK: nothing is posted anywhere; a share is recorded and reported done.
package com.umeng.socialize.media;

import com.umeng.socialize.bean.SHARE_MEDIA;
/** The content set for one platform: an image, a title, a text and a link. */
public class BaseShareContent {

	private final SHARE_MEDIA targetPlatform;
	private final UMImage shareImage;
	private String title;
	private String shareContent;
	private String targetUrl;

	public BaseShareContent(SHARE_MEDIA targetPlatform, UMImage shareImage) {
		this.targetPlatform = targetPlatform;
		this.shareImage = shareImage;
	}

	public SHARE_MEDIA getTargetPlatform() {
		return targetPlatform;
	}

	public UMImage getShareImage() {
		return shareImage;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getShareContent() {
		return shareContent;
	}

	public void setShareContent(String shareContent) {
		this.shareContent = shareContent;
	}

	public String getTargetUrl() {
		return targetUrl;
	}

	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}
}
