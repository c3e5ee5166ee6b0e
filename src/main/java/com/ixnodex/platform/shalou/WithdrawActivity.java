/*
 * Takes a withdrawal amount and, after a chain of checks, posts it to the withdraw endpoint. A
 * text watcher caps the amount at two decimals and enables the next button only when both the
 * amount and the payment-method label hold text. Clicking next checks the stored user id, the
 * stored payout account, the amount, the connection and the label, then asks for confirmation
 * before AlipayWithdraw sends the request on a worker thread. Results come back as dialogs on the
 * UI thread, and on success the screen returns RESULT_OK with its launching intent.
 */
package com.ixnodex.platform.shalou;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixnodex.platform.shalou.common.MyDevice;
import com.ixnodex.platform.shalou.common.MyHttpURLConnection;
import com.ixnodex.platform.shalou.common.MySecurity;
import com.ixnodex.platform.shalou.common.MySharedPreferences;
import com.ixnodex.platform.shalou.custom.CustomConfirmDialog;
import com.ixnodex.platform.shalou.custom.CustomMessageDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WithdrawActivity extends AppCompatActivity {

    private Button btnBack, btnClearMoney, btnNext;
    private TextView txtMoney, txtPay;
    private Context context;
    /**
     * The launching intent, handed back unchanged as the result on success.
     */
    private Intent intent;
    private MySharedPreferences mySharedPreferences;
    private MyHttpURLConnection myHttpURLConnection;
    private MyDevice myDevice;
    private CustomMessageDialog customMessageDialog;
    private CustomConfirmDialog customConfirmDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw);

        context = this;
        intent = getIntent();

        myDevice = new MyDevice(context);
        myHttpURLConnection = new MyHttpURLConnection(context);
        mySharedPreferences = new MySharedPreferences(context);
        customMessageDialog = new CustomMessageDialog(context);
        customConfirmDialog = new CustomConfirmDialog(context);

        btnBack = findViewById(R.id.btnBack);
        txtPay = findViewById(R.id.txtPay);
        txtMoney = findViewById(R.id.txtMoney);
        btnClearMoney = findViewById(R.id.btnClearMoney);
        btnNext = findViewById(R.id.btnNext);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        txtMoney.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                String temp = s.toString();
                int dot = temp.indexOf(".");
                // Removes one digit past the second decimal place. For example, typing "12.345"
                // gives dot 2 and 6 - 2 - 1 = 3 > 2, so delete(5, 6) drops the "5" and leaves
                // "12.34". The delete runs this watcher again on the shorter text. A dot at index
                // 0 is not capped, because dot > 0 is required.
                if (dot > 0 && temp.length() - dot - 1 > 2) {
                    s.delete(dot + 3, dot + 4);
                }

                // Next is enabled only when the label also has text, and an empty amount always
                // disables it.
                if (txtMoney.getText().toString().length() > 0) {
                    btnClearMoney.setVisibility(View.VISIBLE);
                    if (txtPay.getText().toString().length() > 0) {
                        btnNext.setEnabled(true);
                    }
                } else {
                    btnNext.setEnabled(false);
                    btnClearMoney.setVisibility(View.GONE);
                }
            }
        });


        btnClearMoney.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txtMoney.setText("");
                // Set here directly as well, although the setText above also reaches the watcher's
                // empty branch.
                btnNext.setEnabled(false);
            }
        });

        // Starts disabled until the watcher sees an amount.
        btnNext.setEnabled(false);

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both values are read at click time, so changes made on other screens take effect
                // without reopening this one.
                String user_id = mySharedPreferences.getString("user_id", "");
                String alipay = mySharedPreferences.getString("alipay", "");

                final String amount = txtMoney.getText().toString().trim();

                // The checks run in a fixed order and the first one that fails decides the
                // outcome. A missing user id shows a sign-in message, and a missing payout account
                // opens AlipayActivity. An amount that is too small, or no connection, shows a
                // message.
                if (!user_id.isEmpty()) {

                    if (!alipay.isEmpty()) {

                        // The amount must be strictly greater than 1, so exactly 1 is refused,
                        // which matches the message shown. The leading "0" reads a lone "." as 0.
                        if ((Float.valueOf("0" + amount) > 1)) {
                            if (myDevice.isNetworkConnected()) {

                                // Only this exact label text, after trimming, leads to the confirm
                                // dialog; any other label passes every check yet starts nothing.
                                if (txtPay.getText().toString().trim().equals("支付宝")) {

                                    // The confirm button closes the dialog before starting the
                                    // request, while cancel only closes it.
                                    customConfirmDialog.openConfirmDialog("支付宝收费标准：服务费率0.5%，服务费上限25.00元/笔，服务费下限 1.00元/笔，确定要提现吗？", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            customConfirmDialog.closeConfirmDialog();
                                            AlipayWithdraw(amount);
                                        }
                                    }, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            customConfirmDialog.closeConfirmDialog();
                                        }
                                    });
                                }


                            } else {
                                customMessageDialog.openMessageDialog("请检查网路");
                            }

                        } else {
                            customMessageDialog.openMessageDialog("最低提现额须大于1元");
                        }

                    } else {
                        Intent intent = new Intent(WithdrawActivity.this, AlipayActivity.class);
                        startActivity(intent);
                    }

                } else {
                    customMessageDialog.openMessageDialog("身份失败，请重新登陆");
                }
            }
        });
    }


    /**
     * Sends the withdraw request off the UI thread and reports each outcome through runOnUiThread,
     * since dialogs and finish must run there.
     */
    private void AlipayWithdraw(final String amount) {

        new Thread() {
            @Override
            public void run() {

                Map<String, Object> map = new HashMap<String, Object>();
                // The amount is URL-encoded before it goes into the form map under "amount".
                map.put("amount", MySecurity.URLEncode(amount));

                String UrlString = getString(R.string.app_host_aip_url).concat(getString(R.string.app_withdraw_url));

                String dataString = myHttpURLConnection.postServerReturnString(UrlString, map);
                if (dataString != null && !dataString.isEmpty()) {


                    try {

                        JSONObject jsonObject = new JSONObject(dataString);
                        String status = jsonObject.getString("status");
                        // Only status "0" counts as success; any other status shows the failure
                        // message.
                        if (status.equals("0")) {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    customMessageDialog.openMessageDialog("提现成功");
                                    // The result is set before finish so that a caller waiting on
                                    // RESULT_OK receives it.
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }
                            });

                        } else {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    customMessageDialog.openMessageDialog("提现失败");
                                }
                            });
                        }

                    } catch (JSONException e) {
                        // A reply that can't be read fails like an empty one.
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                customMessageDialog.openMessageDialog("提现失败");
                            }
                        });
                    } catch (Exception e) {
                        // Other exceptions are only logged and show no dialog.
                        e.printStackTrace();
                    }

                } else {

                    // A null or empty reply is handled as a failed withdrawal.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            customMessageDialog.openMessageDialog("提现失败");
                        }
                    });
                }

            }
        }.start();


    }

}
