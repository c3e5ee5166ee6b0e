/*
 * Checks the typed phone and password, then posts them on a worker thread, with the password sent
 * as an MD5 hex digest. Back on the UI thread it either closes with RESULT_OK or shows why login
 * failed. The failure text starts as a fixed message and is replaced by the server's message when
 * the status is not OK; a null message marks success. The last successful passport is put back
 * into the field when the screen opens.
 */
package com.ixnodex.platform.shalou;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixnodex.platform.shalou.common.MySecurity;
import com.ixnodex.platform.shalou.sl.Caller;
import com.ixnodex.platform.shalou.sl.Status;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs in with passport (phone) and password. On success the session key is saved through
 * Session, "user_id" and "passport" are stored (the password is not), and the screen returns
 * RESULT_OK.
 */
public class LoginActivity extends CommonActivity {

    private Button btnBack, btnLogin;
    private EditText txtPassport, txtPassword;
    private TextView txtRegister;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        btnBack = findViewById(R.id.btnBack);
        txtPassport = findViewById(R.id.txtPassport);
        txtPassword = findViewById(R.id.txtPassword);
        btnLogin = findViewById(R.id.btnLogin);
        txtRegister = findViewById(R.id.txtRegister);

        // Empty on first use; afterwards it holds the trimmed passport saved by the last
        // successful login.
        txtPassport.setText(sharedPreferences.getString("passport", ""));

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        txtRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Registration opens on top; this screen stays open and does not read a result
                // from it.
                startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String passport = txtPassport.getText().toString().trim();
                String password = txtPassword.getText().toString().trim();
                // The checks run in this order, so with both fields empty only the phone prompt
                // shows; the network check comes last, and no request is sent without a network.
                if (passport.isEmpty()) {
                    customMessageDialog.openMessageDialog("请输入手机号");
                } else if (password.isEmpty()) {
                    customMessageDialog.openMessageDialog("请输入密码");
                } else if (!myDevice.isNetworkConnected()) {
                    customMessageDialog.openMessageDialog("请检查网络");
                } else {
                    login(passport, password);
                }
            }
        });
    }

    private void login(final String passport, final String password) {
        // The progress dialog opens before the thread starts and is closed after the try on every
        // path, success or not.
        openProgressDialog(R.string.login_progress);
        new Thread() {
            @Override
            public void run() {
                String message = "登录失败";
                try {
                    JSONObject params = new JSONObject();
                    params.put("passport", MySecurity.URLEncode(passport));
                    // The password is hashed before sending; lower-case hex has no characters that
                    // URLEncode changes, so encoding leaves the digest as it is.
                    params.put("password", MySecurity.URLEncode(MySecurity.MD5Encrypt(password)));
                    String response = caller.post(getString(R.string.app_host_aip_url).concat(getString(R.string.app_login_url)), params);
                    if (response != null && !response.isEmpty()) {
                        JSONObject responseObject = new JSONObject(response);
                        if (Status.isOK(responseObject.getString(Caller.RESPONSE_KEY_STATUS))) {
                            JSONObject data = new JSONObject(responseObject.getString(Caller.RESPONSE_KEY_DATA));
                            session.setSessionKey(data.getString("session_key"));
                            // The session key is saved before the passport and user id are
                            // committed, and both writes finish before the UI learns of success.
                            session.save();
                            sharedPreferences.putString("user_id", data.getString("user_id"));
                            sharedPreferences.putString("passport", passport);
                            sharedPreferences.commit();
                            message = null;
                        } else {
                            // Keeps the default failure text when the response has no message.
                            message = responseObject.optString(Caller.RESPONSE_KEY_MESSAGE, message);
                        }
                    }
                } catch (JSONException e) {
                    // A malformed response or a missing key ends here with the default failure
                    // text still set.
                    e.printStackTrace();
                }
                closeProgressDialog();
                final String failure = message;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (failure == null) {
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            customMessageDialog.openMessageDialog(failure);
                        }
                    }
                });
            }
        }.start();
    }
}
