package com.zalneno.s0undtv.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.core.ThemeHelper;

import com.zalneno.s0undtv.R;
import com.zalneno.s0undtv.fragments.SettingsFragment;

/**
 * Hosts the settings layout. The theme is set before setContentView so the preference views use
 * the accent theme.
 */
public class SettingsActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Apply the current accent theme
        setTheme(ThemeHelper.getLeanbackThemeResource());
        ThemeHelper.applyLeanbackAccentTheme(this);
        setContentView(R.layout.settings_fragment);
        // The settings fragment is added here unless the layout already declares it (or it was
        // restored with the activity).
        if (getSupportFragmentManager().getFragments().isEmpty()) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }
}
