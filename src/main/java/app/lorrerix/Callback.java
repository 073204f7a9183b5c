package app.lorrerix;

import java.util.List;

import app.stream.Broadcast;

/**
 * Receives the past broadcasts of the favourite channels (PastBroadcast.getList), on the main
 * thread.
 */
public interface Callback {
    void onResult(List<Broadcast> broadcasts);
}
