/*
 * Fetches the release list as uncached JSON when constructed, splits it into a stable and a beta
 * release, then calls onReleasesReady, which subclasses override to act on them. The context is
 * held weakly, so later calls to contextRef.get() can return null once the context is collected.
 * The fetched list is also stored in a static field shared by all instances.
 */
package app.update;

import android.content.Context;
import android.content.Intent;

import app.core.ErrorReporter;

import com.zalneno.s0undtv.activities.UpdateActivity;
import com.zalneno.s0undtv.model.AppRelease;

import com.google.gson.reflect.TypeToken;

import com.koushikdutta.ion.Ion;

import com.koushikdutta.ion.builder.Builders;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class UpdateCheckerBase {
    WeakReference<Context> contextRef;
    /**
     * Replaced only by a non-empty fetch result, so after a failed or empty fetch it keeps the
     * previous list, which starts out empty.
     */
    public static List<AppRelease> releases = new ArrayList<>();
    AppRelease stableRelease;
    AppRelease betaRelease;

    /**
     * The request completes asynchronously, so stableRelease and betaRelease stay null until
     * onReleasesFetched runs.
     */
    public UpdateCheckerBase(Context context) {
        contextRef = new WeakReference<>(context);

        ((Builders.Any.B) ((Builders.Any.B) Ion.with(contextRef.get())
                .load("https://raw.githubusercontent.com/example-dev/example-app/master/update.json"))
                .noCache())
                .as(new TypeToken<List<AppRelease>>() {})
                .setCallback(this::onReleasesFetched);
    }

    public static String getChangelogUrl(AppRelease release) {
        switch (release.ReleaseType) {
            case 0:
                return "https://github.com/example-dev/example-app/releases/download/" + release.VersionName + "/changelog.html";
            case 1:
                return "https://github.com/example-dev/example-app/releases/download/beta/changelog.html";
            default:
                return null;
        }
    }

    /**
     * An error is reported but does not stop processing; a non-empty result is still used.
     */
    private void onReleasesFetched(Exception error, List<AppRelease> result) {
        if (error != null) {
            error.printStackTrace();
            ErrorReporter.reportException(error);
        }

        if (result != null && result.size() > 0) {
            assignReleases(result);
            // Assigned after assignReleases, so the static list still holds the previous fetch
            // while onReleasesReady runs.
            releases = result;
        }
    }

    /**
     * Later entries overwrite earlier ones, so the last release of each type wins, and other types
     * are ignored. onReleasesReady runs even if neither type was found.
     */
    private void assignReleases(List<AppRelease> releases) {
        for (AppRelease release : releases) {
            switch (release.ReleaseType) {
                case 0:
                    stableRelease = release;
                    break;
                case 1:
                    betaRelease = release;
                    break;
            }
        }

        onReleasesReady();
    }

    void onReleasesReady() {
        // Subclasses supply the handling
        throw null;
    }

    protected void openUpdateScreen(AppRelease appRelease) {
        if (appRelease == null) return;

        try {
            Intent dialogUpdateActivity = new Intent(contextRef.get(), UpdateActivity.class);
            dialogUpdateActivity.putExtra("version", appRelease);
            // NEW_TASK is needed because the stored context need not be an Activity.
            dialogUpdateActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            contextRef.get().startActivity(dialogUpdateActivity);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e);
        }
    }
}
