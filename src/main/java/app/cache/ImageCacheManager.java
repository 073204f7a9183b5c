/*
 * Sets up image caching for an Ion instance. It captures the default display's metrics, builds a
 * Resources object bound to those metrics and the app's configuration, and sizes a byte-weighted
 * bitmap LRU cache from the device's per-app memory class.
 */
package app.cache;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.koushikdutta.ion.Ion;

public class ImageCacheManager {
    Ion owner;
    BitmapLruCache bitmapCache;
    DisplayMetrics displayMetrics;
    Resources resources;
    /**
     * One seventh as a double, the same share the constructor applies with integer division.
     */
    double sizeFraction = 0.14285714285714285d;
    long expiryMillis = 30000;

    private static int getMemoryClassBytes(Context context) {
        ActivityManager service = (ActivityManager) context.getSystemService("activity");
        // The memory class is in megabytes, so multiplying by 1024 twice gives bytes; e.g. 192
        // gives 201326592, and dividing by 7 in the constructor gives a cache capacity of 28760941
        // bytes.
        return service.getMemoryClass() * 1024 * 1024;
    }

    public ImageCacheManager(Ion owner) {
        Context applicationContext = owner.getContext().getApplicationContext();
        this.owner = owner;
        // getMetrics fills this object in place and must run before the Resources below is built
        // from it.
        this.displayMetrics = new DisplayMetrics();
        ((WindowManager) applicationContext.getSystemService("window")).getDefaultDisplay().getMetrics(this.displayMetrics);
        this.resources = new Resources(applicationContext.getAssets(), this.displayMetrics, applicationContext.getResources().getConfiguration());
        // the bitmap cache gets a seventh of the app's memory class
        this.bitmapCache = new BitmapLruCache(getMemoryClassBytes(applicationContext) / 7);
    }
}
