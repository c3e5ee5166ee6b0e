package com.ixnodex.platform.shalou.sl;

import android.content.Context;

import com.ixnodex.platform.shalou.common.MySharedPreferences;

/**
 * Session state kept in shared preferences. The session key is stored under "session_key", the
 * key that the other classes read and clear too.
 */
public final class Session {

	private static final String KEY_USER_ID = "session.user_id";
	private static final String KEY_SESSION_KEY = "session_key";
	
	private MySharedPreferences sharedPreferences;
	
	public Session(Context context){
		sharedPreferences = new MySharedPreferences(context);
	}
	
	public int getUserId(){
		// Returns 0 when no user id is stored.
		return sharedPreferences.getInt(KEY_USER_ID, 0);
	}
	
	public void setUserId(int userId){
		sharedPreferences.putInt(KEY_USER_ID, userId);
	}
	
	public String getSessionKey(){
		// Returns an empty string when absent, so Caller sends no Authorization header.
		return sharedPreferences.getString(KEY_SESSION_KEY, "");
	}
	
	public void setSessionKey(String sessionKey){
		sharedPreferences.putString(KEY_SESSION_KEY, sessionKey);
	}
	
	public void save(){
		// The setters only put values; this is the step that calls commit().
		sharedPreferences.commit();
	}
}
