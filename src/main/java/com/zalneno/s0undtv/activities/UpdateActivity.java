/*
 * Shows the update screen in a FragmentActivity, applying the leanback theme and its accent before
 * the layout is inflated.
 */
package com.zalneno.s0undtv.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.zalneno.s0undtv.R;

import app.core.ThemeHelper;

public class UpdateActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(ThemeHelper.getLeanbackThemeResource());
        ThemeHelper.applyLeanbackAccentTheme(this);
        setContentView(R.layout.activity_update);
    }
}
