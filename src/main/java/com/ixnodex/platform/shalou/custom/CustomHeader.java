/*
 * A LinearLayout whose children come from a layout resource chosen at run time through
 * setContentView rather than from a fixed layout.
 */
package com.ixnodex.platform.shalou.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

public class CustomHeader extends LinearLayout {
	private Context context;
	
	private View view;
	
	public CustomHeader(Context context) {
		super(context);
		this.context = context;
	}

	public CustomHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public CustomHeader(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
	}
	
	public void setContentView(int resourceId) {
		LayoutInflater inflater = LayoutInflater.from(this.context);
		// Attaching to this view appends the inflated children, so each further call adds another
		// copy beside the earlier ones.
		inflater.inflate(resourceId, this, true);
	}
}
