package app.core;

import android.content.Context;

import com.bumptech.glide.Glide;

public final class GlideHelper {
    /**
     * The cast throws ClassCastException unless the returned object is an ImageRequests.
     */
    public static ImageRequests imageLoader(Context context) {
        return (ImageRequests) Glide.u(context);
    }
}
