/*
 * Wraps the app's private preferences file with one editor, made in the constructor and shared by
 * all puts, so several puts are stored together by one commit.
 */
package com.ixnodex.platform.shalou.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one preferences file. The put methods only put into an editor; commit() stores them.
 */
public class MySharedPreferences {
	private static final String NAME = "shalou";

	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;

	public MySharedPreferences(Context context) {
		sharedPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		// Each instance has its own editor, so puts that are not yet committed are invisible to
		// the getters and to other instances.
		editor = sharedPreferences.edit();
	}

	public String getString(String key, String defValue) {
		return sharedPreferences.getString(key, defValue);
	}

	public int getInt(String key, int defValue) {
		return sharedPreferences.getInt(key, defValue);
	}

	public long getLong(String key, long defValue) {
		return sharedPreferences.getLong(key, defValue);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return sharedPreferences.getBoolean(key, defValue);
	}

	public void putString(String key, String value) {
		editor.putString(key, value);
	}

	public void putInt(String key, int value) {
		editor.putInt(key, value);
	}

	public void putLong(String key, long value) {
		editor.putLong(key, value);
	}

	public void putBoolean(String key, boolean value) {
		editor.putBoolean(key, value);
	}

	/**
	 * Writes synchronously and returns whether the write succeeded.
	 */
	public boolean commit() {
		return editor.commit();
	}
}
