/*
 * Runs a search screen that looks up live streams, channels and games, and plays a preview in the
 * focused stream card. Typed or submitted text is debounced by 300 ms on a main-thread Handler.
 * After the delay one reused SearchTask builds three placeholder rows and makes three Search
 * calls, and each callback fills its row or removes it. One ExoPlayer is built in onResume,
 * released in onStop and shared by every card; when the preview preference is on it plays the
 * focused card's cached HLS URL, fetched once through ItemLoadTask. EventBus delivers focus and
 * key events between onStart and onStop, and clicks open a different screen for each item type.
 */
package com.zalneno.s0undtv.fragments;

import android.Manifest;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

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
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.zalneno.s0undtv.activities.ChannelDetailsActivity;
import com.zalneno.s0undtv.activities.ContextMenuActivity;
import com.zalneno.s0undtv.activities.PlayerActivity;
import com.zalneno.s0undtv.activities.StreamCategoryActivity;

import app.lorrerix.Search;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.stream.Broadcast;
import app.stream.Emote;

import toast.ToastNotification;
import toast.ToastSettings;

import tasks.ItemLoadTask;

import hls.HlsOptions;

import app.core.AppState;
import app.core.ErrorReporter;
import app.core.PlaybackErrorMapper;
import app.core.PlayerUtils;

import app.ui.ContentCardPresenter;
import app.ui.CustomImageCardView;

import events.AppEvent;
import events.FocusChangedEvent;

/**
 * Search screen for streams, channels and games, with stream previews.
 */

public class SearchFragment extends PlayerSlot implements PlayerSlot.ResultProvider {

    /**
     * Request code sent with the RECORD_AUDIO permission request in requestRecordAudioPermission.
     */
    private int permissionRequestCode = 666;

    private ArrayObjectAdapter rowsAdapter;
    private Handler handler = new Handler();
    private SearchTask searchTask;
    /**
     * These ids serve as header ids, which replaceRow and removeRowsOfType match on. initRows also
     * uses them as insert positions 0, 1 and 2, so the rows start in the order streams, channels,
     * games.
     */
    private int streamsRowId = 0;
    private int channelsRowId = 1;
    private int gamesRowId = 2;

    private Context context;
    private ExoPlayer player;


    /**
     * Read once from shared preferences in loadPreferences during onCreate. A changed setting only
     * applies when the fragment is created again.
     */
    private boolean showStreamPreview = false;
    private boolean previewPlayAudio;
    private boolean previewTextureView = false;
    /**
     * The card views are held weakly so the fragment never keeps a recycled or destroyed card
     * alive. mainImageRef is read by the player listener to hide the thumbnail.
     */
    private WeakReference<ImageView> mainImageRef;
    private WeakReference<StyledPlayerView> playerViewRef;
    /**
     * Set together with currentHolderRef when a stream is clicked, so restorePreview can replay
     * that card after returning from the player screen.
     */
    private Broadcast currentStream;
    private WeakReference<Presenter.ViewHolder> currentHolderRef;

    /**
     * Static, so every player instance shares it. Each preview HTTP request carries the fixed user
     * agent and the two default headers from the initializer map.
     */
    private final static DefaultHttpDataSource.Factory dataSourceFactory =
            new DefaultHttpDataSource.Factory().setUserAgent("S0undTV").setDefaultRequestProperties(new HashMap<String, String>() {{
                put("Referer", "https://player.twitch.tv");
                put("Origin", "https://player.twitch.tv");
            }});

    /**
     * Builds HLS sources from the shared HTTP factory, with HlsOptions deciding how load errors
     * are retried or failed.
     */
    private final static MediaSource.Factory mediaSourceFactory =
            new HlsMediaSource.Factory(dataSourceFactory).setLoadErrorHandlingPolicy(new HlsOptions());
    private DefaultBandwidthMeter bandwidthMeter;

    /**
     * Runs on a CONTEXT_MENU event. The selected Broadcast goes to ContextMenuActivity as the
     * "current_item" extra; with nothing selected, a toast is shown.
     */
    private void showContextMenu() {
        Broadcast stream = getSelectedStream();
        if (stream != null) {
            Intent intent = new Intent(context, ContextMenuActivity.class);
            intent.putExtra("current_item", stream);
            startActivity(intent);
        } else {
            new ToastNotification(context, getString(com.zalneno.s0undtv.R.string.pa_toast_nothing_is_selected), new ToastSettings(20.0f, 5, 1000), 1);
        }
    }

    /**
     * Finds the selected row, its selected card and its item. Any missing step ends quietly, as
     * does any item that is not a Broadcast.
     */
    private void startPreview() {
        int idx = getRowsFragment().getSelectedPosition();
        RowPresenter.ViewHolder h = getRowsFragment().getRowViewHolder(idx);
        if (h == null) return;
        Presenter.ViewHolder holder = h.getSelectedItemViewHolder();
        if (holder == null) return;
        Object o = h.getSelectedItem();
        if (o == null) return;

        if (o instanceof Broadcast) {
            Broadcast stream = (Broadcast) o;
            // Previews apply only to STREAM items, and only when the preview preference is on.
            if (stream.getType() == PlayerUtils.StreamSource.STREAM && showStreamPreview == true) {
                if (stream.getCachedPreview() != null) {
                    playInPreview(holder, stream);
                } else {
                    // First focus on a stream fetches its qualities, and onStreamQuality stores
                    // the first URL as the cached preview. Later focuses on the same stream play
                    // it at once, with no fetch.
                    ItemLoadTask previewFetcher =
                            new ItemLoadTask(context, stream.getIdentifier(), stream.getKind(), (matches, streamId) -> {
                                onStreamQuality(stream, holder, matches, streamId);
                            });
                    // Messages are turned off so a background preview fetch does not show toasts
                    // while the user is browsing.
                    Boolean qualities = false;
                    previewFetcher.setShowMessages(qualities);
                    previewFetcher.start();
                }
            }
        }
    }

    /**
     * Removes rows of a specific id
     *
     * @param id
     */
    private void removeRowsOfType(int id) {
        // The scan matches on header id, so one call drops every row built for that category,
        // whatever its position.
        if (rowsAdapter.size() == 0) return;

        for (int i = 0; i < rowsAdapter.size(); i++) {
            ListRow row = (ListRow) rowsAdapter.get(i);
            if (row.getHeaderItem().getId() == id) {
                rowsAdapter.remove(row);
            }
        }
    }

    /**
     * Swaps the matching row in place, so it keeps its position among the three rows. On an empty
     * adapter it does nothing, for example when a new keystroke has cleared the rows before a
     * result arrives.
     */
    private void replaceRow(int id, ListRow by) {
        if (rowsAdapter.size() == 0) return;

        for (int i = 0; i < rowsAdapter.size(); i++) {
            ListRow r = (ListRow) rowsAdapter.get(i);
            if (r.getHeaderItem().getId() == id) {
                rowsAdapter.replace(i, by);
            }
        }
    }

    private void restorePreview() {
        // currentStream and currentHolderRef are only set together on a click, so the null check
        // on currentStream stops currentHolderRef from being read before it exists. A recycled
        // card view makes the weak reference null and skips the replay.
        if (currentStream != null && currentHolderRef.get() != null) {
            playInPreview(currentHolderRef.get(), currentStream);
        }
    }


    private void playInPreview(Presenter.ViewHolder holder, Broadcast stream) {

        try {

            // The player is null between onStop and the next onResume, so late fetch callbacks do
            // nothing in that window.
            if (player == null) return;

            // Compares the channel of the item now selected with the channel the preview was
            // requested for. A fetch that finishes after focus has moved on is dropped rather than
            // played in the wrong card. If nothing is selected, this check and the stop are
            // skipped.
            Broadcast s = getSelectedStream();
            if (s != null && stream != null) {
                // only play if selection did not change
                if (s.getChannelId() != stream.getChannelId())
                    return;
                // stop
                player.stop();
                player.clearMediaItems();
            }

            CustomImageCardView sv;
            // Relies on the stream row presenter producing CustomImageCardView cards, which
            // contain both the thumbnail and the player view.
            sv = (CustomImageCardView) holder.view;

            StyledPlayerView videoView = sv.getPlayerView();
            videoView.setPlayer(player);
            videoView.setVisibility(View.VISIBLE);
            // Stored for the analytics listener, which hides this thumbnail once playback begins.
            mainImageRef = new WeakReference<>(sv.getMainImageView());
            playerViewRef = new WeakReference<>(videoView);
            videoView.setErrorMessageProvider(
                    new PlaybackErrorMapper(getActivity(),
                            3, false));

            // With no cached URL the player view is attached but no media is loaded.
            if (stream.getCachedPreview() == null) return;
            Uri videoUri = Uri.parse(stream.getCachedPreview());
            MediaItem mediaItem = new MediaItem.Builder()
                    .setUri(videoUri)
                    .build();
            if (null == player) return;

            player.setMediaItem(mediaItem);
            // playWhenReady was set to true in setupPlayer, so preparing starts playback without a
            // separate play call.
            player.prepare();

        } catch (Exception ex) {
            // Failures are logged and reported but never rethrown, so a broken preview cannot
            // crash browsing.
            ex.printStackTrace();
            ErrorReporter.reportException(ex);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.stop();
            player.clearMediaItems();
            player.release();
            // Nulling the field lets setupPlayer build a fresh player on the next onResume, and
            // makes the null checks elsewhere no-ops until then.
            player = null;
        }
    }

    /**
     * Takes the same path as startPreview, from selected row to selected card to item. It returns
     * null when there is no selection or the item is not a Broadcast, such as an empty row.
     */
    private Broadcast getSelectedStream() {
        int idx = getRowsFragment().getSelectedPosition();
        RowPresenter.ViewHolder h = getRowsFragment().getRowViewHolder(idx);
        if (h == null) return null;
        Presenter.ViewHolder holder = h.getSelectedItemViewHolder();
        if (holder == null) return null;
        Object o = h.getSelectedItem();
        if (o == null) return null;

        if (o instanceof Broadcast) {
            Broadcast stream = (Broadcast) o;
            return stream;
        }
        return null;
    }

    private boolean hasPermission(final String permission) {
        Context context = getActivity();
        // Checks the grant through the package manager against this app's own package name, using
        // the activity rather than the stored application context.
        return PackageManager.PERMISSION_GRANTED == context.getPackageManager().checkPermission(permission, context.getPackageName());
    }

    private void setupPlayer() {
        // Builds the player only once per resume cycle; later calls reuse it.
        if (player == null) {
            bandwidthMeter = new DefaultBandwidthMeter.Builder(context).build();

            AdaptiveTrackSelection.Factory trackSelectionFactory;
            trackSelectionFactory = new AdaptiveTrackSelection.Factory();
            // Caps preview video at the width and height held in AppState.streamPreviewResolution,
            // indexes 0 and 1, so adaptive selection never picks a larger rendition for a small
            // card.
            TrackSelectionParameters parameters = new TrackSelectionParameters.Builder(context).setMaxVideoSize(AppState.streamPreviewResolution[0], AppState.streamPreviewResolution[1]).build();
            DefaultTrackSelector trackSelector = new DefaultTrackSelector(context, trackSelectionFactory);
            trackSelector.setParameters(parameters);

            ExoPlayer.Builder rendererFactory = new ExoPlayer.Builder(context, mediaSourceFactory)
                    .setTrackSelector(trackSelector);

            player = rendererFactory.build();
            player.setPlayWhenReady(true);
            // The audio preference defaults to true in loadPreferences, so previews have sound
            // unless the user turns it off.
            if (previewPlayAudio) {
                player.setVolume(1f);
            } else {
                player.setVolume(0f);
            }
            player.addAnalyticsListener(new AnalyticsListener() {


                @Override
                public void onPlayerStateChanged(AnalyticsListener.EventTime eventTime, boolean playWhenReady, int playbackState) {
                    // When playback reaches state 3, the thumbnail is removed so the video
                    // underneath shows.
                    if (3 == playbackState) {
                        if (mainImageRef != null && mainImageRef.get() != null) {
                            mainImageRef.get().setVisibility(View.GONE);
                        }
                    }
                }

                @Override
                public void onPlayerError(AnalyticsListener.EventTime eventTime, PlaybackException error) {
                    // On an error the thumbnail is made INVISIBLE, which keeps its layout space,
                    // and the error is reported.
                    if (mainImageRef != null && mainImageRef.get() != null) {
                        mainImageRef.get().setVisibility(View.INVISIBLE);
                    }
                    ErrorReporter.reportException(error);
                }
            });
        }
    }

    private void onStreamQuality(Broadcast stream, Presenter.ViewHolder holder, ArrayList matches, String streamIdentifier) {
        // An empty quality list leaves the stream unchanged, so nothing plays and the next focus
        // fetches again.
        if (matches.size() == 0) return;

        stream.setGame(streamIdentifier);
        stream.setItems(matches);
        // The first entry becomes the preview. With matches [a, b], a's URL is cached and b is
        // kept only in the stream's item list.
        stream.setCachedPreviewNow(((Emote) matches.get(0)).getUrl());
        playInPreview(holder, stream);
    }

    private void loadPreferences() {
        // Defaults when a key is missing: preview off, audio on, texture view on.
        SharedPreferences sp = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
        if (sp != null) {
            showStreamPreview = sp.getBoolean("pref_show_stream_preview", false);
            previewPlayAudio = sp.getBoolean("pref_preview_main_playaudio", true);
            previewTextureView = sp.getBoolean("pref_preview_texture_view", true);
        }
    }

    /**
     * A single instance is reused for every search. setQuery changes its query field before each
     * post, and the result callbacks read that field later to detect a newer search.
     */
    private class SearchTask implements Runnable {

        String query = "";

        /**
         * The three rows start with blank headers and empty adapters, so results can replace each
         * row by id whatever order they arrive in. rowsAdapter was cleared by the query callback
         * just before this runs, so positions 0 to 2 are valid.
         */
        private void initRows() {

            rowsAdapter
                    .add(streamsRowId, new ListRow(new HeaderItem(streamsRowId, ""), new ArrayObjectAdapter()));
            rowsAdapter
                    .add(channelsRowId, new ListRow(new HeaderItem(channelsRowId, ""), new ArrayObjectAdapter()));
            rowsAdapter
                    .add(gamesRowId, new ListRow(new HeaderItem(gamesRowId, ""), new ArrayObjectAdapter()));

        }

        private void onStreamsResult(ArrayObjectAdapter adapter, List<Broadcast> list) {

            // An empty result removes the placeholder instead of leaving a row with a blank
            // header.
            if (list.size() == 0) {
                removeRowsOfType(streamsRowId);
            } else {
                adapter.addAll(0, list);
                // If rowsAdapter was cleared in the meantime, the results are not shown.
                if (rowsAdapter.size() > 0) {
                    replaceRow(streamsRowId, new ListRow(new HeaderItem(streamsRowId, "Streams"), adapter));
                }

            }
        }

        /**
         * Works like onStreamsResult, but fills the channels row, titled "Channels".
         */
        private void onChannelsResult(ArrayObjectAdapter adapter, List<Broadcast> list) {
            if (list.size() == 0) {
                removeRowsOfType(channelsRowId);
            } else {
                adapter.addAll(0, list);
                if (rowsAdapter.size() > 0) {
                    replaceRow(channelsRowId, new ListRow(new HeaderItem(channelsRowId, "Channels"), adapter));
                }

            }
        }

        /**
         * Works like onStreamsResult, but fills the games row, titled "Games".
         */
        private void onGamesResult(ArrayObjectAdapter adapter, List<Broadcast> list) {
            if (list.size() == 0) {
                removeRowsOfType(gamesRowId);
            } else {
                adapter.addAll(0, list);
                if (rowsAdapter.size() > 0) {
                    replaceRow(gamesRowId, new ListRow(new HeaderItem(gamesRowId, "Games"), adapter));
                }

            }
        }

        @Override
        public void run() {
            initRows();
            // The existing cards are about to be replaced, so any preview playing in one is
            // stopped.
            if (player != null) {
                player.stop();
                player.clearMediaItems();
            }
            if (query.isEmpty()) return;

            // Only stream cards get the preview and texture-view flags; channel and game cards are
            // built without them.
            final ArrayObjectAdapter streamsAdapter = new ArrayObjectAdapter(
                    new ContentCardPresenter(PlayerUtils.StreamSource.STREAM, showStreamPreview, previewTextureView));
            final ArrayObjectAdapter channelsAdapter =
                    new ArrayObjectAdapter(new ContentCardPresenter(PlayerUtils.StreamSource.CHANNEL));

            final ArrayObjectAdapter gamesAdapter =
                    new ArrayObjectAdapter(new ContentCardPresenter(PlayerUtils.StreamSource.GAME));


            query.replace(" ", "+");
            // Results that come back after the query changed are dropped, so they cannot replace
            // the rows of the newer search.
            final String requested = query;
            try {

                // Each request first checks that the fragment is still attached. Detaching
                // part-way through skips the remaining requests.
                if (!isAdded())
                    return;
                // Each request sits in its own try block, so a failure in one category still lets
                // the other two run.
                Search.Companion.getLiveStreams(context, query, (results) -> { if (requested.equals(query)) onStreamsResult(streamsAdapter, results); });
            } catch (Exception ex) {
                ex.printStackTrace();
                ErrorReporter.reportException(ex);
            }
            try {

                if (!isAdded())
                    return;

                Search.Companion.getChannels(context, query, (results) -> { if (requested.equals(query)) onChannelsResult(channelsAdapter, results); });

            } catch (Exception ex) {
                ex.printStackTrace();
                ErrorReporter.reportException(ex);
            }
            try {

                if (!isAdded())
                    return;

                Search.Companion.getGames(context, query, (results) -> { if (requested.equals(query)) onGamesResult(gamesAdapter, results); });

            } catch (Exception ex) {
                ex.printStackTrace();
                ErrorReporter.reportException(ex);
            }

        }

        /**
         * Called on the main thread before each delayed post, which also changes what pending
         * callbacks compare against.
         */
        public void setQuery(String newQuery) {
            this.query = newQuery;
        }

    }

    private void requestRecordAudioPermission() {

        // The request is made only when no rationale is due. When the system says a rationale
        // should be shown, nothing is requested.
        if (!androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.RECORD_AUDIO)) {
            androidx.core.app.ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, permissionRequestCode);
        }
    }

    @Override
    public void onDestroy() {
        // Clears the rows so the adapter holds no result items once the fragment is gone.
        rowsAdapter.clear();
        super.onDestroy();
    }

    public void handleAction(AppEvent event) {
        // Only CONTEXT_MENU is handled; any other event type is ignored.
        switch (event.getType()) {

            case CONTEXT_MENU:
                showContextMenu();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onStop released the player, so it is rebuilt here before restorePreview tries to use it.
        setupPlayer();
        restorePreview();
    }

    @Override
    public void onStart() {
        // Registered here and unregistered in onStop, so focus and key events only arrive while
        // the fragment is started.
        EventBus.getDefault().register(this);
        super.onStart();
    }

    @Override
    public void onStop() {
        // Released before unregistering, so playback stops as soon as the screen is no longer
        // visible.
        releasePlayer();
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public ObjectAdapter getRowsAdapter() {
        return rowsAdapter;
    }

    @Override
    public boolean onQueryTextChange(String newQuery) {
        // Old results are cleared at once on every keystroke. Typing "abc" quickly posts and
        // cancels twice, so a single search for "abc" runs 300 ms after the last key.
        rowsAdapter.clear();
        if (!TextUtils.isEmpty(newQuery)) {
            searchTask.setQuery(newQuery);
            handler.removeCallbacks(searchTask);
            handler.postDelayed(searchTask, 300);
        } else {
            // A cleared box cancels the pending search too.
            handler.removeCallbacks(searchTask);
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Uses the same 300 ms debounce as typing, so a submit right after typing replaces the
        // pending search instead of adding a second one.
        rowsAdapter.clear();
        if (!TextUtils.isEmpty(query)) {
            searchTask.setQuery(query);
            handler.removeCallbacks(searchTask);
            handler.postDelayed(searchTask, 300);
        }
        return true;
    }

    @Override
    public void startVoiceInput() {
        try {
            // voice input is skipped on Amazon devices
            String manufacturer = Build.MANUFACTURER;
            if (manufacturer != null && manufacturer.equals("Amazon")) {
                return;
            }
            // Voice input starts only when a speech recognizer is available on the device. Any
            // failure is reported instead of thrown.
            if (SpeechRecognizer.isRecognitionAvailable(context)) {
                super.startVoiceInput();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ErrorReporter.reportException(ex);
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFocusChanged(FocusChangedEvent event) {
        if (event.hasFocus()) {
            startPreview();
        } else {

            if (player != null) {
                player.stop();
                player.clearMediaItems();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The stored context is the application context. The permission check and request use getActivity()
        // directly.
        context = getActivity().getApplicationContext();
        // rowsAdapter and searchTask must exist before the query callbacks and onDestroy use them,
        // so they are created here in onCreate.
        rowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        loadPreferences();
        setResultProvider(this);
        setOnItemViewClickedListener(createItemClickListener());
        searchTask = new SearchTask();
        try {
            // A missing or failed permission check is only reported; the search screen works
            // without voice input.
            if (!hasPermission(Manifest.permission.RECORD_AUDIO)) {
                requestRecordAudioPermission();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ErrorReporter.reportException(ex);
        }
    }

    /**
     * Being sticky, an event posted before registration is delivered when onStart registers, and
     * it arrives on the posting thread.
     */
    @Subscribe(sticky = true)
    public void onKeyPress(AppEvent event) {
        handleAction(event);

    }

    protected OnItemViewClickedListener createItemClickListener() {
        return new OnItemViewClickedListener() {
            @Override
            public void onItemClicked(Presenter.ViewHolder itemViewHolder,
                               Object item,
                               RowPresenter.ViewHolder rowViewHolder,
                               Row row) {
                // Only Broadcast items respond to clicks; anything else is ignored.
                if (item instanceof Broadcast) {
                    Broadcast stream = (Broadcast) item;

                    switch (stream.getType()) {
                        case STREAM:
                            // The player is released before opening the player screen. The clicked
                            // card and stream are remembered so onResume can replay the preview
                            // afterwards.
                            releasePlayer();
                            currentHolderRef = new WeakReference<>(itemViewHolder);
                            currentStream = stream;
                            Intent intent = new Intent(getActivity(), PlayerActivity.class);
                            intent.putExtra(getString(com.zalneno.s0undtv.R.string.movie), stream);
                            startActivity(intent);
                            break;
                        case GAME:
                            intent = new Intent(getActivity(), StreamCategoryActivity.class);
                            intent.putExtra("game", stream);
                            // If the thumbnail URL fails to parse, the error is reported and the
                            // category screen still opens without a background.
                            try {
                                intent.putExtra("background-url", new URI(stream.getLargeThumbnailUrl()));
                            } catch (URISyntaxException ex) {
                                ex.printStackTrace();
                                ErrorReporter.reportException(ex);
                            }
                            // A game "Foo" with viewer count "Bar" gives the title "Foo (Bar)". Search
                            // results carry no viewer count, and then the title is the name alone.
                            intent.putExtra("activity-title", stream.getTitle()
                                    + (stream.getFormattedViewerCount() != null ? " (" + stream.getFormattedViewerCount() + ")" : ""));
                            // Opened for a result with request code 4 and a scene transition built
                            // from this activity.
                            startActivityForResult(intent, 4, ActivityOptions.makeSceneTransitionAnimation(getActivity()).toBundle());
                            break;
                        case CHANNEL:
                            intent = new Intent(getActivity(), ChannelDetailsActivity.class);
                            intent.putExtra(getString(com.zalneno.s0undtv.R.string.movie), stream);
                            // Channel details open the same way, with request code 5.
                            startActivityForResult(intent, 5, ActivityOptions.makeSceneTransitionAnimation(getActivity()).toBundle());
                            break;
                    }

                }
            }
        };
    }


}
