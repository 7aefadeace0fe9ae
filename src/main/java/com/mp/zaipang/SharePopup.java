/*
 * Builds a share chooser dialog for one item and loads the Umeng social service with that item's
 * content for each supported platform. The constructor cleans the message, registers a content
 * object per platform plus the SMS, WeChat and QQ handlers on mController, then calls showCustomUI
 * to inflate the menu and attach a DoClickListener to every entry. A click either calls
 * directShare for one platform with mShareListener, or starts an SMS or email intent, and then
 * dismisses the dialog. The context is cast to Activity in several places, so it must be an
 * Activity.
 */
package com.mp.zaipang;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mp.zaipang.utils.CommonUtil;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.TencentWbShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SmsHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

/**
 * 分享接口
 */
public class SharePopup {
    /**
     * Everything the constructor configures is stored here, and each directShare call in
     * DoClickListener reads from it.
     */
    public final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
    private String image_url;
    private String appID = "YOUR_WX_APP_ID";
    private String appSecret = "YOUR_WX_APP_SECRET";
    private String qqID = "YOUR_QQ_APP_ID";
    private String qqKey = "YOUR_QQ_APP_KEY";
    /**
     * Of these, only detail_title is read later, as the email subject.
     */
    private String detail_title, detail_message, detail_url;
    /**
     * The activity that built this popup; its clicks share and start screens from it.
     */
    private Context context;
    //自定义分享选项截面
    private AlertDialog showDialog;
    private LinearLayout share_qq;
    private LinearLayout share_qzone;
    private LinearLayout share_weixin;
    private LinearLayout share_pengyouquan;
    private LinearLayout share_sina;
    private LinearLayout share_message;
    private LinearLayout share_email;
    private LinearLayout share_fuzhi;
    private TextView share_popup_cancel;
    private CommonUtil commonUtil;


    /**
     * Here url is the image address and appflag_url is the link that gets shared. message and
     * appflag_url must be non-null, because equals and replaceAll are called on them. An empty
     * message becomes a single space before any content is set.
     */
    public SharePopup(Context context, String title, String message, String url, String appflag_url) {
        commonUtil = new CommonUtil(context);
        if (message.equals("")) {
            message = " ";
        }
        //去掉appflag参数
        appflag_url = appflag_url.replaceAll("&appflag=1", "");
        //去html
        while (message.indexOf("<") != -1) {
            // Each pass cuts out the first span from "<" to the next ">". For "a<b>c</b>", the
            // first pass gives "ac</b>" and the second gives "ac".
            int start = message.indexOf("<");
            int end = message.indexOf(">", start);
            // A "<" with no later ">" ends the loop and stays in the text, so "x<y" comes out
            // unchanged.
            if (end == -1) {
                break;
            }
            String temp = message.substring(0, start);
            message = message.substring(end + 1, message.length());
            message = temp + message;
        }
        this.detail_url = appflag_url;
        this.detail_title = title;
        this.detail_message = message;
        this.context = context;

        // 添加短信
        SmsHandler smsHandler = new SmsHandler();
        // Registers SMS as a share target on the SDK. This matches SHARE_MEDIA.SMS in the platform
        // list below.
        smsHandler.addToSocialSDK();

        //分享信息
        mController.setShareContent(message);
        //图片
        mController.setShareMedia(new UMImage(context, url));
        //分享到朋友圈
        CircleShareContent circleContent = new CircleShareContent(new UMImage(context, url));
        // The WeChat friend, WeChat circle, QQ, QZone and Tencent Weibo objects are built the same
        // way: an image from url, the title, the cleaned message and appflag_url as the target
        // link.
        circleContent.setTitle(title);
        circleContent.setShareContent(message);
        circleContent.setTargetUrl(appflag_url);
        mController.setShareMedia(circleContent);
        //分享到朋友
        WeiXinShareContent weixinContent = new WeiXinShareContent(new UMImage(context, url));
        weixinContent.setTitle(title);
        weixinContent.setShareContent(message);
        weixinContent.setTargetUrl(appflag_url);
        mController.setShareMedia(weixinContent);
        //分享到QQ
        QQShareContent qqShareContent = new QQShareContent(new UMImage(context, url));
        qqShareContent.setTitle(title);
        qqShareContent.setShareContent(message);
        qqShareContent.setTargetUrl(appflag_url);
        mController.setShareMedia(qqShareContent);
        //分享到qq空间
        QZoneShareContent qzone = new QZoneShareContent(new UMImage(context, url));
        qzone.setTargetUrl(appflag_url);
        qzone.setShareContent(message);
        qzone.setTitle(title);
        mController.setShareMedia(qzone);
        //分享到腾讯微博
        TencentWbShareContent tencent = new TencentWbShareContent(new UMImage(context, url));
        tencent.setTargetUrl(appflag_url);
        tencent.setShareContent(message);
        tencent.setTitle(title);
        mController.setShareMedia(tencent);
        //分享到微博
        SinaShareContent sinaContent = new SinaShareContent(new UMImage(context, url));
        // Sina gets plain text. It is the title, then ": ", then the message with two spaces and
        // the link appended. If the message is longer than 70 characters, it is cut to its first
        // 70 characters plus "..." and the link is left out. For example, a 100-character message
        // yields the title, ": ", 70 characters and "...".
        String sina_message = message + "  " + appflag_url;
        if (message.length() > 70) {
            sina_message = message.substring(0, 70) + "...";
        }
        sinaContent.setShareContent(title + ": " + sina_message);
        mController.setShareMedia(sinaContent);

        //友盟设置
        mController.getConfig().setPlatforms(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE, SHARE_MEDIA.SINA, SHARE_MEDIA.TENCENT, SHARE_MEDIA.SMS);
        mController.getConfig().closeToast();//关闭自带提示
        // 支持微信好友
        UMWXHandler wxHandler = new UMWXHandler(context, appID, appSecret);
        // Two WeChat handlers share the same credentials. The second one is switched to circle
        // mode, so WEIXIN and WEIXIN_CIRCLE each have a handler.
        wxHandler.addToSocialSDK();
        // 支持微信朋友圈
        UMWXHandler wxCircleHandler = new UMWXHandler(context, appID, appSecret);
        wxCircleHandler.setToCircle(true);
        wxCircleHandler.addToSocialSDK();
        //QQ
        UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler((Activity) context, qqID, qqKey);
        // The QQ and QZone handlers take the context cast to Activity, which throws
        // ClassCastException for any other Context.
        qqSsoHandler.addToSocialSDK();
        //QQ空间
        QZoneSsoHandler qzoneSsoHandler = new QZoneSsoHandler((Activity) context, qqID, qqKey);
        qzoneSsoHandler.addToSocialSDK();

        // The menu is set up last, so every platform's content is registered before a click can
        // call directShare.
        showCustomUI();
    }

    //自定义分享选择框
    private void showCustomUI() {
        // The layout is inflated and the dialog created only while showDialog is null. Later calls
        // reuse the same views and only reattach the listeners.
        if (showDialog == null) {
            View menu = LayoutInflater.from(context).inflate(R.layout.share_popup, null);
            share_qq = (LinearLayout) menu.findViewById(R.id.share_qq);
            share_qzone = (LinearLayout) menu.findViewById(R.id.share_qzone);
            share_weixin = (LinearLayout) menu.findViewById(R.id.share_weixin);
            share_pengyouquan = (LinearLayout) menu.findViewById(R.id.share_pengyouquan);
            share_sina = (LinearLayout) menu.findViewById(R.id.share_sina);
            share_message = (LinearLayout) menu.findViewById(R.id.share_message);
            share_email = (LinearLayout) menu.findViewById(R.id.share_email);
            share_fuzhi = (LinearLayout) menu.findViewById(R.id.share_fuzhi);
            share_popup_cancel = (TextView) menu.findViewById(R.id.share_popup_cancel);
            showDialog = commonUtil.createAlertDialog(menu,false);
        }
        // Each entry gets its own listener instance. All of them act on the same outer fields and
        // dialog.
        share_qq.setOnClickListener(new DoClickListener());
        share_qzone.setOnClickListener(new DoClickListener());
        share_weixin.setOnClickListener(new DoClickListener());
        share_pengyouquan.setOnClickListener(new DoClickListener());
        share_sina.setOnClickListener(new DoClickListener());
        share_message.setOnClickListener(new DoClickListener());
        share_email.setOnClickListener(new DoClickListener());
        share_fuzhi.setOnClickListener(new DoClickListener());
        share_popup_cancel.setOnClickListener(new DoClickListener());
    }

    //自定义分享点击事件
    class DoClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The cancel entry matches no case, so it goes straight to the dismiss below.
            switch (v.getId()) {
                case R.id.share_qq:
                    // directShare sends the content registered for this platform in the
                    // constructor and reports back to mShareListener.
                    mController.directShare(context, SHARE_MEDIA.QQ, mShareListener);
                    break;
                case R.id.share_qzone:
                    mController.directShare(context, SHARE_MEDIA.QZONE, mShareListener);
                    break;
                case R.id.share_weixin:
                    mController.directShare(context, SHARE_MEDIA.WEIXIN, mShareListener);
                    break;
                case R.id.share_pengyouquan:
                    mController.directShare(context, SHARE_MEDIA.WEIXIN_CIRCLE, mShareListener);
                    break;
                case R.id.share_sina:
                    mController.directShare(context, SHARE_MEDIA.SINA, mShareListener);
                    break;
                case R.id.share_message: {
                    // The SMS body is fixed app text with CommonUtil.SHARE_URL, not this item's
                    // title or link. Request code 1002 goes back to the host Activity's
                    // onActivityResult.
                    Uri uri = Uri.parse("smsto:");
                    Intent sendIntent = new Intent(Intent.ACTION_VIEW, uri);
                    sendIntent.putExtra("sms_body", "在旁，品质生活在你身旁  下载地址：“" + CommonUtil.SHARE_URL + "”");
                    sendIntent.setType("vnd.android-dir/mms-sms");
                    ((Activity) context).startActivityForResult(sendIntent, 1002);
                }
                break;
                case R.id.share_email: {
                    // The email uses detail_title as its subject and the same fixed body as the
                    // SMS. The user picks a mail app through a chooser, and request code 1001
                    // comes back to the host Activity.
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("plain/text");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, detail_title);    //主题
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "在旁，品质生活在你身旁  下载地址：“" + CommonUtil.SHARE_URL + "”");
                    ((Activity) context).startActivityForResult(Intent.createChooser(sendIntent, "请选择邮件发送软件"), 1001);
                }
                break;
            }
            // Runs after every click, including cancel and the two intent branches.
            showDialog.dismiss();
        }
    }

    // 分享结果回调，未做处理
    SocializeListeners.SnsPostListener mShareListener = new SocializeListeners.SnsPostListener() {
        @Override
        public void onStart() {

        }

        @Override
        public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {

        }
    };
}
