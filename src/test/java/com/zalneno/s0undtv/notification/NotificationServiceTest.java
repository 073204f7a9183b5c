/*
 * Covers live notifications and the toast layouts. Logging in with notifications switched on lets
 * MainActivity start NotificationService. The test takes that start intent, lists the service as
 * running, and runs it by hand. The service checks the followed-streams feed once a minute. A
 * channel that goes live between two checks must raise exactly one toast, and turning the
 * preference off must make the service stop itself. ToastNotification is checked directly for its
 * three numbered kinds and its Broadcast form. The helpers alternate real sleeps with idling the
 * main looper, because network answers arrive on background threads and post their results back to
 * it.
 */
package com.zalneno.s0undtv.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.zalneno.s0undtv.R;
import com.zalneno.s0undtv.TestMainApp;
import com.zalneno.s0undtv.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.core.AppState;
import app.stream.Broadcast;
import toast.ToastNotification;
import toast.ToastSettings;

/** Live notifications and toasts (issue 16). */
@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    /**
     * Request-log prefix for the followed-streams call; each service check makes one, so counting
     * these counts checks.
     */
    private static final String FOLLOWED = "GET https://api.twitch.tv/helix/streams/followed";

    /**
     * Every test works in the Robolectric application context.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aFollowedChannelGoingLiveIsAnnouncedOnceAndTurningItOffStopsTheService() throws Exception {
        // The token is stored both in the User preferences and in AppState.authToken, so readers
        // of either source see a logged-in user.
        String token = TestMainApp.service.tokenOf("alpha");
        app.getSharedPreferences("User", Context.MODE_PRIVATE).edit().putString("TOKEN", token).commit();
        AppState.authToken = token;
        // With this preference on, starting the home screen leads to NotificationService being
        // started.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_notification_on", true).commit();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        TestMainApp.service.clearRequests();
        Intent start = null;
        // Drains started services until the notification service's intent turns up. If it never
        // does, start stays null and the test fails when the component is read.
        for (Intent next; start == null && (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (next.getComponent().getClassName().equals(NotificationService.class.getName())) start = next;
        }
        home.pause();
        // The system lists the started service as running (Ion answers a service only while it runs).
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = start.getComponent();
        // The shadow ActivityManager is told the service is running, since the network layer only
        // answers a service while it runs.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        // The service is built from the same intent the app sent, then created and started once.
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class, start).create().startCommand(0, 1);
        checked(1);
        // Baseline taken after the first check, so only toasts raised by later checks are counted.
        int toasts = ShadowToast.shownToastCount();

        // foxtrot, followed by alpha, goes live between two checks
        TestMainApp.service.setLive("foxtrot", true);
        checked(2);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("foxtrot is now LIVE", text(ShadowToast.getLatestToast(), R.id.notification_text));
        // A third check with foxtrot still live must add no toast: a channel is announced once,
        // not once per check.
        checked(3);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());

        // With the preference off, resuming the home screen and advancing a minute must lead the
        // service to stop itself.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_notification_on", false).commit();
        home.resume();
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void toastNotificationShowsItsFourKinds() {
        // The last int argument selects the kind: 0 gives the live text, 1 shows the string as
        // given, and 2 the gift text. The Broadcast form also fills channelTitle with the stream
        // title.
        ToastSettings settings = new ToastSettings(24f, 5, 4000L);
        new ToastNotification(app, "bravo", settings, 0);
        assertEquals("bravo is now LIVE", text(ShadowToast.getLatestToast(), R.id.notification_text));
        assertEquals(Gravity.BOTTOM, ShadowToast.getLatestToast().getGravity());
        new ToastNotification(app, "Update downloaded", settings, 1);
        assertEquals("Update downloaded", text(ShadowToast.getLatestToast(), R.id.notification_text));
        new ToastNotification(app, "charlie", settings, 2);
        assertEquals("charlie gifted YOU a sub!", text(ShadowToast.getLatestToast(), R.id.notification_text));

        Broadcast stream = new Broadcast();
        stream.setChannelLogin("echo");
        stream.setTitle("Talking about the week");
        new ToastNotification(app, stream, settings);
        assertEquals("echo is now LIVE", text(ShadowToast.getLatestToast(), R.id.notification_text));
        assertEquals("Talking about the week", text(ShadowToast.getLatestToast(), R.id.channelTitle));
    }

    /** Lets the service's checks run (one a minute) until the stand-in has answered the n-th. */
    private void checked(int n) throws InterruptedException {
        // The first check runs when the service starts. Each later one needs the main looper
        // advanced by a minute of simulated time.
        if (n > 1) ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        waitFor(() -> TestMainApp.service.requests().stream().filter(r -> r.startsWith(FOLLOWED)).count() >= n);
        settle();
    }

    /**
     * Twenty rounds of a 100 ms sleep and a main-looper idle, about two seconds of real time, so
     * background answers can post their work to the main thread.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
    }

    private static String text(Toast toast, int id) {
        // The toast uses a custom view, so the text is read from the view with the given id.
        return ((TextView) toast.getView().findViewById(id)).getText().toString();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 100 rounds, about ten seconds, then asserts with "timed out" if the
        // condition is still false.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
