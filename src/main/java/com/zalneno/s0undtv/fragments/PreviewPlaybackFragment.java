/*
 * Plays a muted or audible live preview inside the focused card of a Leanback browse screen, using
 * one shared ExoPlayer instance that is moved from card to card. When focus lands on a stream
 * broadcast, the preview URL comes from the broadcast's cache or is fetched by an ItemLoadTask,
 * then it is attached to the card's player view and prepared; losing focus stops and clears the
 * player. The player is built by initializePlayer and torn down by releasePlayer, and must exist
 * before startPreview does anything. Audio state is kept in a preference and mirrored both in the
 * player volume and in a "Preview audio" action card's icon.
 */
package com.zalneno.s0undtv.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.RowPresenter;
import androidx.preference.PreferenceManager;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.zalneno.s0undtv.MainApp;
import com.zalneno.s0undtv.R;
import com.zalneno.s0undtv.activities.ContextMenuActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import app.core.AppState;
import app.core.ErrorReporter;
import app.core.PlaybackErrorMapper;
import app.core.PlayerUtils;
import events.FocusChangedEvent;
import hls.HlsOptions;
import app.stream.Broadcast;
import app.stream.Emote;
import tasks.ItemLoadTask;
import toast.ToastNotification;
import toast.ToastSettings;
import app.ui.CardItem;
import app.ui.CustomImageCardView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PreviewPlaybackFragment extends BrowseSupportFragment {

    /**
     * Static, so every instance of this fragment sends the same user agent and the same Referer
     * and Origin headers on each HTTP request made for preview segments and playlists.
     */
    private static final DefaultHttpDataSource.Factory httpFactoryBuilder = new DefaultHttpDataSource.Factory()
        .setUserAgent("S0undTV")
        .setDefaultRequestProperties(new HashMap<String, String>() {
            {
                put("Referer", "https://player.twitch.tv");
                put("Origin", "https://player.twitch.tv");
            }
        });

    /**
     * The player is built with this factory, so every MediaItem it is given is loaded as HLS, with
     * retry and error handling decided by HlsOptions.
     */
    private static final MediaSource.Factory hlsMediaSourceFactory = new HlsMediaSource.Factory(httpFactoryBuilder)
        .setLoadErrorHandlingPolicy(new HlsOptions());

    protected Context context;
    protected ArrayObjectAdapter actionAdapter;

    protected DefaultTrackSelector trackSelector;
    protected ExoPlayer player;
    /**
     * Weak references let the recycled card views be collected even though the player listener and
     * releasePlayer still point at the last card used.
     */
    protected WeakReference<ImageView> posterImageRef;
    protected WeakReference<StyledPlayerView> playerViewRef;

    protected SharedPreferences userPreferences;
    protected SharedPreferences previewPreferences;

    /**
     * Starts false, so playSelectedPreview starts nothing until this is set to true.
     */
    protected boolean previewEnabled = false;
    /**
     * Stays true until restoreAudioAction reads the stored preference or toggleAudio flips it.
     */
    protected boolean audioEnabled = true;
    protected boolean useTextureView = false;

    /**
     * Plays the selected preview.
     */
    protected void playSelectedPreview() {
        // Focus in the headers column means no card is selected, so there is nothing to preview.
        if (isShowingHeaders()) {
            return;
        }

        RowPresenter.ViewHolder holderMedia = getSelectedRowViewHolder();
        if (holderMedia == null) {
            return;
        }
        Presenter.ViewHolder itemViewHolder = holderMedia.getSelectedItemViewHolder();
        if (itemViewHolder == null) {
            return;
        }

        Object item = holderMedia.getSelectedItem();
        if (item == null) {
            return;
        }

        if (item instanceof Broadcast) {
            Broadcast broadcast = (Broadcast) item;

            // Only live stream entries get a preview; other source types are left alone.
            if (broadcast.getType() != PlayerUtils.StreamSource.STREAM) {
                return;
            }

            if (previewEnabled) {
                if (broadcast.getCachedPreview() != null) {
                    startPreview(itemViewHolder, broadcast);
                } else {
                    // Get the new source list on fly
                    PreviewPlaybackFragment fragment = this;
                    // The source list is fetched asynchronously, and the callback may arrive after
                    // the cursor has moved, which startPreview guards against by comparing channel
                    // ids.
                    ItemLoadTask task = new ItemLoadTask(context, broadcast.getIdentifier(), broadcast.getKind(), (items, game) -> fragment.playFromSourceList(broadcast, itemViewHolder, items, game));
                    // Messages are turned off so that focusing a card does not produce toasts from
                    // the load task.
                    task.setShowMessages(false);
                    task.start();
                }
            }
        }
    }

    /**
     * Selects the item.
     *
     * @param position the position
     */
    protected void selectPosition(int position) {
        try {
            // The crash key is set before the call, so a crash report names the fragment subclass
            // that was selecting.
            ErrorReporter.setCrashKey("setSelectedPosition", getClass().getSimpleName());
            setSelectedPosition(position, false);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e);
        }
    }

    /**
     * Delivered only between onStart and onStop, while this fragment is registered on the default
     * EventBus.
     */
    @Subscribe
    public void onFocusChanged(FocusChangedEvent event) {
        if (event.hasFocus()) {
            playSelectedPreview();
        } else {
            if (player != null) {
                // Stopping and clearing the items keeps the player instance for reuse, unlike
                // releasePlayer.
                this.player.stop();
                this.player.clearMediaItems();
            }
        }
    }

    @Override
    public void onStart() {
        EventBus.getDefault().register(this);

        super.onStart();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);

        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getActivity() != null) {
            // The application context is kept rather than the activity. If there is no activity,
            // context stays null and initializePlayer does nothing.
            context = getActivity().getApplicationContext();

            loadPreferences();
        }
    }

    private void playFromSourceList(Broadcast broadcast, Presenter.ViewHolder itemViewHolder, ArrayList source, String game) {
        // An empty list leaves the broadcast unchanged and starts no preview.
        if (source.size() == 0) {
            return;
        }

        // Update broadcast details
        broadcast.setGame(game);
        broadcast.setItems(source);
        // The first entry of the list is cast to Emote and its URL becomes the preview address,
        // which the next playSelectedPreview reuses without fetching again.
        broadcast.setCachedPreviewNow(((Emote) source.get(0)).getUrl());
        startPreview(itemViewHolder, broadcast);
    }

    /**
     * Starts the playback.
     *
     * @param itemViewHolder the item view holder
     * @param broadcast      the broadcast
     */
    protected void startPreview(Presenter.ViewHolder itemViewHolder, Broadcast broadcast) {
        try {
            // With no player built yet, no card view is touched and nothing plays.
            if (player == null) {
                return;
            }

            Broadcast selectedBroadcast = getSelectedItem();
            if (selectedBroadcast != null && broadcast != null) {
                // If the selection moved while data loaded, this late result is dropped so that
                // the wrong card does not start playing.
                if (selectedBroadcast.getChannelId() != broadcast.getChannelId()) {
                    // Different item was selected
                    return;
                }
                this.player.stop();
                this.player.clearMediaItems();
            }

            // Any card view that is not a CustomImageCardView throws here, and the catch below
            // reports it.
            StyledPlayerView playerView = ((CustomImageCardView) itemViewHolder.view).getPlayerView();

            playerView.setPlayer(this.player);
            playerView.setVisibility(View.VISIBLE);

            posterImageRef = new WeakReference<>(((CustomImageCardView) itemViewHolder.view).getMainImageView());
            playerViewRef = new WeakReference<>(playerView);

            playerView.setErrorMessageProvider(new PlaybackErrorMapper(getActivity(), 3, false));

            // No playback
            if (broadcast.getCachedPreview() == null) {
                return;
            }

            // Parse Uri and MediaItem
            Uri contentUri = Uri.parse(broadcast.getCachedPreview());
            MediaItem mediaItem = new MediaItem.Builder()
                .setUri(contentUri)
                .build();

            if (this.player != null) {
                this.player.setMediaItem(mediaItem);
                this.player.prepare();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e);
        }
    }

    /**
     * Initializes the player.
     */
    protected void initializePlayer() {
        // Does nothing if a player already exists, so repeated calls are harmless. The fields are
        // reset by releasePlayer, which lets a new player be built.
        if (this.player == null && context != null) {
            try {
                // Runs before AppState.streamPreviewResolution is read just below. Index 0 is
                // passed as the maximum width and index 1 as the maximum height.
                MainApp.loadPreviewQualities(context);

                AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();

                TrackSelectionParameters selectionParameters = new TrackSelectionParameters.Builder(context)
                    .setMaxVideoSize(AppState.streamPreviewResolution[0], AppState.streamPreviewResolution[1])
                    .build();

                this.trackSelector = new DefaultTrackSelector(context, videoTrackSelectionFactory);
                this.trackSelector.setParameters(selectionParameters);

                this.player = new ExoPlayer.Builder(context, hlsMediaSourceFactory)
                    .setTrackSelector(trackSelector)
                    .build();

                // With playWhenReady set, the prepare call in startPreview begins playback as soon
                // as enough data is buffered, with no separate play call.
                this.player.setPlayWhenReady(true);

                // Apply audio settings
                applyVolume();

                // Add listener
                this.player.addAnalyticsListener(new AnalyticsListener() {
                    @Override
                    public void onPlayerStateChanged(AnalyticsListener.EventTime eventTime, boolean playWhenReady, int playbackState) {
                        // 3 is ExoPlayer's Player.STATE_READY value. The poster image is hidden
                        // only once video can actually be shown, so the card keeps its thumbnail
                        // while buffering.
                        if (3 == playbackState) {
                            if (posterImageRef != null && posterImageRef.get() != null) {
                                posterImageRef.get().setVisibility(View.GONE);
                            }
                        }
                    }

                    @Override
                    public void onPlayerError(AnalyticsListener.EventTime eventTime, PlaybackException error) {
                        // Hide poster ImageView
                        if (posterImageRef != null && posterImageRef.get() != null) {
                            // On error the poster is hidden as well, and the failure is reported.
                            posterImageRef.get().setVisibility(View.GONE);
                        }
                        ErrorReporter.reportException(error);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                ErrorReporter.reportException(e);
            }
        }
    }

    /**
     * Release player.
     */
    protected void releasePlayer() {
        if (this.player != null) {
            this.player.stop();
            this.player.clearMediaItems();

            this.player.release();
            // Setting player and trackSelector to null lets a later initializePlayer call build a
            // fresh player.
            this.player = null;
            this.trackSelector = null;
        }

        if (playerViewRef != null && playerViewRef.get() != null) {
            // Only the most recently used card's player view is detached. Other cards had the
            // player set on them earlier and may still hold it.
            playerViewRef.get().setPlayer(null);
        }
    }


    /**
     * Loads preferences.
     */
    protected void loadPreferences() {
        SharedPreferences mainSettings = PreferenceManager.getDefaultSharedPreferences(context);

        if (mainSettings != null) {
            // If the key is missing the default is true, so the field's initial false holds only
            // until this runs.
            useTextureView = mainSettings.getBoolean("pref_preview_texture_view", true);
        }
    }

    /**
     * Stop playback.
     */
    protected void stopPlayback() {
        // Unlike releasePlayer, the player instance is kept for reuse.
        if (this.player != null) {
            player.stop();
            player.clearMediaItems();
        }
    }

    /**
     * Apply the volume per user settings when required.
     */
    protected void applyVolume() {
        if (this.player == null) {
            // Not initialized
            return;
        }

        // Muting is done through the volume (1.0 or 0.0), so the preview keeps playing silently
        // when audio is off.
        if (audioEnabled) {
            this.player.setVolume(1.0F);
        } else {
            this.player.setVolume(0.0F);
        }
    }

    /**
     * Toggle audio (volume).
     */
    protected void toggleAudio() {
        if (previewPreferences == null) {
            return;
        }

        try {
            // The field is flipped first, and then both the stored preference and applyVolume read
            // this new value.
            audioEnabled = !audioEnabled;

            // Store value to preference
            SharedPreferences.Editor editor = previewPreferences.edit();
            editor.putBoolean("pref_preview_main_playaudio", audioEnabled);
            // apply writes the preference in the background. The in-memory field is what the
            // player and the icon use right away.
            editor.apply();

            if (audioEnabled) {
                updateAudioIcon(context.getResources().getDrawable(R.drawable.ic_volume_up_24px));
                applyVolume();
            } else {
                updateAudioIcon(context.getResources().getDrawable(R.drawable.ic_volume_low));
                applyVolume();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e);
        }
    }

    /**
     * Restore audio action.
     */
    protected void restoreAudioAction() {
        if (previewPreferences == null || actionAdapter == null) {
            return;
        }

        try {
            audioEnabled = previewPreferences.getBoolean("pref_preview_main_playaudio", true);

            if (audioEnabled) {
                // The audio card is written at fixed index 2 of the action adapter, while
                // updateAudioIcon finds it by title. An out-of-range index throws, and the catch
                // below reports it.
                actionAdapter.replace(2, new CardItem("Preview audio", context.getResources().getDrawable(R.drawable.ic_volume_up_24px)));
                applyVolume();
            } else {
                actionAdapter.replace(2, new CardItem("Preview audio", context.getResources().getDrawable(R.drawable.ic_volume_low)));
                applyVolume();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e);
        }
    }

    /**
     * Update audio icon.
     */
    protected void updateAudioIcon(Drawable icon) {
        if (actionAdapter == null) {
            return;
        }

        // Update action adapter (display menu icon)
        // Just iterate over content to see if any is named Preview audio
        // If not (if action removed from the array) then do nothing
        for (int i = 0; i < actionAdapter.size(); i++) {
            CardItem item = (CardItem) actionAdapter.get(i);

            if (item != null) {
                if ("Preview audio".equals(item.getTitle())) {
                    item.setImage(icon);
                    actionAdapter.notifyArrayItemRangeChanged(i, 1);
                    break;
                }
            }
        }
    }

    /**
     * Open context menu on demand.
     */
    protected void openContextMenu() {
        if (isShowingHeaders()) {
            return;
        }

        // A null result covers a missing row, a missing item view holder, or a selected item that
        // is not a Broadcast. In each of these cases a toast is shown instead.
        Broadcast broadcast = getSelectedItem();
        if (broadcast != null) {
            Intent intent = new Intent(context, ContextMenuActivity.class);
            // The whole Broadcast object is passed to ContextMenuActivity under the "current_item"
            // key.
            intent.putExtra("current_item", broadcast);
            startActivity(intent);
        } else {
            new ToastNotification(context, getString(R.string.pa_toast_nothing_is_selected), new ToastSettings(20.0F, 5, 1000L), 1);
        }
    }

    /**
     * Get broadcast selected by the cursor.
     */
    protected Broadcast getSelectedItem() {
        RowPresenter.ViewHolder row = getSelectedRowViewHolder();

        if (row == null) {
            return null;
        }

        // The item view holder is checked as in playSelectedPreview, so a row whose selected card
        // is not bound yet yields null.
        Presenter.ViewHolder itemViewHolder = row.getSelectedItemViewHolder();

        if (itemViewHolder == null) {
            return null;
        }

        Object item = row.getSelectedItem();

        if (item instanceof Broadcast) {
            return (Broadcast) item;
        } else {
            return null;
        }
    }
}
