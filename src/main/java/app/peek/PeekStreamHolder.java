package app.peek;

import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.zalneno.s0undtv.R;

/**
 * Holder for stream cards (view type 0, layout peek_card_stream): thumbnail, channel logo, status
 * badge, text lines and the player view that shows the preview of the focused card. Without the
 * player the player view stays hidden.
 */
public class PeekStreamHolder extends PeekViewHolder {
    CardView cardView;
    View overlay;
    View statusView;
    TextView uptimeText;
    TextView nowPlayingText;
    TextView descriptionText;
    TextView viewerCountText;
    TextView gameText;
    StyledPlayerView playerView;

    public PeekStreamHolder(View v, boolean playerEnabled) {
        super(v);
        image = v.findViewById(R.id.PeekImage);
        logoImage = v.findViewById(R.id.PeekLogo);
        cardView = v.findViewById(R.id.PeekCardView);
        overlay = v.findViewById(R.id.PeekOverlay);
        statusView = v.findViewById(R.id.PeekStatus);
        uptimeText = v.findViewById(R.id.PeekUptime);
        nowPlayingText = v.findViewById(R.id.PeekNowPlaying);
        descriptionText = v.findViewById(R.id.PeekDescription);
        viewerCountText = v.findViewById(R.id.PeekViewers);
        gameText = v.findViewById(R.id.PeekGame);
        playerView = v.findViewById(R.id.PeekPlayer);
        if (!playerEnabled) {
            playerView.setVisibility(View.GONE);
        }
    }

    public StyledPlayerView getPlayerView() {
        return playerView;
    }
}
