/*
 * Asks TwitchApi for the followed-channel streams of one channel and turns the reply into a follow
 * flag and an icon for the caller. The callback fires only when the reply contains a "data" array:
 * a non-empty array means following, with the filled icon, and an empty one means not following,
 * with the outline icon.
 */
package app.update;

import android.content.Context;

import app.core.ErrorReporter;
import app.feed.TwitchApi;

import com.zalneno.s0undtv.R;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class FollowChecker {

    public interface FollowCallback {
        void onFollowState(boolean isFollowing, int iconResId);
    }

    public static void checkFollowState(Context context, String channel, FollowCallback cb) {
        TwitchApi.getFollowedChannelStreams(context, channel, (error, json) -> applyFollowState(cb, error, json));
    }

    private static void applyFollowState(FollowCallback cb,
                                         Exception error,
                                         JsonObject result) {
        // A null result returns silently and the error is ignored, so on a failed request the
        // callback never fires.
        if (result == null) return;

        try {
            JsonArray followings = result.getAsJsonArray("data");
            if (followings != null) {
                if (followings.size() > 0) {
                    cb.onFollowState(true, R.drawable.ic_follow_fill);
                } else {
                    cb.onFollowState(false, R.drawable.ic_follow_outline);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e);
        }
    }
}
