/*
 * Behaves exactly as WebActivity does; onCreate only calls up to it.
 */
package com.ixnodex.platform.shalou;

import android.os.Bundle;

public class SubscriptionActivity extends WebActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
