package app.stream;

/**
 * Chat sizes of one profile: text size, badge size, emote size and a height, each stored as given.
 * The constructor takes emoteSize before height.
 */
public final class Rendition {
    private  float textSize;
    private  int badgeSize;
    private  int height;
    private  int emoteSize;

    public  Rendition(float textSize, int badgeSize, int emoteSize, int height) {
        this.textSize = textSize;
        this.badgeSize = badgeSize;
        this.height = height;
        this.emoteSize = emoteSize;
    }

    public final int getHeight() {
        return this.height;
    }

    public final int getEmoteSize() {
        return this.emoteSize;
    }

    public final float getTextSize() {
        return this.textSize;
    }

    public final int getBadgeSize() {
        return this.badgeSize;
    }

    public final void setEmoteSize(int emoteSize) {
        this.emoteSize = emoteSize;
    }
}
