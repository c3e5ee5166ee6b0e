/*
 * Stand-in for WeChat's SDK (not served by any registry). WeChat is not rebuilt: the API keeps
 * what it is handed (registered app ids, sent requests) and answers as if WeChat were not
 * installed. handleIntent turns an "errCode" int extra of the intent into a BaseResp for the
 * handler, the way WeChat's reply would reach WXEntryActivity.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WXAPIFactory {

	public static final String EXTRA_ERR_CODE = "errCode";

	public static final List<String> registeredAppIds = Collections.synchronizedList(new ArrayList<String>());
	public static final List<BaseReq> sentRequests = Collections.synchronizedList(new ArrayList<BaseReq>());

	public static IWXAPI createWXAPI(Context context, String appId) {
		return createWXAPI(context, appId, false);
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				registeredAppIds.add(id);
				return false;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				sentRequests.add(req);
				return false;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
					return false;
				}
				BaseResp resp = new BaseResp();
				resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
				handler.onResp(resp);
				return true;
			}
		};
	}
}
