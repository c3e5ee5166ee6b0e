/*
 * Loads the page named in the intent into a CustomBrowser once, when the screen opens; the back
 * button closes the screen rather than going back in the page's history.
 */
package com.ixnodex.platform.shalou;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixnodex.platform.shalou.custom.CustomBrowser;

/**
 * Shows the page of the "url" extra, with the "title" extra, when given, in the header.
 */
public class WebActivity extends AppCompatActivity {

    private Button btnBack;
    private TextView txtTitle;
    private CustomBrowser customBrowser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        Intent intent = getIntent();
        String title = intent.getStringExtra("title");

        btnBack = findViewById(R.id.btnBack);
        txtTitle = findViewById(R.id.txtTitle);
        customBrowser = findViewById(R.id.customBrowser);

        // A null or empty title keeps the header text from the layout.
        if (title != null && !title.isEmpty()) {
            txtTitle.setText(title);
        }

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The url extra is loaded as given, with no check here.
        customBrowser.loadUrl(intent.getStringExtra("url"));
    }
}
