/*
 * Edit form for an Alipay account and real name, prefilled from the intent extras sent by the
 * caller. Text watchers on both fields show each clear button only while its field has text, and
 * enable Save only while both fields have text. Save posts both values, URL-encoded, on a
 * background thread. When the reply has status "0", the account is written to shared preferences
 * and both values go back to the caller with RESULT_OK; otherwise a message dialog is shown. The
 * launching intent is reused as the result intent.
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
import android.widget.EditText;

import com.ixnodex.platform.shalou.common.MyDevice;
import com.ixnodex.platform.shalou.common.MyHttpURLConnection;
import com.ixnodex.platform.shalou.common.MySecurity;
import com.ixnodex.platform.shalou.common.MySharedPreferences;
import com.ixnodex.platform.shalou.custom.CustomMessageDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AlipayActivity extends AppCompatActivity {

    private Context context;
    private MyDevice myDevice;
    private MyHttpURLConnection myHttpURLConnection;
    private MySharedPreferences mySharedPreferences;
    private CustomMessageDialog customMessageDialog;
    private Button btnBack;
    private EditText txtAlipay;
    private Button btnClearAlipay;
    private EditText txtRealname;
    private Button btnClearRealname;
    private Button btnSave;
    private String Alipay_Account;
    private String Alipay_Realname;
    /**
     * Kept from onCreate so the same object can carry the saved values back through setResult.
     */
    Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alipay);

        context = this;
        intent = getIntent();
        // Either extra is null when the caller did not set it, which the prefill checks below
        // allow for.
        Alipay_Account = intent.getStringExtra("alipay_account");
        Alipay_Realname = intent.getStringExtra("alipay_realname");

        // Initial
        myDevice = new MyDevice(context);
        myHttpURLConnection = new MyHttpURLConnection(context);
        mySharedPreferences = new MySharedPreferences(context);
        customMessageDialog = new CustomMessageDialog(context);

        // Elements
        btnBack = findViewById(R.id.btnBack);
        txtAlipay = findViewById(R.id.txtAlipay);
        btnClearAlipay = findViewById(R.id.btnClearAlipay);
        txtRealname = findViewById(R.id.txtRealname);
        btnClearRealname = findViewById(R.id.btnClearRealname);
        btnSave = findViewById(R.id.btnSave);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing here sets no result, so the caller receives RESULT_CANCELED.
                finish();
            }
        });

        // Only a non-empty account is prefilled, and focus moves to the account field. The watcher
        // is added after this call, so it does not run for the prefill.
        if (Alipay_Account != null && !Alipay_Account.isEmpty()) {

            txtAlipay.setText(Alipay_Account);
            txtAlipay.requestFocus();
        }

        // Set account TextChangedListener
        txtAlipay.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {


                // Save is enabled here only if the real-name field also has text. An empty account
                // always disables Save. For example, account "a" with an empty real name shows the
                // clear button but does not enable Save.
                if (txtAlipay.getText().toString().length() > 0) {

                    btnClearAlipay.setVisibility(View.VISIBLE);

                    if (txtRealname.getText().toString().length() > 0) {

                        btnSave.setEnabled(true);
                    }
                }
                else {

                    btnSave.setEnabled(false);
                    btnClearAlipay.setVisibility(View.GONE);
                }
            }
        });

        // Set btnClearAlipay Click
        btnClearAlipay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clearing the text also fires afterTextChanged, which hides the clear button and
                // disables Save. The explicit disable does the same thing again.
                txtAlipay.setText("");
                btnSave.setEnabled(false);
            }
        });

        if (Alipay_Realname != null && !Alipay_Realname.isEmpty()) {

            txtRealname.setText(Alipay_Realname);
        }

        // Set realname TextChangedListener
        txtRealname.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Mirrors the account watcher: Save is enabled only when the account field also
                // has text.
                if (txtRealname.getText().toString().length() > 0) {

                    btnClearRealname.setVisibility(View.VISIBLE);

                    if (txtAlipay.getText().toString().length() > 0) {

                        btnSave.setEnabled(true);
                    }
                }
                else {

                    btnSave.setEnabled(false);
                    btnClearRealname.setVisibility(View.GONE);
                }
            }
        });

        // Set btnClearRealname Click
        btnClearRealname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Like the account clear button, this also triggers the watcher, which hides this
                // button.
                txtRealname.setText("");
                btnSave.setEnabled(false);
            }
        });

        // The starting state of Save comes from the intent values, because neither watcher ran for
        // the prefilled text.
        if (Alipay_Account != null && !Alipay_Account.isEmpty() &&
            Alipay_Realname != null && !Alipay_Realname.isEmpty()) {

            btnSave.setEnabled(true);
        }
        else {

            btnSave.setEnabled(false);
        }

        // Set btnSave Click
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The current field text replaces the values that arrived in the intent. These
                // fields are what the result intent later carries.
                Alipay_Account = txtAlipay.getText().toString();
                Alipay_Realname = txtRealname.getText().toString();

                // If either field is empty the click does nothing, though Save is normally
                // disabled in that case anyway.
                if (!Alipay_Account.isEmpty() && !Alipay_Realname.isEmpty()) {

                    // Check network connection
                    if (myDevice.isNetworkConnected()) {

                        // The post runs off the UI thread. Every dialog, setResult and finish call
                        // is posted back through runOnUiThread.
                        new Thread() {

                            @Override
                            public void run() {

                                // Both values are URL-encoded with MySecurity before being passed
                                // to postServerReturnString.
                                Map<String, Object> params = new HashMap<>();

                                // alipay_account
                                params.put("alipay_account", MySecurity.URLEncode(Alipay_Account));

                                // alipay_realname
                                params.put("alipay_realname", MySecurity.URLEncode(Alipay_Realname));

                                String AddAlipayReturn = myHttpURLConnection.postServerReturnString(
                                    getString(R.string.app_host_aip_url).concat(getString(R.string.app_alipay_add_url)),
                                    params
                                );

                                // A null or empty response, or one that can't be read, shows the
                                // failure message.
                                if (AddAlipayReturn != null && !AddAlipayReturn.isEmpty()) {

                                    // A reply without "status" makes getString throw
                                    // JSONException, which leads to the same dialog as a non-zero
                                    // status.
                                    try {

                                        // addAlipayStatusJSONObject
                                        JSONObject addAlipayStatusJSONObject = new JSONObject(AddAlipayReturn);

                                        // Check status
                                        if (addAlipayStatusJSONObject.getString("status").equals("0")) {

                                            // Set sharedPreferences
                                            mySharedPreferences.putString("alipay", Alipay_Account);
                                            // Only the account is written to shared preferences,
                                            // under "alipay". The real name is not stored.
                                            mySharedPreferences.commit();

                                            // Sets the result and finishes on the UI thread.
                                            // AccountActivity reads these two extras when the
                                            // request code is 100.
                                            runOnUiThread(new Runnable() {

                                                @Override
                                                public void run() {

                                                    // Set intent extra as account
                                                    intent.putExtra("alipay_account", Alipay_Account);

                                                    // Set intent extra as realname
                                                    intent.putExtra("alipay_realname", Alipay_Realname);

                                                    // Set intent result as OK
                                                    setResult(RESULT_OK, intent);

                                                    // Finish AlipayActivity
                                                    finish();
                                                }
                                            });
                                        }
                                        else {

                                            // A non-zero status shows the same message as a null
                                            // reply and a parse error.
                                            runOnUiThread(new Runnable() {

                                                @Override
                                                public void run() {

                                                    // Show message
                                                    customMessageDialog.openMessageDialog("\u4fdd\u5b58\u5931\u8d25");
                                                }
                                            });
                                        }
                                    }
                                    catch(JSONException jsonex) {

                                        jsonex.printStackTrace();
                                        runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {

                                                // Show message
                                                customMessageDialog.openMessageDialog("\u4fdd\u5b58\u5931\u8d25");
                                            }
                                        });
                                    }
                                    catch(Exception ex) {

                                        // Exceptions other than JSONException are only logged, and
                                        // no dialog appears.
                                        ex.printStackTrace();
                                    }
                                }
                                else {

                                    runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {

                                            // Show message
                                            customMessageDialog.openMessageDialog("\u4fdd\u5b58\u5931\u8d25");
                                        }
                                    });
                                }
                            }
                        }.start();
                    }
                    else {

                        // Without a network connection no thread starts, and this dialog shows a
                        // different message from the post failures.
                        customMessageDialog.openMessageDialog("\u8bf7\u68c0\u67e5\u7f51\u7edc");
                    }
                }
            }
        });
    }
}
