/*
 * Opens a dialog-style window whose whole content area is one guided-step fragment. The window
 * background is painted first, then a style is picked from the integer theme setting, and the
 * fragment is attached only on a fresh start.
 */
package com.zalneno.s0undtv.activities;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;

import app.core.AppState;

import com.zalneno.s0undtv.R;

import fragments.ClearVODsFragment;

/**
 * Shows ClearVODsFragment as a GuidedStep dialog, styled by AppState.themeColor.
 */
public class ClearVODsDialogActivity extends FragmentActivity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window background is a fixed colour that does not depend on the chosen theme.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#21272A")));
        // Apply themed leanback style based on current theme
        switch (AppState.themeColor) {
            case 0: setTheme(R.style.Custom_Theme_Leanback_GuidedStep_Red); break;
            case 1: setTheme(R.style.Custom_Theme_Leanback_GuidedStep_Blue); break;
            case 2: setTheme(R.style.Custom_Theme_Leanback_GuidedStep_Purple); break;
            case 3: setTheme(R.style.Custom_Theme_Leanback_GuidedStep_Green); break;
            case 4: setTheme(R.style.Custom_Theme_Leanback_GuidedStep_Pink); break;
            case 5: setTheme(R.style.Custom_Theme_Leanback_GuidedStep_Orange); break;
            case 6: setTheme(R.style.Custom_Theme_Leanback_GuidedStep_Yellow); break;
            case 7: setTheme(R.style.Custom_Theme_Leanback_GuidedStep_Grey); break;
        }
        // On recreation the fragment manager restores the earlier step from saved state, so adding
        // it again would stack a second root step.
        if (savedInstanceState == null) {
            // android.R.id.content is the activity's root content frame, so no layout file is
            // inflated here.
            GuidedStepSupportFragment.addAsRoot(this, new ClearVODsFragment(), android.R.id.content);
        }
    }

}
