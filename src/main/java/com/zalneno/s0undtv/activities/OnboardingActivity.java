/*
 * Shows the onboarding screen; all of its content comes from inflating activity_onboarding.
 */
package com.zalneno.s0undtv.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.zalneno.s0undtv.R;

public class OnboardingActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);
    }

}
