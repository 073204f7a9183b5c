/*
 * Sets the window background of a leanback Activity through BackgroundManager, either from a ready
 * Drawable or from an image fetched by URI with Glide. The constructor attaches the manager to the
 * activity's window and records the display size in pixels. loadBackground uses that size to crop
 * the fetched bitmap before blurring it, then posts the result to the main thread. The activity is
 * held through a weak reference and read again each time it is needed.
 */
package app.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import androidx.leanback.app.BackgroundManager;

import jp.wasabeef.glide.transformations.BlurTransformation;
import jp.wasabeef.glide.transformations.CropTransformation;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;

import java.lang.ref.WeakReference;
import java.net.URI;

import org.joda.time.DateTime;

public class BackgroundImageHelper {

    private WeakReference<Activity> activityRef;
    private BackgroundManager backgroundManager;
    private DisplayMetrics metrics;
    /**
     * Bound to the main looper, so posted work runs on the UI thread, where the background manager
     * is updated.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Expects a live activity: the reference is read three times right after it is created, to
     * attach the manager and to fill metrics with the default display's size.
     */
    public BackgroundImageHelper(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
        this.backgroundManager = BackgroundManager.getInstance(activityRef.get());
        backgroundManager.attach(activityRef.get().getWindow());
        metrics = new DisplayMetrics();
        activityRef.get().getWindowManager().getDefaultDisplay().getMetrics(metrics);
    }

    /**
     * Reattaches the manager to the window if it has been detached, before setting the drawable.
     */
    public void setBackgroundDrawable(Drawable drawable) {
        if(backgroundManager != null) {
            if(!backgroundManager.isAttached()) {
                backgroundManager.attach(activityRef.get().getWindow());
            }
            backgroundManager.setDrawable(drawable);
        }
    }

    /**
     * The request is started with submit(), so this returns before the bitmap exists. Glide keeps
     * the transformed result in its disk cache and bypasses its memory cache. Any exception while
     * building the request is printed and swallowed, and the current background stays.
     */
    public void loadBackground(URI uri) {
        try {
            // Screen-sized, center-cropped and blurred; the cache key changes once a day
            Glide.with(activityRef.get()).asBitmap().load(uri.toString()).diskCacheStrategy(DiskCacheStrategy.RESOURCE).skipMemoryCache(true)
                    .apply(new RequestOptions().signature(new ObjectKey(DateTime.now().getDayOfYear())))
                    .apply(new RequestOptions().transform(new MultiTransformation<>(
                        new CropTransformation(metrics.widthPixels, metrics.heightPixels, CropTransformation.CropType.CENTER),
                        new BlurTransformation(25, 3))))
                    .listener(new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                    // Returning false leaves Glide's default failure handling in place, and the
                    // background is not changed.
                    return false;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    // Only a non-null bitmap replaces the background. A submitted request reports
                    // on Glide's thread, so the bitmap is handed to the window on the main thread.
                    if (resource != null) {
                        handler.post(() -> backgroundManager.setBitmap(resource));}
                    // Returning false lets the target receive the bitmap as usual, alongside the
                    // posted update.
                    return false;
                }
            }).submit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
