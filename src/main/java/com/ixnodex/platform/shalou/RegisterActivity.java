/*
 * Drives a sign-up screen where the user enters a phone number, requests an SMS code, then types
 * the code, a password and an optional referral code before submitting. Text watchers on the three
 * required fields enable the register button only once all three hold text, and each clear button
 * shows only while its field is non-empty. Both network actions run on a background thread because
 * the HTTP call blocks, and every dialog or view change is posted back with runOnUiThread. A
 * successful send starts a 90-second countdown kept in a field so onDestroy can cancel it. A
 * successful registration stores the phone number in shared preferences and closes the screen.
 */
package com.ixnodex.platform.shalou;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnodex.platform.shalou.common.MyDevice;
import com.ixnodex.platform.shalou.common.MyHttpURLConnection;
import com.ixnodex.platform.shalou.common.MySecurity;
import com.ixnodex.platform.shalou.common.MySharedPreferences;
import com.ixnodex.platform.shalou.custom.CustomMessageDialog;
import com.ixnodex.platform.shalou.custom.CustomProgressDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state lives in this activity's fields; the listeners set up in onCreate read and write them
 * on both the UI thread and worker threads.
 */
public class RegisterActivity extends AppCompatActivity {

    /**
     * Both dialogs are shared by the send and register flows: the progress dialog opens before a
     * request and closes as soon as the response returns, before the message dialog reports the
     * outcome.
     */
    private CustomProgressDialog customProgressDialog;
    private CustomMessageDialog customMessageDialog;

    private Button btnBack;
    private LinearLayout lytZone;
    private TextView txtZone;
    private TextView txtTimer;
    private EditText txtPhone;
    private Button btnClearPhone;
    private EditText txtValidCode;
    private Button btnSend;
    private EditText txtPassword;
    private CheckBox chkBoxEye;
    private EditText txtRecCode;
    private Button btnClearRecCode;
    private Button btnRegister;

    private MyDevice myDevice;
    private MyHttpURLConnection myHttpURLConnection;
    private MySharedPreferences mySharedPreferences;

    /**
     * Overwritten from the text boxes on each button click and then read by the worker thread
     * started in that click.
     */
    private String code = "";
    private String phone = "";
    private String password = "";
    private String recCode = "";
    /**
     * Sent unchanged with every SMS request, each URL-encoded like the phone number.
     */
    private String sign = "11";
    private String type = "sms";
    /**
     * Stays null until the first successful send; each later successful send replaces it. The send
     * button is hidden while a countdown runs, so the button cannot start a second timer during
     * one.
     */
    private CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // The helpers are created before any listener is attached, because the listeners use them
        // on the first click.
        myDevice = new MyDevice(this);
        customProgressDialog = new CustomProgressDialog(this);
        customMessageDialog = new CustomMessageDialog(this);
        mySharedPreferences = new MySharedPreferences(this);
        myHttpURLConnection = new MyHttpURLConnection(this);

        btnBack = findViewById(R.id.btnBack);
        lytZone = findViewById(R.id.lytZone);
        txtZone = findViewById(R.id.txtZone);
        txtPhone = findViewById(R.id.txtPhone);
        btnClearPhone = findViewById(R.id.btnClearPhone);
        txtValidCode = findViewById(R.id.txtValidCode);
        btnSend = findViewById(R.id.btnSend);
        txtTimer = findViewById(R.id.txtTimer);
        txtPassword = findViewById(R.id.txtPassword);
        chkBoxEye = findViewById(R.id.chkBoxEye);
        txtRecCode = findViewById(R.id.txtRecCode);
        btnClearRecCode = findViewById(R.id.btnClearRecCode);
        btnRegister = findViewById(R.id.btnRegister);

        // Closes the screen without setting a result.
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        /**
         * 手机号码，可以清空
         */
        txtPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A non-empty phone shows the clear button and enables register only if the code
                // and password also have text, so typing the phone last after the other two
                // enables it. An empty phone hides the clear button and disables register.
                if (txtPhone.getText().toString().length() > 0) {
                    btnClearPhone.setVisibility(View.VISIBLE);
                    if (txtValidCode.getText().toString().length() > 0 && txtPassword.getText().toString().length() > 0) {
                        btnRegister.setEnabled(true);
                    }
                } else {
                    btnRegister.setEnabled(false);
                    btnClearPhone.setVisibility(View.GONE);
                }
            }
        });

        // Setting empty text also fires the phone watcher, which disables register too; the
        // explicit call repeats that here.
        btnClearPhone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                txtPhone.setText("");
                btnRegister.setEnabled(false);
            }
        });

        /**
         * 短信验证，不能清空，可以退格删除
         */
        txtValidCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Uses the same enabling rule as the phone watcher, but this field has no clear
                // button.
                if (txtValidCode.getText().toString().length() > 0) {
                    if (txtPhone.getText().toString().length() > 0 && txtPassword.getText().toString().length() > 0) {
                        btnRegister.setEnabled(true);
                    }
                } else {
                    btnRegister.setEnabled(false);
                }
            }
        });

        /**
         * 密码，不能清空，可以退格删除
         */
        txtPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Uses the same enabling rule as the other two required fields; an empty password
                // always disables register.
                if (txtPassword.getText().toString().length() > 0) {
                    if (txtPhone.getText().toString().length() > 0 && txtValidCode.getText().toString().length() > 0) {
                        btnRegister.setEnabled(true);
                    }
                } else {
                    btnRegister.setEnabled(false);
                }
            }
        });

        /**
         * 显示隐藏密码
         */
        chkBoxEye.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked shows the password as plain text; unchecked masks it again.
                if (buttonView.isChecked()) {
                    txtPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    txtPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // The selection is moved to the end of the text so the cursor stays after the last
                // character when the display mode changes.
                Editable text = txtPassword.getText();
                Selection.setSelection(text, text.length());
            }

        });

        /**
         * 推荐人，可以清空
         */
        txtRecCode.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only toggles the clear button; the referral code is optional, so it never
                // affects whether register is enabled.
                if (txtRecCode.getText().toString().length() > 0) {
                    btnClearRecCode.setVisibility(View.VISIBLE);
                } else {
                    btnClearRecCode.setVisibility(View.GONE);
                }
            }

        });

        btnClearRecCode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                txtRecCode.setText("");
            }
        });

        // The send button starts visible, is hidden while a countdown runs, and is shown again
        // when the countdown finishes.
        btnSend.setVisibility(View.VISIBLE);
        btnSend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The number is trimmed, so input made only of spaces counts as empty and shows
                // the prompt to enter a phone number.
                phone = txtPhone.getText().toString().trim();
                if (!phone.isEmpty()) {
                    // The network check runs on the UI thread before any thread starts. When
                    // offline, only a message is shown and no request is made.
                    if (myDevice.isNetworkConnected()) {
                        // postServerReturnString blocks until the server answers, so it runs here,
                        // and each UI change inside is wrapped in runOnUiThread.
                        new Thread() {
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        customProgressDialog.openProgressDialog("发送中");
                                    }
                                });
                                // Each value is URL-encoded on its own before being handed to the
                                // connection helper.
                                Map<String, Object> param = new HashMap<>();
                                param.put("phone", MySecurity.URLEncode(phone));
                                param.put("sign", MySecurity.URLEncode(sign));
                                param.put("type", MySecurity.URLEncode(type));
                                // The endpoint is built by concatenating the host string resource
                                // with the SMS path resource.
                                String response = myHttpURLConnection.postServerReturnString(getString(R.string.app_host_aip_url) + getString(R.string.app_send_sms_url), param);
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        customProgressDialog.closeProgressDialog();
                                    }
                                });
                                // A null or empty response is treated like a rejected send and
                                // shows the failure message.
                                if (response != null && !response.isEmpty()) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(response);
                                        // Only the status string "0" counts as success. Any other
                                        // value shows the failure message, and a missing key
                                        // throws JSONException, which shows the same message.
                                        String status = jsonObject.getString("status");
                                        if (status.equals("0")) {
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    btnSend.setVisibility(View.GONE);
                                                    // The total is 90 × 1000 = 90000 ms with a tick
                                                    // every 1000 ms. Each tick shows whole seconds left,
                                                    // so 45300 ms remaining displays 45.
                                                    countDownTimer = new CountDownTimer(90 * 1000, 1000) {
                                                        public void onTick(long millisUntilFinished) {
                                                            txtTimer.setText(String.valueOf(millisUntilFinished / 1000));
                                                        }
                                                        // Clearing the code forces the user to request a new
                                                        // one, and the code watcher then disables register;
                                                        // showing the send button again allows that new
                                                        // request.
                                                        public void onFinish() {
                                                            txtTimer.setText("");
                                                            txtValidCode.setText("");
                                                            btnSend.setVisibility(View.VISIBLE);
                                                        }
                                                    }.start();
                                                }
                                            });
                                        } else {
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    customMessageDialog.openMessageDialog("短信发送失败");
                                                }
                                            });
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                customMessageDialog.openMessageDialog("短信发送失败");
                                            }
                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            customMessageDialog.openMessageDialog("短信发送失败");
                                        }
                                    });
                                }
                            }
                        }.start();
                    } else {
                        // Runs on the UI thread, so the dialog opens directly without
                        // runOnUiThread.
                        customMessageDialog.openMessageDialog("请检查网络");
                    }
                } else {
                    customMessageDialog.openMessageDialog("请输入手机号");
                }
            }
        });

        /**
         * 注册
         */
        btnRegister.setEnabled(false);
        btnRegister.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // All four values are read at click time and trimmed, so leading or trailing
                // spaces are not sent or counted.
                phone = txtPhone.getText().toString().trim();
                password = txtPassword.getText().toString().trim();
                recCode = txtRecCode.getText().toString().trim();
                code = txtValidCode.getText().toString().trim();                        //短信中由服务器生成的验证码，由服务器核对
                // Checks run in this order: the code must be non-empty, then the trimmed password
                // must be longer than 5 characters (a 5-character "abc12" is rejected, a
                // 6-character one passes), then the network must be connected. Each failed check
                // shows its own message.
                if (!code.isEmpty()) {
                    if (password.length() > 5) {
                        if (myDevice.isNetworkConnected()) {
                            new Thread() {
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            customProgressDialog.openProgressDialog("提交中");
                                        }
                                    });
                                    Map<String, Object> param = new HashMap<>();
                                    param.put("phone", MySecurity.URLEncode(phone));
                                    // The password is passed through MySecurity.MD5Encrypt and
                                    // then URL-encoded, so only the transformed value goes into
                                    // the parameters. The referral code is sent even when it is
                                    // empty.
                                    param.put("password", MySecurity.URLEncode(MySecurity.MD5Encrypt(password)));
                                    param.put("code", MySecurity.URLEncode(code));
                                    param.put("recCode", MySecurity.URLEncode(recCode));
                                    String response = myHttpURLConnection.postServerReturnString(getString(R.string.app_host_aip_url) + getString(R.string.app_register_url), param);
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            customProgressDialog.closeProgressDialog();
                                        }
                                    });
                                    if (response != null && !response.isEmpty()) {
                                        try {
                                            JSONObject jsonObject = new JSONObject(response);
                                            String status = jsonObject.getString("status");
                                            if (status.equals("0")) {
                                                // Only the phone number is saved, under the key
                                                // "passport", and commit writes it to the stored
                                                // preferences before the screen closes.
                                                mySharedPreferences.putString("passport", phone);
                                                mySharedPreferences.commit();
                                                runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        // The success message is opened and finish is called
                                                        // in the same runnable, right after it.
                                                        customMessageDialog.openMessageDialog("注册成功");
                                                        RegisterActivity.this.finish();
                                                    }
                                                });
                                            } else {
                                                runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        customMessageDialog.openMessageDialog("注册失败");
                                                    }
                                                });
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    customMessageDialog.openMessageDialog("注册失败");
                                                }
                                            });
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                customMessageDialog.openMessageDialog("注册失败");
                                            }
                                        });
                                    }
                                }
                            }.start();
                        } else {
                            customMessageDialog.openMessageDialog("请检查网络");
                        }
                    } else {
                        customMessageDialog.openMessageDialog("密码至少6位");
                    }
                } else {
                    customMessageDialog.openMessageDialog("验证码错误");
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // A timer still running would keep calling onTick and onFinish on this activity's views,
        // so it is cancelled before the activity is destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

}
