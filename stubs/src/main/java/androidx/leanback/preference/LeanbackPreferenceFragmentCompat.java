// Stand-in for androidx.leanback.preference.LeanbackPreferenceFragmentCompat (leanback-preference,
// not served by the registry): a PreferenceFragmentCompat shown inside a
// LeanbackSettingsFragmentCompat. Screen, fragment and dialog requests go to that parent fragment,
// and the screen's title is shown above the list.
package androidx.leanback.preference;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

public abstract class LeanbackPreferenceFragmentCompat extends PreferenceFragmentCompat {

    @Override
    public Fragment getCallbackFragment() {
        return getParentFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View list = super.onCreateView(inflater, container, savedInstanceState);
        PreferenceScreen screen = getPreferenceScreen();
        CharSequence title = screen != null ? screen.getTitle() : null;
        if (TextUtils.isEmpty(title)) {
            return list;
        }
        // The title is a plain 24sp TextView built here, unlike the library, which inflates its
        // own styled settings layout around the list and shows the screen's title in it.
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView titleView = new TextView(inflater.getContext());
        titleView.setText(title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                inflater.getContext().getResources().getDisplayMetrics());
        titleView.setPadding(padding, padding, padding, padding);
        layout.addView(titleView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        return layout;
    }
}
