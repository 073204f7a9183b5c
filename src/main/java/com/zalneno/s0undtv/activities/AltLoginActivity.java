/*
 * Lets the user type a 30-character token by hand, stores it under TOKEN in the private User
 * preferences and closes. The window uses fade transitions and the theme's background color. Input
 * of any other length only shows a toast and leaves the screen open. MainApp reads the same User
 * file at start.
 */
package com.zalneno.s0undtv.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.transition.Fade;
import android.transition.TransitionInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zalneno.s0undtv.R;

import app.core.AppState;
import app.core.PlayerUtils;
import app.core.ThemeHelper;

public class AltLoginActivity extends Activity {

    Button saveTokenButton;
    EditText tokenField;

    private void setupFadeTransitions(){
        Fade transition = (Fade) TransitionInflater.from(this).inflateTransition(R.transition.activity_fade);
        getWindow().setExitTransition(transition);
        getWindow().setEnterTransition(transition);
        getWindow().setReenterTransition(transition);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so these follow super.onCreate
        // but come before the layout.
        getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        setupFadeTransitions();
        setContentView(R.layout.activity_altlogin);
        int backgroundColor = (new ThemeHelper(getApplicationContext()).getThemeColor(PlayerUtils.ChatTheme.NORMAL));
        findViewById(R.id.background_layout).setBackgroundColor(backgroundColor);
        saveTokenButton = findViewById(R.id.btnSaveToken);
        tokenField = findViewById(R.id.ET_TokenField);
        saveTokenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tokenString = tokenField.getText().toString();
                // Only the length is checked here, not which characters the token contains.
                if (tokenString.length() != 30) {
                    Toast.makeText(getApplicationContext(), "The token is not 30 character long!", Toast.LENGTH_LONG).show();
                    return;
                }
                SharedPreferences prefs = getApplication().getSharedPreferences("User", MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putString("TOKEN", tokenString);
                // Cleared like the other logins do, or the next start would wipe the new token.
                prefsEditor.putBoolean("USER_LOGGED_OUT", false);
                // apply writes asynchronously; the in-memory flag is set right after so the
                // running process matches the stored value.
                prefsEditor.apply();
                AppState.userLoggedOut = false;
                // The screen closes once the token is saved.
                finish();
            }
        });
    }
}
