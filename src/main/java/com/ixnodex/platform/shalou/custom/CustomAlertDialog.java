/*
 * A themed dialog with a message and a single confirm button, built from custom_alert_dialog. The
 * view is inflated in the constructor but attached only in onCreate, so the open methods can fill
 * it before the first show.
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

public class CustomAlertDialog extends Dialog {
    private Context context;
    private View view;
    private TextView tvMessage;
    private Button btnConfirm;

    public CustomAlertDialog(Context context) {
        super(context, R.style.Dialog);
        this.context = context;
        initView();
    }

    public CustomAlertDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
        initView();
    }

    private void initView() {
        view = LayoutInflater.from(context).inflate(R.layout.custom_alert_dialog, null);
        tvMessage = view.findViewById(R.id.alert_message);
        btnConfirm = view.findViewById(R.id.alert_confirm);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dialog calls onCreate on the first show, so the content view is attached once and reused
        // by later opens.
        setContentView(view);
    }

    public void openAlertDialog(String message) {
        // The message is rendered as HTML, so "<b>Hi</b>" shows bold text.
        tvMessage.setText(Html.fromHtml(message));
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAlertDialog();
            }
        });
        show();
    }

    public void openAlertDialog(String message, View.OnClickListener clickConfirm) {
        tvMessage.setText(Html.fromHtml(message));
        // The caller's listener replaces the default one and must close the dialog itself, as the
        // bridge code does before running its callback.
        btnConfirm.setOnClickListener(clickConfirm);
        show();
    }

    public void openAlertDialog(int messageId) {
        tvMessage.setText(messageId);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAlertDialog();
            }
        });
        show();
    }

    public void closeAlertDialog() {
        // cancel dismisses the dialog and also triggers any cancel listener registered on it.
        cancel();
    }
}
