// Stand-in for the Umeng share SDK: nothing is posted anywhere; a share is recorded and reported done.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	WEIXIN, WEIXIN_CIRCLE, QQ, QZONE, SINA, TENCENT, SMS
}
