/*
 * Sends GET and POST requests and returns either the whole body as one string or the open response
 * stream. Each call reads the stored cookie for the URL's host from MyCookieManager. All calls
 * except the GET stream call also add an Authorization header built from the "session_key"
 * preference. After an HTTP 200 reply, a Set-Cookie value is saved back under the same host. GET
 * parameters go into the query through getParamsString, and POST parameters go into the body
 * through getParamsJson. Exceptions are printed and give a null result.
 */
package com.ixnodex.platform.shalou.common;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class MyHttpURLConnection {
	/**
	 * Timeouts in milliseconds, applied to each new connection; because they are public, they can
	 * be changed on an instance before a call.
	 */
	public int readTimeout=10000;
	public int connectTimeout=30000;
	
	private MySharedPreferences mySharedPreferences;
	private MyCookieManager myCookieManager;

	public MyHttpURLConnection(Context context){
		mySharedPreferences=new MySharedPreferences(context);
		myCookieManager=new MyCookieManager(context);
	}
	
	public String getServerReturnString(String url,Map<String, Object> params){
		String returnPage=null;
		String strParams=getParamsString(params);
		// The cookie is looked up before the query is appended; MyCookieManager keys by host, so
		// the query would not change it anyway.
		String cookieValue=myCookieManager.getCookie(url);
		String sessionKey=mySharedPreferences.getString("session_key", "");
		// With null or empty params, getParamsString returns "" and the URL is left as it is.
		if (strParams != null && !strParams.isEmpty()){
			url+="?"+strParams;
		}
		HttpURLConnection conn=null;
		try {
			URL httpURL=new URL(url);
			conn =(HttpURLConnection) httpURL.openConnection();
			conn.setRequestMethod("GET");
			conn.setReadTimeout(readTimeout);
			conn.setConnectTimeout(connectTimeout);
			conn.setUseCaches(true);
			conn.setInstanceFollowRedirects(true);
			conn.setRequestProperty("Connection","keep-alive");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("ContentType", "application/x-www-form-urlencoded");
			if (sessionKey != null && !sessionKey.isEmpty()){
				// The stored key gets an "SK " prefix, e.g. key abc is sent as "Authorization: SK
				// abc"; an empty key sends no header.
				conn.setRequestProperty("Authorization","SK "+sessionKey);
			}
			if (cookieValue != null && !cookieValue.isEmpty()){
				conn.setRequestProperty("Cookie", cookieValue);
			}
			conn.setDoOutput(false);
			conn.setDoInput(true);
			// Only a 200 reply is read; any other status, including other 2xx codes, leaves the
			// result null.
			if (conn.getResponseCode()==HttpURLConnection.HTTP_OK){
				StringBuffer buffer=new StringBuffer();
				BufferedReader br=new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String readLine;
				while((readLine=br.readLine())!=null){
					// readLine drops line breaks, so a multi-line body comes back joined into one
					// line.
					buffer.append(readLine);
				}
				br.close();
				returnPage=buffer.toString();
				// Set-Cookie is saved only when the body is non-empty.
				if(returnPage != null && !returnPage.isEmpty()){
					cookieValue=conn.getHeaderField("Set-Cookie");
					if(cookieValue !=null && !cookieValue.isEmpty()){
						myCookieManager.addCookie(httpURL, cookieValue);
					}
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e){
			e.printStackTrace();
		}finally{
			if (conn!=null){
				// The connection can be closed here because the body is already held in
				// returnPage.
				conn.disconnect();
			}
		}
		return returnPage;
	}
		
	/**
	 * Unlike the string variants, this sends no Authorization header and turns caching off.
	 */
	public InputStream getServerReturnStream(String url,Map<String, Object> params){
		InputStream returnPage=null;
		String strParams=getParamsString(params);
		String cookieValue=myCookieManager.getCookie(url);
		// strParams is never null here, because getParamsString returns "" for null or empty
		// params.
		if (!strParams.isEmpty()){
			url+="?"+strParams;
		}
		HttpURLConnection conn=null;
		try{
			URL httpURL=new URL(url);
			conn =(HttpURLConnection) httpURL.openConnection();
			conn.setRequestMethod("GET");
			conn.setReadTimeout(readTimeout);
			conn.setConnectTimeout(connectTimeout);
			conn.setUseCaches(false);
			conn.setInstanceFollowRedirects(true);
			conn.setRequestProperty("Connection","keep-alive");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("ContentType", "application/octet-stream");
			if (cookieValue != null && !cookieValue.isEmpty()){
				conn.setRequestProperty("Cookie", cookieValue);
			}
			conn.setDoOutput(false);
			conn.setDoInput(true);
			if (conn.getResponseCode()==HttpURLConnection.HTTP_OK){
				returnPage=conn.getInputStream();
				if(returnPage != null){
					cookieValue=conn.getHeaderField("Set-Cookie");
					if(cookieValue !=null && !cookieValue.isEmpty()){
						myCookieManager.addCookie(httpURL, cookieValue);
					}
				}
			}
		}catch (MalformedURLException e) {
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		}catch (Exception e){
			e.printStackTrace();
		}finally{
			if (conn!=null && returnPage==null){	//返回的流由调用方读完关闭
				conn.disconnect();
			}
		}
		return returnPage;
	}

	public String postServerReturnString(String url,Map<String, Object> params){
		String returnPage=null;
		// The body is the JSON object text from getParamsJson; with null or empty params it is ""
		// and Content-Length is 0.
		String strParams=getParamsJson(params);
		String cookieValue=myCookieManager.getCookie(url);
		String sessionKey=mySharedPreferences.getString("session_key", "");
		HttpURLConnection conn=null;
		try {
			URL httpURL=new URL(url);
			conn=(HttpURLConnection) httpURL.openConnection();
			conn.setRequestMethod("POST");
			conn.setReadTimeout(readTimeout);
			conn.setConnectTimeout(connectTimeout);
			conn.setUseCaches(false);
			conn.setInstanceFollowRedirects(true);
			conn.setRequestProperty("Connection","keep-alive");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("ContentType", "application/x-www-form-urlencoded");
			// Content-Length counts bytes in the default charset, the same getBytes call that
			// writes the body, so the two must change together.
			conn.setRequestProperty("Content-Length", String.valueOf(strParams.getBytes().length));
			if (sessionKey != null && !sessionKey.isEmpty()){
				conn.setRequestProperty("Authorization","SK "+sessionKey);
			}
			if (cookieValue != null && !cookieValue.isEmpty()){
				conn.setRequestProperty("Cookie", cookieValue);
			}
			conn.setDoOutput(true);
			conn.setDoInput(true);
			// Writing the body sends the request, so every setRequestProperty call must come
			// before it; headers cannot be changed once the output stream is open.
			conn.getOutputStream().write(strParams.getBytes());
			if (conn.getResponseCode()==HttpURLConnection.HTTP_OK){
				StringBuffer buffer=new StringBuffer();
				BufferedReader br=new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String readLine;
				while((readLine=br.readLine())!=null){
					buffer.append(readLine);
				}
				br.close();
				returnPage=buffer.toString();
				if(returnPage != null && !returnPage.isEmpty()){
					cookieValue=conn.getHeaderField("Set-Cookie");
					if(cookieValue !=null && !cookieValue.isEmpty()){
						myCookieManager.addCookie(httpURL, cookieValue);
					}
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e){
			e.printStackTrace();
		}finally{
			if (conn!=null){
				conn.disconnect();
			}
		}
		return returnPage;
	}
	
	/**
	 * Same request as postServerReturnString, except for the ContentType value and that the body
	 * is handed back unread.
	 */
	public InputStream postServerReturnStream(String url,Map<String, Object> params){
		InputStream returnPage=null;
		String strParams=getParamsJson(params);
		String cookieValue=myCookieManager.getCookie(url);
		String sessionKey=mySharedPreferences.getString("session_key", "");
		HttpURLConnection conn=null;
		try{
			URL httpURL=new URL(url);
			conn=(HttpURLConnection) httpURL.openConnection();
			conn.setRequestMethod("POST");
			conn.setReadTimeout(readTimeout);
			conn.setConnectTimeout(connectTimeout);
			conn.setUseCaches(false);
			conn.setInstanceFollowRedirects(true);
			conn.setRequestProperty("Connection","keep-alive");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("ContentType", "application/octet-stream");
			conn.setRequestProperty("Content-Length", String.valueOf(strParams.getBytes().length));
			if (sessionKey != null && !sessionKey.isEmpty()){
				conn.setRequestProperty("Authorization","SK "+sessionKey);
			}
			if (cookieValue != null && !cookieValue.isEmpty()){
				conn.setRequestProperty("Cookie", cookieValue);
			}
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.getOutputStream().write(strParams.getBytes());
			if(conn.getResponseCode()==HttpURLConnection.HTTP_OK){
				returnPage=conn.getInputStream();
				if(returnPage != null){
					cookieValue=conn.getHeaderField("Set-Cookie");
					if(cookieValue !=null && !cookieValue.isEmpty()){
						myCookieManager.addCookie(httpURL, cookieValue);
					}
				}
			}	
		}catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}catch (Exception e){
			e.printStackTrace();
		}finally{
			if (conn!=null && returnPage==null){	//返回的流由调用方读完关闭
				conn.disconnect();
			}
		}
		return returnPage;
	}
	
	/**
	 * Joins entries as key=value with "&" in the map's iteration order, e.g. {a=1, b=2} gives
	 * "a=1&b=2". Values go through String.valueOf without encoding, so a null value becomes
	 * "null".
	 */
	private String getParamsString(Map<String, Object> params){
		String strParams="";
		if (params != null && !params.isEmpty()){
			Set<String> keys=params.keySet();
			Iterator<String> it=keys.iterator();
			StringBuffer buffer=new StringBuffer();
			String key,value;
			while(it.hasNext()){
				key=it.next();
				value=String.valueOf(params.get(key));
				if (buffer.length()<1){
					buffer.append(key).append("=").append(value);
				}else{
					buffer.append("&").append(key).append("=").append(value);
				}
			}
			strParams=buffer.toString();
		}
		return strParams;
	}
	
	private String getParamsJson(Map<String, Object> params){
		String strParams="";
		if (params != null && !params.isEmpty()){
			strParams="{";
			Set<?> keys = params.keySet();
			for(Object key:keys){
				// Each value is quoted as a string, e.g. {n=5, s=x} gives {"n":"5","s":"x"} once
				// the trailing comma is removed.
				strParams+=JSONObject.quote(String.valueOf(key))+":"+JSONObject.quote(String.valueOf(params.get(key)))+",";
			}
			// Drops the last comma; the outer check guarantees at least one entry, so there is
			// always a comma to drop.
			strParams=strParams.substring(0, strParams.length()-1);
			strParams+="}";
		}
		// Null or empty params give "" rather than "{}".
		return strParams;
	}
	
}
