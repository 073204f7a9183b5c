/*
 * Computes a player rectangle in 16:9, half the screen height tall, and the left offset that
 * centers it horizontally.
 */
package app.ui;

import app.core.ErrorReporter;

public class ScreenLayout {
    private int leftOffset;
    private int playerHeight;
    private int playerWidth;

    /**
     * Example: height 1080 and width 1920 give playerHeight 540, playerWidth round(959.99958) = 960
     * and leftOffset (1920 - 960) / 2 = 480.
     */
    public ScreenLayout(int height, int width) {
        // If anything throws, the error is printed and reported, and any field not yet set stays
        // 0.
        try {
            this.playerHeight = height / 2;
            // 16:9 aspect ratio
            this.playerWidth = (int) Math.round(this.playerHeight * 1.777777);
            // Negative when the player is wider than the screen. Odd differences are truncated,
            // e.g. width 1921 gives (1921 - 960) / 2 = 480.
            this.leftOffset = (width - this.playerWidth) / 2;
        }
        catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e);
        }
    }

    public int getLeftOffset() {
        return leftOffset;
    }

    public int getPlayerHeight() {
        return playerHeight;
    }

    public int getPlayerWidth() {
        return playerWidth;
    }
}
