// Stand-in for androidx.tvprovider.media.tv.TvContractCompat (androidx.tvprovider, not served by
// the registry): the URIs of the platform's TV provider, taken from android.media.tv.TvContract.
package androidx.tvprovider.media.tv;

import android.content.Context;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Build;

public final class TvContractCompat {

    private TvContractCompat() {
    }

    public static Uri buildChannelUri(long channelId) {
        return TvContract.buildChannelUri(channelId);
    }

    /** Needs API 26, where preview programs were added to the provider. */
    public static Uri buildPreviewProgramsUriForChannel(long channelId) {
        return TvContract.buildPreviewProgramsUriForChannel(channelId);
    }

    /** Asks the system to show the channel on the home screen; does nothing below API 26. */
    public static void requestChannelBrowsable(Context context, long channelId) {
        if (Build.VERSION.SDK_INT >= 26) {
            TvContract.requestChannelBrowsable(context, channelId);
        }
    }

    public static final class Channels {
        public static final Uri CONTENT_URI = TvContract.Channels.CONTENT_URI;

        private Channels() {
        }
    }
}
