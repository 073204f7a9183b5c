package app.stream;

/**
 * Mutable description of one track. Setters change it in place, so every holder of the same
 * instance sees the change.
 */
public class TrackInfo {
    private String name;
    private int width;
    private int height;
    private int bitrate;
    private int fps;

    public TrackInfo(String name, int width, int height, int bitrate, int fps) {
        this.name = name;
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        this.fps = fps;
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public String getName() { return name; }
    public int getBitrate() { return bitrate; }
    public int getFps() { return fps; }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setFps(int fps) {
        this.fps = fps;
    }
}
