package app.lorrerix;

import java.util.List;

import app.stream.Broadcast;

/**
 * Receives one row of search results (Search.getLiveStreams/getChannels/getGames), on the main
 * thread.
 */
public interface SearchCallback {
    void onResults(List<Broadcast> results);
}
