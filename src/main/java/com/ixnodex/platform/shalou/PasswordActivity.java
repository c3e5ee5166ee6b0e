/*
 * Screen for changing the account password: an old-password field with a clear button, and a
 * new-password field with a show/hide toggle. A save button stays disabled until both fields hold
 * text. On save, the trimmed entries are checked on the UI thread. If they differ and the device
 * reports a network, a worker thread posts both, each passed through MySecurity.MD5Encrypt and
 * then URLEncode, to the update-password endpoint. The JSON reply is read on that thread, and each
 * reported outcome is shown in the message dialog through runOnUiThread, because views may only be
 * touched on the UI thread.
 */
package com.ixnodex.platform.shalou;

import android.content.Context;
import android.os.Bundle;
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

import com.ixnodex.platform.shalou.common.MyDevice;
import com.ixnodex.platform.shalou.common.MyHttpURLConnection;
import com.ixnodex.platform.shalou.common.MySecurity;
import com.ixnodex.platform.shalou.common.MySharedPreferences;
import com.ixnodex.platform.shalou.custom.CustomMessageDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordActivity extends AppCompatActivity {

    private Context context;
    private MyDevice myDevice;                                              //设备
    private MyHttpURLConnection myHttpURLConnection;                        //网络连接

    private CustomMessageDialog customMessageDialog;                        //消息提示控件
    private MySharedPreferences mySharedPreferences;                        //全局数据

    private Button btnBack;                                                 //返回按钮
    private Button btnSave;                                                 //保存按钮
    private EditText txtOldPassword;                                        //旧密码
    private Button btnClearOldPassword;                                     //清除旧密码
    private EditText txtNewPassword;                                        //新密码
    private CheckBox chkBoxEye;                                             //查看明/暗码

    /**
     * Written by the save click handler before the worker thread starts, so the thread reads the
     * values taken at that click.
     */
    private String oldPassword;                                             //旧密码
    private String newPassword;                                             //新密码

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);

        context = this;
        myDevice = new MyDevice(context);                                               //设备信息
        myHttpURLConnection = new MyHttpURLConnection(context);                         //网络连接
        mySharedPreferences = new MySharedPreferences(context);                         //全局数据
        customMessageDialog = new CustomMessageDialog(context);                         //消息框

        btnBack = findViewById(R.id.btnBack);                                  //返回按钮
        txtOldPassword = findViewById(R.id.txtOldPassword);                  //旧密码
        btnClearOldPassword = findViewById(R.id.btnClearOldPassword);          //清除旧密码
        txtNewPassword = findViewById(R.id.txtNewPassword);                  //新密码
        chkBoxEye = findViewById(R.id.chkBoxEye);                            //查看明/暗码
        btnSave = findViewById(R.id.btnSave);                                  //保存按钮

        /**
         * 返回按钮
         */
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        /**
         * 旧密码
         */
        txtOldPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Save is enabled only when both fields have text. Emptying the old field disables
                // save and hides the clear button even if the new field still has text.
                if (txtOldPassword.getText().toString().length() > 0){      //旧密码已经输入
                    btnClearOldPassword.setVisibility(View.VISIBLE);        //显示删除
                    if (txtNewPassword.getText().toString().length() > 0){
                        btnSave.setEnabled(true);
                    }
                }else {
                    btnSave.setEnabled(false);
                    btnClearOldPassword.setVisibility(View.GONE);           //隐藏删除
                }
            }
        });

        /**
         * 清除旧密码
         */
        btnClearOldPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires the old-password watcher above, which also hides this
                // clear button.
                txtOldPassword.setText("");
                btnSave.setEnabled(false);
            }
        });

        /**
         * 新密码
         */
        txtNewPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Mirrors the old-password watcher: save turns on only when the other field is
                // also non-empty, and emptying this field always turns it off.
                if (txtNewPassword.getText().toString().length() > 0){
                    if (txtOldPassword.getText().toString().length() > 0){
                        btnSave.setEnabled(true);
                    }
                }else {
                    btnSave.setEnabled(false);
                }
            }
        });

        /**
         * 明/暗码
         */
        chkBoxEye.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked shows the new password as plain text; unchecked masks it again. Only the
                // new-password field is affected.
                if(buttonView.isChecked()){
                    txtNewPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }else{
                    txtNewPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // Switching the transformation method can move the cursor, so it is put back at
                // the end of the text.
                Editable text = txtNewPassword.getText();
                Selection.setSelection(text, text.length());             //光标始终在最后
            }
        });

        // Save starts disabled; only the two text watchers can enable it.
        btnSave.setEnabled(false);
        /**
         * 保存按钮
         */
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes whitespace-only input count as empty, e.g. "  " becomes "" and
                // shows 请输入旧密码.
                oldPassword = txtOldPassword.getText().toString().trim();                   //旧密码
                newPassword = txtNewPassword.getText().toString().trim();                   //新密码
                if (oldPassword == null || oldPassword.isEmpty()){
                    customMessageDialog.openMessageDialog("请输入旧密码");
                }else {
                    if (newPassword == null || newPassword.isEmpty()){
                        customMessageDialog.openMessageDialog("请输入新密码");
                    }else {
                        // When the new password equals the old one, no request is sent: the fields
                        // are cleared and the success message is shown directly.
                        if (newPassword.equals(oldPassword)){
                            txtOldPassword.setText("");                                         //清空旧密码
                            btnClearOldPassword.setVisibility(View.GONE);               //隐藏旧密码清除按钮
                            txtNewPassword.setText("");                                         //清空新密码
                            customMessageDialog.openMessageDialog("密码修改成功");
                        }else {
                            // The network check runs before the thread starts, so offline users
                            // get 请检查网络 at once.
                            if (myDevice.isNetworkConnected()){
                                new Thread(){
                                    @Override
                                    public void run() {
                                        String returnData;

                                        Map<String, Object> params = new HashMap<>();
                                        // Each password is hashed with MD5Encrypt and then
                                        // URL-encoded before going into the form map.
                                        params.put("oldPassword", MySecurity.URLEncode(MySecurity.MD5Encrypt(oldPassword)));  //旧密码
                                        params.put("newPassword", MySecurity.URLEncode(MySecurity.MD5Encrypt(newPassword)));  //新密码

                                        // The URL is the host resource followed by the
                                        // update-password path resource. The call blocks until the
                                        // server answers, which is why it runs off the UI thread.
                                        returnData = myHttpURLConnection.postServerReturnString(getString(R.string.app_host_aip_url).concat(getString(R.string.app_update_password_url)), params);
                                        // A null or empty reply counts as failure.
                                        if (returnData == null || returnData.isEmpty()) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    customMessageDialog.openMessageDialog("密码修改失败");
                                                }
                                            });
                                        }else {
                                            try {
                                                JSONObject status = new JSONObject(returnData);
                                                // Only "status" equal to "0" counts as success. A
                                                // missing "status" key makes getString throw
                                                // JSONException, which is reported as failure below.
                                                if (status.getString("status").equals("0")){
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Blanks the stored "password" preference after a
                                                            // successful change; commit writes it out.
                                                            mySharedPreferences.putString("password", "");                          //不在本机保存密码
                                                            mySharedPreferences.commit();
                                                            txtOldPassword.setText("");                                         //清空旧密码
                                                            btnClearOldPassword.setVisibility(View.GONE);               //隐藏旧密码清除按钮
                                                            txtNewPassword.setText("");                                         //清空新密码
                                                            customMessageDialog.openMessageDialog("密码修改成功");
                                                        }
                                                    });
                                                }else {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            customMessageDialog.openMessageDialog("密码修改失败");
                                                        }
                                                    });
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        customMessageDialog.openMessageDialog("密码修改失败");
                                                    }
                                                });
                                            } catch (Exception e) {
                                                // Any other exception is only logged, and the user
                                                // sees no message.
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }.start();
                            }else {
                                customMessageDialog.openMessageDialog("请检查网络");
                            }
                        }
                    }
                }
            }
        });
    }
}
