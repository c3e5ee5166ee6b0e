/*
 * Receives WeChat SDK callbacks for this app, turns a response's error code into a numeric result,
 * broadcasts it under the wxshare action and closes.
 */
package com.ixnodex.platform.shalou.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	static final String APP_ID = "YOUR_WECHAT_APP_ID";
    private IWXAPI wxapi = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        wxapi = WXAPIFactory.createWXAPI(this, APP_ID, false);
        // The launching intent goes to the SDK with this activity as handler, so responses arrive
        // in onResp.
        wxapi.handleIntent(getIntent(), this);
   }

    @Override
	public void onReq(BaseReq req) {
	}
	
	@Override
	public void onResp(BaseResp resp) {
        int wxcode;
        // Success maps to 100, user cancel to 200, auth denied to 300 and any other code to 400.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                wxcode = 100;
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                wxcode = 200;
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                wxcode = 300;
                break;
            default:
                wxcode = 400;
                break;
        }
        
        Intent intent = new Intent();
        intent.setAction("wxshare");
        intent.putExtra("wxcode", wxcode);
        // Receivers registered for wxshare read the result from the wxcode int extra.
        sendBroadcast(intent);
        
        // The activity closes once the result is broadcast.
        finish();
    }
}
