package com.zalneno.s0undtv.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.core.ThemeHelper;

import com.zalneno.s0undtv.fragments.ChannelDetailsFragment;

/**
 * Hosts ChannelDetailsFragment, which reads the channel (a Broadcast) from this activity's intent
 * under the R.string.movie key. The theme is set before the fragment is added so it inflates with
 * the accent theme.
 */
public class ChannelDetailsActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(ThemeHelper.getAppThemeResource());
        ThemeHelper.applyAccentTheme(this);
        // After recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new ChannelDetailsFragment())
                    .commit();
        }
    }
}
