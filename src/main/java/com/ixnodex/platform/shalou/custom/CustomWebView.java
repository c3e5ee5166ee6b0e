/*
 * A WebView subclass with no added behavior; layouts create it through its attribute constructor.
 */
package com.ixnodex.platform.shalou.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView of CustomBrowser (id customWebView).
 */
public class CustomWebView extends WebView {

	public CustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
