/*
 * Shows a share sheet for one link. The main constructor parses a JSON string into title,
 * description, link and image URL, then inflates the layout and routes the three target rows to
 * onClick. Each target builds a WeChat or QQ helper from the context cast to Activity, passes the
 * four fields and closes the dialog. The theme constructor skips parsing, so all four fields stay
 * null there.
 */
package com.ixnodex.platform.shalou.custom;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.ixnodex.platform.shalou.R;
import com.ixnodex.platform.shalou.qqapi.QQShare;
import com.ixnodex.platform.shalou.wxapi.WXShare;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomShareDialog extends Dialog implements View.OnClickListener{
	
	private Context context;
	private View view;
	
	private LinearLayout lytWeixin_pyq;
	private LinearLayout lytWeixin;
	private LinearLayout lytQq;
	private LinearLayout lytClose;
	
	private String jsonParams;

	private String jsonParamsTitle;
	private String jsonParamsDescription;
	private String jsonParamsLink;
	private String jsonParamsImgurl;
	
	public CustomShareDialog(Context context,String jsonParams) {
		super(context,R.style.Dialog);
		this.context = context;
		this.jsonParams = jsonParams;
		
		parseJsonParams();
		
		initView();
	}
	
	/**
	 * 解析定制的参数
	 * {"imgurl":"bbb",
	 *  "description":"11111",
	 *   "link":"22222222",
	 *   "title":"tttt"}
	 */
	private void parseJsonParams(){
		JSONObject jsonObject;
		try {
			// getString throws on a missing key and the exception is swallowed: for JSON without
			// "link", the title and description are set while the link and image URL stay null.
			jsonObject = new JSONObject(jsonParams);
			jsonParamsTitle = jsonObject.getString("title");
			jsonParamsDescription = jsonObject.getString("description");
			jsonParamsLink = jsonObject.getString("link");
			jsonParamsImgurl = jsonObject.getString("imgurl");
		} catch (JSONException e) {}
	}

	/**
	 * 监听事件
	 */
	@Override
	public void onClick(View v) {
		// Ids that match no row are ignored; the close row has its own listener.
		if (R.id.lytWeixin_pyq == v.getId()) {
			//朋友圈
			onSharedCircleOfFriends();
		} else if (R.id.lytWeixin == v.getId()) {
			//微信
			onSharedWechat();
		} else if (R.id.lytQq == v.getId()) {
			//QQ
			onSharedQq();
		}
	}
	
	/**
	 * 分享到朋友圈
	 */
	private void onSharedCircleOfFriends(){
		// The context must be an Activity, otherwise this cast throws ClassCastException.
		WXShare wxShare = new WXShare((Activity) context);
		wxShare.shareToWXPYQ(jsonParamsTitle, jsonParamsDescription, jsonParamsLink, jsonParamsImgurl);
		closeShareDialog();
	}
	
	/**
	 * 分享到微信
	 */
	private void onSharedWechat(){
		WXShare wxShare = new WXShare((Activity) context);
		wxShare.shareToWX(jsonParamsTitle, jsonParamsDescription, jsonParamsLink, jsonParamsImgurl);
		closeShareDialog();
	}
	
	/**
	 * 分享到QQ
	 */
	private void onSharedQq(){
		QQShare qqShare = new QQShare((Activity) context);
		qqShare.shareToQQ(jsonParamsTitle, jsonParamsDescription, jsonParamsLink, jsonParamsImgurl);
		closeShareDialog();
	}
	
	public CustomShareDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
		
		initView();
	}
	
	@SuppressLint("InflateParams")
	private void initView() {
		view = LayoutInflater.from(context).inflate(R.layout.custom_share_dialog, null);
		
		lytWeixin_pyq = view.findViewById(R.id.lytWeixin_pyq);
		lytWeixin = view.findViewById(R.id.lytWeixin);
		lytQq = view.findViewById(R.id.lytQq);
		lytClose = view.findViewById(R.id.lytClose);
		
		lytWeixin_pyq.setOnClickListener(this);
		lytWeixin.setOnClickListener(this);
		lytQq.setOnClickListener(this);
		
		lytClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeShareDialog();
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(view);
	}
	
	/**
	 * 打开ShareDialog
	 */
	public void openShareDialog(){
		this.show();
	}
	
	/**
	 * 关闭ShareDialog
	 */
	public void closeShareDialog(){
		this.cancel();
	}
}
