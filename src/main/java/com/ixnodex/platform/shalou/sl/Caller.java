/*
 * Adds session authentication to MyHttpClient requests. Each post and get reads the session key
 * through Session when it is sent, not from a cached copy. When the key is non-empty it adds an
 * Authorization header; an empty key sends the request without one.
 */
package com.ixnodex.platform.shalou.sl;

import android.content.Context;

import com.ixnodex.platform.shalou.common.MyHttpClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Caller extends MyHttpClient {
	
	//HTTP HEAD AUTH
	public static final String HTTP_HEADER_AUTH = "Authorization";

	//RESPONSE
	public static final String RESPONSE_KEY_STATUS = "status";
	public static final String RESPONSE_KEY_MESSAGE = "message";
	public static final String RESPONSE_KEY_DATA = "data";

	//STATUS
	public static final int STATUS_INSUFFICIENT_BALANCE = 460;
	
	protected Session session;
	
	public Caller(Context context){
		super(context);
		session = new Session(context);
	}
	
	public String buildAuth(String sessionKey){
		// For the key "abc" the header value is "SK abc".
		return "SK " + sessionKey;
	}
	
	public String post(String url,JSONObject json){
		Map<String,String> headers = new HashMap<String, String>();
		
		String sessionKey = session.getSessionKey();
		if (!Utils.emptyString(sessionKey)){
			headers.put(HTTP_HEADER_AUTH, buildAuth(sessionKey));
		}
		
		return super.post(url, json, headers);
	}
	
	public String get(String url,Map<String,String> params){
		Map<String,String> headers = new HashMap<String, String>();
		
		String sessionKey = session.getSessionKey();
		if (!Utils.emptyString(sessionKey)){
			headers.put(HTTP_HEADER_AUTH, buildAuth(sessionKey));
		}
		
		return super.get(url, params, headers);
	}
	
	public String get(String url){
		// Sends the request with an empty parameter map.
		return get(url, new HashMap<String, String>());
	}
}
