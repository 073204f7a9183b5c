/*
 * Follows an update from the release list on the test service to the update screen, the download
 * service and the install. AutoUpdateService downloads the APK to update.apk and compares the
 * archive's package and certificate with the installed app's. It then starts an ACTION_VIEW
 * install through a content URI. A mismatch, an unreachable host, an unwritable file or a restart
 * with no intent each make the service stop itself. The check and the download finish off the main
 * thread, so the helpers poll while they idle the main looper, and waitForActivity discards
 * started intents that do not match.
 */
package com.zalneno.s0undtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.google.gson.JsonParser;
import com.zalneno.s0undtv.activities.ChangeLogActivity;
import com.zalneno.s0undtv.activities.MainActivity;
import com.zalneno.s0undtv.activities.UpdateActivity;
import com.zalneno.s0undtv.model.AppRelease;
import com.zalneno.s0undtv.service.AutoUpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import app.update.UpdateChecker;
import app.update.UpdateCheckerBase;
import app.update.UpdateFiles;

/**
 * Update check, update screen and install (issue 14). Robolectric parses no signing certificates
 * from an archive, so the system's answer for the downloaded file is set through
 * ShadowPackageManager.setPackageArchiveInfo (package name and certificate of the served APK), and
 * the installed app gets its certificate the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * Two distinct certificates: APP_CERT goes to the installed app and to any archive that should
     * pass, OTHER_CERT to one that must be rejected.
     */
    private static final Signature APP_CERT = new Signature("308201a2a0030201020204" + "5330756e64545600");
    private static final Signature OTHER_CERT = new Signature("308201a2a0030201020204" + "4f7468657200");

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void newerStableReleaseOpensTheUpdateScreenOnStartAndInstallHandsTheApkToTheInstaller() throws Exception {
        // Stable release type 0 with version code 142, newer than the installed 140, so the
        // default channel offers it.
        TestMainApp.service.addRelease(JsonParser.parseString("{\"ReleaseType\": 0, \"VersionName\": \"1.6.0\", \"VersionCode\": 142,"
                + " \"APK\": \"s0undtv-1.6.0.apk\", \"hasChangeLog\": true, \"ReleaseDate\": \"2024-06-01T10:00:00Z\"}").getAsJsonObject());
        byte[] apk = serveApk("s0undtv-1.6.0.apk");
        // The archive names the app's own package with APP_CERT, so the service's check passes.
        archiveHolds(app.getPackageName(), APP_CERT);

        Robolectric.buildActivity(MainActivity.class).setup();
        // Starting the home screen runs the check; intents from other started activities are
        // skipped until UpdateActivity appears.
        Intent update = waitForActivity(i -> i.getComponent() != null && i.getComponent().getClassName().equals(UpdateActivity.class.getName()));
        // The chosen release reaches the screen as the serializable "version" extra.
        assertEquals(142, ((AppRelease) update.getSerializableExtra("version")).VersionCode);

        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class, update).setup().get();
        // The preference dialog is the first child fragment inside update_fragment.
        PreferenceFragmentCompat dialog = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.update_fragment).getChildFragmentManager().getFragments().get(0);
        assertEquals("Version: 1.6.0\nVersion code: 142", dialog.findPreference("pref_key_update_version").getSummary());
        dialog.findPreference("pref_key_changelog").performClick();
        // The changelog link is built from the release's VersionName and passed as the "html"
        // extra.
        assertEquals("https://github.com/example-dev/example-app/releases/download/1.6.0/changelog.html",
                waitForActivity(i -> i.getComponent().getClassName().equals(ChangeLogActivity.class.getName())).getStringExtra("html"));
        dialog.findPreference("pref_key_install_update").performClick();
        // Install starts the download service rather than an activity; its "APK" extra joins the
        // version name and the APK file name.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("https://github.com/example-dev/example-app/releases/download/1.6.0/s0undtv-1.6.0.apk", start.getStringExtra("APK"));

        // startCommand(0, 1) calls onStartCommand with start id 1; the download then runs on, so
        // the test waits for stopSelf.
        ServiceController<AutoUpdateService> service = Robolectric.buildService(AutoUpdateService.class, start).create().startCommand(0, 1);
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        Intent install = waitForActivity(i -> Intent.ACTION_VIEW.equals(i.getAction()));
        // The installer gets the file through the app's content provider under update/update.apk,
        // with a read grant, rather than as a file path.
        assertEquals("content://com.zalneno.s0undtv.provider/update/update.apk", install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The cache file must hold exactly the bytes that serveApk served.
        assertEquals(new String(apk, StandardCharsets.UTF_8), Files.readString(new File(app.getCacheDir(), "update.apk").toPath()));
    }

    @Test
    public void onlyANewerReleaseOfTheChosenChannelOpensTheScreenWhileChecksAreOn() throws Exception {
        // The data's stable release is the installed version (140); its beta (141) is newer.
        assertNull(checkForUpdates());
        // Channel "1" also considers the beta release, so 141 is offered.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_update_channel", "1").commit();
        assertEquals(141, ((AppRelease) checkForUpdates().getSerializableExtra("version")).VersionCode);
        // With checks turned off, nothing opens even though the beta is newer.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_check_for_updates", false).commit();
        assertNull(checkForUpdates());
    }

    @Test
    public void aMismatchingApkIsDeletedAndAFailedDownloadStopsTheServiceToo() throws Exception {
        serveApk("s0undtv-beta.apk");
        // The archive carries OTHER_CERT, so the signature comparison fails.
        archiveHolds(app.getPackageName(), OTHER_CERT);
        AppRelease beta = new AppRelease();
        beta.ReleaseType = 1;
        beta.APK = "s0undtv-beta.apk";
        runService(UpdateChecker.getDownloadUrl(beta));
        assertFalse(new File(UpdateFiles.getUpdateDir(app), "update.apk").exists());
        assertEquals("package does not match installed app signature", toastText());

        // A host under the reserved .invalid domain never resolves, so the download fails and no
        // install screen starts.
        runService("https://unknown-host.invalid/update.apk");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aDownloadThatCannotBeWrittenOrARestartWithoutIntentStopsTheService() throws Exception {
        serveApk("s0undtv-beta.apk");
        AppRelease beta = new AppRelease();
        beta.ReleaseType = 1;
        beta.APK = "s0undtv-beta.apk";
        File target = new File(UpdateFiles.getUpdateDir(app), "update.apk");
        // A directory at the file's path makes the write fail; mkdirs returning true shows the
        // directory was created here.
        assertTrue(target.mkdirs()); // the file cannot be written
        runService(UpdateChecker.getDownloadUrl(beta));
        assertNull(shadowOf(app).getNextStartedActivity());
        // The directory is empty, so it can be deleted for the next case.
        assertTrue(target.delete());

        // The system restarts the sticky service with no intent after killing its process.
        ServiceController<AutoUpdateService> service = Robolectric.buildService(AutoUpdateService.class).create();
        // Start id 2 with a null intent gives the service no URL.
        service.get().onStartCommand(null, 0, 2);
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        ShadowLooper.idleMainLooper();
        assertEquals("missing *.APK Url", toastText());
    }

    @Test
    public void aCheckerWhoseContextWasCollectedOffersNothing() throws Exception {
        // Each finished check replaces the static release list, so a change in reference shows
        // that the check is done.
        List<AppRelease> before = UpdateCheckerBase.releases;
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_update_channel", "1").commit();
        UpdateChecker checker = new UpdateChecker(app);
        Field context = UpdateCheckerBase.class.getDeclaredField("contextRef");
        context.setAccessible(true);
        ((WeakReference<?>) context.get(checker)).clear();
        waitFor(() -> UpdateCheckerBase.releases != before);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Builds the checker as the home screen does and returns the activity it opens, if any. */
    private Intent checkForUpdates() throws InterruptedException {
        List<AppRelease> before = UpdateCheckerBase.releases;
        new UpdateChecker(app);
        waitFor(() -> UpdateCheckerBase.releases != before);
        // Null when the check started no activity.
        return shadowOf(app).getNextStartedActivity();
    }

    private byte[] serveApk(String name) throws Exception {
        Path file = Files.createTempFile("release", ".apk");
        // The bytes spell "APK " and the name, so each served file differs and reads back as text.
        byte[] bytes = ("APK " + name).getBytes(StandardCharsets.UTF_8);
        Files.write(file, bytes);
        TestMainApp.service.setApkFile(name, file);
        return bytes;
    }

    /** What the system reads from the downloaded archive; the installed app is signed with APP_CERT. */
    private void archiveHolds(String packageName, Signature cert) {
        PackageInfo archive = new PackageInfo();
        archive.packageName = packageName;
        archive.signatures = new Signature[]{cert};
        // The archive answer is keyed by the absolute path of update.apk in the update directory,
        // where the service writes it.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(new File(UpdateFiles.getUpdateDir(app), "update.apk").getAbsolutePath(), archive);
        // The installed app gets APP_CERT whatever certificate the archive is given.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{APP_CERT};
    }

    private void runService(String url) throws InterruptedException {
        ServiceController<AutoUpdateService> service = Robolectric.buildService(AutoUpdateService.class,
                new Intent(app, AutoUpdateService.class).putExtra("APK", url)).create().startCommand(0, 1);
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        ShadowLooper.idleMainLooper();
    }

    private Intent waitForActivity(Predicate<Intent> wanted) throws InterruptedException {
        // A one-element array lets the lambda hand the match back out.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // getNextStartedActivity removes each intent it returns, so a non-matching one is
            // dropped for good.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && wanted.test(next)) found[0] = next;
            return found[0] != null;
        });
        return found[0];
    }

    private static String toastText() {
        // The toast uses a custom view; its text sits in notification_text.
        android.widget.TextView text = ShadowToast.getLatestToast().getView().findViewById(R.id.notification_text);
        return text.getText().toString();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 tries of 100 ms, about ten seconds, idling the main looper each time so posted
        // callbacks run.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        // Checks once more, so a condition still false fails with "timed out".
        assertTrue("timed out", condition.getAsBoolean());
    }
}
