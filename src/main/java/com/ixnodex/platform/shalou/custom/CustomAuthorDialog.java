/*
 * Shows an author profile card in a dialog, filled from a JSON record. openAuthorDialog first
 * resets every field to its default text and image, then overwrites the ones the record supplies.
 * It starts an asynchronous figure download for http or https URLs and then shows the dialog. The
 * layout is inflated and its views looked up in the constructor but attached only in onCreate,
 * which runs on the first show, so the fields can be filled before show is called. Each copy link
 * puts the text of its neighbouring field on the clipboard and confirms with a toast through a
 * CustomMessageDialog.
 */
package com.ixnodex.platform.shalou.custom;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnodex.platform.shalou.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomAuthorDialog extends Dialog {
	private Context context;
	private View view;
	
	private CustomRoundImageView myFigure;
	private TextView txtNickname;
	private TextView txtSummary;
	private TextView txtWeixin;
	private TextView txtWeixinCopy;
	private TextView txtWeibo;
	private TextView txtWeiboCopy;
	private TextView txtWebsite;
	private TextView txtWebsiteCopy;
	
	private LinearLayout lytClose;
	
	private ClipboardManager clipboardManager;
	
	private CustomMessageDialog customMessageDialog;
	
	/**
	 * Uses the R.style.Dialog theme; the two-argument constructor lets the caller choose the theme
	 * instead.
	 */
	public CustomAuthorDialog(Context context) {
		super(context, R.style.Dialog);
		this.context = context;
		initView();
	}
	
	public CustomAuthorDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
		initView();
	}
	
	private void initView() {
		// Inflated with no parent because the dialog window has no content yet; onCreate attaches
		// this view as the content.
		this.view = LayoutInflater.from(this.context).inflate( R.layout.custom_author_dialog, null);
		
		this.myFigure = this.view.findViewById(R.id.myFigure);
		this.txtNickname = this.view.findViewById(R.id.txtNickname);
		this.txtSummary = this.view.findViewById(R.id.txtSummary);
		this.txtWeixin = this.view.findViewById(R.id.txtWeixin);
		this.txtWeixinCopy = this.view.findViewById(R.id.txtWeixinCopy);
		this.txtWeibo = this.view.findViewById(R.id.txtWeibo);
		this.txtWeiboCopy = this.view.findViewById(R.id.txtWeiboCopy);
		this.txtWebsite = this.view.findViewById(R.id.txtWebsite);
		this.txtWebsiteCopy = this.view.findViewById(R.id.txtWebsiteCopy);
		
		this.lytClose = this.view.findViewById(R.id.lytClose);
		
		this.customMessageDialog = new CustomMessageDialog(this.context);
		this.clipboardManager = (ClipboardManager) this.context.getSystemService(Context.CLIPBOARD_SERVICE);
		
		// The three copy listeners are bound once here and read the field text at click time, so
		// they copy whatever the last openAuthorDialog call displayed.
		this.txtWeixinCopy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String str = txtWeixin.getText().toString().trim();
				// If the text is blank after trimming, or the "暂无" placeholder, nothing is copied and
				// no toast appears.
				if (!str.isEmpty() && !str.equals("暂无")) {
					clipboardManager.setText(str);
					customMessageDialog.openMessageDialog("成功复制");
				}
			}
		});
		
		this.txtWeiboCopy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String str = txtWeibo.getText().toString().trim();
				if (!str.isEmpty() && !str.equals("暂无")) {
					clipboardManager.setText(str);
					customMessageDialog.openMessageDialog("成功复制");
				}
			}
		});
		
		this.txtWebsiteCopy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String str = txtWebsite.getText().toString().trim();
				if (!str.isEmpty() && !str.equals("暂无")) {
					clipboardManager.setText(str);
					customMessageDialog.openMessageDialog("成功复制");
				}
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
	public void openAuthorDialog(String record) {
		// Resetting before parsing keeps values from an earlier record from showing when this
		// record leaves them out or fails to parse.
		this.myFigure.setImageResource(R.mipmap.img_figure);
		this.txtNickname.setText("作者");
		this.txtSummary.setText("暂无介绍");
		this.txtWeixin.setText("暂无");
		this.txtWeibo.setText("暂无");
		this.txtWebsite.setText("暂无");
		
		try {
			JSONObject jsonObject = new JSONObject(record);
			
			String nickname = null;
			if (jsonObject.has("nickname")) {
				nickname = jsonObject.getString("nickname");
			}
			if (nickname != null && !nickname.isEmpty()) {
				this.txtNickname.setText(nickname);
			}
			
			String figure = null;
			if (jsonObject.has("figure")) {
				figure = jsonObject.getString("figure");
			}
			// Only absolute http or https URLs start a download; any other value leaves the
			// default figure image in place.
			if (figure != null && !figure.isEmpty() && (figure.startsWith("http://") || figure.startsWith("https://"))) {
				GetFigureAsyncTask getFigureAsyncTask = new GetFigureAsyncTask(this.myFigure);
				getFigureAsyncTask.execute(figure);
			}
			
			String summary = null;
			if (jsonObject.has("summary")) {
				summary = jsonObject.getString("summary");
			}
			if (summary != null && !summary.isEmpty()) {
				this.txtSummary.setText(summary);
			}
			
			// getJSONArray throws when "data" is missing or is not an array. The catch below then
			// skips all three contact fields, but the nickname, summary and figure set above stay
			// and the dialog still opens.
			JSONArray dataArray = jsonObject.getJSONArray("data");
			for (int i = 0; i < dataArray.length(); i++) {
				String value = null;
				// Entries are matched by position: index 0 fills txtWeixin, 1 fills txtWeibo and 2
				// fills txtWebsite, and entries past index 2 are ignored. A non-object entry
				// throws ClassCastException, which the generic catch stops, so the entries after
				// it are not read.
				JSONObject objectRecord = (JSONObject) dataArray.get(i);
				
				switch (i) {
					case 0: {
						if (objectRecord.has("value")) {
							value = objectRecord.getString("value");
						}
						
						if (value != null && !value.isEmpty()) {
							this.txtWeixin.setText(value);
						}
						
						break;
					}
					case 1: {
						if (objectRecord.has("value")) {
							value = objectRecord.getString("value");
						}
						
						if (value != null && !value.isEmpty()) {
							this.txtWeibo.setText(value);
						}
						
						break;
					}
					case 2: {
						if (objectRecord.has("value")) {
							value = objectRecord.getString("value");
						}
						
						if (value != null && !value.isEmpty()) {
							this.txtWebsite.setText(value);
						}
						
						break;
					}
					default: {
						break;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The close listener is bound again on every open, replacing the one set by the previous
		// call.
		this.lytClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeAuthorDialog();
			}
		});
		
		this.show();
	}
	
	/**
     * 关闭弹窗
     */
    public void closeAuthorDialog() {
    	this.cancel();
	}
}
