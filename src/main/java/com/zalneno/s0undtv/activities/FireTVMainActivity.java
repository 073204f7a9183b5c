/*
 * Same browse screen as MainActivity, but it sets a different platform tag before super.onCreate
 * logs it.
 */
package com.zalneno.s0undtv.activities;

import android.os.Bundle;

public class FireTVMainActivity extends MainActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        platform = "platform_not_ATV";
        super.onCreate(savedInstanceState);
    }

}
