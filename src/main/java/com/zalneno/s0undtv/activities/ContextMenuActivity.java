/*
 * Menu screen that takes the leanback variant of the current accent theme from ThemeHelper, then
 * inflates activity_context_menu, which supplies all of its content.
 */
package com.zalneno.s0undtv.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.core.ThemeHelper;

import com.zalneno.s0undtv.R;

public class ContextMenuActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Apply the current accent theme
        setTheme(ThemeHelper.getLeanbackThemeResource());
        // Both theme calls come before setContentView, so views inflated from the layout resolve
        // their attributes against that theme.
        ThemeHelper.applyLeanbackAccentTheme(this);
        setContentView(R.layout.activity_context_menu);
    }
}
