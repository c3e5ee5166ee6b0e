/*
 * Builds a tip dialog whose widgets are inflated and wired once in the constructor, so
 * openRewardDialog can fill them before the first show. openRewardDialog clears the amount, fills
 * the name and avatar, rebinds the reward button to the given callback and shows the dialog. A
 * positive amount closes the dialog and runs the callback script in the browser with its 'amount'
 * token replaced. A missing or zero amount instead opens a message dialog. A text watcher keeps at
 * most two decimals, and the random link fills in an amount.
 */
package com.ixnodex.platform.shalou.custom;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnodex.platform.shalou.R;

import java.util.Random;

public class CustomRewardDialog extends Dialog{

	private Context context;
	private View view;
	
	private CustomBrowser customBrowser;

	private CustomRoundImageView myFigure;//头像
	private TextView txtUserName;//返回的用户名
	private EditText txtMoney;//返回的金额
	private TextView txtRandom;//随机金额
	private Button btnReward;//打赏按钮
	private LinearLayout lytClose;
	private CustomMessageDialog customMessageDialog;
	
	public CustomRewardDialog(Context context,CustomBrowser customBrowser) {
		super(context,R.style.Dialog);
		this.context = context;
		this.customBrowser = customBrowser;
		
		initView();
	}

	public CustomRewardDialog(Context context, int theme,CustomBrowser customBrowser) {
		super(context, theme);
		this.context = context;
		this.customBrowser = customBrowser;
		
		initView();
	}
	
	@SuppressLint("InflateParams")
	private void initView() {
		view = LayoutInflater.from(context).inflate(R.layout.custom_reward_dailog, null);
		
		myFigure = view.findViewById(R.id.myFigure);
		txtUserName = view.findViewById(R.id.txtUserName);
		txtMoney = view.findViewById(R.id.txtMoney);
		txtRandom = view.findViewById(R.id.txtRandom);
		btnReward = view.findViewById(R.id.btnReward);
		lytClose = view.findViewById(R.id.lytClose);
		
		txtMoney.addTextChangedListener(new TextWatcher(){
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				String temp = s.toString();
				int posDot = temp.indexOf(".");
				// A result of -1 means there is no dot and 0 means the dot is first, as in ".123";
				// both leave the text unchanged.
				if (posDot <= 0){
					return;
				}
				// For "1.234" the dot is at 1 and three digits follow it, so index 4 is deleted,
				// giving "1.23"; each deletion runs the watcher again, so a longer pasted tail
				// shrinks one character per pass.
				if (temp.length() - posDot - 1 > 2){
					s.delete(posDot + 3, posDot + 4);
				}
			}
		});
		
		txtRandom.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				txtMoney.setText(getRandomMoney());
				Editable etext = txtMoney.getText();
				// Moves the cursor to the end of the new amount.
				Selection.setSelection(etext, etext.length()); 
			}
		});
		
		lytClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				closeRewardDialog();
			}
		});
		
		// Created once and reused for every prompt this dialog shows.
		customMessageDialog = new CustomMessageDialog(context);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The view already exists from the constructor, so this only attaches it.
		setContentView(view);
	}
	
	/**
	 * 打开打赏维度
	 * @param userName
	 * @param figure
	 */
	public void openRewardDialog(String userName,String figure,final String callback){
		
		//1 初始化数据
		myFigure.setImageResource(R.mipmap.img_figure);
		// Clears the previous amount so each opening starts empty.
		txtMoney.setText("");
		Editable etext = txtMoney.getText();
		Selection.setSelection(etext, etext.length());
		txtMoney.requestFocus();
		
		//2 请求设置数据
		if (userName != null && !userName.isEmpty()) {
			txtUserName.setText(userName);
		}
		// Only absolute http or https URLs are fetched; any other value keeps the default image
		// set above.
		if (figure != null && !figure.isEmpty() && (figure.startsWith("http://") || figure.startsWith("https://"))) {
			GetFigureAsyncTask getRewardFigureAsyncTask = new GetFigureAsyncTask(myFigure);
			getRewardFigureAsyncTask.execute(figure);
		}
		
		// Rebound on every open so that the click uses this call's callback, not one from an
		// earlier opening.
		btnReward.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String money = txtMoney.getText().toString().trim();
				if (money != null && !money.isEmpty()) {
					money = money.trim();
					
					// A zero amount shows the prompt instead of submitting; the leading "0" reads a
					// lone "." as 0.
					if (Float.valueOf("0" + money) > 0) {
						closeRewardDialog();
						// With the callback "pay('amount')" and the typed value 5.2, the script
						// run is "pay('5.2')".
						customBrowser.loadJavascript(callback.replace("'amount'", "'"+money+"'"));
					} else {
						customMessageDialog.openMessageDialog("请输入金额");
					}
				} else {
					customMessageDialog.openMessageDialog("请输入金额");
				}
			}
		});
		
		this.show();
	}
	
	/**
	 * 关闭打赏层
	 */
	public void closeRewardDialog(){
		this.cancel();
	}
	
	private String getRandomMoney(){
		Random random = new Random();
		// The whole part is 0 to 19 and the fraction is 0 to 98 with no zero padding, so 3 and 7
		// give "3.7".
		return random.nextInt(20) + "." + random.nextInt(99);
	}
}
