/*
 * Shows a dialog with a nickname and figure taken from a JSON record. When its receive image is
 * tapped, it opens LuckyActivity with the record's article_id, nickname and figure as extras and
 * closes itself. The close image is bound once in initView, while openLuckyDialog parses the
 * record, fills the views, binds the receive image again and shows the dialog.
 */
package com.ixnodex.platform.shalou.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnodex.platform.shalou.LuckyActivity;
import com.ixnodex.platform.shalou.R;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomLuckyDialog extends Dialog {
	private Context context;
	private View view;
	
	private ImageView imgClose;
	private CustomRoundImageView myFigure;
	private TextView txtUsername;
	private ImageView imgReceive;
	
	/**
	 * These start empty and are overwritten only when the record has the key, so a later record
	 * without a key keeps the value from an earlier one. The receive listener reads them at click
	 * time.
	 */
	String article_id = "";
	String nickname = "";
	String figure = "";
	
	public CustomLuckyDialog(Context context) {
		super(context, R.style.Dialog);
		this.context = context;
		initView();
	}
	
	public CustomLuckyDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
		initView();
	}
	
	private void initView() {
		this.view = LayoutInflater.from(this.context).inflate( R.layout.custom_lucky_dialog, null);
		
		this.imgClose = this.view.findViewById(R.id.imgClose);
		this.myFigure = this.view.findViewById(R.id.myFigure);
		this.txtUsername = this.view.findViewById(R.id.txtUsername);
		this.imgReceive = this.view.findViewById(R.id.imgReceive);
		
		this.imgClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeLuckyDialog();
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(view);
	}
	
	/**
     * 打开弹窗
     */
	public void openLuckyDialog(String record) {
		// A record that can't be read opens no dialog.
		try {
			JSONObject jsonObject = new JSONObject(record);
			
			if (jsonObject.has("article_id")) {
				article_id = jsonObject.getString("article_id");
			}
			if (jsonObject.has("nickname")) {
				nickname = jsonObject.getString("nickname");
			}
			if (jsonObject.has("figure")) {
				figure = jsonObject.getString("figure");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
		// An empty nickname leaves whatever the username field already shows.
		if (nickname != null && !nickname.isEmpty()) {
			this.txtUsername.setText(nickname);
		}
		
		// Only http or https URLs start the asynchronous figure download; otherwise the figure
		// view is left as it is.
		if (figure != null && !figure.isEmpty() && (figure.startsWith("http://") || figure.startsWith("https://"))) {
			GetFigureAsyncTask getLuckyFigureAsyncTask = new GetFigureAsyncTask(this.myFigure);
			getLuckyFigureAsyncTask.execute(figure);
		}
		
		this.imgReceive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Started from the dialog's context without extra intent flags, which Android
				// allows from an Activity context.
				Intent intent = new Intent(context, LuckyActivity.class);
				intent.putExtra("article_id", article_id);
				intent.putExtra("nickname", nickname);
				intent.putExtra("figure", figure);
				context.startActivity(intent);
				closeLuckyDialog();
			}
		});
		
		this.show();
	}
	
	/**
     * 关闭弹窗
     */
    public void closeLuckyDialog() {
    	this.cancel();
	}
}
