/*
 * Holds one bitmap and reports its pixel memory as row bytes times height, or 0 when no bitmap is
 * set.
 */
package app.cache;

import android.graphics.Bitmap;

public class BitmapWrapper {
    public Bitmap bitmap;

    public int byteSize() {
        Bitmap bitmap = this.bitmap;
        if (bitmap != null) {
            return bitmap.getRowBytes() * this.bitmap.getHeight();
        }
        return 0;
    }
}
