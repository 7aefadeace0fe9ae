// Stand-in for the Umeng share SDK: nothing is posted anywhere; a share is recorded and reported done.
package com.umeng.socialize.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.media.UMImage;

import java.util.EnumMap;
import java.util.Map;

public class UMSocialService {

	/** What the last directShare sent, for a test to read: the platform and its content. */
	public static SHARE_MEDIA lastPlatform;
	public static BaseShareContent lastContent;

	private final SocializeEntity entity;
	private final SocializeConfig config = new SocializeConfig();
	private final Map<SHARE_MEDIA, BaseShareContent> contents = new EnumMap<SHARE_MEDIA, BaseShareContent>(SHARE_MEDIA.class);
	private String shareContent;
	private UMImage shareImage;

	UMSocialService(String descriptor) {
		entity = new SocializeEntity(descriptor);
	}

	public void setShareContent(String shareContent) {
		this.shareContent = shareContent;
	}

	public void setShareMedia(UMImage shareImage) {
		this.shareImage = shareImage;
	}

	public void setShareMedia(BaseShareContent content) {
		contents.put(content.getTargetPlatform(), content);
	}

	public SocializeConfig getConfig() {
		return config;
	}

	/**
	 * Shares the content set for the platform, or else the plain text and image, then tells the
	 * listener it started and completed with code 200.
	 */
	public void directShare(Context context, SHARE_MEDIA platform, SocializeListeners.SnsPostListener listener) {
		BaseShareContent content = contents.get(platform);
		if (content == null) {
			content = new BaseShareContent(platform, shareImage);
			content.setShareContent(shareContent);
		}
		lastPlatform = platform;
		lastContent = content;
		listener.onStart();
		listener.onComplete(platform, 200, entity);
	}
}
