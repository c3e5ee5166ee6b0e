/*
 * Stand-in for QQ's SDK (not served by any registry): only the members the app calls.
 */
package com.tencent.tauth;

public class UiError {

	public int errorCode;
	public String errorMessage;

	public UiError(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}
}
