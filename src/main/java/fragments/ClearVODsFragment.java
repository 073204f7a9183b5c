/*
 * Asks the user to confirm wiping the VOD history. Two guided actions are created, and
 * onGuidedActionClicked tells them apart by id. On Clear, the database work runs in the
 * background, and the activity is finished only afterwards, back on the main thread.
 */
package fragments;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.zalneno.s0undtv.database.AppDatabase;

import java.util.List;

import tasks.BackgroundTasks;

/**
 * Confirmation for ClearVODsDialogActivity. Confirming clears the watched-VOD history (the last
 * access of every stored VOD, off the main thread) and closes the dialog; cancelling only closes
 * it. Saved positions stay.
 */
public class ClearVODsFragment extends GuidedStepSupportFragment {

    /**
     * The ids only need to differ; onGuidedActionClicked compares them to pick the branch.
     */
    private static final long ACTION_CLEAR = 1;
    private static final long ACTION_CANCEL = 2;

    @NonNull
    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance("Clear VOD history", "Remove all videos from the VOD history?", "", null);
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
        actions.add(new GuidedAction.Builder(getActivity()).id(ACTION_CLEAR).title("Clear").build());
        actions.add(new GuidedAction.Builder(getActivity()).id(ACTION_CANCEL).title("Cancel").build());
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        FragmentActivity activity = getActivity();
        // A detached fragment has no activity, so the click is ignored.
        if (activity == null) return;
        if (action.getId() == ACTION_CLEAR) {
            // The application context is passed to the database so the singleton built from it
            // does not hold the activity.
            Context appContext = activity.getApplicationContext();
            BackgroundTasks.runInBackground(() -> {
                AppDatabase.getInstance(appContext).vodDao().clearLastAccess();
                // finish runs after clearLastAccess returns, so the dialog stays open until the
                // history is cleared.
                BackgroundTasks.runOnMainThread(activity::finish);
            });
            return;
        }
        activity.finish();
    }
}
