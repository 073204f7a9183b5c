package app.lorrerix;

/**
 * Receives whether a channel is a favourite (FavoriteChannels.isFavorited), on the main thread.
 */
public interface FavoriteCheckCallback {
    void onResult(boolean favorited);
}
