package events;

/**
 * Posted on a long press of a VOD-history card.
 */
public class StreamLongPressEvent {

    private final long vodId;

    public StreamLongPressEvent(long vodId) {
        this.vodId = vodId;
    }

    public long getVodId() {
        return vodId;
    }
}
