/*
 * Base for money screens that adds getAmount, which turns an EditText's text into a double. Text
 * rejected by Utils.validAmount gives -1.
 */
package com.ixnodex.platform.shalou;

import android.os.Bundle;
import android.widget.EditText;

import com.ixnodex.platform.shalou.sl.Utils;

public class FinanceActivity extends CommonActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Check amount
     *
     * @param amountEditText
     *
     * @return double
     */
    protected double getAmount(EditText amountEditText) {

        // amountStr
        String amountStr = amountEditText.getText().toString();

        // set default amount
        double amount = -1;

        // Check amount format
        if (!Utils.validAmount(amountStr)) {

            // -1 marks invalid input, so callers must treat a negative result as rejected.
            return amount;
        }
        else {

            // Parsed only after validAmount accepts the text. For example, "12.5" would become
            // 12.5.
            amount = Double.parseDouble(amountStr);
        }

        return amount;
    }
}
