/*
 * Builds the app's Leanback settings UI. The outer fragment opens one inner preference fragment
 * per screen, all built from the same XML resource, and passes the resource id and root key
 * through arguments that onCreatePreferences reads back. Each inner fragment fills in per-screen
 * summaries and visibility in onCreateView, handles taps in onPreferenceTreeClick, and checks the
 * theme and accent choices one second after start. Static fields on the outer class hold tap
 * counters and the last recorded theme and accent summaries, so every inner fragment shares them
 * for the life of the process. The outer findPreference works only after
 * onPreferenceStartInitialScreen has run.
 */
package com.zalneno.s0undtv.fragments;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.DialogPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.zalneno.s0undtv.BuildInfo;
import com.zalneno.s0undtv.R;
import com.zalneno.s0undtv.activities.ClearVODsDialogActivity;
import com.zalneno.s0undtv.activities.DebugActivity;
import com.zalneno.s0undtv.activities.MainActivity;
import com.zalneno.s0undtv.activities.UpdateActivity;
import com.zalneno.s0undtv.model.AppRelease;
import com.zalneno.s0undtv.service.AutoUpdateService;
import com.zalneno.s0undtv.ui.CustomSwitchPreference;

import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.List;

import androidx.leanback.preference.LeanbackPreferenceFragmentCompat;
import androidx.leanback.preference.LeanbackSettingsFragmentCompat;

import app.update.UpdateCheckerBase;
import app.update.DonationPrefs;

import app.lorrerix.LiveStreamHistory;
import app.chat.BotNames;
import app.stream.Broadcast;
import app.core.AccountHelper;
import app.core.AppState;
import app.core.ErrorReporter;
import toast.NotificationSettings;
import toast.ToastNotification;
import toast.PopupNotifier;
import toast.OverlayNotifier;
import toast.ToastSettings;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * As the DialogPreference target, this fragment answers preference lookups by forwarding them to
 * the root screen's fragment.
 */
public class SettingsFragment extends LeanbackSettingsFragmentCompat implements DialogPreference.TargetFragment{
    /**
     * The three tap counters are static, so taps made during earlier visits to the app info screen
     * still count. Each counter is reset to 0 only when it reaches its threshold.
     */
    private static int versionTapCount = 0;
    private static int buildTypeTapCount = 0;
    private static int buildVariantTapCount = 0;
    /**
     * Both values stay empty until the theme or accent entry is tapped. While a value is empty,
     * the restart checks in onCreateView and verifyThemeRestart skip it.
     */
    private static String themeColor = "";
    private static String accentColor = "";
    /**
     * Set only by onPreferenceStartInitialScreen. findPreference dereferences it.
     */
    private PreferenceFragmentCompat rootPreferences;

    /**
     * The argument keys "preferenceResource" and "root" must match the keys onCreatePreferences
     * reads. A null rootKey makes the new fragment load the whole resource.
     */
    private PreferenceFragmentCompat createPreferenceFragment(int preferencesResId, String rootKey) {
        SettingsPrefsFragment fragment = new SettingsPrefsFragment();
        Bundle args = new Bundle();
        args.putInt("preferenceResource", preferencesResId);
        args.putString("root", rootKey);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref) {
        // Every nested screen opens a new fragment built from the same XML, rooted at the tapped
        // screen's getKey() value.
        PreferenceFragmentCompat fragment = createPreferenceFragment(R.xml.settings, pref.getKey());
        startPreferenceFragment(fragment);
        // Returning true reports that the nested screen was opened here.
        return true;
    }

    /**
     * Returning false reports that fragment-type preferences are not handled here.
     */
    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) { return false; }

    @Override
    public void onPreferenceStartInitialScreen() {
        // The root fragment is kept in a field so findPreference can reach its preferences later.
        rootPreferences = createPreferenceFragment(R.xml.settings, null);
        startPreferenceFragment(rootPreferences);
    }

    /**
     * Valid only after onPreferenceStartInitialScreen() has set rootPreferences.
     */
    @Override
    public Preference findPreference(CharSequence key) {
        return rootPreferences.findPreference(key);
    }

    /**
     * One instance is created per screen. The key of the screen it was built for decides which
     * setup and click branches apply.
     */
    public static class SettingsPrefsFragment extends LeanbackPreferenceFragmentCompat {

        @SuppressWarnings("EmptyMethod")
        @Override
        public void onResume() {
            super.onResume();
        }

        @Override
        public void onOptionsMenuClosed(Menu menu) {
            super.onOptionsMenuClosed(menu);
        }

        @Override
        public void onStart() {
            // verifyThemeRestart returns early when the fragment is no longer added, so a screen
            // closed within the second does nothing.
            super.onStart();
            // Checks a second later whether the theme or accent color changed
            new Handler().postDelayed(() -> verifyThemeRestart(), 1000L);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The preference screen already exists at this point because onCreatePreferences runs
            // before the view is created. Each block below is a separate if that is keyed on the
            // screen's key.
            PreferenceScreen pref = getPreferenceScreen();
            if (pref != null && pref.getKey() != null) {
              // The main screen sets the title of its nested extras entry. When the extras screen
              // itself is opened, it gets its donation entries added (next line).
              if (pref.getKey().equals("pref_main")) {PreferenceScreen extras = (PreferenceScreen) pref.findPreference("pref_extra1"); if (extras != null) { DonationPrefs.setDonationTitle(extras); } }
              if (pref.getKey().equals("pref_extra1")) {DonationPrefs.addDonationPrefs(pref);}
              // Runs on every creation of the main screen's view, so a change to the developer
              // flag shows up the next time that view is built.
              if (pref.getKey().equals("pref_main")) {hideDeveloperPreferences(pref);}
              if (pref.getKey().equals("pref_app_info")) {
                // The version code summary shown here is 140, which is the same number
                // bindReleasePreference compares release version codes against. The build date and
                // debug flag come from BuildInfo. The session id and the remote settings load
                // state come from AppState.
                findPreference("pref_version_name").setSummary("1.5.9");
                findPreference("pref_version_code").setSummary(String.format("%d", 140));
                findPreference("pref_user_id").setSummary(AppState.sessionId);
                findPreference("pref_buildType").setSummary("release".toUpperCase());
                findPreference("pref_buildTime").setSummary(BuildInfo.buildDate.toString());
                findPreference("pref_buildBranch").setSummary("release (531e0492)");
                findPreference("pref_buildVariant").setSummary("standalone");
                findPreference("pref_is_beta").setSummary(BuildInfo.isDebug + "");
                findPreference("pref_remote_settings_loaded").setSummary(AppState.streamSettingsState.isLoaded() + "");
              }
              if (pref.getKey().equals("pref_filter_screen")) {
                  findPreference("pref_filter_bots").setSummary("Bots: " + BotNames.getBotNamesText());
              }
              // Example: the recorded theme is "A" and the screen's summary now reads "B". The
              // value "B" is recorded and the activity is recreated. On the next pass the two
              // values are equal, so the branch is skipped.
              if (pref.getKey().equals("prefs_theme_color") && !getThemeColor().isEmpty() && !getThemeColor().equals(pref.getSummary().toString())) {
                // The value now shown is recorded, so the recreated view does not recreate again.
                setThemeColor(pref.getSummary().toString());
                getActivity().recreate();
              }
              if (pref.getKey().equals("pref_Updates")) {
					   // The stable and beta entries get summaries and icons from the release list
					   // that UpdateCheckerBase already holds.
					   this.updateReleaseSummaries();
				}
				if (pref.getKey().equals("pref_Notifications")) {
					// Enables, disables or hides the overlay entries based on the Android version
					// and the overlay permission.
					updateOverlayPreferences();
				}
            }
            return super.onCreateView(inflater, container, savedInstanceState);
        }

/**
 * Walks the static release list. Type 0 fills the stable entry and type 1 fills the beta entry.
 * Any other type is ignored, so the experimental entry keeps its XML summary. When two releases
 * share a type, the later one overwrites the earlier one's summary.
 */
private void updateReleaseSummaries()
{
	if (UpdateCheckerBase.releases.size() == 0) return;
  for (AppRelease r : UpdateCheckerBase.releases)
	{
		switch (r.ReleaseType)
		{
			case 0:
				bindReleasePreference(this.findPreference("pref_updates_stable"), r);
				break;
			case 1:
				bindReleasePreference(this.findPreference("pref_updates_beta"), r);
				break;
		}
	}
}


      /**
       * Example: a release with VersionCode 141 and type 1 gets the new-box icon, while
       * VersionCode 140 does not. The icon is never removed here.
       */
      private void bindReleasePreference(Preference prefKey, AppRelease release)
      {
        prefKey.setSummary(formatReleaseInfo(release));
        // Marks releases newer than this build (version code 140) as new
        if (release.VersionCode > 140 && release.ReleaseType != 2)
        {
          prefKey.setIcon(ResourcesCompat.getDrawable(this.getResources(), R.drawable.new_box, null));
        }
      }
/**
 * Parses ReleaseDate with Joda's ISO parser and prints it as "yyyy-MM-dd HH:mm" in the parsed
 * offset. If the parse fails, the error is reported and an empty string is returned, so the
 * summary becomes blank instead of partly filled.
 */
private String formatReleaseInfo(AppRelease r)
	{
		String text = "";
		try
		{
			DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm");
			DateTime date = DateTime.parse(r.ReleaseDate);
			text = "Version: " + r.VersionName + "\nVersion code: " + r.VersionCode + "\nRelease date: " + dateFormatter.print(date);
		} catch (Exception e) {
			e.printStackTrace();
			ErrorReporter.reportException(e);
		}

		return text;
	}

        private void updateOverlayPreferences()
        {
            // The overlay permission is only consulted from Android O on. Below that, both overlay
            // entries get setVisible(false) and nothing else changes.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                this.findPreference("pref_notification_animation").setVisible(false);
                this.findPreference("pref_request_draw_over_permission").setVisible(false);
                return;
            }
            // Without the permission, the duration and animation entries are disabled and the
            // request entry stays visible. With the permission, both are enabled and the request
            // entry is hidden. onActivityResult calls this again when the user returns from the
            // permission screen.
            if (!Settings.canDrawOverlays(this.getActivity())) {
                this.findPreference("pref_notification_duration").setEnabled(false);
                this.findPreference("pref_notification_animation").setEnabled(false);
            } else {
                this.findPreference("pref_notification_duration").setEnabled(true);
                this.findPreference("pref_notification_animation").setEnabled(true);
                this.findPreference("pref_request_draw_over_permission").setVisible(false);
            }
        }

        @Override
        public void startActivityForResult(Intent intent, int requestCode) {
            super.startActivityForResult(intent, requestCode);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            String root;

            // A null root selects addPreferencesFromResource(), and any other root selects
            // setPreferencesFromResource(), matching createPreferenceFragment.
            root = getArguments().getString("root", null);
            // The resource id is always present because createPreferenceFragment puts it into
            // every argument bundle.
            int prefsResId = getArguments().getInt("preferenceResource");

            if(root == null) {
                addPreferencesFromResource(prefsResId);
            } else {
                setPreferencesFromResource(prefsResId, root);
            }
        }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 12345 is the request code requestOverlayPermission uses, so this refreshes the overlay
    // entries after the system overlay settings screen closes.
    if (requestCode == 12345) {
        updateOverlayPreferences();
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  /**
   * Does nothing below Android O or when the permission is already granted.
   */
  private void requestOverlayPermission() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !Settings.canDrawOverlays(this.getActivity())) {
      startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION), 12345);
      // On devices whose manufacturer matches this string, the request entry's summary is replaced
      // with the shown instruction text. A ForegroundColorSpan covering the whole string colors it
      // red.
      if (Build.MANUFACTURER.equalsIgnoreCase("amazon")){
         SpannableString ss = new SpannableString("On FireOS you have to do this manually though ADB: 'adb shell appops set com.zalneno.s0undtv SYSTEM_ALERT_WINDOW allow'");
          ss.setSpan(new ForegroundColorSpan(Color.RED), 0, ss.length(), 0);
        findPreference("pref_request_draw_over_permission").setSummary(ss);
      }
    }
  }

        /**
         * Compares the current theme summary with the recorded theme, and the accent summary with
         * the recorded accent. Either mismatch calls restartApp. Because restartApp exits the
         * process, the second check is not reached after a restart by the first. Any exception is
         * reported instead of thrown.
         */
        private void verifyThemeRestart() {
            if (!isAdded()) return;
            try{
                Preference themePreference = findPreference("prefs_theme_color");
                Preference colorPreference = findPreference("prefs_accent_color");
                if (null != themePreference && !getThemeColor().isEmpty() && !themePreference.getSummary().toString().equals(getThemeColor())) {
                        restartApp();
                }
                // The accent comparison runs only while the theme summary names dark grey or night
                // mode. With any other theme, an accent change never triggers a restart.
                if (null != colorPreference && !getAccentColor().isEmpty() && (themePreference.getSummary().toString().equals(getResources().getString(R.string.theme_name_dark_grey)) || themePreference.getSummary().toString().equals(getResources().getString(R.string.theme_name_night_mode))) && !colorPreference.getSummary().toString().equals(getAccentColor())) {
                    restartApp();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
				        ErrorReporter.reportException(ex);
            }
        }
        /**
         * The notification settings are stored as strings and parsed here, with defaults of type
         * 0, font size 20, position 1, duration 3000 and animation 1. Type 0 sends plain
         * "TestMessage" text. Type 1 sends a Broadcast with a title and an avatar image. Any other
         * type shows nothing.
         */
        public void sendTestNotification() {
	        Context context = getActivity().getApplicationContext();
	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	        if (prefs != null) {
                int notificationType = Integer.parseInt(prefs.getString("prefs_notification_type", "0"));
		        float notificationFontSize = Float.parseFloat(prefs.getString("prefs_notification_font_size", "20"));

		        int notificationPosition = Integer.parseInt(prefs.getString("prefs_notification_position", "1"));
		        long notificationDuration = Long.parseLong(prefs.getString("pref_notification_duration", "3000"));
		        int notificationAnimation = Integer.parseInt(prefs.getString("pref_notification_animation", "1"));

		        NotificationSettings pns = new NotificationSettings(notificationFontSize, notificationPosition, notificationDuration,notificationAnimation);
                Broadcast notificationInfo = new Broadcast();
		        notificationInfo.setChannelLogin("TestMessage");
		        // The profile image is an android.resource URI of the bundled avatar drawable.
		        notificationInfo.setProfileImageUrl("android.resource://" + getActivity().getPackageName() + "/" + R.drawable.avatar);
                notificationInfo.setTitle(getString(R.string.test_detailed_title));
		        boolean overlayGranted = false;
		        // Below Android O the overlay path is never taken, so the test always uses
		        // ToastNotification there.
		        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Settings.canDrawOverlays(getActivity())) {
                    overlayGranted = true;
		        }
		        if (overlayGranted) {
			        if (notificationType == 0) {
				        new OverlayNotifier(context, "TestMessage", pns);
			        } else if (notificationType == 1) {
				        new PopupNotifier(context, notificationInfo, pns);
			        }

		        } else {
                    if (notificationType == 0) {
                        new ToastNotification(context, "TestMessage", pns, 0);
                    } else if (notificationType == 1) {
                        new ToastNotification(context, notificationInfo, pns);
                    }
		        }

            }
        }
        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            // These checks are separate ifs rather than else-ifs, and every tap still reaches
            // super.onPreferenceTreeClick.
            if (preference.getKey().equals("pref_notification_test"))
            {
				        sendTestNotification();
            }
            // Six taps on the version code turn developer mode on
            if (preference.getKey().equals("pref_version_code"))
            {
                // Example: five taps, leaving the screen, then one more tap reaches 6. That tap
                // stores the flag and resets the counter.
                SettingsFragment.versionTapCount++;
                if (getVersionTapCount() == 6) {
                  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
			          	  SharedPreferences.Editor editor = prefs.edit();
                  editor.putBoolean("pref_developer_mode", true);
                  editor.apply();
                  SettingsFragment.setVersionTapCount(0);
                  new ToastNotification(getActivity().getApplicationContext(), "Developer Mode activated", new ToastSettings(20f, 5, 2000L), 1);
                }
            }
            // Six taps on the build type turn developer mode off
            if (preference.getKey().equals("pref_buildType"))
            {
              // This counter is separate from the version code counter, so taps on the two entries
              // do not add up.
              SettingsFragment.buildTypeTapCount++;
              if (getBuildTypeTapCount() == 6) {
               	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
				        SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("pref_developer_mode", false);
                editor.apply();
                SettingsFragment.setBuildTypeTapCount(0);
                new ToastNotification(getActivity().getApplicationContext(), "Developer Mode deactivated", new ToastSettings(20f, 5, 2000L), 1);
              }
            }
            // Three taps on the build variant open the debug screen
            if (preference.getKey().equals("pref_buildVariant"))
            {
                // Reaching 3 resets the counter before the debug screen starts, so the next three
                // taps open it again.
                SettingsFragment.buildVariantTapCount++;
                if (getBuildVariantTapCount() == 3) {
                    SettingsFragment.setBuildVariantTapCount(0);
                    Intent debugIntent = new Intent(getActivity(), DebugActivity.class);
                    startActivity(debugIntent);
                }
            }
            if (preference.getKey().equals("prefs_theme_color"))
            {
                // Records the summary as it reads when the entry is tapped. onCreateView and
                // verifyThemeRestart later compare the current summary against this value.
                SettingsFragment.setThemeColor(preference.getSummary().toString());
            }
            if (preference.getKey().equals("prefs_accent_color"))
            {
                SettingsFragment.setAccentColor(preference.getSummary().toString());
            }
            if (preference.getKey().equals("pref_preview_peek"))
            {
                try {
                    SwitchPreference peekPlayAudio = (SwitchPreference) this.findPreference("pref_preview_peek_playaudio");
                    // Any tap on the peek entry calls setChecked(false) on the play-audio switch, whatever
                    // the new state. A failed cast is caught and reported.
                    peekPlayAudio.setChecked(false);
                } catch (Exception ex) {
                    ex.printStackTrace();
				            ErrorReporter.reportException(ex);
                }
            }
            if (preference.getKey().equals("pref_live_channel_history_clear_history"))
            {
                // Clears the stored live channel history at once, without asking the user to
                // confirm.
                LiveStreamHistory.Companion.clearLiveStreamHistory(getActivity().getApplicationContext());
            }
            if (preference.getKey().equals("pref_clear_vod_history"))
            {
                Intent intent = new Intent(getActivity(), ClearVODsDialogActivity.class);
                // The scene transition bundle gives the confirmation activity an animated
                // entrance.
                Bundle bundle = ActivityOptions.makeSceneTransitionAnimation(getActivity()).toBundle();
                startActivity(intent,bundle);
            }
            if (preference.getKey().equals("pref_misc_show_tutorial"))
            {
              // The first entry restarts onboarding and the second marks it as completed. Both act
              // on the current activity.
              AccountHelper.resetOnboarding(getActivity());
            }
            if (preference.getKey().equals("pref_misc_disable_tutorial"))
            {
              AccountHelper.completeOnboarding(getActivity());
            }
            if (preference.getKey().equals("pref_request_draw_over_permission"))
            {
              requestOverlayPermission();
            }

            if (preference.getKey().equals("pref_check_for_updates"))
            {
              // The negated isChecked() decides: true stores the current time, and false writes null,
              // which removes the key.
              this.saveUpdateCheckDate(!((CustomSwitchPreference)preference).isChecked());
            }
					if (preference.getKey().equals("pref_updates_stable"))
					{
						// The update entries map to release types 0, 1 and 2, the same values used
						// by updateReleaseSummaries and findRelease.
						this.openUpdateScreen(0);
					}
					if (preference.getKey().equals("pref_updates_beta"))
					{
            this.openUpdateScreen(1);
          }
          if (preference.getKey().equals("pref_updates_experimental"))
          {
            this.openUpdateScreen(2);
          }
            return super.onPreferenceTreeClick(preference);
        }

       /**
        * Type 2 bypasses the release list and fetches an APK address from remote config. Other
        * types pass the first matching release as the "version" extra. That extra is null when no
        * matching release exists. Launch failures are reported.
        */
       private void openUpdateScreen(int ReleaseType)
				{
					AppRelease r = findRelease(ReleaseType);

					if (ReleaseType == 2)
					{
						checkExperimentalUpdate();
					}
					else
					{
						if (getActivity() != null) {
							try {
								Intent i = new Intent(getActivity(), UpdateActivity.class);
								i.putExtra("version", r);
								i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								getActivity().startActivity(i);
							} catch (Exception e) {
								e.printStackTrace();
								ErrorReporter.reportException(e);
							}
						}
					}
				}

        /**
         * fetchAndActivate runs asynchronously, and its listener is called on the main thread once
         * the fetch finishes.
         */
        private void checkExperimentalUpdate() {
            FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
            remoteConfig.fetchAndActivate().addOnCompleteListener(task -> onRemoteConfigFetched(remoteConfig, task));
        }

        private void onRemoteConfigFetched(FirebaseRemoteConfig remoteConfig, Task<Boolean> task) {
            // When task.isSuccessful() is false, nothing happens and no message is shown.
            if (task.isSuccessful()) {
                // Remote config returns an empty string for a key that has no value, which leads
                // to the "not set" toast. Otherwise the address is handed to AutoUpdateService,
                // which is started as a foreground service.
                String apkUrl = remoteConfig.getString("experimental_url");
                if (apkUrl.length() == 0) {
                    new ToastNotification(getActivity().getApplicationContext(), "APK url is not set", new ToastSettings(20f, 5, 2000L), 1);
                } else {
                    Intent intent = new Intent(getActivity(), AutoUpdateService.class);
                    intent.putExtra("APK", apkUrl);
                    ContextCompat.startForegroundService(getActivity().getApplicationContext(), intent);
                }
            }
        }

/**
 * Returns the first release whose type matches. It returns null when the list is null, empty or
 * has no match.
 */
private AppRelease findRelease(int ReleaseType)
{
   List<AppRelease> releases = UpdateCheckerBase.releases;
	if (releases == null) return null;
	if (releases.size() <= 0) return null;
	
 for (AppRelease r : UpdateCheckerBase.releases)
 {
	 if (r.ReleaseType == ReleaseType) return r;
 }
		
 return null;
}



        /**
         * Does nothing once the fragment is detached. Any failure while writing is reported
         * instead of thrown.
         */
        private void saveUpdateCheckDate(boolean clear) {
            try {
            if (!this.isAdded())
                return;

            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(this.getActivity());

            if (prefs == null)
                return;

            if (clear) {
                SharedPreferences.Editor editor = prefs.edit();
                // DateTime.now().toString() writes an ISO 8601 timestamp with the default zone's
                // offset.
                editor.putString("pref_check_for_update_date", DateTime.now().toString());
                editor.apply();
            }
            else {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("pref_check_for_update_date", null);
                editor.apply();
            }
            } catch (Exception ex)
            {
                ex.printStackTrace();
				        ErrorReporter.reportException(ex);
            }
        }

        /**
         * Removes the nested developer screen from the main screen unless pref_developer_mode is
         * true. The tap handlers on pref_version_code and pref_buildType turn that flag on and
         * off.
         */
        private void hideDeveloperPreferences(PreferenceScreen preferenceScreen)
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            if (prefs != null)
            {
                if (!prefs.getBoolean("pref_developer_mode", false))
                {
                    PreferenceScreen developerPreference = (PreferenceScreen)preferenceScreen.findPreference("pref_developer");
                    if (null != developerPreference)
                    {
                        preferenceScreen.removePreference(developerPreference);
                    }
                }
            }
        }

        /**
         * Starts MainActivity in a fresh task that replaces the current one, then ends the process
         * with status 0. Because of the exit, no code after a call to this method runs.
         */
        public void restartApp() {
            if (getActivity() == null) return;

            Intent i = new Intent(getActivity(),
                    MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            getActivity().startActivity(i);
            Runtime.getRuntime().exit(0);
        }

    }

    /**
     * These accessors are package-private static methods, so they act on state shared by every
     * settings fragment.
     */
    static String getAccentColor()
    {
      return  accentColor;
    }

    static String getThemeColor()
    {
        return  themeColor;
    }
    static int getVersionTapCount() { return versionTapCount; }
    static int getBuildTypeTapCount() { return buildTypeTapCount; }
    static int getBuildVariantTapCount() { return buildVariantTapCount; }

    static void setAccentColor(String value)
    {
      accentColor = value;
    }

    static void setThemeColor(String value)
    {
      themeColor = value;
    }
    static void setVersionTapCount(int value) { versionTapCount = value; }
    static void setBuildTypeTapCount(int value) { buildTypeTapCount = value; }
    static void setBuildVariantTapCount(int value) { buildVariantTapCount = value; }

  }
