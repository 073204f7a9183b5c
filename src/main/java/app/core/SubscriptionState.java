package app.core;

/**
 * State of the remote stream settings (AppState.streamSettingsState): only whether they were
 * loaded, which the app-info settings screen shows.
 */
public final class SubscriptionState {

    private final boolean loaded;

    public SubscriptionState(boolean loaded) {
        this.loaded = loaded;
    }

    public boolean isLoaded() {
        return loaded;
    }
}
