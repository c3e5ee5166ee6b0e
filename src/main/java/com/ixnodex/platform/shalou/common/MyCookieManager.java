/*
 * Wraps the WebView cookie store so that cookies are set and read by host name only. It calls sync
 * after each write so the store is saved.
 */
package com.ixnodex.platform.shalou.common;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.net.MalformedURLException;
import java.net.URL;

@SuppressWarnings("deprecation")
public class MyCookieManager{
	private CookieSyncManager cookieSyncManager;
	private CookieManager cookieManager;
	
	/**
	 * Creates the sync manager and turns on cookie acceptance for the shared CookieManager
	 * instance.
	 */
	public MyCookieManager(Context context){
		cookieSyncManager=CookieSyncManager.createInstance(context);
		cookieManager=CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
	}
	
	public void clearCookie(){
		cookieManager.removeAllCookie();
		cookieSyncManager.sync();
	}
	
	public void addCookie(String url,String value){
		try {
			URL httpURL=new URL(url);
			url=httpURL.getHost();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		cookieManager.setCookie(url, value);
		cookieSyncManager.sync();
	}
	
	public void addCookie(URL httpURL,String value){
		cookieManager.setCookie(httpURL.getHost(),value);
		cookieSyncManager.sync();
	}
	
	public String getCookie(String url){
		try {
			URL httpURL=new URL(url);			
			url=httpURL.getHost();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return cookieManager.getCookie(url);
	}
	
	public String getCookie(URL httpURL){
		return cookieManager.getCookie(httpURL.getHost());
	}
}
