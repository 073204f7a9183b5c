/*
 * Chooses where a downloaded update APK is stored and builds the Uri used to open it. On API 24
 * and later it uses the app cache and a FileProvider content Uri. Earlier versions try the
 * external cache, then external storage, then the app cache, and use a plain file Uri.
 */
package app.update;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.FileProvider;

import java.io.File;

public class UpdateFiles {

    public static File getUpdateDir(Context context) {
        File dir = null;

        int version = Build.VERSION.SDK_INT;
        if (version >= 24) {
            dir = context.getCacheDir();
        } else {
            dir = context.getExternalCacheDir();

            if (dir == null || !dir.canWrite()) {
                dir = Environment.getExternalStorageDirectory();

                if (dir == null || !dir.canWrite()) {
                    dir = context.getCacheDir();
                }
            }
        }

        return dir;
    }

    public static Uri getApkUri(Context context) {
        if (Build.VERSION.SDK_INT >= 24) {
            // The authority must match a FileProvider declared as the package name plus
            // ".provider".
            return FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", new File(context.getCacheDir(), "update.apk"));
        } else {
            File dir = getUpdateDir(context);
            return Uri.fromFile(new File(dir, "update.apk"));
        }
    }
}
