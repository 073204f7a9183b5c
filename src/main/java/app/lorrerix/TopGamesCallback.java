package app.lorrerix;

import java.util.ArrayList;

import app.stream.Broadcast;

/**
 * Receives one page of top games and the cursor of the next page (StreamRepository.load), on the
 * main thread.
 */
public interface TopGamesCallback {
    void onTopGames(ArrayList<Broadcast> games, String cursor);
}
