package app.lorrerix;

/**
 * Receives whether a game is followed (FollowedGames.isFollowed), on the main thread.
 */
public interface GameInfoCallback {
    void onFollowedResult(boolean followed);
}
