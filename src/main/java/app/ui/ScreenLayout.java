package app.ui;

import app.core.ErrorReporter;

public class ScreenLayout {
    private int topOffset;
    private int width;
    private int height;

    /**
     * Example: 1080 x 1920 gives width 540, height round(959.99958) = 960 and topOffset (1920 -
     * 960) / 2 = 480.
     */
    public ScreenLayout(int width, int height) {
        try {
            this.width = width / 2;
            // 16:9 aspect ratio
            this.height = (int) Math.round(this.width * 1.777777);
            this.topOffset = (height - this.height) / 2;
        }
        catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e);
        }
    }

    public int getTopOffset() {
        return topOffset;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
