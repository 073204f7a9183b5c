package app.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import androidx.leanback.app.b_2;

import bd.c_2;

import com.bumptech.glide.m_2;

import java.lang.ref.WeakReference;
import java.net.URI;

import org.joda.time.DateTime;

import q2.a_2;

import s2.q_2;

public class BackgroundImageHelper {

    private WeakReference<Activity> activityRef;
    private b_2 backgroundManager;
    private DisplayMetrics metrics;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The display size is read once here; later loads crop to it even if the window changes size.
     */
    public BackgroundImageHelper(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
        this.backgroundManager = b_2.i(activityRef.get());
        backgroundManager.a(activityRef.get().getWindow());
        metrics = new DisplayMetrics();
        activityRef.get().getWindowManager().getDefaultDisplay().getMetrics(metrics);
    }

    /**
     * Call only while the activity is alive: the window comes from activityRef.get().
     */
    public void setBackgroundDrawable(Drawable drawable) {
        if(backgroundManager != null) {
            if(!backgroundManager.l()) {
                backgroundManager.a(activityRef.get().getWindow());
            }
            backgroundManager.w(drawable);
        }
    }

    /**
     * Any exception while building or submitting the request is printed and swallowed, leaving the
     * background unchanged.
     */
    public void loadBackground(URI uri) {
        try {
            // Screen-sized, center-cropped and blurred; the cache key changes once a day
            ((m_2) ((m_2) com.bumptech.glide.c_2.t(activityRef.get()).g().D0(uri.toString()).f(s2.j_2.d)).i0(true))
                    .a(new h3.i_2().g0(new k3.b_2(DateTime.now().getDayOfYear())))
                    .a(new h3.i_2().k0(new q2.g_2<>(
                        new c_2(metrics.widthPixels, metrics.heightPixels, c_2.b_2.CENTER),
                        new bd.b_2(25, 3))))
                    .B0(new h3.h_2<Bitmap>() {
                @Override
                public boolean b(q_2 e, Object model, i3.j_2<Bitmap> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean s(Bitmap resource, Object model, i3.j_2<Bitmap> target, a_2 dataSource, boolean isFirstResource) {
                    // Only a non-null bitmap replaces the background.
                    if (resource != null) {
                        backgroundManager.u(resource);}
                    return false;
                }
            }).H0();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
