/*
 * Shows a progress message in a dialog themed with R.style.ProgressDialog unless another theme is
 * given. The layout is inflated in the constructor and attached in onCreate on the first show, so
 * openProgressDialog can set the message before calling show. closeProgressDialog cancels the
 * dialog. String messages are parsed as HTML, and resource ids are set as plain text.
 */
package com.ixnodex.platform.shalou.custom;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ixnodex.platform.shalou.R;

public class CustomProgressDialog extends Dialog {
	private Context context;
	private View view;
	
	private TextView tvMessage;
	
	public CustomProgressDialog(Context context) {
		super(context, R.style.ProgressDialog);
		this.context = context;
		initView();
	}
	
	public CustomProgressDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
		initView();
	}
	
	private void initView() {
		this.view = LayoutInflater.from(this.context).inflate( R.layout.custom_progress_dialog, null);
		this.tvMessage = this.view.findViewById(R.id.progress_message);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(view);
	}
	
	/**
     * 打开弹窗
     */
	public void openProgressDialog(String message) {
		this.tvMessage.setText(Html.fromHtml(message));
		
		this.show();
	}
	
	/**
     * 打开弹窗
     */
	public void openProgressDialog(int messageId) {
		this.tvMessage.setText(messageId);
		
		this.show();
	}
	
	/**
     * 关闭弹窗
     */
    public void closeProgressDialog() {
    	this.cancel();
	}
}
