/*
 * Registers the app with the WeChat SDK each time this receiver gets a broadcast, then logs
 * whether the registration succeeded.
 */
package com.ixnodex.platform.shalou.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class AppRegister extends BroadcastReceiver {
	public static final String TAG = "AppRegister";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e(TAG,"AppRegister.onReceive");
		// 将该app注册到微信
		IWXAPI api = WXAPIFactory.createWXAPI(context, null);
		// The result is only logged; a false value does not stop anything or trigger a retry.
		boolean result = api.registerApp("YOUR_WECHAT_APP_ID");
		Log.e(TAG,"wechat api registered:"+result);
   }
}
