package app.core;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.zalneno.s0undtv.utils.GlideRequests;

public final class GlideHelper {
    /**
     * The cast throws ClassCastException unless the returned object is a GlideRequests.
     */
    public static GlideRequests imageLoader(Context context) {
        return (GlideRequests) Glide.with(context);
    }
}
