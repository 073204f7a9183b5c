/*
 * Shows a leanback settings screen for one app update passed in the launching intent.
 * onPreferenceStartInitialScreen stores the release in a static field and opens an
 * UpdateDialogFragment built from the update_dialog resource, and nested screens open more dialog
 * fragments rooted at their key. The nested fragment reads the release back through getRelease to
 * fill its title and version text. It maps preference clicks to opening the store page, showing
 * the changelog, starting the download service or leaving the screen.
 */
package com.zalneno.s0undtv.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.preference.DialogPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceFragmentCompat;
import androidx.leanback.preference.LeanbackPreferenceFragmentCompat;
import androidx.leanback.preference.LeanbackSettingsFragmentCompat;

import com.zalneno.s0undtv.R;
import com.zalneno.s0undtv.activities.ChangeLogActivity;
import com.zalneno.s0undtv.model.AppRelease;
import com.zalneno.s0undtv.service.AutoUpdateService;

import app.core.ErrorReporter;
import toast.ToastNotification;
import toast.ToastSettings;
import app.update.UpdateChecker;
import app.update.UpdateCheckerBase;

public class UpdateFragment extends LeanbackSettingsFragmentCompat implements DialogPreference.TargetFragment {

    private PreferenceFragmentCompat dialogFragment;
    /**
     * Static so the nested static fragment can read it; it keeps its value across instances and
     * changes only on a successful read.
     */
    private static AppRelease release;


    /**
     * The arguments carry the preference resource and an optional root key, which
     * onCreatePreferences uses to pick the whole tree or one sub-screen.
     */
    private PreferenceFragmentCompat createDialog(int res, String root) {
        PreferenceFragmentCompat baseDialogFragment = new UpdateDialogFragment();
        Bundle args = new Bundle();
        args.putInt("preferenceResource", res);
        args.putString("root", root);
        baseDialogFragment.setArguments(args);

        return baseDialogFragment;
    }


    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat preferenceFragment, PreferenceScreen preference) {

        PreferenceFragmentCompat baseDialogFragment = createDialog(R.xml.update_dialog, preference.getKey());
        startPreferenceFragment(baseDialogFragment);
        return true;
    }

    @Override
    public void onPreferenceStartInitialScreen() {
        if (getActivity() != null){
            try {
                // A missing extras bundle or a value of another type throws here; the error is
                // reported and release keeps its earlier value, which may be null.
                release = (AppRelease)getActivity().getIntent().getExtras().getSerializable("version");
            }catch (Exception e) {
                e.printStackTrace();
                ErrorReporter.reportException(e);
            }
        }
        dialogFragment = createDialog(R.xml.update_dialog, null);
        startPreferenceFragment(dialogFragment);
    }

    @Override
    public Preference findPreference(CharSequence key) {
        // Lookups search only the first dialog's preferences.
        return dialogFragment.findPreference(key);
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat preferenceFragment, Preference preference) {
        // Returning false leaves fragment preferences to the default handling.
        return false;
    }

    public static class UpdateDialogFragment extends LeanbackPreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            String root = getArguments().getString("root", null);
            int prefResId = getArguments().getInt("preferenceResource");
            // A null root adds the whole resource; otherwise only the sub-screen with that key
            // becomes the hierarchy.
            if (root == null) {
                addPreferencesFromResource(prefResId);
            }
            else {
                setPreferencesFromResource(prefResId, root);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // Both preferences are filled before super builds the list views; both keys must exist
            // in the resource.
            if (getRelease() != null) {
                Preference updateTitle = findPreference((CharSequence)"pref_key_update_dialog");
                updateTitle.setTitle(getReleaseTitle(getRelease()));

                Preference updateVersion = findPreference((CharSequence)"pref_key_update_version");
                updateVersion.setSummary(getVersionSummary(getRelease()));
            }

            return super.onCreateView(inflater, container, savedInstanceState);
        }

        /**
         * Gives two lines: the version name, then the version code on the next line.
         */
        private String getVersionSummary(AppRelease release)
        {
            StringBuilder updateSummary = new StringBuilder();
            updateSummary.append("Version: ");
            updateSummary.append(release.VersionName);
            updateSummary.append("\n");
            updateSummary.append("Version code: ");
            updateSummary.append(release.VersionCode);
            return updateSummary.toString();
        }

        private String getReleaseTitle(AppRelease release)
        {
            StringBuilder updateTitle = new StringBuilder();
            // Type 1 gives "Beta update available!", types 0 and 3 give "New update available!",
            // and any other value leaves the title empty.
            switch (release.ReleaseType) {
                case 1:
                    updateTitle
                            .append("Beta ")
                            .append("update available!");
                    break;

                case 0:
                case 3:
                    updateTitle
                            .append("New ")
                            .append("update available!");
                    break;
            }

            return updateTitle.toString();
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {

            // Keys are checked one by one, and the click still goes to the superclass after any
            // action.
            if (preference.getKey().equals("pref_key_open_playstore"))
                openPlayStore();
            if (preference.getKey().equals("pref_key_changelog"))
                showChangelog();
            if (preference.getKey().equals("pref_key_install_update"))
                installUpdate();
            if (preference.getKey().equals("pref_key_cancel_update"))
                cancelUpdate();

            return super.onPreferenceTreeClick(preference);
        }

        private void cancelUpdate()
        {
            if (getActivity() != null)
                getActivity().onBackPressed();
        }

        private void installUpdate()
        {
            if (getRelease() == null) {
                new ToastNotification(
                        getActivity(),
                        "Issue occurred, install is not possible!",
                        new ToastSettings(20f, 5, 4000), 1);
                return;
            }

            Intent APK_Updater = new Intent(getActivity(), AutoUpdateService.class);
            // A null URL stops here with a toast, before the service is started.
            String url = UpdateChecker.getDownloadUrl(getRelease());
            if (url == null) {
                new ToastNotification(
                        getActivity(),
                        "Update stopped, no APK URL found!",
                        new ToastSettings(20f, 5, 4000), 1);

                return;
            }

            APK_Updater.putExtra("APK", url);
            // The download URL goes to the service under "APK", started as a foreground service
            // from the application context.
            ContextCompat.startForegroundService(getActivity().getApplicationContext(), APK_Updater);
        }

        private void showChangelog()
        {
            if (getRelease() == null) {
                new ToastNotification(getActivity(), "Issue occurred, install is not possible!", new ToastSettings(20, 5, 4000), 1);
                return;
            }
            // Only releases flagged with a changelog open ChangeLogActivity, which gets the
            // changelog URL under "html".
            if (getRelease().hasChangeLog) {
                Intent changelog = new Intent(getActivity(), ChangeLogActivity.class);
                changelog.putExtra("html", UpdateCheckerBase.getChangelogUrl(getRelease()));
                startActivity(changelog);
            }else {
                new ToastNotification(getActivity(), "No Changelog provided!", new ToastSettings(20, 5, 4000), 1);
            }
        }

        private void openPlayStore()
        {
            final String appPackageName = getActivity().getPackageName();
            // The market scheme opens the store app; if no app handles it, the store web page for
            // the same package opens instead.
            try {
                startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        }
    }

    /**
     * Read by the nested fragment, which holds no reference to an outer instance.
     */
    static AppRelease getRelease()
    {
        return release;
    }
}
