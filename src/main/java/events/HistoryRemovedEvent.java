package events;

/**
 * Posted when a channel is taken off the live-stream history.
 */
public class HistoryRemovedEvent {

    private final int channelId;

    public HistoryRemovedEvent(int channelId) {
        this.channelId = channelId;
    }

    public int getChannelId() {
        return channelId;
    }
}
