/*
 * Shows the cached balance at once, then fetches the current one on a worker thread, caches it and
 * shows it. Recharge and withdraw are opened for a result with request codes 100 and 200. An OK
 * result from either refetches the balance and marks this page's own result OK. Fetch failures are
 * silent and leave the shown balance as it was.
 */
package com.ixnodex.platform.shalou;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixnodex.platform.shalou.sl.Caller;
import com.ixnodex.platform.shalou.sl.Status;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The wallet's change page: the balance (the cached "money", then the server's) with recharge and
 * withdraw. When either returns RESULT_OK the balance is refreshed and this page returns RESULT_OK
 * too, so the wallet refreshes in turn.
 */
public class MoneyActivity extends FinanceActivity {

    private Button btnBack, btnRecharge, btnWithdraw;
    private TextView txtMoney;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_money);

        btnBack = findViewById(R.id.btnBack);
        txtMoney = findViewById(R.id.txtMoney);
        btnRecharge = findViewById(R.id.btnRecharge);
        btnWithdraw = findViewById(R.id.btnWithdraw);

        // Shows 0.00 until a balance has been cached.
        txtMoney.setText("￥" + sharedPreferences.getString("money", "0.00"));

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnRecharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 100 marks recharge and 200 marks withdraw; onActivityResult depends
                // on these numbers.
                startActivityForResult(new Intent(MoneyActivity.this, RechargeActivity.class), 100);
            }
        });

        btnWithdraw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(MoneyActivity.this, WithdrawActivity.class), 200);
            }
        });

        setMoney();
    }

    /**
     * Without a network nothing happens and no dialog is shown, so the cached figure stays.
     */
    private void setMoney() {
        if (myDevice.isNetworkConnected()) {
            new Thread() {
                @Override
                public void run() {
                    String response = caller.get(getString(R.string.app_host_aip_url).concat(getString(R.string.app_accounts_url)));
                    if (response != null && !response.isEmpty()) {
                        try {
                            JSONObject responseObject = new JSONObject(response);
                            if (Status.isOK(responseObject.getString(Caller.RESPONSE_KEY_STATUS))) {
                                final String money = new JSONObject(responseObject.getString(Caller.RESPONSE_KEY_DATA)).getString("amount");
                                // The cache is committed before the text is updated, so the next
                                // opening of this page starts from the latest balance.
                                sharedPreferences.putString("money", money);
                                sharedPreferences.commit();
                                // Views may only be changed on the UI thread, so the text update
                                // is posted there.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        txtMoney.setText("￥" + money);
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }.start();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the two request codes used above are handled; a canceled recharge or withdraw
        // changes nothing.
        if (resultCode == RESULT_OK && (requestCode == 100 || requestCode == 200)) {
            setMoney();
            // The result is only recorded here and is delivered when this page finishes, for
            // example through the back button.
            setResult(RESULT_OK, getIntent());
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
}
