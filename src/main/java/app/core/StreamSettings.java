package app.core;

import android.content.Context;

/**
 * Stream settings refreshed at app start (MainApp). The app names no source for remote stream
 * settings, so the refresh records a state that says none were loaded; readers such as the
 * app-info settings screen then find a state instead of null.
 */
public final class StreamSettings {

    private StreamSettings() {}

    public static void refreshStreamSettings(Context context) {
        AppState.streamSettingsState = new SubscriptionState(false);
    }
}
