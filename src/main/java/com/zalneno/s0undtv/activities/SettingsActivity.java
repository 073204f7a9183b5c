package com.zalneno.s0undtv.activities;

import android.app.Activity;
import android.os.Bundle;

import app.core.ThemeHelper;

import com.zalneno.s0undtv.R;

/**
 * Hosts the settings layout. The theme is set before setContentView so the preference views use
 * the accent theme.
 */
public class SettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Apply the current accent theme
        setTheme(ThemeHelper.getLeanbackThemeResource());
        ThemeHelper.applyLeanbackAccentTheme(this);
        setContentView(R.layout.settings_fragment);
    }
}
