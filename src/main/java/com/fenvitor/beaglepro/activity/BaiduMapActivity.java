/*
 * Screen that passes its saved state to BaseActivity and builds no layout of its own.
 */
package com.fenvitor.beaglepro.activity;

import android.os.Bundle;

public class BaiduMapActivity extends BaseActivity {
    public final static String KEY_MAC = "mac";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
