/*
 * Performs GET and POST over HttpURLConnection. Each request sends the cookie stored for its URL
 * and stores the one the server sets, so later calls carry the same session. post sends JSON as
 * the body, get builds a query string, and both go through request().
 */
package com.ixnodex.platform.shalou.common;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

/**
 * HTTP client of sl.Caller. Both calls return the response body on HTTP 200 and null otherwise,
 * and keep cookies as MyHttpURLConnection does, so the web pages share the session.
 */
public class MyHttpClient {
	/**
	 * Both values are in milliseconds and are read at each request, so a change applies from the
	 * next call: 10 s to read and 30 s to connect.
	 */
	public int readTimeout = 10000;
	public int connectTimeout = 30000;

	private MyCookieManager myCookieManager;

	public MyHttpClient(Context context) {
		myCookieManager = new MyCookieManager(context);
	}

	/**
	 * Sends the JSON as the body.
	 */
	public String post(String url, JSONObject json, Map<String, String> headers) {
		return request("POST", url, json.toString(), headers);
	}

	/**
	 * Sends the params, URL-encoded, as the query string.
	 */
	public String get(String url, Map<String, String> params, Map<String, String> headers) {
		StringBuilder query = new StringBuilder();
		// Keys are added as they are and values are URL-encoded, in the map's iteration order. For
		// example, {page=1, q=a b} gives ?page=1&q=a+b, and an empty map adds nothing. The url
		// must not carry a query of its own.
		for (Map.Entry<String, String> param : params.entrySet()) {
			query.append(query.length() == 0 ? "?" : "&").append(param.getKey()).append("=").append(MySecurity.URLEncode(param.getValue()));
		}
		return request("GET", url + query, null, headers);
	}

	private String request(String method, String url, String body, Map<String, String> headers) {
		HttpURLConnection conn = null;
		try {
			URL httpURL = new URL(url);
			conn = (HttpURLConnection) httpURL.openConnection();
			conn.setRequestMethod(method);
			conn.setReadTimeout(readTimeout);
			conn.setConnectTimeout(connectTimeout);
			conn.setRequestProperty("Charset", "UTF-8");
			String cookieValue = myCookieManager.getCookie(httpURL);
			if (cookieValue != null && !cookieValue.isEmpty()) {
				conn.setRequestProperty("Cookie", cookieValue);
			}
			// Caller headers are set after the stored cookie, so a Cookie header here replaces it;
			// when there is a body, Content-Type is set afterwards and wins.
			for (Map.Entry<String, String> header : headers.entrySet()) {
				conn.setRequestProperty(header.getKey(), header.getValue());
			}
			if (body != null) {
				conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				conn.setDoOutput(true);
				conn.getOutputStream().write(body.getBytes("UTF-8"));
			}
			// Any status other than 200 returns null before cookies are read, so a Set-Cookie on
			// an error response is not kept.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			cookieValue = conn.getHeaderField("Set-Cookie");
			if (cookieValue != null && !cookieValue.isEmpty()) {
				myCookieManager.addCookie(httpURL, cookieValue);
			}
			StringBuilder buffer = new StringBuilder();
			BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			String readLine;
			// readLine drops line breaks, so the body comes back as one line.
			while ((readLine = br.readLine()) != null) {
				buffer.append(readLine);
			}
			br.close();
			return buffer.toString();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
