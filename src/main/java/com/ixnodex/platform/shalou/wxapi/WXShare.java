package com.ixnodex.platform.shalou.wxapi;

import android.app.Activity;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * Wrapper over the WeChat SDK, bound to one Activity, as qqapi.QQShare is for QQ. The result comes
 * back through WXEntryActivity as a "wxshare" broadcast.
 */
public class WXShare {

	static final String APP_ID = WXEntryActivity.APP_ID;
	IWXAPI wxapi;
	Activity myActivity;

	public WXShare(Activity activity) {
		myActivity = activity;

		regWXAPI();
	}

	/**
	 * 注册到微信
	 */
	public void regWXAPI() {
		wxapi = WXAPIFactory.createWXAPI(myActivity, APP_ID, false);
		wxapi.registerApp(APP_ID);
	}

	/**
	 * 分享到微信好友
	 */
	public void shareToWX(String title, String description, String link, String imgurl) {
		share(title, description, link, SendMessageToWX.Req.WXSceneSession);
	}

	/**
	 * 分享到朋友圈
	 */
	public void shareToWXPYQ(String title, String description, String link, String imgurl) {
		share(title, description, link, SendMessageToWX.Req.WXSceneTimeline);
	}

	/**
	 * The picture is not sent: WeChat takes a thumbnail's bytes, not its address.
	 */
	private void share(String title, String description, String link, int scene) {
		WXMediaMessage message = new WXMediaMessage(new WXWebpageObject(link));
		message.title = title;
		message.description = description;

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = message;
		req.scene = scene;
		wxapi.sendReq(req);
	}
}
