/*
 * Stand-in for WeChat's SDK (not served by any registry): what WXShare needs to share a link.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject {

	public String webpageUrl;

	public WXWebpageObject(String webpageUrl) {
		this.webpageUrl = webpageUrl;
	}
}
