package app.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread after a delay.
 */
public class DelayedRunner {

    private final Handler handler = new Handler(Looper.getMainLooper());

    public void runDelayed(Runnable runnable, int delayMs) {
        handler.postDelayed(runnable, delayMs);
    }
}
