/*
 * Shows short messages as a Toast that uses a custom layout instead of the default one. Each
 * openMessageDialog overload sets the message text, picks a duration, attaches the inflated view
 * and shows the toast. String messages are parsed as HTML, and resource ids are set as plain text.
 */
package com.ixnodex.platform.shalou.custom;

import android.content.Context;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnodex.platform.shalou.R;

public class CustomMessageDialog extends Toast {
	private Context context;
	private View view;
	
	private TextView tvMessage;
	
	public enum Duration {
		LONG, SHORT
	};
	
	public CustomMessageDialog(Context context) {
		super(context);
		this.context = context;
		initView();
	}
	
	private void initView() {
		this.view = LayoutInflater.from(this.context).inflate( R.layout.custom_message_dialog, null);
		this.tvMessage = this.view.findViewById(R.id.toast_message);
	}
	
	/**
     * 打开弹窗
     */
	public void openMessageDialog(String message) {
		this.tvMessage.setText(Html.fromHtml(message));
		
		this.setDuration(Toast.LENGTH_SHORT);
		this.setView(this.view);
		this.show();
	}
	
	/**
     * 打开弹窗
     */
	public void openMessageDialog(String message, CustomMessageDialog.Duration duration) {
		this.tvMessage.setText(Html.fromHtml(message));
		
		// duration must not be null; any value other than LONG gives the short duration.
		if (duration.equals(CustomMessageDialog.Duration.LONG)) {
			this.setDuration(Toast.LENGTH_LONG);
		} else {
			this.setDuration(Toast.LENGTH_SHORT);
		}
		this.setView(this.view);
		this.show();
	}
	
	/**
     * 打开弹窗
     */
	public void openMessageDialog(String message, String strPosition) {
		// The match ignores case, so "Center" also centres the toast, and any other value keeps
		// the default position. Gravity, the 100-pixel padding and the text size of 18 sp are
		// never reset, so they stay on this instance for every later call.
		if (strPosition.toLowerCase().equals("center")) {
			this.setGravity(Gravity.CENTER, 0, 0);
			this.tvMessage.setPadding(100, 100, 100, 100);
			this.tvMessage.setTextSize(18);
		}
		this.tvMessage.setText(Html.fromHtml(message));
		
		this.setDuration(Toast.LENGTH_SHORT);
		this.setView(this.view);
		this.show();
	}
	
	/**
     * 打开弹窗
     */
	public void openMessageDialog(String message, String strDuration, String strPosition) {
		if (strPosition.toLowerCase().equals("center")) {
			this.setGravity(Gravity.CENTER, 0, 0);
			this.tvMessage.setPadding(100, 100, 100, 100);
			this.tvMessage.setTextSize(18);
		}
		this.tvMessage.setText(Html.fromHtml(message));
		
		// Only "long" in any letter case selects the long duration; any other text, including
		// "short", gives the short one.
		if (strDuration.toLowerCase().equals("long")) {
			this.setDuration(Toast.LENGTH_LONG);
		} else {
			this.setDuration(Toast.LENGTH_SHORT);
		}
		this.setView(this.view);
		this.show();
	}
	
	/**
     * 打开弹窗
     */
	public void openMessageDialog(int messageId) {
		this.tvMessage.setText(messageId);
		
		this.setDuration(Toast.LENGTH_SHORT);
		this.setView(this.view);
		this.show();
	}
}
