/*
 * Shows the user's Alipay account and real name, loaded from the server, and lets the user open
 * AlipayActivity to change them. setMyAccount sends a request on a background thread and, when the
 * reply has status "0" and a "data" object, stores both values in the activity's fields and fills
 * the views on the UI thread. Both clickable layouts start AlipayActivity with request code 100,
 * passing the current values. onActivityResult copies the returned values into the same fields and
 * shows or hides the account layout. The two string fields are shared by the loading thread, the
 * click handlers and the result handler.
 */
package com.ixnodex.platform.shalou;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnodex.platform.shalou.common.MyDevice;
import com.ixnodex.platform.shalou.common.MyHttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountActivity extends AppCompatActivity {

    private Context context;
    private MyDevice myDevice;
    private MyHttpURLConnection myHttpURLConnection;
    private Button btnBack;
    private TextView txtRealName;
    private TextView txtAlipay;
    private RelativeLayout lytAccount;
    private LinearLayout lytAlipay;
    /**
     * Null until the server load or a result from AlipayActivity sets it, which is why the click
     * handlers pass "" in its place.
     */
    private String Alipay_Account;
    private String Alipay_Realname;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        context = this;
        myDevice = new MyDevice(context);
        myHttpURLConnection = new MyHttpURLConnection(context);

        // Elements
        btnBack = findViewById(R.id.btnBack);
        txtRealName = findViewById(R.id.txtRealName);
        txtAlipay = findViewById(R.id.txtAlipay);
        lytAccount = findViewById(R.id.lytAccount);
        lytAlipay = findViewById(R.id.lytAlipay);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Hide lytAccount until the account is loaded
        lytAccount.setVisibility(View.GONE);

        // lytAccount Click
        lytAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(AccountActivity.this, AlipayActivity.class);
                intent.putExtra("alipay_account", (Alipay_Account != null ? Alipay_Account : ""));
                intent.putExtra("alipay_realname", (Alipay_Realname != null ? Alipay_Realname: ""));
                // Request code 100 is the only one onActivityResult acts on, and lytAlipay uses
                // the same code, so both entry points update the screen the same way.
                startActivityForResult(intent, 100);
            }
        });

        // lytAlipay Click
        lytAlipay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(AccountActivity.this, AlipayActivity.class);
                intent.putExtra("alipay_account", (Alipay_Account != null ? Alipay_Account : ""));
                intent.putExtra("alipay_realname", (Alipay_Realname != null ? Alipay_Realname : ""));
                startActivityForResult(intent, 100);
            }
        });

        // Set My Account
        setMyAccount();
    }

    /**
     * Set My Account
     */
    private void setMyAccount() {

        // Check network connection
        if (myDevice.isNetworkConnected()) {

            // Without a network connection nothing is requested and lytAccount stays hidden. The
            // request runs off the UI thread, so the views are updated only through runOnUiThread.
            new Thread() {

                @Override
                public void run() {

                    // String AccountReturn
                    String AccountReturn = myHttpURLConnection.getServerReturnString(
                        getString(R.string.app_host_aip_url).concat(getString(R.string.app_alipay_get_url)),
                        null
                    );

                    // A null or empty reply leaves the screen unchanged. getString throws
                    // JSONException when "status" or either data key is missing, so such replies
                    // are only logged. "data" is read as a string and parsed again, because
                    // getString on a nested object returns its JSON text.
                    if (AccountReturn != null && !AccountReturn.isEmpty()) {

                        try {

                            // JSONObject
                            JSONObject AccountStatusJSONObject = new JSONObject(AccountReturn);

                            // Check status
                            if (AccountStatusJSONObject.getString("status").equals("0") && AccountStatusJSONObject.has("data")) {

                                // dataJSONObject
                                JSONObject dataJSONObject = new JSONObject(AccountStatusJSONObject.getString("data"));

                                // alipay_account
                                Alipay_Account = dataJSONObject.getString("alipay_account");

                                // alipay_realname
                                Alipay_Realname = dataJSONObject.getString("alipay_realname");

                                // Posted after both fields are set, so the runnable reads the
                                // values that were just loaded.
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {

                                        // Set txtRealName.setText
                                        txtRealName.setText(Alipay_Realname);

                                        // Set txtAlipay.setText
                                        txtAlipay.setText(Alipay_Account);

                                        // Set lytAccount as visible
                                        lytAccount.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        }
                        catch(JSONException jsonex) {

                            jsonex.printStackTrace();
                        }
                        catch(Exception ex) {

                            ex.printStackTrace();
                        }
                    }
                }
            }.start();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Leaving AlipayActivity with its back button sets no result, so the code is
        // RESULT_CANCELED and the fields and views keep their values.
        if (resultCode == RESULT_OK && requestCode == 100) {

            Alipay_Account = data.getStringExtra("alipay_account");
            Alipay_Realname = data.getStringExtra("alipay_realname");

            // The layout is shown only when both returned values are non-empty. Otherwise it is
            // hidden, although the fields still keep whatever came back, including null.
            if (Alipay_Account != null && !Alipay_Account.isEmpty() &&
                Alipay_Realname != null && !Alipay_Realname.isEmpty()) {

                // Set txtAlipay.setText
                txtAlipay.setText(Alipay_Account);

                // Set txtRealName.setText
                txtRealName.setText(Alipay_Realname);

                // Set lytAccount as visible
                lytAccount.setVisibility(View.VISIBLE);
            }
            else {

                // Set lytAccount as gone
                lytAccount.setVisibility(View.GONE);
            }
        }

        // Super onActivityResult
        super.onActivityResult(requestCode, resultCode, data);
    }
}
