package app.lorrerix;

import java.util.List;

import app.stream.Broadcast;

/**
 * Receives the followed channels loaded by FollowedChannels.getList, on the main thread.
 */
public interface ChannelCallback {
    void onChannelsLoaded(List<Broadcast> channels);
}
