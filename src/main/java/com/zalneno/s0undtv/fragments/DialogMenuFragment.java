/*
 * Shows a yes/no confirmation for unfollowing a stream's channel, with the kind of dialog chosen
 * by the launching intent's "type" extra. The host reads the type and the "Stream" item into
 * static fields, then starts UnfollowDialogPrefs, which reads them back and lets
 * UnfollowPrefsBuilder fill the screen. Choosing yes opens FollowActivity and closes with
 * isSuccessful true; choosing no closes with false. Both set result code 36797.
 */
package com.zalneno.s0undtv.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import androidx.preference.DialogPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.leanback.preference.LeanbackPreferenceFragmentCompat;
import androidx.leanback.preference.LeanbackSettingsFragmentCompat;

import app.core.ErrorReporter;
import app.dialogs.UnfollowPrefsBuilder;
import app.stream.Broadcast;

import com.zalneno.s0undtv.R;
import com.zalneno.s0undtv.activities.FollowActivity;

public class DialogMenuFragment extends LeanbackSettingsFragmentCompat implements DialogPreference.TargetFragment {

    public enum DialogType {
        UNFOLLOW
    }

    private PreferenceFragmentCompat prefsFragment;
    /**
     * Static so the nested prefs fragment can read them; they are set on each start and left
     * unchanged when the host is not attached.
     */
    private static Broadcast stream;
    private static DialogType dialogType;

    @Override
    public Preference findPreference(CharSequence charSequence) {
        return null;
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat f, Preference preference) {
        return false;
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat f, PreferenceScreen preferenceScreen) {
        return false;
    }

    @Override
    public void onPreferenceStartInitialScreen() {

        // load & parse the stream
        if (isAdded()){
            Intent intent = this.getActivity().getIntent();
            // A missing extra gives 0, which is UNFOLLOW; any other index throws
            // ArrayIndexOutOfBoundsException, because the enum has a single constant.
            int itype = intent.getIntExtra("type", 0);
            DialogType type = DialogType.values()[itype];
            dialogType = type;

            if (type == DialogType.UNFOLLOW){
                stream = (Broadcast) intent.getSerializableExtra("Stream");
            }
        }

        prefsFragment = createPrefsFragment(R.xml.context_menu, null);
        startPreferenceFragment(prefsFragment);

    }

    private PreferenceFragmentCompat createPrefsFragment(int prefsXmlRes, String rootKey) {
        UnfollowDialogPrefs prefsFragment = new UnfollowDialogPrefs();
        Bundle bundle = new Bundle();
        bundle.putInt("preferenceResource", prefsXmlRes);
        bundle.putString("root", rootKey);
        prefsFragment.setArguments(bundle);

        return prefsFragment;
    }

    static Broadcast getStream(){
        return stream;
    }

    static DialogType getDialogType() {
        return dialogType;
    }


    public static class UnfollowDialogPrefs extends LeanbackPreferenceFragmentCompat {

        /**
         * Any failure while building, including a null dialog type reaching the switch, is printed
         * and reported.
         */
        @Override
        public void onCreatePreferences(Bundle bundle, String string) {
            try {
                Context themedContext = getActivity();
                PreferenceScreen preferenceScreen = getPreferenceManager().createPreferenceScreen(themedContext);
                setPreferenceScreen(preferenceScreen);

                TypedValue typedValue = new TypedValue();
                themedContext.getTheme().resolveAttribute(R.attr.preferenceTheme, typedValue, true);
                int themeResId = typedValue.resourceId;
                ContextThemeWrapper modernThemeContext = new ContextThemeWrapper(themedContext, themeResId);


                switch (getDialogType()) {
                    case UNFOLLOW:
                        buildUnfollowPrefs(modernThemeContext, preferenceScreen);
                        break;
                }


            } catch (Exception e) {
                e.printStackTrace();
                ErrorReporter.reportException(e);
            }
        }

        /**
         * Finishes the activity without a result when no stream was passed; otherwise it hands the
         * screen and the channel name to UnfollowPrefsBuilder.
         */
        private void buildUnfollowPrefs(ContextThemeWrapper modernThemeContext, PreferenceScreen preferenceScreen) {

            if (getStream() == null){
                getActivity().finish();
                return;
            }

            UnfollowPrefsBuilder fpb = new UnfollowPrefsBuilder(modernThemeContext, preferenceScreen, getStream().getChannelName());

            fpb.build();
        }

        @Override
        public boolean onPreferenceTreeClick(Preference p) {
            String key = p.getKey();
            try {

                // Any other key falls through to super.onPreferenceTreeClick.
                switch (key) {
                    case "key_unfollow_yes":
                        onUnfollowConfirmed();
                        break;
                    case "key_unfollow_no":
                        finishWithResult(false);
                        break;
                }
            } catch (Exception e){
                e.printStackTrace();
                ErrorReporter.reportException(e);
            }

            return super.onPreferenceTreeClick(p);
        }

        /**
         * Uses 36797 as the result code, not RESULT_OK, puts the choice under "isSuccessful", then
         * closes the activity.
         */
        private void finishWithResult(boolean success){
            Intent returnIntent = new Intent();
            returnIntent.putExtra("isSuccessful", success);
            getActivity().setResult(36797, returnIntent);
            getActivity().finish();
        }

        /**
         * Twitch offers no unfollow call to apps, so the unfollow is done on the phone: the follow
         * screen shows the channel's page as a QR code, and the caller hears that the user chose
         * to unfollow.
         */
        private void onUnfollowConfirmed() {
            Intent intent = new Intent(getActivity(), FollowActivity.class);
            intent.putExtra("Stream", getStream());
            startActivity(intent);
            // FollowActivity is started first, so it opens as this activity finishes with success
            // true.
            finishWithResult(true);
        }
    }
}
