/*
 * Shows a splash screen for one second, then opens HomeActivity. Before the delay it reads stored
 * login values and the first-run flag, asks MyDevice to delete a downloaded package and clears
 * cookies. On first run it blanks the stored passport and password and records that the first run
 * happened; later runs start HomeActivity only if MyDevice does not report it running. This
 * activity finishes on every path.
 */
package com.ixnodex.platform.shalou;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.ixnodex.platform.shalou.common.MyCookieManager;
import com.ixnodex.platform.shalou.common.MyDevice;
import com.ixnodex.platform.shalou.common.MySharedPreferences;

public class LoadActivity extends AppCompatActivity {
    private Context context;
    private MyDevice myDevice;
    private MySharedPreferences mySharedPreferences;
    private MyCookieManager myCookieManager;

    private String Passport = "", Password = "";
    private boolean IsFirst = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load);

        context = this;
        myDevice = new MyDevice(this);
        mySharedPreferences = new MySharedPreferences(this);
        myCookieManager = new MyCookieManager(this);

        Passport = mySharedPreferences.getString("passport", "");
        Password = mySharedPreferences.getString("password", "");
        // Defaults to true when the key is absent, so a fresh install takes the first-run branch.
        IsFirst = mySharedPreferences.getBoolean("first", true);

        myDevice.deleteApk();

        myCookieManager.clearCookie();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (IsFirst) {
                    mySharedPreferences.putString("passport", "");
                    mySharedPreferences.putString("password", "");
                    mySharedPreferences.putBoolean("first", false);
                    mySharedPreferences.commit();

                    Intent intent = new Intent(LoadActivity.this, HomeActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    // When the home screen is reported running, only finishing here avoids
                    // starting a second HomeActivity.
                    if (myDevice.activityIsRun("HomeActivity")) {
                        finish();
                    } else {
                        startActivity(new Intent(LoadActivity.this, HomeActivity.class));
                        finish();
                    }
                }
            }
        }, 1000);
    }
}
