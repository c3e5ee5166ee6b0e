/*
 * Stand-in for QQ's SDK (not served by any registry). QQ is not rebuilt: each share keeps the
 * params it is handed and reports onError to the listener, as when QQ is not installed.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Tencent {

	public static final List<Bundle> sharedParams = Collections.synchronizedList(new ArrayList<Bundle>());

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		share(params, listener);
	}

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		share(params, listener);
	}

	private void share(Bundle params, IUiListener listener) {
		sharedParams.add(params);
		listener.onError(new UiError(-1, "QQ is not installed"));
	}
}
