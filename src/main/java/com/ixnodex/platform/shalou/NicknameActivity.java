/*
 * Puts the passed nickname in the field. On save, it hands back the trimmed text in the same
 * intent the screen was started with, so any other extras the caller set come back too.
 */
package com.ixnodex.platform.shalou;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * Edits the "nickname" extra and returns it under the same name with RESULT_OK, as
 * SignatureActivity does for "summary". Back returns RESULT_CANCELED.
 */
public class NicknameActivity extends AppCompatActivity {

    private Button btnBack, btnSave;
    private EditText txtNickname;
    private Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nickname);

        intent = getIntent();

        btnBack = findViewById(R.id.btnBack);
        txtNickname = findViewById(R.id.txtNickname);
        btnSave = findViewById(R.id.btnSave);

        // A missing extra leaves the field empty.
        txtNickname.setText(intent.getStringExtra("nickname"));

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing rejects an empty result: a blank field is returned as an empty string
                // with RESULT_OK.
                intent.putExtra("nickname", txtNickname.getText().toString().trim());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
