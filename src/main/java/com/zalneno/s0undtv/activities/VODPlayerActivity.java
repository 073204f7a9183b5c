/*
 * Plays a recorded video in the player activity, adding resume from saved history, chapter
 * navigation, playback-speed selection, D-pad seeking with an on-screen indicator, and a chat
 * replay kept in step with playback. On start, history and chapters load on background threads,
 * and the first STATE_READY then seeks to the saved position and sizes the on-screen seek step.
 * setupChat builds the replay session and starts two self-reposting handler loops: one asks the
 * replay for comments near the current position, the other moves queued comments whose offset has
 * passed into the chat list. The paused flag, set from playWhenReady, gates both loops, and a
 * position discontinuity resets the queue and the sync. On stop, the watch position is written
 * back to the local database.
 */
package com.zalneno.s0undtv.activities;

import android.animation.Animator;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.chat.ChatAdapter;
import app.chat.ChatManager;
import app.chat.ChatManager2;
import app.chat.ChatMessage;
import app.core.ErrorReporter;
import app.core.FirebaseAnalyticsHelper;
import app.core.PlayerUtils;
import app.data.local.VodInfo;
import app.feed.ItemParser;
import app.feed.TwitchApi;
import app.stream.Broadcast;
import app.stream.Chapter;
import app.stream.PlayerController;
import app.stream.WeightedName;
import tasks.BackgroundTasks;
import app.twitch.GqlParsers;
import app.twitch.GqlRequests;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.ui.StyledPlayerControlView;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zalneno.s0undtv.R;
import com.zalneno.s0undtv.database.AppDatabase;

import ui.ChapterAdapter;
import ui.PlaybackSpeedAdapter;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class VODPlayerActivity extends PlayerActivity implements StyledPlayerView.ControllerVisibilityListener
{
    /**
     * Database row for this video, or null until loadHistory finds one; it is read on STATE_READY
     * to resume playback and written back on stop.
     */
    private VodInfo history;
    private Handler chapterHandler;
    private Handler seekHandler;
    private TextView rewindText;
    private TextView forwardText;
    private Button speedButton;
    private Button chaptersButton;
    /**
     * Running total of seconds shown in the D-pad seek indicator; it grows by 10 per press and
     * returns to 0 when the direction changes or the indicator times out.
     */
    private int seekSeconds;
    /**
     * Filled on a background thread by loadChapters and read on the main thread; it stays null
     * until that load succeeds.
     */
    private ArrayList<Chapter> chapters;
    /**
     * Mirrors playWhenReady; while true, neither handler loop syncs or shows comments, though both
     * keep rescheduling themselves.
     */
    private boolean paused = false;
    /**
     * Milliseconds between replay sync ticks.
     */
    private int chapterCheckDelay = 1000;
    /**
     * Milliseconds moved by the on-screen rewind and fast-forward buttons, set from the duration
     * once playback is ready.
     */
    private long seekIncrement;
    /**
     * True until the first sync message carrying the start position is sent, and set back to true
     * after a position discontinuity with reason 1, so the replay is re-anchored.
     */
    private boolean awaitingInitialSync = true;
    private Handler commentHandler;
    /**
     * Replay messages received but not yet shown; appendChatMessage adds to it, showPassedComments
     * drains it, and a discontinuity replaces it with an empty list.
     */
    ArrayList<ChatMessage> commentQueue = new ArrayList<>();
    /**
     * Milliseconds between comment display ticks, much shorter than the sync interval so messages
     * appear close to their offset.
     */
    private int commentCheckDelay = 50;
    ChatManager2 chatReplay;
    /**
     * Seconds moved per D-pad press, unlike seekIncrement, which scales with the video length.
     */
    final int seekStep = 10;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Views are looked up only after the superclass has been created, and setupControls must
        // come after these lookups because it attaches listeners to speedButton and
        // chaptersButton.
        super.onCreate(savedInstanceState);

        aspectMultiview = false;
        rewindText = findViewById(R.id.vod_seek_rewind);
        forwardText = findViewById(R.id.vod_seek_forward);
        speedButton = findViewById(R.id.btn_PlaybackSpeed);
        chaptersButton = findViewById(R.id.Chapters);

        setupControls();
    }

    @Override
    protected void onStart()
    {
        // Both loads run in the background; history has to be loaded before the first STATE_READY,
        // otherwise playback starts at the beginning instead of the saved position.
        startLoadHistory();
        startLoadChapters();


        super.onStart();
    }

    @Override
    protected void onStop()
    {
        // Clearing this flag lets the one-time STATE_READY setup (seek step, info bar, resume
        // seek, delayed chat display) run again when the activity restarts.
        chatAnimationPending = false;

        // Saving here records the position each time the activity leaves the screen.
        saveWatchProgress();
        super.onStop();
    }

    /**
     * One tick of the replay sync loop. It reposts itself every chapterCheckDelay ms for as long
     * as chapterHandler is set, so releaseResources ends the loop by nulling the handler.
     */
    private void chapterCheckTick() {
        if (!paused) {
            syncCommentReplay();
        }
        if (chapterHandler != null) {
            chapterHandler.postDelayed(chapterCheckTask, chapterCheckDelay);
        }
    }

    /**
     * One tick of the comment display loop, rescheduled every commentCheckDelay ms while
     * commentHandler is set.
     */
    private void commentCheckTick() {
        if (!paused) {
            showPassedComments();
        }
        if (commentHandler != null) {
            commentHandler.postDelayed(commentCheckTask, commentCheckDelay);
        }
    }

    /**
     * Keeps the replay fed with comments ahead of playback. The first call sends the current
     * position in whole seconds. Later calls ask for more when the queue is empty or its last
     * message is under 10 seconds ahead: at 100 s with the last queued offset at 108, the gap of 8
     * triggers a request, while at 115 nothing is requested.
     */
    private void syncCommentReplay()
    {
        try
        {
            if (mainPlayer == null){return;}
            // Nothing is synced while buffering or stopped, so the start position is only sent
            // once playback is actually running.
            if (!mainPlayer.isPlaying()) {return;}

            long position = mainPlayer.getCurrentPosition() / 1000;
            if (awaitingInitialSync)
            {
                Message msgObj = Message.obtain();
                msgObj.arg1 = 3;
                msgObj.obj = position;
                chatReplay.getHandler().sendMessage(msgObj);
                awaitingInitialSync = false;
            }
            else
            {
                if (commentQueue.size() == 0)
                {
                    requestMoreComments();
                    return;
                }
                double endTime = commentQueue.get(commentQueue.size() - 1).getOffsetSeconds();
                if ((endTime - position) < 10)
                {
                    requestMoreComments();
                }
            }
        }
        catch (Exception ex)
        {
            ErrorReporter.reportException(ex);
            ex.printStackTrace();
        }
    }

    private void requestMoreComments()
    {
        Message msgObj = Message.obtain();
        msgObj.arg1 = 4;

        chatReplay.getHandler().sendMessage(msgObj);
    }

    /**
     * Closes every other panel and editor that is open, then lists the chapters in browseRecycler
     * and scrolls to the chapter playing now.
     */
    private void showChapters()
    {
        if (mainPlayer == null){return;}

        FirebaseAnalyticsHelper.logEvent(context, "vod_chapters");

        if (isControlsVisible()){toggleControls();}
        if (isPanelWVisible()){toggleVideoQualityMenu();}
        if (isPanelPVisible()){hidePanelP();}
        if (isPanelZVisible()){toggleChatOverlay();}
        if (isPanelCVisible()){onPlaybackReset();}
        if (multiviewEditor.isActive()){multiviewEditor.close();}
        if (chatEditor.isActive()){chatEditor.close();}
        // Unlike the other checks, this one opens something: it runs only when the panel is
        // hidden, so the controls layout becomes visible for the chapter list.
        if (!isPanelFVisible()){onPlayerReadyHook();}

        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        browseRecycler.setLayoutManager(llm);

        // Picking a row seeks to the position the adapter passes back, in milliseconds since it
        // goes straight to seekTo.
        peekAdapter = new ChapterAdapter(context, chapters, position -> seekToChapter(position));
        browseRecycler.setAdapter(peekAdapter);

        int index = currentChapterIndex();
        // At -1 (no chapters, or the position is before the first chapter) the list keeps its
        // current scroll.
        if (index != -1) {browseRecycler.scrollToPosition(index);}

        FocusRequestRunnable focusRequestRunnable = new FocusRequestRunnable(browseRecycler, index);
        // Focus is requested only after the panel animation plus a 50 ms margin, once the list is
        // laid out and visible.
        new Handler().postDelayed(focusRequestRunnable, animationDuration + 50);
    }

    /**
     * Hides the controller and toggles the controls layout before seeking, so the chapter panel
     * closes as playback jumps.
     */
    private void seekToChapter(long position)
    {
        mainPlayerView.hideController();
        onPlayerReadyHook();

        mainPlayer.seekTo(position);
    }

    /**
     * Same panel sequence as showChapters, but it opens navigationRecycler with the speed presets
     * and scrolls to the entry matching the player's current speed.
     */
    private void showPlaybackSpeeds()
    {
        if (mainPlayer == null){return;}

        FirebaseAnalyticsHelper.logEvent(context, "playback_speed");

        if (isControlsVisible()){toggleControls();}
        if (isPanelWVisible()){toggleVideoQualityMenu();}
        if (isPanelPVisible()){hidePanelP();}
        if (isPanelZVisible()){toggleChatOverlay();}
        if (multiviewEditor.isActive()){multiviewEditor.close();}
        if (chatEditor.isActive()){chatEditor.close();}
        if (!isPanelCVisible()){onPlaybackReset();}

        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        navigationRecycler.setLayoutManager(llm);

        speedAdapter = new PlaybackSpeedAdapter(accentColor, preset -> selectSpeed(preset));
        navigationRecycler.setAdapter(speedAdapter);

        int index = speedAdapter.indexOfSpeed(mainPlayer.getPlaybackParameters().speed);
        navigationRecycler.scrollToPosition(index);

        FocusRequestRunnable focusRequestRunnable = new FocusRequestRunnable(navigationRecycler, index);
        new Handler().postDelayed(focusRequestRunnable, animationDuration + 50);
    }

    private void selectSpeed(WeightedName preset)
    {
        // The preset weight is applied as the speed multiplier, and its name becomes the button
        // label.
        mainPlayer.setPlaybackSpeed(preset.getWeight());
        speedButton.setText(preset.getName());

        onPlaybackReset();
    }

    /**
     * Runs on a background thread; the lookup key is the video id of the first stream's broadcast.
     */
    private void loadHistory()
    {
        if (getFirstStream().getBroadcast() == null) {return;}
        history = AppDatabase.getInstance(context).vodDao().getByBroadcastId(getFirstStream().getBroadcast().getVideoId());
    }

    /**
     * Looks the row up again on the background thread and inserts the new item only if none
     * exists, so repeated saves do not insert the same video twice. After an insert, history stays
     * null, so the next save comes back here and the lookup then finds the row.
     */
    private void loadOrInsertHistory(Broadcast broadcast, VodInfo historyItem)
    {
        history = AppDatabase.getInstance(context).vodDao().getByBroadcastId(broadcast.getVideoId());
        if (history == null)
        {
            AppDatabase.getInstance(context).vodDao().insert(historyItem);
        }
    }

    /**
     * Metadata is refreshed from the network first and then written in the same database update,
     * together with the position already set on the main thread.
     */
    private void updateHistory()
    {
        restoreHistory();
        AppDatabase.getInstance(context).vodDao().update(history);
    }

    /**
     * Makes a network request, so it must run off the main thread. Each field is overwritten only
     * when the response has a usable value (non-null, positive or non-empty), so a partial
     * response keeps the stored values. Only the first parsed video is used.
     */
    void restoreHistory()
    {
        if (history == null){return;}

        JsonObject response = TwitchApi.getVideoById(context, history.getBroadcastId());
        if (response == null || response.size() <= 0){return;}

        try
        {
            JsonArray array = response.getAsJsonArray("data");
            if (array == null || array.size() == 0){return;}

            List<Broadcast> broadcastList = ItemParser.parseVideos(array, PlayerUtils.BrowseSection.VOD_HISTORY, history.getLogoImage());
            if (broadcastList.size() == 0){return;}

            Broadcast broadcast = broadcastList.get(0);

            if (broadcast.getThumbnailUrlOrLarge() != null) {history.setVideoThumbnail(broadcast.getThumbnailUrlOrLarge());}
            if (broadcast.getFormattedDate() != null) {history.setPublishedDate(broadcast.getFormattedDate());}
            if (broadcast.getDurationSeconds() > 0) {history.setVodLength(broadcast.getDurationSeconds());}

            if (broadcast.getProfileImageUrl() != null) {history.setLogoImage(broadcast.getProfileImageUrl());}
            if (broadcast.getChannelName() != null) {history.setChannelName(broadcast.getChannelName());}
            if (broadcast.getTitle() != null) {history.setTitle(broadcast.getTitle());}
            if (broadcast.getChannelId() > 0) {history.setChannelId(broadcast.getChannelId());}
            if (broadcast.getGameName() != null && !broadcast.getGameName().isEmpty()) {history.setCategoryName(broadcast.getGameName());}
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            ErrorReporter.reportException(ex);
        }
    }

    /**
     * Called from onStop. When no history row is loaded yet, a new item is built and inserted if
     * absent; otherwise the current position in whole seconds and a UTC timestamp are set here,
     * and the database write happens in the background.
     */
    private void saveWatchProgress()
    {
        if (mainPlayer == null) {return;}

        Broadcast broadcast = getFirstStream().getBroadcast();

        if (history == null)
        {
            VodInfo historyItem = createHistoryItem();
            BackgroundTasks.runInBackground(() -> loadOrInsertHistory(broadcast, historyItem));
        }
        else
        {
            history.setPosition((int) (mainPlayer.getCurrentPosition() / 1000));
            history.setLastAccess(new DateTime(DateTimeZone.UTC).toString());
            // The channel login is stored only once, while that field is still empty.
            if (broadcast.getChannelLogin() != null && history.getChannelNameEnglish() == null){
            history.setChannelNameEnglish(broadcast.getChannelLogin());}
            BackgroundTasks.runInBackground(this::updateHistory);
        }
    }

    private void startLoadHistory()
    {
        BackgroundTasks.runInBackground(this::loadHistory);
    }

    /**
     * One two-hundredth of the duration: a 2-hour video (7,200,000 ms) gives 36,000 ms, or 36
     * seconds per button press. It is called on STATE_READY, once the duration is known.
     */
    private void computeSeekStep()
    {
        seekIncrement = mainPlayer.getDuration() / 200;
    }

    private void startLoadChapters()
    {
        BackgroundTasks.runInBackground(this::loadChapters);
    }

    /**
     * Replaces the controller's rewind and fast-forward actions with seekIncrement-based seeks and
     * wires the speed and chapters buttons.
     */
    private void setupControls()
    {
        StyledPlayerControlView control = mainPlayerView.findViewById(R.id.exo_controller);

        View rewindButton = control.findViewById(R.id.exo_rew);
        View fastForwardButton = control.findViewById(R.id.exo_ffwd);

        rewindButton.setOnClickListener(this::rewind);
        fastForwardButton.setOnClickListener(this::fastForward);
        speedButton.setOnClickListener(this::onSpeedButtonClick);
        speedButton.setOnKeyListener((v, keyCode, event) -> onSpeedButtonKey(v, keyCode, event));
        speedButton.setOnLongClickListener(this::onSpeedButtonLongClick);
        chaptersButton.setOnClickListener(this::onChaptersButtonClick);
    }

    private void rewind(View v) {
        if (mainPlayer != null) {mainPlayer.seekTo(mainPlayer.getCurrentPosition() - seekIncrement);}
    }

    private void fastForward(View v) {
        if (mainPlayer != null) {mainPlayer.seekTo(mainPlayer.getCurrentPosition() + seekIncrement);}
    }

    private void onSpeedButtonClick(View v)
    {
        if (mainPlayer == null || mainPlayerView == null) {return;}
        // The controller is hidden 10 ms later, after this click has been handled, while the speed
        // panel opens straight away.
        new Handler().postDelayed(this::hideControllerAfterSpeed, 10);
        showPlaybackSpeeds();
    }

    private void hideControllerAfterSpeed()
    {
        mainPlayerView.hideController();
    }

    /**
     * Consumes the center-key event only when it is flagged as a long press, so the view's own key
     * handling does not get that event; every other key passes through.
     */
    private static boolean onSpeedButtonKey(View view, int keyId, KeyEvent keyEvent)
    {
        return (keyId == KeyEvent.KEYCODE_DPAD_CENTER && keyEvent.isLongPress());
    }

    /**
     * Returning true marks the long click as handled, so a normal click is not also delivered and
     * the speed panel does not open. Speed goes back to 1x.
     */
    private boolean onSpeedButtonLongClick(View view)
    {
        if (mainPlayer == null) {return false;}

        mainPlayer.setPlaybackSpeed(1.0f);
        speedButton.setText("1x");

        return true;
    }

    private void onChaptersButtonClick(View v)
    {
        // Does nothing until chapters have loaded and at least one exists.
        if (chapters == null || chapters.size() <= 0){return;}
        new Handler().postDelayed(this::hideControllerAfterChapters, 10);
        showChapters();
    }

    private void hideControllerAfterChapters()
    {
        mainPlayerView.hideController();
    }

    /**
     * Any key other than DPAD_LEFT is treated as forward. The view fades over 250 ms, then becomes
     * GONE with its alpha put back to 1, so the next time it is shown it is fully opaque.
     */
    void hideSeekIndicator(final int keyCode) {
        final TextView view;
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            view = rewindText;
        } else {
            view = forwardText;
        }

        if (view.getVisibility() == View.VISIBLE) {
            view.animate()
                    .alpha(0).setDuration(250)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            view.setVisibility(View.GONE);
                            view.setAlpha(1f);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
        }
    }

    private void setChaptersLabel(String label) {chaptersButton.setText(label);}

    /**
     * Runs on a background thread: fetches the video's moments, stores them as chapters, and
     * labels the button with the count, for example "Chapters (5)" with the string resource as
     * prefix. Any failure is reported and chapters stays as it was.
     */
    private void loadChapters()
    {
        if (getFirstStream().getBroadcast() == null){return;}

        try {
            Broadcast broadcast = getFirstStream().getBroadcast();
            ErrorReporter.setCrashKey("vod_id", broadcast.getVideoId() + "");

            JsonObject moments = GqlRequests.fetchVideoMoments(context, broadcast.getVideoId());
            chapters = GqlParsers.parser.parseVideoMoments(moments);

            String chaptersLabel = getString(R.string.button_vod_chapters) + " (" + chapters.size() + ")";
            // The label is set on the main thread because views may only be changed there.
            BackgroundTasks.runOnMainThread(() -> setChaptersLabel(chaptersLabel));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            ErrorReporter.reportException(ex);
        }
    }

    /**
     * Returns the chapter that contains the current position, in milliseconds: the first index
     * whose timestamp is at or before the position while the next one is after it, or the last
     * chapter when it has started. With chapters at 0, 600000 and 1200000 and a position of
     * 700000, index 1 is returned. It returns -1 when nothing is loaded or the position precedes
     * every chapter. This picks the containing chapter only when timestamps are in ascending
     * order.
     */
    int currentChapterIndex()
    {
        if (chapters == null || mainPlayer == null) {return -1;}

        long position = mainPlayer.getCurrentPosition();
        int index = 0;
        for (Chapter chapter: chapters)
        {
            Chapter next = chapters.size() <= index + 1 ? null : chapters.get(index + 1);
            if (chapter.getTimestamp() <= position && next != null && next.getTimestamp() > position) {return index;}
            else if (chapter.getTimestamp() <= position && next == null) {return index;}
            index = index + 1;
        }

        return -1;
    }

    @Override
    void initPlayers()
    {
        super.initPlayers();
        // The controller is enabled but does not pop up by itself when playback starts or pauses.
        mainPlayerView.setUseController(true);
        mainPlayerView.setControllerAutoShow(false);
    }

    @Override
    void loadPreferences() {
        super.loadPreferences();

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        if (prefs != null) {
            String state = prefs.getString("prefs_VOD_video_quality_v3", "0");
            // The stored string is parsed as an ordinal into StreamQuality, so it must be a valid
            // index; the default "0" picks the first value.
            playerState = PlayerUtils.StreamQuality.values()[Integer.parseInt(state)];
            useVodToken = prefs.getBoolean("pref_dev_use_vod_token", false);
            devShowErrors = prefs.getBoolean("pref_dev_show_errors", false);
        }
    }

    @Override
    protected void onChatMessage(ChatMessage obj)
    {
        super.onChatMessage((obj));
    }

    @Override
    protected void appendChatMessage(ChatMessage message)
    {
        super.appendChatMessage(message);
        // Every message is also queued and shown by showPassedComments once playback reaches its
        // offset.
        commentQueue.add(message);
    }

    /**
     * Chat replay is set up only for a single, non-multiview controller. One adapter is shared by
     * the controller and chatRecycler, so showPassedComments can add to it through getFirstStream.
     */
    @Override
    protected void setupChat(PlayerController controller, boolean force) {
        if (controller == null) {return;}
        if (controller.getViewMode() == PlayerController.ViewMode.MULTIVIEW) {return;}

        ChatAdapter chatAdapter = new ChatAdapter(context, chatSizes.getTextSize(), backgroundColors[1], null);
        controller.setAdapter(chatAdapter);
        chatRecycler.setAdapter(chatAdapter);

        Broadcast broadcast = controller.getBroadcast();
        buildChatClient();

        chatReplay =
                new ChatManager.Builder()
                .setContext(context)
                .setChatType(ChatManager.ChatType.VOD)
                .setChannel(broadcast.getChannelLogin())
                .setMaxMessages(broadcast.getChannelId())
                .setHandler(chatHandler)
                .setBadgeSize(chatSizes.getBadgeSize())
                .setEmoteSize(chatSizes.getEmoteSize())
                .setListener(emoteSettings)
                .setPageSize(0)
                .setLogEnabled(chatLogEnabled)
                .setStartTime(broadcast.getVideoId())
                .setEmotesEnabled(chatEmotesEnabled)
                .setTimestampFormat(channelLogin)
                .buildSession();

        controller.setChatManager(chatReplay);

        // The two loops start only after chatReplay exists, because the sync tick sends messages
        // to its handler.
        chapterHandler = new Handler();
        chapterCheckTask = () -> chapterCheckTick();

        commentHandler = new Handler();
        commentCheckTask = () -> commentCheckTick();

        chapterHandler.post(chapterCheckTask);
        commentHandler.post(commentCheckTask);
    }

    Runnable chapterCheckTask;
    Runnable commentCheckTask;

    /**
     * Turns milliseconds into zero-padded hours, minutes and seconds, dropping the milliseconds:
     * 3,725,000 ms prints as 01:02:05. The time-only period type keeps every hour in the hours
     * field, so 25 hours prints as 25.
     */
    private String formatTime(int totalMilliseconds)
    {
        Period period = new Period(0, 0, 0, totalMilliseconds).normalizedStandard(PeriodType.time());
        PeriodFormatter daysHoursMinutes = new PeriodFormatterBuilder()
                .printZeroAlways()
                .minimumPrintedDigits(2)
                .appendHours()
                .appendSeparator(":")
                .printZeroAlways()
                .minimumPrintedDigits(2)
                .appendMinutes()
                .appendSeparator(":")
                .printZeroAlways()
                .minimumPrintedDigits(2)
                .appendSeconds()
                .toFormatter();

        return daysHoursMinutes.print(period);
    }


    /**
     * Moves every queued message whose offset has passed from the queue into the chat list,
     * scrolling to the newest. When chat is closed, passed messages are still taken out of the
     * queue, so they are dropped and not shown later.
     */
    private void showPassedComments()
    {
        try
        {
            if (mainPlayer == null){return;}
            if (!mainPlayer.isPlaying()) {return;}

            // Position in seconds with the fraction kept, e.g. 12,345 ms gives 12.345. A message
            // whose getOffsetSeconds() is 12 is shown now; one at 13 waits for a later tick.
            double endTime = (float) mainPlayer.getCurrentPosition() / 1000;
            ArrayList<ChatMessage> filteredMessages = new ArrayList<>();

            if (commentQueue.size() == 0){return;}

            for (ChatMessage comment : commentQueue)
            {
                // getOffsetSeconds() is compared with the position in seconds, so it holds the message's
                // offset into the video. Messages not yet reached stay queued.
                if (comment.getOffsetSeconds() >= endTime){continue;}

                if (!chatClosed)
                {
                    getFirstStream().getAdapter().addMessage(comment);
                    chatRecycler.smoothScrollToPosition(getFirstStream().getAdapter().getItemCount() - 1);


                }

                filteredMessages.add(comment);
            }

            // Removal is done after the loop because removing from commentQueue while iterating it
            // would throw ConcurrentModificationException.
            for (ChatMessage filtered : filteredMessages) {commentQueue.remove(filtered);}
        }
        catch (Exception ex)
        {
            ErrorReporter.reportException(ex);
            ex.printStackTrace();
        }
    }

    @Override
    protected void onPlaybackReset() {
        if (!isPanelCVisible()) {
            overlayLayout.animate().alpha(1.0f).setDuration(animationDuration).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    overlayLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        } else {
            overlayLayout.animate().alpha(0.0f).setDuration(animationDuration).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    overlayLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        }
    }

    @Override
    protected void onPlayerReadyHook() {
        if (!isPanelFVisible()) {
            controlsLayout.animate().alpha(1.0f).setDuration(animationDuration).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    controlsLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        } else {
            controlsLayout.animate().alpha(0.0f).setDuration(animationDuration).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    controlsLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        }
    }

    /**
     * Stops the sync, comment and seek-indicator loops; nulling each handler also stops the tick
     * methods from reposting.
     */
    @Override
    void releaseResources()
    {
        super.releaseResources();

        if (chapterHandler != null)
        {
            chapterHandler.removeCallbacksAndMessages(null);
            chapterHandler = null;
        }

        if (commentHandler != null)
        {
            commentHandler.removeCallbacksAndMessages(null);
            commentHandler = null;
        }

        if (seekHandler != null)
        {
            seekHandler.removeCallbacksAndMessages(null);
            seekHandler = null;
        }
    }

    // controller visibility changes need no handling here
    @Override
    public void onVisibilityChanged(int visibility)
    {
    }

    @Override
    void playHlsUrl(String url) {
        long currentPlaybackTime = mainPlayer.getCurrentPosition();
        super.playHlsUrl(url);
        mainPlayer.seekTo(currentPlaybackTime);
    }

    @Override
    void startChannelStream(PlayerController controller, boolean force)
    {
        // Set before the superclass starts the stream so it handles the stream as a video on
        // demand.
        streamCategory = PlayerUtils.ContentType.VOD;
        super.startChannelStream(controller, force);
    }

    /**
     * Handles D-pad left and right when the controller is not fully shown, seeking 10 seconds per
     * press. Pressing the opposite direction hides the other indicator and restarts the count, so
     * three right presses show 30s but a left press then shows 10s. Each press cancels the pending
     * hide and schedules a new one for 1 second later, so the indicator stays up while keys keep
     * coming.
     */
    @Override
    void onPositionChanged(final int keyCode)
    {
        try {
            if (mainPlayerView.isControllerFullyVisible()) {return;}

            if (seekHandler != null) {seekHandler.removeCallbacksAndMessages(null);}

            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
            {
                if (rewindText.getVisibility() == View.GONE) {rewindText.setVisibility(View.VISIBLE);}
                if (forwardText.getVisibility() == View.VISIBLE) {forwardText.setVisibility(View.GONE); seekSeconds = 0;}

                seekSeconds += 10;

                if (mainPlayer != null)
                {
                    mainPlayer.seekTo(mainPlayer.getCurrentPosition() - (seekStep * 1000));
                    // The time shown is the player position after the seek, with negative values
                    // shown as 0.
                    String rewText =  "-" + seekSeconds + "s (" + formatTime((int) mainPlayer.getCurrentPosition() < 0 ? 0 : (int) mainPlayer.getCurrentPosition()) + ")" + " " + new String(Character.toChars(0x23EA));
                    rewindText.setText(rewText);
                }
            }

            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
            {
                if (forwardText.getVisibility() == View.GONE) {forwardText.setVisibility(View.VISIBLE);}
                if (rewindText.getVisibility() == View.VISIBLE) {rewindText.setVisibility(View.GONE); seekSeconds = 0;}

                seekSeconds += 10;

                if (mainPlayer != null)
                {
                    mainPlayer.seekTo(mainPlayer.getCurrentPosition() + (seekStep * 1000));
                    String ffwdText = new String(Character.toChars(0x23E9)) + " " + seekSeconds + "s (" + formatTime((int) mainPlayer.getCurrentPosition() < 0 ? 0 : (int) mainPlayer.getCurrentPosition()) + ")";
                    forwardText.setText(ffwdText);
                }
            }

            seekHandler = new Handler();
            seekHandler.postDelayed(() -> resetSeekIndicator(keyCode), 1000);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            ErrorReporter.reportException(ex);
        }
    }

    private void resetSeekIndicator(int keyCode)
    {
        seekSeconds = 0;
        hideSeekIndicator(keyCode);
    }

    @Override
    void applyChatOptions() {
        // The first stream gets the listener that handles keep-screen-on, resume, pause and
        // discontinuities; the second stream gets the one that manages the background image and
        // cards.
        getFirstStream().setPlaybackListener(createHistoryListener());
        getSecondStream().setPlaybackListener(createControlsListener());
    }

    AnalyticsListener createControlsListener() {
        return new AnalyticsListener() {

            @Override
            public void onPlaybackStateChanged(AnalyticsListener.EventTime eventTime, int state) {
                if (state == Player.STATE_READY) {
                    if (isOverlayImageVisible() && isPlayerViewVisible()) {backgroundCardImageMv.setVisibility(View.GONE);}
                    if (isCardGroupBVisible())
                    {
                        cardsHandler = new Handler();
                        // The cards are checked again when the 3-second delay ends, because they
                        // may already be hidden by then.
                        cardsHandler.postDelayed(() -> hideCardsIfVisible(), 3000);
                    }
                }
            }

            private void hideCardsIfVisible()
            {
                if (isCardGroupBVisible())
                {
                    hideOverlayCards();
                }
            }
        };
    }

    AnalyticsListener createHistoryListener() {
        return new AnalyticsListener() {
            @Override
            public void onIsLoadingChanged(AnalyticsListener.EventTime eventTime, boolean isLoading) {
                // The screen-on state tracks loading as well as playback state.
                if (!isLoading) {
                    applyKeepScreenOn(1);
                } else {
                    applyKeepScreenOn(3);
                }
                AnalyticsListener.super.onIsLoadingChanged(eventTime, isLoading);
            }

            @Override
            public void onPlaybackStateChanged(AnalyticsListener.EventTime eventTime, int state) {
                applyKeepScreenOn(state);
                if (state == Player.STATE_READY) {

                    // Runs once per start of the activity: onStop clears the flag. The seek step
                    // needs the duration, which is known at READY, and the saved position is
                    // stored in seconds, hence the conversion to milliseconds.
                    if (!chatAnimationPending) {
                        chatAnimationPending = true;
                        computeSeekStep();
                        showInfoBarAtStart();

                        if (history != null && mainPlayer != null) {
                            mainPlayer.seekTo(history.getPosition() * 1000);
                        }
                        // Three seconds after the first READY, the info bar is hidden if auto-hide
                        // is on, and chat is shown as configured, either toggled in beside the
                        // video or sized over it.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (bottomBar.getVisibility() == View.VISIBLE && autoHideInfoBar) {
                                    toggleControls();
                                }

                                if (chatRecycler.getVisibility() == View.GONE && showChatAtStart && !chatOverVideo) {
                                    toggleChatVisibility();
                                } else if (chatRecycler.getVisibility() == View.GONE && showChatAtStart && chatOverVideo) {
                                    chatHeightController.apply();
                                }
                            }
                        }, 3000);
                    }
                }
            }

            @Override
            public void onPlayWhenReadyChanged(AnalyticsListener.EventTime eventTime, boolean playWhenReady, int reason) {
                Log.d("VODPlayerActivity2", "onPlayWhenReadyChanged: " + playWhenReady);
                // This flag drives both handler loops: pausing freezes comment sync and display
                // without stopping the loops.
                if (playWhenReady) {
                    paused = false;
                } else {
                    paused = true;
                }
            }

            @Override
            public void onPositionDiscontinuity(AnalyticsListener.EventTime eventTime, int reason) {
                // reason 1: restart the chat replay sync and drop shown messages
                if (reason == 1) {
                    awaitingInitialSync = true;
                    // The queue is replaced and the chat list cleared so comments from the old
                    // position are not shown, and the next sync tick sends the new position.
                    commentQueue = new ArrayList<>();

                    if (getFirstStream() != null && getFirstStream().getAdapter() != null) {
                        getFirstStream().getAdapter().clear();
                    }
                }
            }

            @Override
            public void onDownstreamFormatChanged(AnalyticsListener.EventTime eventTime, MediaLoadData mediaLoadData) {
                // The video size follows the format being downloaded, so quality changes reach the
                // layout.
                updateVideoSize(mediaLoadData);
            }
        };
    }

    @Override
    public void onLocalVoiceInteractionStarted()
    {
        super.onLocalVoiceInteractionStarted();
    }
}
