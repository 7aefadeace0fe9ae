// Stand-in for the Umeng share SDK: nothing is posted anywhere; a share is recorded and reported done.
package com.umeng.socialize.sso;

public class SmsHandler extends UMSsoHandler {
}
