/*
 * Wraps any layout resource in a dialog with the R.style.Dialog theme. The constructor inflates
 * the given layout with no parent, onCreate attaches it on the first show, and openDialog and
 * closeDialog show and cancel it.
 */
package com.ixnodex.platform.shalou.custom;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.ixnodex.platform.shalou.R;

public class CustomDialog extends Dialog {
	private Context context;
	private View view;
	
	public CustomDialog(Context context, int contentView) {
		super(context, R.style.Dialog);
		this.context = context;
		initView(contentView);
	}
	
	private void initView(int contentView) {
		// contentView is a layout resource id, not a view instance.
		this.view = LayoutInflater.from(this.context).inflate(contentView, null);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(this.view);
	}
	
	/**
     * 打开弹窗
     */
	public void openDialog() {
		this.show();
	}
	
	/**
     * 关闭弹窗
     */
    public void closeDialog() {
    	this.cancel();
	}
}
