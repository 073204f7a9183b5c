package app.lorrerix;

/**
 * Called on the main thread once FavoriteChannels.setFavorite/removeFavorite has stored the change.
 */
public interface FavoriteChangeCallback {
    void onResult();
}
