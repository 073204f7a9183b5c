/*
 * Shows the live streams of one game in a leanback browse screen, with an action row for refresh,
 * follow and preview audio. onViewCreated reads the game from the launching intent and calls
 * reload, which rebuilds the row adapters and starts an async fetch for all streams and, when
 * enabled, one for the language row. Each fetch parses on a background thread and adds its items
 * on the main thread. In the primary-language layout, rows are placed by updateRows only once
 * markLoaded has seen the needed phases. The player and follow screens open through one result
 * launcher, and its result codes trigger a follow-state recheck or a timed reload.
 */
package com.zalneno.s0undtv.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.BrowseFrameLayout;
import androidx.leanback.widget.BrowseRowsFrameLayout;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.ScaleFrameLayout;
import androidx.preference.PreferenceManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zalneno.s0undtv.R;
import com.zalneno.s0undtv.activities.FollowActivity;
import com.zalneno.s0undtv.activities.PlayerActivity;

import ui.RowAdapter;
import app.lorrerix.FollowedGames;
import app.core.AppState;
import app.core.ErrorReporter;
import app.core.PlayerUtils;
import events.AppEvent;
import app.feed.ItemParser;
import app.feed.TwitchApi;
import app.stream.Broadcast;
import tasks.BackgroundTasks;
import app.ui.BackgroundImageHelper;
import app.ui.CardItem;
import app.ui.ContentCardPresenter;
import app.ui.ThemedCardPresenter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.Minutes;
import org.joda.time.Period;

public class StreamCategoryFragment extends PreviewPlaybackFragment {
    private BackgroundImageHelper backgroundLoader;
    /**
     * Set when a stream is opened from the list; refreshIfStale measures elapsed minutes from it
     * and does nothing while it is null.
     */
    private DateTime playerOpenedAt;

    ScaleFrameLayout scaleFrame;

    /**
     * Copied from the game extra in onViewCreated and used as the id for every stream and follow
     * request.
     */
    long gameId;
    Broadcast game;
    /**
     * Kept as the raw intent extra; restoreBackground casts it to URI, and both background methods
     * skip their work while it is null.
     */
    Serializable backgroundUrl;
    String activityTitle;
    String gameName;
    String encodedGameName;

    /**
     * Opens both PlayerActivity and FollowActivity, so onFollowResult tells their results apart by
     * result code alone.
     */
    ActivityResultLauncher<Intent> followLauncher;

    /**
     * Replaced on each loadContent; buildActions adds the action row first, so content rows start
     * at position 1.
     */
    private ArrayObjectAdapter rowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
    private RowAdapter streamsAdapter;
    private RowAdapter languageAdapter;
    /**
     * Last state reported by FollowedGames; updateFollowButton picks the Follow or Unfollow card
     * from it.
     */
    private Boolean following = false;

    /**
     * Phase flags read by updateRows; loadContent clears both and markLoaded sets them one at a
     * time.
     */
    boolean allLoaded = false;
    boolean languageLoaded = false;

    enum LoadPhase {
        ALL,
        LANGUAGE
    }

    /**
     * Set together in onFollowResult so onFollowChecked posts a change event once, and only when
     * the rechecked state differs from the state before the follow screen.
     */
    private boolean wasFollowing;
    private boolean followChanged;

    /**
     * Reloads only while AppState.autoRefresh is set and a player launch time has been recorded.
     * AppState.autoRefreshMinutes is read as the reload interval in minutes, and 0 means reload every time.
     * For example, a player opened 12 minutes ago reloads with 10 minutes but not with 15.
     */
    private void refreshIfStale() {
        if (!AppState.autoRefresh) return;
        if (playerOpenedAt == null) return;

        try {
            DateTime currentTime = DateTime.now();

            // Minutes.standardMinutesIn truncates, so 9 minutes 59 seconds counts as 9 and does
            // not yet meet a 10 minute interval.
            Period period = new Period(playerOpenedAt, currentTime);

            // Length of stream playback
            int startTimeDuration = Minutes.standardMinutesIn(period).getMinutes();

            // User set auto reload value in minutes
            Minutes minutes = Minutes.minutes(AppState.autoRefreshMinutes);

            if (AppState.autoRefreshMinutes == 0) {
                reload();
                return;
            }
            if (startTimeDuration >= minutes.getMinutes()) {
                reload();
            }
        } catch (Exception e) {
            // Any failure is logged and reported, and the list stays as it was.
            e.printStackTrace();
            ErrorReporter.reportException(e);
        }
    }




    private void updateFollowButton()
    {
        // Follow results can arrive before the action row exists; this returns without change
        // until both it and the context are set.
        if (actionAdapter == null || context == null) return;

        try {
            // Index 1 is the blank card buildActions adds after Refresh, so replacing it swaps
            // Follow and Unfollow in place without moving the other cards.
            if (actionAdapter.size() > 0) {
                if (following)
                    actionAdapter.replace(1, new CardItem("Unfollow", ContextCompat.getDrawable(context, R.drawable.ic_follow_fill)));
                else
                    actionAdapter.replace(1, new CardItem("Follow", ContextCompat.getDrawable(context, R.drawable.ic_follow_outline)));
            }
        }catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e);
        }
    }

    private void releasePreview()
    {
        // Nulling the player after release makes a repeated call skip it.
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }

        // Clearing both listeners stops clicks and selections from reaching this fragment while it
        // is destroyed.
        setOnItemViewClickedListener(null);
        setOnItemViewSelectedListener(null);
    }


    private void updateRows()
    {
        // Reached only through markLoaded. With the language row enabled it waits for both phases;
        // otherwise the all-streams phase alone places the row.
        if (AppState.showLanguageRowGames) {
            if (allLoaded && languageLoaded) {
                // An empty language row is never shown; a non-empty primary one goes above the
                // all-streams row, so position 1 selects it.
                if (AppState.languageRowAsPrimary && languageAdapter.size() > 0) {
                    rowsAdapter.add(new ListRow(new HeaderItem(AppState.languageName), languageAdapter));
                    rowsAdapter.add(new ListRow(streamsAdapter));
                    setAdapter(rowsAdapter);
                    // Position 0 is the action row, so 1 selects the first content row.
                    setSelectedPosition(1);
                } else {
                    rowsAdapter.add(new ListRow(streamsAdapter));
                    if (languageAdapter.size() > 0)
                        rowsAdapter.add(new ListRow(new HeaderItem(AppState.languageName), languageAdapter));
                    setAdapter(rowsAdapter);
                    setSelectedPosition(1);
                }
            }
        }else {
            if (allLoaded) {
                rowsAdapter.add(new ListRow(streamsAdapter));
                setAdapter(rowsAdapter);
                setSelectedPosition(1);
            }
        }
    }

    private void handleEvent(AppEvent event) {
        // Only refresh and context-menu events act here; every other type falls through unhandled.
        switch (event.getType()) {
            case REFRESH_STREAMCATEGORY:
                reload();
                break;
            case CONTEXT_MENU:
                openContextMenu();
                break;
        }
    }

    private void reload()
    {
        // Events and results that arrive after the fragment is removed stop here.
        if (!isAdded()) return;

        loadContent();
    }


    @Subscribe
    public void onKeyPress(AppEvent event)
    {
        handleEvent(event);
    }

    @Override
    public void onDestroy() {
        // releasePreview runs after the parent release and also clears the click and selection
        // listeners.
        releasePlayer();
        releasePreview();
        super.onDestroy();
    }

    @Override
    public void onStop() {
        // onResume initializes the player and loads the background again after this release.
        releasePlayer();
        clearBackground();
        super.onStop();
    }

    private void markLoaded(LoadPhase phase) {
        switch (phase) {
            case ALL:
                allLoaded = true;
                break;
            case LANGUAGE:
                languageLoaded = true;
                break;
        }

        // Each phase calls updateRows, which adds rows only on the call that completes the needed
        // set; for example ALL then LANGUAGE adds them on the second call only.
        updateRows();
    }

    private void clearBackground()
    {
        if (backgroundUrl != null) {
            if (backgroundLoader != null)
                backgroundLoader.setBackgroundDrawable(null);
        }
    }


    private void onFollowChecked(boolean value)
    {
        if (value) {
            following = true;
        }else {
            following = false;
        }

        updateFollowButton();

        // Example: followed before the follow screen (wasFollowing true) and now false, so a
        // sticky FOLLOW_GAME_CHANGED is posted; an unchanged state posts nothing. Clearing the
        // flag keeps later checks, like the one in loadContent, from posting.
        if (followChanged) {
            if (wasFollowing != following)
                EventBus.getDefault().postSticky(new AppEvent(AppEvent.EventType.FOLLOW_GAME_CHANGED));
            followChanged = false;
        }

    }

    private void onStreamsLoaded(ArrayList backgroundTask, RowAdapter adapter)
    {
        // A result of an earlier load is dropped: its adapter was replaced by a reload.
        if (adapter != streamsAdapter) return;
        // Items are inserted at index 0 on the main thread. Outside the primary layout the row was
        // already placed by loadContent, so only the primary layout needs markLoaded.
        streamsAdapter.addAllItems(0, backgroundTask);
        if (AppState.languageRowAsPrimary)
            markLoaded(LoadPhase.ALL);
    }

    private void onStreamsResponse(JsonObject value, JsonArray data, RowAdapter adapter)
    {
        // Runs on a background thread; the next-page cursor is stored on the adapter only when the
        // response carries a non-empty one.
        String cursor = ItemParser.getNextCursor(value);
        if (!cursor.isEmpty())
            adapter.cursor = cursor;

        ArrayList backgroundTask = ItemParser.parseStreams(context, PlayerUtils.BrowseSection.GAME, data);
        // Parsing stays off the main thread; only the adapter update is posted back.
        BackgroundTasks.runOnMainThread(() -> onStreamsLoaded(backgroundTask, adapter));
    }

    private void onStreamsFetched(Exception exp, JsonObject value, RowAdapter adapter)
    {
        try {
            // A failed request is reported, and a null value then ends the method without marking
            // the phase loaded.
            if (exp != null) {
                exp.printStackTrace();
                ErrorReporter.reportException(exp);
            }

            if (value != null) {
                JsonArray data = value.getAsJsonArray("data");
                // An empty or missing stream list has nothing to parse; multi-view still places
                // its rows, the action row among them.
                if (data == null || data.size() == 0) {
                    if (AppState.languageRowAsPrimary && adapter == streamsAdapter) markLoaded(LoadPhase.ALL);
                    return;
                }
                BackgroundTasks.runInBackground(() -> onStreamsResponse(value, data, adapter));
            }
        }catch (Exception e)
        {
            e.printStackTrace();
            ErrorReporter.reportException(e);
        }
    }


    private void onLanguagesLoaded(ArrayList backgroundTask, RowAdapter adapter)
    {
        // Drops the result of an earlier load, as onStreamsLoaded does.
        if (adapter != languageAdapter) return;
        languageAdapter.addAllItems(0, backgroundTask);
        if (AppState.languageRowAsPrimary) {
            markLoaded(StreamCategoryFragment.LoadPhase.LANGUAGE);
        }else {
            // Outside the primary layout the language row is appended here, after the action and
            // stream rows, because loadContent could not add it while its adapter was still empty.
            if (languageAdapter.size() > 0)
                rowsAdapter.add(new ListRow(new HeaderItem(AppState.languageName), languageAdapter));
        }
    }


    private void onLanguagesResponse(JsonObject value, JsonArray data, RowAdapter adapter)
    {
        String cursor = ItemParser.getNextCursor(value);

        if (!cursor.isEmpty())
            adapter.cursor = cursor;

        ArrayList backgroundTask = ItemParser.parseStreams(context, PlayerUtils.BrowseSection.GAME_LANGUAGE, data);
        BackgroundTasks.runOnMainThread(() -> onLanguagesLoaded(backgroundTask, adapter));
    }

    private void onLanguagesFetched(Exception exp, JsonObject value, RowAdapter adapter)
    {
        try {
            if (exp != null) {
                exp.printStackTrace();
                ErrorReporter.reportException(exp);
            }

            if (value != null) {
                JsonArray data = value.getAsJsonArray("data");
                // Unlike the stream fetch, an empty array is still parsed; only a missing data
                // array stops here.
                if (data == null) return;
                BackgroundTasks.runInBackground(() -> onLanguagesResponse(value, data, adapter));
            }
        }catch (Exception e)
        {
            e.printStackTrace();
            ErrorReporter.reportException(e);
        }
    }

    private void onFollowResult(ActivityResult result)
    {
        // Follow state may have changed
        if (result.getResultCode() == 36797) {
            // Keeps the state from before the recheck for onFollowChecked to compare against.
            followChanged = true;
            wasFollowing = following;
            requestFollowState();
        }
        // Back from the player
        if (result.getResultCode() == 3)
            refreshIfStale();
    }


    /**
     * The flags are reset before the isAdded check, so a skipped load still leaves both phases
     * unloaded.
     */
    private void loadContent() {
        languageLoaded = false;
        allLoaded = false;

        if (!isAdded())
            return;

        // Each load builds fresh adapters. Each request's callbacks carry the adapter it was made
        // for, so a result of an earlier load is dropped.
        rowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        // Both rows use the same presenter settings, so previewEnabled must be loaded before this
        // runs.
        streamsAdapter = new RowAdapter(new ContentCardPresenter(PlayerUtils.StreamSource.STREAM, previewEnabled, useTextureView), context);
        languageAdapter = new RowAdapter(new ContentCardPresenter(PlayerUtils.StreamSource.STREAM, previewEnabled, useTextureView), context);

        RowAdapter streams = streamsAdapter;
        RowAdapter languages = languageAdapter;
        // The unfiltered request always runs; the language request runs only when that row is
        // enabled.
        TwitchApi.getStreamsByGameNoLanguageAsync(context, gameId, "", (exp, value) -> onStreamsFetched(exp, value, streams));


        if (AppState.showLanguageRowGames) {
            TwitchApi.getStreamsByGameAsync(context, gameId, "", (exp, value) -> onLanguagesFetched(exp, value, languages));
        }

        // The action row goes into the fresh rowsAdapter before any content row, making it row 0.
        buildActions();

        requestFollowState();

        // Here the stream row is shown at once and fills in when results arrive; the new language
        // adapter is still empty, so onLanguagesLoaded adds that row later.
        if (!AppState.languageRowAsPrimary) {
            rowsAdapter.add(new ListRow(streamsAdapter));
            if (languageAdapter.size() > 0)
                rowsAdapter.add(new ListRow(new HeaderItem(AppState.languageName), languageAdapter));
            setAdapter(rowsAdapter);
            setSelectedPosition(1);
        }
    }

    private void loadCategoryPreferences()
    {
        previewPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (previewPreferences != null) {
            // Both preview settings default to on when their keys are unset.
            previewEnabled = previewPreferences.getBoolean("pref_show_stream_preview", true);
            audioEnabled = previewPreferences.getBoolean("pref_preview_main_playaudio", true);
        }
    }


    private void setItemClickListener()
    {
        setOnItemViewClickedListener(new ItemClickListener());
    }


    private final class ItemClickListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Row row) {
            // Opening a stream frees the preview player and records the time refreshIfStale later
            // measures; the launcher routes the player's result to onFollowResult.
            if (item instanceof Broadcast) {
                Broadcast contentItem = (Broadcast) item;
                releasePlayer();
                setPlayerStartTime(StreamCategoryFragment.this, DateTime.now());
                Intent gamesIntent = new Intent(getActivity(), PlayerActivity.class);
                gamesIntent.putExtra(getString(R.string.movie), contentItem);
                followLauncher.launch(gamesIntent);

            } else if (item instanceof CardItem) {
                CardItem contentItem = (CardItem) item;

                // Cards with a null or empty title, such as the blank card before
                // updateFollowButton fills it, do nothing; the rest are matched by exact title.
                if (contentItem.getTitle() == null || contentItem.getTitle().isEmpty()) return;

                switch (contentItem.getTitle()) {
                    case "Refresh":
                        onRefreshMenuItem(StreamCategoryFragment.this);
                        break;
                    case "Preview audio":
                        toggleAudio();
                        break;
                    // Both labels of the follow card open the follow screen.
                    case "Follow":
                    case "Unfollow":
                        onFollowMenuItem(StreamCategoryFragment.this);
                        break;
                }
            }
        }
    }

    static void onRefreshMenuItem(StreamCategoryFragment instance)
    {
        instance.reload();
    }

    static void onFollowMenuItem(StreamCategoryFragment instance)
    {
        instance.launchFollowActivity();
    }

    static void setPlayerStartTime(StreamCategoryFragment instance, DateTime time)
    {
        instance.playerOpenedAt = time;
    }

    private void launchFollowActivity()
    {
        Intent intent = new Intent(getActivity(), FollowActivity.class);
        // The game is passed under the "Stream" key, and the result returns through followLauncher
        // to onFollowResult.
        intent.putExtra("Stream", game);
        followLauncher.launch(intent);
    }

    private void buildActions() {
        if (context == null) return;

        actionAdapter = new ArrayObjectAdapter(new ThemedCardPresenter());

        actionAdapter.add(new CardItem("Refresh", ContextCompat.getDrawable(context, R.drawable.ic_baseline_refresh_24px)));
        // Blank card reserves index 1 for updateFollowButton.
        actionAdapter.add(new CardItem());

        // The audio card exists only with previews on, and its icon shows whether preview audio is
        // enabled.
        if (previewEnabled) {
            try {
                if (audioEnabled) {
                    actionAdapter.add(new CardItem("Preview audio", ContextCompat.getDrawable(context, R.drawable.ic_volume_up_24px)));
                } else {
                    actionAdapter.add(new CardItem("Preview audio", ContextCompat.getDrawable(context, R.drawable.ic_volume_low)));
                }
            }catch (Exception e) {
                e.printStackTrace();
                ErrorReporter.reportException(e);
            }
        }

        rowsAdapter.add(new ListRow(actionAdapter));
    }

    private void requestFollowState() {
        // The answer arrives through the callback into onFollowChecked, which updates the follow
        // card.
        FollowedGames.Companion.isFollowed(context, gameId, (result) -> onFollowChecked(result));
    }

    private void setupHeader()
    {
        setTitle(activityTitle);
        // 3 is the leanback headers-disabled state, so no header panel is shown.
        setHeadersState(3);
        setHeadersTransitionOnBackEnabled(true);
        setSearchAffordanceColor(getResources().getColor(R.color.search_opaque));
    }

    private void restoreBackground()
    {
        if (backgroundUrl != null) {
            // This cast needs the background extra to hold a URI.
            if (backgroundLoader != null)
                backgroundLoader.loadBackground((URI) backgroundUrl);
        }
    }

    @Override
    public void onResume() {
        // The flag is set when the app goes to the background, so this extra reload happens once per return.
        if (AppState.wasInBackground) {
            AppState.wasInBackground = false;
            reload();
        }

        // The player is initialized before a selected preview is played on it.
        initializePlayer();
        playSelectedPreview();
        restoreBackground();
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the values onViewCreated read from the intent, under their own keys.
        outState.putSerializable("background-url", backgroundUrl);
        outState.putString("activity-title", activityTitle);
        outState.putString("gameName", gameName);
        outState.putString("gameAPIReady", encodedGameName);
        outState.putLong("gameID", gameId);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        BrowseFrameLayout root = view.findViewById(R.id.browse_frame);
        BrowseRowsFrameLayout container = root.findViewById(R.id.browse_container_dock);
        scaleFrame = container.findViewById(R.id.scale_frame);
        backgroundLoader = new BackgroundImageHelper(getActivity());
        backgroundLoader.setBackgroundDrawable(null);


        // Every value comes from the launching intent; the "game" extra must be present, since its
        // fields are read at once.
        backgroundUrl = getActivity().getIntent().getSerializableExtra("background-url");
        activityTitle = getActivity().getIntent().getStringExtra("activity-title");
        game = (Broadcast) getActivity().getIntent().getSerializableExtra("game");
        gameName = game.getGameName();
        encodedGameName = game.getEncodedGameName();
        gameId = game.getGameId();

        // Preferences load before reload, because loadContent builds presenters and action cards
        // from previewEnabled and audioEnabled.
        loadCategoryPreferences();
        setupHeader();
        setItemClickListener();
        reload();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered during creation, before any click can launch through it.
        followLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onFollowResult
        );
    }

    @Override
    public void onStart() {
        super.onStart();
    }

}
