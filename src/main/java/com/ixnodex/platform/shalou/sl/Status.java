/*
 * Response status strings; isOK matches only "0" exactly and throws NullPointerException on null.
 */
package com.ixnodex.platform.shalou.sl;

public final class Status {
	
	public static final String OK = "0";
	public static final String FAIL = "1";
	
	public static final boolean isOK(String status){
		return status.equals(OK);
	}
}
