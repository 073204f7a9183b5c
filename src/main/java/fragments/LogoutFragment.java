/*
 * Builds a two-button leanback guided step and reacts by action id in onGuidedActionClicked. The
 * logout branch first rewrites the "User" preferences and then the matching AppState fields, and
 * both branches end by finishing the host activity. The id constants are the only link between the
 * buttons made in onCreateActions and that branch.
 */
package fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import app.core.AppState;

/**
 * Logout confirmation for LogoutDialogActivity. Confirming clears the stored token in the "User"
 * preferences, marks the user as logged out (USER_LOGGED_OUT, read at start into AppState.userLoggedOut)
 * and closes the dialog; cancelling only closes it.
 */
public class LogoutFragment extends GuidedStepSupportFragment {

    /**
     * Any clicked id other than ACTION_LOGOUT, ACTION_CANCEL included, changes nothing and only
     * finishes the activity.
     */
    private static final long ACTION_LOGOUT = 1;
    private static final long ACTION_CANCEL = 2;

    @NonNull
    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance("Logout", "Do you want to log out of this account?", "", null);
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        actions.add(new GuidedAction.Builder(getActivity()).id(ACTION_LOGOUT).title("Logout").build());
        actions.add(new GuidedAction.Builder(getActivity()).id(ACTION_CANCEL).title("Cancel").build());
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        FragmentActivity activity = getActivity();
        // A detached fragment has no activity, so the click is dropped without touching the
        // preferences.
        if (activity == null) return;
        if (action.getId() == ACTION_LOGOUT) {
            SharedPreferences.Editor editor = activity.getSharedPreferences("User", Context.MODE_PRIVATE).edit();
            editor.putString("TOKEN", "");
            editor.putBoolean("USER_LOGGED_OUT", true);
            // commit writes synchronously, so the cleared token and the flag are stored before the
            // activity finishes.
            editor.commit();
            // Writing the preferences alone would leave the running app's AppState holding the old
            // token until the preferences are read again.
            AppState.authToken = "";
            AppState.userLoggedOut = true;
            AppState.isLoggedIn = false;
        }
        activity.finish();
    }
}
