package hls;

import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;

/**
 * Load error policy of the HLS preview sources (HlsMediaSource.Factory.setLoadErrorHandlingPolicy):
 * ExoPlayer's default retry and fallback rules.
 */
public class HlsOptions extends DefaultLoadErrorHandlingPolicy {
}
