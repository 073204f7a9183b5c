/*
 * Holds a card's title, image and highlight flag; only the image can be changed after
 * construction.
 */
package app.ui;

import android.graphics.drawable.Drawable;

public class CardItem {

    private String title;

    private Drawable image;
    /**
     * Stays false unless the three-argument constructor sets it. The no-argument constructor also
     * leaves title and image null.
     */
    private boolean highlighted = false;

    public CardItem() {
    }

    public CardItem(String title, Drawable image) {
        this.title = title;
        this.image = image;
    }

    public CardItem(String title, Drawable image, boolean highlighted) {
        this.title = title;
        this.image = image;
        this.highlighted = highlighted;
    }

    public String getTitle() {
        return title;
    }

    public Drawable getImage() {
        return image;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setImage(Drawable lbTheme) {
        this.image = lbTheme;
    }
}
