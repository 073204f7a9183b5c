package app.lorrerix;

import java.util.ArrayList;

import app.stream.Broadcast;

/**
 * Receives the followed games loaded by FollowedGames.getList, on the main thread.
 */
public interface GameCallback {
    void onGamesLoaded(ArrayList<Broadcast> games);
}
