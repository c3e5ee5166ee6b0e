/*
 * WebActivity subclass that adds nothing beyond its parent's onCreate.
 */
package com.ixnodex.platform.shalou;

import android.os.Bundle;

public class FavoriteActivity extends WebActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
