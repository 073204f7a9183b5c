/*
 * Decides, after the base class has fetched releases, whether to open the update screen, based on
 * two settings: whether checks are enabled and which update channel is chosen. Channel 0 offers
 * only the stable release; channel 1 offers whichever of beta and stable is newer.
 */
package app.update;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import app.core.ErrorReporter;

import com.zalneno.s0undtv.model.AppRelease;

public class UpdateChecker extends UpdateCheckerBase {
    public UpdateChecker(Context context) {
        super(context);
    }

    /**
     * ReleaseType 0 links to a folder named by VersionName and 1 to a fixed beta folder; any other
     * type returns null.
     */
    public static String getDownloadUrl(AppRelease release) {
        switch (release.ReleaseType) {
            case 0:
                return "https://github.com/example-dev/example-app/releases/download/" + release.VersionName + "/" + release.APK;
            case 1:
                return "https://github.com/example-dev/example-app/releases/download/beta/" + release.APK;
            default:
                return null;
        }
    }

    /**
     * Stays -1 when preferences are unavailable or the stored value is not an integer;
     * onReleasesReady has no case for -1 and so opens nothing.
     */
    private int getUpdateChannel() {
        int channel = -1;

        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(contextRef.get());

            if (prefs == null) return channel;

            channel = Integer.parseInt(prefs.getString("pref_update_channel", "0"));
        } catch (Exception reporter) {
            reporter.printStackTrace();
            ErrorReporter.reportException(reporter);
        }

        return channel;
    }

    /**
     * Checks stay enabled when preferences are missing or reading them throws.
     */
    private boolean isUpdateCheckEnabled() {
        boolean enabled = true;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(contextRef.get());

            if (prefs == null) return true;

            enabled = prefs.getBoolean("pref_check_for_updates", true);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e);
        }

        return enabled;
    }

    @Override
    void onReleasesReady() {
        // If update checking is disabled, return
        if (!isUpdateCheckEnabled()) return;

        // Only releases with a version code above 140 are offered
        switch (getUpdateChannel()) {
            case 0:
                if (stableRelease == null) return;

                if (stableRelease.VersionCode > 140)
                    openUpdateScreen(stableRelease);
                break;
            case 1:
                if (stableRelease == null || betaRelease == null) return;

                // Both releases must exceed 140 for beta to compete, and beta must be newer:
                // stable 150 and beta 152 opens beta, while beta 148 falls back to stable 150.
                if (betaRelease.VersionCode > 140 && betaRelease.VersionCode > stableRelease.VersionCode) {
                    openUpdateScreen(betaRelease);
                } else if (stableRelease.VersionCode > 140) {
                    openUpdateScreen(stableRelease);
                }
                break;
        }
    }
}
