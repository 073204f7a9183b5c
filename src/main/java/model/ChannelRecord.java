package model;

/**
 * The id and browsable flag of a TV home-screen channel found or created by RecommendationWorker.
 */
public class ChannelRecord {
    private final long id;
    private final boolean browsable;

    public ChannelRecord(long id, boolean browsable) {
        this.id = id;
        this.browsable = browsable;
    }

    public long getId() {
        return id;
    }

    public boolean isBrowsable() {
        return browsable;
    }
}
