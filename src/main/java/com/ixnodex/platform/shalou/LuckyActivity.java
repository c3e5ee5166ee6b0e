/*
 * Shows who offers the prize from the intent extras, then posts the article id on a worker thread
 * and writes the outcome into the prize text on the UI thread. Every result appears in that text
 * rather than in a dialog, including the no-network case.
 */
package com.ixnodex.platform.shalou;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixnodex.platform.shalou.custom.CustomRoundImageView;
import com.ixnodex.platform.shalou.custom.GetFigureAsyncTask;
import com.ixnodex.platform.shalou.sl.Caller;
import com.ixnodex.platform.shalou.sl.Status;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the lucky prize of the "article_id" extra, under the figure and nickname of the one who
 * offers it, and shows the prize or the server's message (e.g. when it was already received).
 */
public class LuckyActivity extends CommonActivity {

    private Button btnBack;
    private CustomRoundImageView imgFigure;
    private TextView txtNickname, txtPrize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lucky);

        Intent intent = getIntent();
        String nickname = intent.getStringExtra("nickname");
        String figure = intent.getStringExtra("figure");

        btnBack = findViewById(R.id.btnBack);
        imgFigure = findViewById(R.id.imgFigure);
        txtNickname = findViewById(R.id.txtNickname);
        txtPrize = findViewById(R.id.txtPrize);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        txtNickname.setText(nickname);
        if (figure != null && figure.startsWith("http://")) {
            new GetFigureAsyncTask(imgFigure).execute(figure);
        }

        // The request is sent once, when the screen opens.
        if (myDevice.isNetworkConnected()) {
            receive(intent.getStringExtra("article_id"));
        } else {
            txtPrize.setText("请检查网络");
        }
    }

    private void receive(final String articleId) {
        new Thread() {
            @Override
            public void run() {
                // Starts as a fixed failure text. It is replaced by the prize on an OK status or
                // by the server's message otherwise, and it stays as it is on an empty response or
                // a JSON error.
                String prize = "领取失败";
                try {
                    JSONObject params = new JSONObject();
                    params.put("article_id", articleId);
                    String response = caller.post(getString(R.string.app_host_aip_url).concat(getString(R.string.app_lucky_url)), params);
                    if (response != null && !response.isEmpty()) {
                        JSONObject responseObject = new JSONObject(response);
                        if (Status.isOK(responseObject.getString(Caller.RESPONSE_KEY_STATUS))) {
                            // The amount string is shown as the server sends it, after the fixed
                            // prefix and the ￥ sign; for example, an amount of 8.88 ends the text
                            // with ￥8.88.
                            prize = "恭喜获得 ￥" + new JSONObject(responseObject.getString(Caller.RESPONSE_KEY_DATA)).getString("amount");
                        } else {
                            prize = responseObject.optString(Caller.RESPONSE_KEY_MESSAGE, prize);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Copied into a final for the Runnable, since prize is reassigned.
                final String text = prize;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        txtPrize.setText(text);
                    }
                });
            }
        }.start();
    }
}
