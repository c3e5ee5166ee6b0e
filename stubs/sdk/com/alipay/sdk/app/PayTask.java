/*
 * Stand-in for Alipay's SDK (not served by any registry). No pay host is rebuilt: pay keeps the
 * order it is handed and never pays; it returns an unpaid result.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PayTask {

	public static final List<String> orders = Collections.synchronizedList(new ArrayList<String>());

	public PayTask(Activity activity) {
	}

	public String pay(String orderInfo) {
		orders.add(orderInfo);
		return "resultStatus={unpaid};memo={unpaid};result={}";
	}
}
