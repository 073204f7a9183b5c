package com.zalneno.s0undtv.fragments;

import androidx.activity.ComponentActivity;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;
import androidx.lifecycle.Lifecycle;

import com.zalneno.s0undtv.TestMainApp;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.core.AppState;

/** What the browse screens' tests share: a logged-in user, waiting on the app's threads, a clean event bus. */
final class BrowseTests {

    private BrowseTests() {}

    /** The user's token stored the way the login screens store it (and the changelog already seen). */
    static void login(String user) {
        String token = TestMainApp.service.tokenOf(user);
        RuntimeEnvironment.getApplication().getSharedPreferences("User", 0).edit().putString("TOKEN", token)
                .putString("VersionName", "1.5.9").putInt("VersionCode", 140).commit();
        AppState.authToken = token;
    }

    /** Runs the main looper (and the clock) until the condition holds, for at most 10 s. */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        return condition.getAsBoolean();
    }

    static void idle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    /** The screens of earlier tests in this JVM never stopped: drop them from the event bus, with any sticky event. */
    static void resetEventBus() throws Exception {
        Field field = EventBus.class.getDeclaredField("typesBySubscriber");
        field.setAccessible(true);
        for (Object subscriber : new ArrayList<>(((Map<?, ?>) field.get(EventBus.getDefault())).keySet())) {
            EventBus.getDefault().unregister(subscriber);
        }
        EventBus.getDefault().removeAllStickyEvents();
        AppState.wasInBackground = false;
    }

    /** Ends a screen the way the system does, so its fragments leave the event bus for the next tests. */
    static void close(ActivityController<? extends ComponentActivity> controller) {
        Lifecycle.State state = controller.get().getLifecycle().getCurrentState();
        if (state.isAtLeast(Lifecycle.State.RESUMED)) controller.pause();
        if (state.isAtLeast(Lifecycle.State.STARTED)) controller.stop();
        if (state.isAtLeast(Lifecycle.State.CREATED)) controller.destroy();
    }

    /** The row whose header starts with title, or null. */
    static ListRow row(ObjectAdapter rows, String title) {
        for (int i = 0; rows != null && i < rows.size(); i++) {
            ListRow row = (ListRow) rows.get(i);
            if (row.getHeaderItem() != null && row.getHeaderItem().getName().startsWith(title)) {
                return row;
            }
        }
        return null;
    }

    static int indexOf(ObjectAdapter rows, ListRow row) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i) == row) {
                return i;
            }
        }
        return -1;
    }

    static boolean requested(String part) {
        for (String r : TestMainApp.service.requests()) {
            if (r.contains(part)) {
                return true;
            }
        }
        return false;
    }
}
