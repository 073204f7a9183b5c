package app.core;

import android.content.Context;
import android.util.Pair;

import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.util.ErrorMessageProvider;

/**
 * Turns a player error into the text the player view shows: a short description of the error
 * group, followed by the messages of up to causeDepth causes, and the error code when showCode is
 * set.
 */
public class PlaybackErrorMapper implements ErrorMessageProvider<PlaybackException> {

    private final int causeDepth;
    private final boolean showCode;

    public PlaybackErrorMapper(Context context, int causeDepth, boolean showCode) {
        this.causeDepth = causeDepth;
        this.showCode = showCode;
    }

    @Override
    public Pair<Integer, String> getErrorMessage(PlaybackException error) {
        StringBuilder message = new StringBuilder(describe(error.errorCode));

        // Each cause adds its own message, so a network failure shows the HTTP or socket error
        // below the summary.
        Throwable cause = error.getCause();
        for (int i = 0; i < causeDepth && cause != null; i++) {
            if (cause.getMessage() != null && !cause.getMessage().isEmpty()) {
                message.append("\n").append(cause.getMessage());
            }
            cause = cause.getCause();
        }

        if (showCode) {
            message.append(" (").append(error.getErrorCodeName()).append(")");
        }

        return Pair.create(error.errorCode, message.toString());
    }

    private static String describe(int errorCode) {
        if (errorCode >= 2000 && errorCode < 3000) {
            return "Network error: the stream could not be loaded";
        } else if (errorCode >= 3000 && errorCode < 4000) {
            return "The stream could not be read";
        } else if (errorCode >= 4000 && errorCode < 6000) {
            return "This device cannot play the stream";
        } else if (errorCode >= 6000 && errorCode < 7000) {
            return "The stream is protected and cannot be played";
        }
        return "Playback error";
    }
}
