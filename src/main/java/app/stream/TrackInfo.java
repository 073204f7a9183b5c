package app.stream;

/**
 * Mutable chat room state (each mode 1 = on, 0 = off, -1 = not carried). Setters change it in
 * place, so every holder of the same instance sees the change.
 */
public class TrackInfo {
    private String name;
    private int emoteOnly;
    private int followersOnly;
    private int slowMode;
    private int subscribersOnly;

    public TrackInfo(String name, int emoteOnly, int followersOnly, int slowMode, int subscribersOnly) {
        this.name = name;
        this.emoteOnly = emoteOnly;
        this.followersOnly = followersOnly;
        this.slowMode = slowMode;
        this.subscribersOnly = subscribersOnly;
    }

    public int getEmoteOnly() { return emoteOnly; }
    public int getFollowersOnly() { return followersOnly; }
    public String getName() { return name; }
    public int getSlowMode() { return slowMode; }
    public int getSubscribersOnly() { return subscribersOnly; }

    public void setEmoteOnly(int emoteOnly) {
        this.emoteOnly = emoteOnly;
    }

    public void setFollowersOnly(int followersOnly) {
        this.followersOnly = followersOnly;
    }

    public void setSlowMode(int slowMode) {
        this.slowMode = slowMode;
    }

    public void setSubscribersOnly(int subscribersOnly) {
        this.subscribersOnly = subscribersOnly;
    }
}
