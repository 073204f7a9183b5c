package app.stream;

/**
 * Ratio is stored as given, not derived from width and height, so setWidth leaves it unchanged.
 * The constructor takes width before height.
 */
public final class Rendition {
    private  float ratio;
    private  int bitrate;
    private  int height;
    private  int width;

    public  Rendition(float ratio, int bitrate, int width, int height) {
        this.ratio = ratio;
        this.bitrate = bitrate;
        this.height = height;
        this.width = width;
    }

    public final int getHeight() {
        return this.height;
    }

    public final int getWidth() {
        return this.width;
    }

    public final float getRatio() {
        return this.ratio;
    }

    public final int getBitrate() {
        return this.bitrate;
    }

    public final void setWidth(int width) {
        this.width = width;
    }
}
