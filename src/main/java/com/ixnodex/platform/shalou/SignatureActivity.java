/*
 * Lets the user edit a text passed in under the "summary" extra and hands it back to the caller.
 * onCreate fills the field with that text. A text watcher keeps the clear button visible only
 * while the field holds text. Save trims the text, writes it into the same launching intent and
 * returns it with RESULT_OK, while back closes the screen without setting a result.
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

public class SignatureActivity extends AppCompatActivity {

    private Button btnBack,btnClearSummary,btnSave;
    private EditText txtSummary;
    private Context context;
    /**
     * Holds the incoming extra at first, then the trimmed text at save time.
     */
    private String Summary;
    private Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);

        context = this;
        intent = this.getIntent();
        Summary = intent.getStringExtra("summary");

        btnBack = findViewById(R.id.btnBack);
        txtSummary = findViewById(R.id.txtSummary);
        btnClearSummary = findViewById(R.id.btnClearSummary);
        btnSave = findViewById(R.id.btnSave);

        // The watcher is attached only further down, so this setText does not fire it, and the
        // clear button's first state must be set here by hand.
        if (Summary != null && !Summary.isEmpty()) {
            txtSummary.setText(Summary);
            txtSummary.requestFocus();
            btnClearSummary.setVisibility(View.VISIBLE);
        } else {
            btnClearSummary.setVisibility(View.GONE);
        }

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        txtSummary.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs after every edit, including the clear button's setText(""), so clearing the
                // field also hides the button itself.
                if (txtSummary.getText().toString().length() > 0) {
                    btnClearSummary.setVisibility(View.VISIBLE);
                } else {
                    btnClearSummary.setVisibility(View.GONE);
                }
            }
        });

        btnClearSummary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txtSummary.setText("");
            }
        });


        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed before return, so "  hi " comes back as "hi" and a field of spaces alone
                // comes back as an empty string.
                Summary = txtSummary.getText().toString().trim();
                // Reuses the intent that started this screen, so any other extras it carried go
                // back to the caller as well.
                intent.putExtra("summary", Summary);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

    }
}
