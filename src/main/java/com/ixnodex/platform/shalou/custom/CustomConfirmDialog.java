/*
 * Shows a message with confirm and cancel buttons in a dialog. Each openConfirmDialog overload
 * sets the message, binds both buttons and then shows the dialog. The layout is inflated in the
 * constructor and attached in onCreate on the first show. In the overloads without listeners both
 * buttons only close the dialog, while the listener overload hands both buttons to the caller.
 */
package com.ixnodex.platform.shalou.custom;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixnodex.platform.shalou.R;

public class CustomConfirmDialog extends Dialog {
	private Context context;
	private View view;
	
	private TextView tvMessage;
	private Button btnConfirm;
	private Button btnCancel;
	
	public CustomConfirmDialog(Context context) {
		super(context, R.style.Dialog);
		this.context = context;
		initView();
	}
	
	public CustomConfirmDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
		initView();
	}
	
	private void initView() {
		this.view = LayoutInflater.from(this.context).inflate( R.layout.custom_confirm_dialog, null);
		
		this.tvMessage = this.view.findViewById(R.id.confirm_message);
		this.btnConfirm = this.view.findViewById(R.id.button_confirm);
		this.btnCancel = this.view.findViewById(R.id.button_cancel);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(view);
	}
	
	/**
     * 打开弹窗
     */
	public void openConfirmDialog(String message) {
		// The string is parsed as HTML, so tags in the message are rendered rather than shown as
		// text.
		this.tvMessage.setText(Html.fromHtml(message));
		
		this.btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeConfirmDialog();
			}
		});
		this.btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeConfirmDialog();
			}
		});
		
		this.show();
	}
	
	/**
     * 打开弹窗
     */
	public void openConfirmDialog(String message, View.OnClickListener onClickConfirm, View.OnClickListener onClickCancel) {
		this.tvMessage.setText(Html.fromHtml(message));
		
		// These listeners replace the closing ones, so they must call closeConfirmDialog
		// themselves or the dialog stays open after a click.
		this.btnConfirm.setOnClickListener(onClickConfirm);
		this.btnCancel.setOnClickListener(onClickCancel);
		
		this.show();
	}
	
	/**
     * 打开弹窗
     */
	public void openConfirmDialog(int messageId) {
		// A string resource id is set as plain text, without HTML parsing.
		this.tvMessage.setText(messageId);
		
		this.btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeConfirmDialog();
			}
		});
		this.btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeConfirmDialog();
			}
		});
		
		this.show();
	}
	
	/**
     * 关闭弹窗
     */
    public void closeConfirmDialog() {
    	this.cancel();
	}
}
