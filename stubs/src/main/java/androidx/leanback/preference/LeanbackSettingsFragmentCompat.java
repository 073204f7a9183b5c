// Stand-in for androidx.leanback.preference.LeanbackSettingsFragmentCompat (leanback-preference,
// not served by the registry): a fragment that stacks preference fragments in one container as
// child fragments. BACK pops the stack. List and text preferences are edited in a page of the same
// stack instead of a dialog.
package androidx.leanback.preference;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.DialogPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

public abstract class LeanbackSettingsFragmentCompat extends Fragment
        implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback,
        PreferenceFragmentCompat.OnPreferenceStartScreenCallback,
        PreferenceFragmentCompat.OnPreferenceDisplayDialogCallback {

    // A fixed id, so that child fragments restored after a restart find their container again.
    private static final int CONTAINER_ID = 0x00ff5e71;
    private static final String PREFERENCE_FRAGMENT_TAG = "androidx.leanback.preference.LeanbackSettingsFragment.PREFERENCE_FRAGMENT";

    private final OnBackPressedCallback backCallback = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            getChildFragmentManager().popBackStack();
        }
    };

    /** Called once, when the fragment is first shown, to push the first preference fragment. */
    public abstract void onPreferenceStartInitialScreen();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager children = getChildFragmentManager();
        children.addOnBackStackChangedListener(
                () -> backCallback.setEnabled(children.getBackStackEntryCount() > 0));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container sits inside the root: a <fragment> tag gives the root view the tag's id.
        FrameLayout root = new FrameLayout(inflater.getContext());
        FrameLayout stack = new FrameLayout(inflater.getContext());
        stack.setId(CONTAINER_ID);
        root.addView(stack, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        backCallback.setEnabled(getChildFragmentManager().getBackStackEntryCount() > 0);
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), backCallback);
        if (savedInstanceState == null) {
            onPreferenceStartInitialScreen();
        }
    }

    /** Shows the fragment; any fragment shown before it comes back on BACK. */
    public void startPreferenceFragment(Fragment fragment) {
        FragmentManager children = getChildFragmentManager();
        FragmentTransaction transaction = children.beginTransaction();
        if (children.findFragmentByTag(PREFERENCE_FRAGMENT_TAG) != null) {
            transaction.addToBackStack(null);
        }
        transaction.replace(CONTAINER_ID, fragment, PREFERENCE_FRAGMENT_TAG);
        transaction.commit();
    }

    @Override
    public boolean onPreferenceDisplayDialog(PreferenceFragmentCompat caller, Preference pref) {
        // Only list and text preferences get a page here, unlike the library, which also handles
        // MultiSelectListPreference with its own dialog fragments. Any other preference,
        // multi-select included, returns false here, so PreferenceFragmentCompat falls back to its
        // own dialogs.
        if (!(pref instanceof ListPreference) && !(pref instanceof EditTextPreference)) {
            return false;
        }
        Fragment fragment = new PreferenceValueFragment();
        Bundle args = new Bundle();
        args.putString(PreferenceValueFragment.ARG_KEY, pref.getKey());
        fragment.setArguments(args);
        fragment.setTargetFragment(caller, 0);
        startPreferenceFragment(fragment);
        return true;
    }

    /**
     * The page that edits one ListPreference (a single-choice list) or EditTextPreference (a text
     * field, stored on the IME action or ENTER). A chosen value is stored only if the preference's
     * change listener accepts it, and the page then closes.
     */
    public static class PreferenceValueFragment extends Fragment {
        static final String ARG_KEY = "key";

        private DialogPreference getPreference() {
            DialogPreference.TargetFragment target = (DialogPreference.TargetFragment) getTargetFragment();
            return target.findPreference(requireArguments().getString(ARG_KEY));
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            DialogPreference preference = getPreference();
            LinearLayout layout = new LinearLayout(inflater.getContext());
            layout.setOrientation(LinearLayout.VERTICAL);
            TextView title = new TextView(inflater.getContext());
            title.setText(preference.getDialogTitle() != null ? preference.getDialogTitle() : preference.getTitle());
            title.setTextSize(24);
            title.setPadding(32, 32, 32, 32);
            layout.addView(title);
            if (preference instanceof ListPreference) {
                ListPreference list = (ListPreference) preference;
                ListView listView = new ListView(inflater.getContext());
                listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                listView.setAdapter(new ArrayAdapter<>(inflater.getContext(),
                        android.R.layout.simple_list_item_single_choice, list.getEntries()));
                int checked = list.findIndexOfValue(list.getValue());
                if (checked >= 0) {
                    listView.setItemChecked(checked, true);
                    listView.setSelection(checked);
                }
                listView.setOnItemClickListener((parent, view, position, id) -> {
                    String value = list.getEntryValues()[position].toString();
                    if (list.callChangeListener(value)) {
                        list.setValue(value);
                    }
                    getParentFragmentManager().popBackStack();
                });
                layout.addView(listView);
            } else {
                EditTextPreference textPreference = (EditTextPreference) preference;
                EditText editText = new EditText(inflater.getContext());
                editText.setSingleLine(true);
                editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                editText.setText(textPreference.getText());
                editText.setOnEditorActionListener((view, actionId, event) -> {
                    if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL
                            && event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                        String value = view.getText().toString();
                        if (textPreference.callChangeListener(value)) {
                            textPreference.setText(value);
                        }
                        getParentFragmentManager().popBackStack();
                        return true;
                    }
                    return false;
                });
                layout.addView(editText);
                editText.requestFocus();
            }
            return layout;
        }
    }
}
