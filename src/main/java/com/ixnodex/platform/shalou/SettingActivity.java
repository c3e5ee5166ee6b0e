/*
 * Shows a settings list in which each row triggers one action. Two lists are filled in the same
 * order: arrayList holds a key for each row, and listItem holds the title map that a SimpleAdapter
 * displays, so a clicked position indexes both and the click handler switches on the key. Rows
 * open other activities, including the profile screen for a result with request code 100 and web
 * pages through WebActivity with url extras. One row opens an exit dialog and one runs a version
 * check. Result code 1000, and RESULT_OK forwarded from the profile screen, are passed back to
 * whatever started this activity.
 */
package com.ixnodex.platform.shalou;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.ixnodex.platform.shalou.common.MyDevice;
import com.ixnodex.platform.shalou.common.MySharedPreferences;
import com.ixnodex.platform.shalou.common.MyVersionManager;
import com.ixnodex.platform.shalou.custom.CustomDialog;
import com.ixnodex.platform.shalou.custom.CustomMessageDialog;

import java.util.ArrayList;
import java.util.HashMap;

public class SettingActivity extends AppCompatActivity {
    /**
     * Holds this activity, which is passed to the helpers and to MyVersionManager.
     */
    private Context context;
    private MySharedPreferences mySharedPreferences;
    private CustomDialog customDialog;
    private CustomMessageDialog customMessageDialog;
    private Button btnBack;
    private ListView listViewSetting;
    /**
     * The row keys, in display order; position i here belongs to the row whose title is at index i
     * of listItem.
     */
    private ArrayList<String> arrayList;
    private MyDevice myDevice;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        context = this;
        myDevice = new MyDevice(context);
        mySharedPreferences = new MySharedPreferences(context);
        // Built from the custom_exist layout; its option views are looked up only after the dialog
        // is opened.
        customDialog = new CustomDialog(context,R.layout.custom_exist);
        customMessageDialog = new CustomMessageDialog(context);
        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        listViewSetting = findViewById(R.id.listViewSetting);
        arrayList = new ArrayList<String>();
        ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
        // The map variable is given a fresh HashMap for each row. Reusing one map would leave
        // every list entry pointing at the same map, and all rows would show the last title.
        HashMap<String, Object> map = new HashMap<String, Object>();
        arrayList.add("ProfileActivity");
        map.put("ItemTitle", "编辑个人资料");
        listItem.add(map);
        map = new HashMap<String, Object>();
        arrayList.add("PasswordActivity");
        map.put("ItemTitle", "修改密码");
        listItem.add(map);
        map = new HashMap<String, Object>();
        arrayList.add("AboutActivity");
        map.put("ItemTitle", "关于我们");
        listItem.add(map);
        map = new HashMap<String, Object>();
        arrayList.add("SuggestActivity");
        map.put("ItemTitle", "意见反馈");
        listItem.add(map);
        map = new HashMap<String, Object>();
        arrayList.add("ShareActivity");
        map.put("ItemTitle", "推荐给好友");
        listItem.add(map);
        map = new HashMap<String, Object>();
        arrayList.add("ExistActivity");
        map.put("ItemTitle", "退出应用");
        listItem.add(map);
        map = new HashMap<String, Object>();
        arrayList.add("VersionActivity");
        map.put("ItemTitle", "检查版本更新");
        listItem.add(map);
        // Binds each map's "ItemTitle" value to the itemTitle view of the row layout.
        SimpleAdapter simpleAdapter = new SimpleAdapter(this, listItem, R.layout.listview_setting_item,
                new String[] { "ItemTitle" }, new int[] { R.id.itemTitle });
        listViewSetting.setAdapter(simpleAdapter);
        listViewSetting.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent;
                // Because the switch is on the key rather than the position, reordering rows only
                // requires moving each arrayList add together with its matching map.
                switch (arrayList.get(position)) {
                    case "ProfileActivity":// 编辑个人资料
                        intent = new Intent(SettingActivity.this, ProfileActivity.class);
                        // Request code 100 is the one onActivityResult checks for.
                        startActivityForResult(intent, 100);
                        break;
                    case "PasswordActivity":// 修改密码
                        intent = new Intent(SettingActivity.this, PasswordActivity.class);
                        startActivity(intent);
                        break;
                    case "AboutActivity":// 关于我们
                        intent = new Intent(SettingActivity.this, WebActivity.class);
                        intent.putExtra("title", "关于我们");
                        intent.putExtra("url", getString(R.string.app_host_web_url) + getString(R.string.app_about_url));
                        startActivity(intent);
                        break;
                    case "SuggestActivity":// 意见反馈
                        intent = new Intent(SettingActivity.this, WebActivity.class);
                        intent.putExtra("title", "意见反馈");
                        intent.putExtra("url", getString(R.string.app_host_web_url) + getString(R.string.app_suggest_url));
                        startActivity(intent);
                        break;
                    // Unlike the two web rows above, this one passes only a url extra and no
                    // title.
                    case "ShareActivity":// 推荐给好友
                        intent = new Intent(SettingActivity.this, WebActivity.class);
                        intent.putExtra("url", getString(R.string.app_host_web_url) + getString(R.string.app_share_url));
                        startActivity(intent);
                        break;
                    case "ExistActivity":// 退出应用
                        // The dialog is opened before its views are looked up, and all three
                        // listeners are attached again on every click of this row.
                        customDialog.openDialog();
                        LinearLayout lytExitAccount = customDialog.findViewById(R.id.lytExitAccount);
                        LinearLayout lytExitApply = customDialog.findViewById(R.id.lytExitApply);
                        LinearLayout lytClose = customDialog.findViewById(R.id.lytClose);
                        lytExitAccount.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Clears the stored password, profile fields, user id and session
                                // key, and resets the nickname to the default text. The "passport"
                                // key written at registration is not touched. The dialog then
                                // closes and the screen returns result 1000.
                                mySharedPreferences.putString("password", "");
                                mySharedPreferences.putString("nickname", "匿名用户");
                                mySharedPreferences.putString("figure", "");
                                mySharedPreferences.putString("summary", "");
                                mySharedPreferences.putString("user_id", "");
                                mySharedPreferences.putString("session_key", "");
                                mySharedPreferences.commit();
                                customDialog.closeDialog();
                                setResult(1000, getIntent());
                                finish();
                            }
                        });
                        // Returns the same result 1000 as the account option but leaves every
                        // stored value unchanged.
                        lytExitApply.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                customDialog.closeDialog();
                                setResult(1000, getIntent());
                                finish();
                            }
                        });
                        // Only closes the dialog and stays on the settings screen.
                        lytClose.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                customDialog.closeDialog();
                            }
                        });
                        break;
                    case "VersionActivity":// 检查版本更新
                        // The version check starts only when a network is connected; otherwise
                        // only a message is shown.
                        if(myDevice.isNetworkConnected()) {
                            MyVersionManager myVersionManager = new MyVersionManager(context);
                            myVersionManager.execute();
                        } else {
                            customMessageDialog.openMessageDialog("请检查网络");
                        }
                        break;
                    // Every key added above has its own case, so this branch runs only for a key
                    // added without a matching case.
                    default:
                        intent = new Intent(SettingActivity.this, LoginActivity.class);
                        startActivity(intent);
                        break;
                }
            }
        });
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only an OK result from the profile screen is forwarded to the caller as RESULT_OK; every
        // other request or result code is not passed on.
        if (resultCode == RESULT_OK && requestCode == 100) {
            setResult(RESULT_OK, getIntent());
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
}
