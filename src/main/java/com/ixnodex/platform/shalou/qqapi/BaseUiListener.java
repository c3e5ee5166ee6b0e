/*
 * Turns QQ SDK share results into a broadcast with action "qqshare" and extra "qqcode": 100 for
 * complete, 200 for cancel, 300 for error; the response object and error details are dropped.
 */
package com.ixnodex.platform.shalou.qqapi;

import android.app.Activity;
import android.content.Intent;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class BaseUiListener implements IUiListener {
	
	Activity myActivity;
	
	public BaseUiListener(Activity activity){
		myActivity = activity;
	}
	
	@Override
    public void onComplete(Object response) {
		sendBroadcast(100);
    }

    @Override
    public void onCancel() {
    	sendBroadcast(200);
    }

	@Override
	public void onError(UiError e) {
		sendBroadcast(300);
	}
	
	public void sendBroadcast(int resultCode){
		Intent intent = new Intent();
    	intent.setAction("qqshare");
    	intent.putExtra("qqcode", resultCode);
    	myActivity.sendBroadcast(intent);
	}
}
