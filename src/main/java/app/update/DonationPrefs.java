/*
 * Fills an existing preference screen with donation content: it sets the title, then looks up four
 * preferences by key and sets their text or image, skipping any key the screen lacks.
 * setDonationTitle sets only the title.
 */
package app.update;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.zalneno.s0undtv.R;
import com.zalneno.s0undtv.ui.ImagePreference;

public class DonationPrefs {
    public static void addDonationPrefs(PreferenceScreen ps) {
        ps.setTitle("Donation");

        Preference text1 = ps.findPreference("pref_extra_1");
        if (text1 != null) {
            text1.setSummary("If you like my work and would like to support the development, you can do that through my Paypal account.");
        }

        Preference text2 = ps.findPreference("pref_extra_2");
        if (text2 != null) {
            text2.setTitle("a) https://www.paypal.me/example-app");
        }

        Preference text3 = ps.findPreference("pref_extra_3");
        if (text3 != null) {
            text3.setTitle("b) Or scanning this in the PayPal app");
        }

        // The cast expects pref_extra_4 to be an ImagePreference; a preference of another type
        // under that key throws ClassCastException before the null check runs.
        ImagePreference text4 = (ImagePreference) ps.findPreference("pref_extra_4");
        if (text4 != null) {
            text4.setBackgroundResId(R.drawable.paypal_code);
        }
    }

    public static void setDonationTitle(PreferenceScreen ps) {
        ps.setTitle("Donation");
    }
}
