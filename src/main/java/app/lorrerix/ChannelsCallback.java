package app.lorrerix;

import java.util.ArrayList;

import app.stream.Broadcast;

/**
 * Receives the live channels of the live-stream history (LiveStreamHistory.getLiveChannels), on the
 * main thread.
 */
public interface ChannelsCallback {
    void onChannels(ArrayList<Broadcast> channels);
}
