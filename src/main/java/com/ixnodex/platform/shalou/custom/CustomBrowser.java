package com.ixnodex.platform.shalou.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.ixnodex.platform.shalou.R;

/**
 * The web page view: a CustomWebView under the floats that APPJSPlus shows, and the comment bar.
 * Links open inside the view, and the pages reach the app through the interface named APPJSPlus.
 */
public class CustomBrowser extends FrameLayout {
	private CustomWebView customWebView;

	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
	public CustomBrowser(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.custom_browser, this, true);

		customWebView = findViewById(R.id.customWebView);
		customWebView.getSettings().setJavaScriptEnabled(true);
		customWebView.setWebViewClient(new WebViewClient());
		customWebView.addJavascriptInterface(new APPJSPlus(context, this), "APPJSPlus");
	}

	public void loadUrl(String url) {
		customWebView.loadUrl(url);
	}

	/**
	 * Runs a script in the page, such as a callback the page handed to APPJSPlus.
	 */
	public void loadJavascript(String script) {
		customWebView.evaluateJavascript(script, null);
	}
}
