package app.ui;

import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * An ImageSpan that draws the given drawable (a chat badge or emote) with the bounds the caller
 * sets on it; getDrawable() returns that same drawable.
 */
public class ImageDrawableSpan extends ImageSpan {

    public ImageDrawableSpan(Drawable drawable) {
        super(drawable);
    }
}
