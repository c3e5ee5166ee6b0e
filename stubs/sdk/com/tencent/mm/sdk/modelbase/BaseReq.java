/*
 * Stand-in for WeChat's SDK (not served by any registry): only the members the app calls.
 */
package com.tencent.mm.sdk.modelbase;

public class BaseReq {

	public String transaction;
}
