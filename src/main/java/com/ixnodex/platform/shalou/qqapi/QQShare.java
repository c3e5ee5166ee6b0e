/*
 * Wraps the Tencent SDK for QQ sharing. The constructor creates the SDK instance through regQQAPI,
 * so either share method can be called right away. Both share methods pack title, summary, target
 * URL and image URL into a Bundle. They hand it to the SDK with a BaseUiListener, so results come
 * back as "qqshare" broadcasts.
 */
package com.ixnodex.platform.shalou.qqapi;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.tauth.Tencent;

public class QQShare {
	
	static final String APP_ID = "YOUR_QQ_APP_ID";
	Tencent tencent;
	Activity myActivity;
	
	public QQShare(Activity activity){
		myActivity = activity;
		
		regQQAPI();
	}
	
	/**
	 * 生成Tencent实例
	 */
	public void regQQAPI(){
		// Uses the application context here, while the activity itself is passed to each share
		// call.
		tencent = Tencent.createInstance(APP_ID, myActivity.getApplicationContext());
	}
	
	/**
	 * 分享到QQ
	 * @param title 标题
	 * @param summary 摘要
	 * @param targetUrl 目标链接
	 * @param imageUrl 图片地址
	 */
	public void shareToQQ(String title,String summary,String targetUrl,String imageUrl){
		final Bundle params = new Bundle();
		params.putInt("req_type", 1);
		params.putString("title", title);
		params.putString("summary", summary);
		params.putString("targetUrl", targetUrl);
		
		params.putString("imageUrl", imageUrl);
		// Only QQ shares carry an app name; the QZone bundle below omits it.
		params.putString("appName", "芝麻开门");
		
		tencent.shareToQQ(myActivity, params, new BaseUiListener(myActivity));
	}
	
	/**
	 * 分享到QQ空间
	 * @param title 标题
	 * @param summary 摘要
	 * @param targetUrl 目标链接
	 * @param imageUrl 图片地址
	 */
	public void shareToQQZone(String title,String summary,String targetUrl,String imageUrl){
		final Bundle params = new Bundle();
		params.putInt("req_type", 1);
		//标题、摘要、跳转URL、分享图片地址
		params.putString("title", title);
		params.putString("summary", summary);
		params.putString("targetUrl", targetUrl);
		
		params.putString("imageUrl", imageUrl);
		
		tencent.shareToQzone(myActivity, params, new BaseUiListener(myActivity));
	}
}
