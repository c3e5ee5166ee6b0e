/*
 * Shows the wallet balance and links to the record, change, account and recharge screens. The
 * balance shown first comes from the "money" preference, defaulting to "0.00", so the screen has a
 * value before any network reply. setMyAccount then fetches the current amount on a worker thread,
 * stores it back into that preference and redraws the text on the UI thread. The change and
 * recharge screens are both started with request code 100, and a RESULT_OK from either repeats
 * that fetch.
 */
package com.ixnodex.platform.shalou;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnodex.platform.shalou.common.MyDevice;
import com.ixnodex.platform.shalou.common.MyHttpURLConnection;
import com.ixnodex.platform.shalou.common.MySharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class WalletActivity extends AppCompatActivity {

    private Button btnBack;
    private LinearLayout lyt_wallet_change, lyt_wallet_account, lyt_recharge;
    private TextView txtRecord, txtMoney;
    private Context context;
    /**
     * Balance as text; it is written by the fetch thread and read by the UI runnable that the
     * thread posts.
     */
    private String Money;
    private MySharedPreferences mySharedPreferences;
    private MyHttpURLConnection myHttpURLConnection;
    private MyDevice myDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet);

        context = this;
        myDevice = new MyDevice(context);
        myHttpURLConnection = new MyHttpURLConnection(context);
        mySharedPreferences = new MySharedPreferences(context);
        Money = mySharedPreferences.getString("money", "0.00");

        btnBack = findViewById(R.id.btnBack);
        txtRecord = findViewById(R.id.txtRecord);
        txtMoney = findViewById(R.id.txtMoney);
        lyt_wallet_change = findViewById(R.id.lyt_wallet_change);
        lyt_wallet_account = findViewById(R.id.lyt_wallet_account);
        lyt_recharge = findViewById(R.id.lyt_recharge);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        txtRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(WalletActivity.this, FlowActivity.class);
                startActivity(intent);
            }
        });

        // Shows the cached value at once; setMyAccount at the end of onCreate may replace it.
        txtMoney.setText(formatMoney(Money));

        lyt_wallet_change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(WalletActivity.this, MoneyActivity.class);
                // Code 100 is shared with the recharge screen, and onActivityResult refreshes for
                // either one without telling them apart.
                startActivityForResult(intent, 100);
            }
        });

        lyt_wallet_account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(WalletActivity.this, AccountActivity.class);
                startActivity(intent);
            }
        });

        lyt_recharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(WalletActivity.this, RechargeActivity.class);
                startActivityForResult(intent, 100);
            }
        });

        setMyAccount();
    }

    /**
     * Prefixes the currency sign to the text as given, so "12.50" becomes "￥12.50"; no parsing or
     * rounding takes place.
     */
    private String formatMoney(String money) {
        return "￥" + money;
    }

    private void setMyAccount() {

        // With no connection nothing is fetched and the cached balance stays on screen.
        if(myDevice.isNetworkConnected()) {
            new Thread() {
                @Override
                public void run() {

                    // The full URL is the host string resource followed by the accounts path
                    // resource.
                    String UrlString = getString(R.string.app_host_aip_url).concat(getString(R.string.app_accounts_url));

                    // Runs on this worker thread rather than the UI thread; a null or empty reply
                    // leaves the balance and preference unchanged.
                    String dataString = myHttpURLConnection.getServerReturnString(UrlString, null);
                    if (dataString != null && !dataString.isEmpty()) {

                        try {

                            JSONObject jsonObject = new JSONObject(dataString);

                            String status = jsonObject.getString("status");
                            // Only status "0" with a "data" member updates the balance; any other
                            // status changes nothing.
                            if (status.equals("0")) {
                                if (jsonObject.has("data")) {
                                    // The "data" value is read as a string and parsed again, and
                                    // "amount" is taken as text, so the server's own formatting is
                                    // what gets shown.
                                    JSONObject dataObject = new JSONObject(jsonObject.getString("data"));
                                    Money = dataObject.getString("amount");

                                    // Stored before the redraw, so the next visit opens with this
                                    // value even if a later fetch fails.
                                    mySharedPreferences.putString("money", Money);
                                    mySharedPreferences.commit();

                                    // Views may only be changed on the UI thread, so the redraw is
                                    // posted there.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            txtMoney.setText(formatMoney(Money));
                                        }
                                    });

                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }.start();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only request 100 with RESULT_OK triggers a refresh; a cancelled change or recharge keeps
        // the current value.
        if (resultCode == RESULT_OK && requestCode == 100) {
            setMyAccount();
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

}
