/*
 * Picture viewer that reads the "imgUrl" and "imgDes" string lists from its starting intent and
 * hands both to CustomPicturePager, which does the display.
 */
package com.ixnodex.platform.shalou;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.ixnodex.platform.shalou.common.MyDevice;
import com.ixnodex.platform.shalou.custom.CustomPicturePager;

import java.util.ArrayList;

public class PictureActivity extends AppCompatActivity {

    private CustomPicturePager customPicturePager;
    private ArrayList<String> imgUrl;
    private ArrayList<String> imgDes;
    private Intent intent;
    private MyDevice myDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture);
        this.intent = getIntent();
        // getStringArrayListExtra returns null when the caller did not put that extra.
        this.imgUrl = this.intent.getStringArrayListExtra("imgUrl");
        this.imgDes = this.intent.getStringArrayListExtra("imgDes");
        this.customPicturePager = findViewById(R.id.customPicturePager);
        this.customPicturePager.setPicture(this.imgUrl, this.imgDes);
    }
}
