package app.lorrerix;

/**
 * Receives what BottomBarInfo.fetchInfo found for the player's info bar, on the main thread.
 */
public interface InfoCallback {
    void onFinished(ThemeSettings info);
}
