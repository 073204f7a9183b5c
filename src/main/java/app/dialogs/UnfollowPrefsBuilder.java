/*
 * Builds the unfollow dialog's contents in one pass: build() sets the screen title from the
 * channel name, then adds the yes choice and the no choice, in that order. Each choice is a plain,
 * clickable Preference whose key tells the fragment which one was picked.
 */
package app.dialogs;

import android.content.Context;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.zalneno.s0undtv.R;

/**
 * Fills the unfollow confirmation of DialogMenuFragment: the question as the screen's title and the
 * two choices "key_unfollow_yes" and "key_unfollow_no", which the fragment handles on click.
 */
public class UnfollowPrefsBuilder {
    private final Context context;
    private final PreferenceScreen screen;
    private final String channelName;

    public UnfollowPrefsBuilder(Context context, PreferenceScreen screen, String channelName) {
        this.context = context;
        this.screen = screen;
        this.channelName = channelName;
    }

    public void build() {
        screen.setTitle(context.getString(R.string.dialog_unfollow_title, channelName));
        screen.addPreference(createChoice("key_unfollow_yes", R.string.dialog_unfollow_yes, R.string.dialog_unfollow_yes_summary));
        screen.addPreference(createChoice("key_unfollow_no", R.string.dialog_unfollow_no, 0));
    }

    private Preference createChoice(String key, int title, int summary) {
        Preference preference = new Preference(context);
        preference.setKey(key);
        preference.setTitle(title);
        // A summary id of 0 means no summary, which is how the no choice is built.
        if (summary != 0) {
            preference.setSummary(summary);
        }
        // Non-persistent, so a click never writes a value under the choice's key to shared
        // preferences.
        preference.setPersistent(false);
        return preference;
    }
}
