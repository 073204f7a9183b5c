/*
 * onCreate finds the views, loads the fixed chat options and builds two PlayerControllers: the
 * main one with the intent's broadcast, and an empty multiview one. onStart builds a fresh
 * ExoPlayer and calls startChannelStream, which asks ItemLoadTask for qualities and starts the
 * chat. onStop releases the players, multiview and chat, so every start rebuilds them. Keys go
 * first to the chat editor, then to any open panel, then to the player. Each panel's open state is
 * just its view's visibility. Chat messages arrive on chatHandler and are routed to the stream
 * whose session id matches their room id.
 */
package com.zalneno.s0undtv.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zalneno.s0undtv.R;
import com.zalneno.s0undtv.chat.ChatRecyclerView;
import com.zalneno.s0undtv.fragments.DialogMenuFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import app.chat.ChatAdapter;
import app.chat.ChatManager;
import app.chat.ChatMessage;
import app.chat.EmoteSettings;
import app.core.AppState;
import app.core.ErrorReporter;
import app.core.GlideHelper;
import app.core.PlaybackErrorMapper;
import app.core.PlayerUtils;
import app.core.ThemeHelper;
import app.data.local.VodInfo;
import app.feed.ItemParser;
import app.feed.TwitchApi;
import app.lorrerix.BottomBarInfo;
import app.lorrerix.ThemeSettings;
import app.peek.PeekRowAdapter;
import app.peek.PeekStreamHolder;
import app.peek.ViewSettings;
import app.stream.Broadcast;
import app.stream.ChatEvent;
import app.stream.Emote;
import app.stream.NamedLink;
import app.stream.PlayerController;
import app.stream.Rendition;
import app.stream.TrackInfo;
import app.ui.ScreenLayout;
import tasks.ItemLoadTask;
import toast.ToastNotification;
import toast.ToastSettings;
import ui.PlaybackSpeedAdapter;
import ui.QualityAdapter;

/**
 * The live player, opened by every stream card with the Broadcast under R.string.movie. It asks
 * ItemLoadTask for the stream's qualities and plays the first (auto) playlist with ExoPlayer in a
 * StyledPlayerView, runs the live chat, and has the info bar (UP, OK or MENU) with the quality
 * menu, the chat, the chat size, multiview, player info and chat on the phone, and the peek row of
 * followed (or top) streams (DOWN). Multiview plays a second stream beside the first; each stream
 * has its PlayerController. Callers get result code 3 when the player closes.
 * VODPlayerActivity extends it for past broadcasts and uses most of its fields and methods.
 */
public class PlayerActivity extends FragmentActivity implements StyledPlayerView.ControllerVisibilityListener {

    /** Request and result code of the unfollow dialog (DialogMenuActivity). */
    private static final int UNFOLLOW_REQUEST = 36797;

    // Multiview places the two players as two 16:9 pictures one above the other; false puts them
    // side by side.
    boolean aspectMultiview = true;
    // Set once the first READY of this start was handled; cleared in onStop.
    boolean chatAnimationPending;
    // Chat options handed to the chat client: prime badges and animated emotes.
    boolean chatLogEnabled;
    boolean chatEmotesEnabled;
    // The user hid the chat, so new messages are not shown.
    boolean chatClosed;
    boolean useVodToken;
    /**
     * Read from pref_dev_show_errors; PlaybackErrorMapper then appends the error code name to the
     * text the player view shows.
     */
    boolean devShowErrors;
    // Hides the info bar again 3 s after the start.
    boolean autoHideInfoBar;
    // Shows the chat at the start; chatOverVideo puts it over the video instead of beside it.
    boolean showChatAtStart;
    boolean chatOverVideo;
    Context context;
    /**
     * Created in initPlayers at each start and released and set to null in releaseResources, so it
     * is null while the activity is stopped; the code that touches it checks for that first.
     */
    ExoPlayer mainPlayer;
    StyledPlayerView mainPlayerView;
    /**
     * Shows the peek row once onPeekRowLoaded gives it an adapter and a horizontal layout.
     */
    RecyclerView browseRecycler;
    RecyclerView navigationRecycler;
    ChatRecyclerView chatRecycler;
    /**
     * Replaced on every peek row load; code checks it with instanceof PeekRowAdapter before
     * reusing the row or removing an unfollowed card.
     */
    RecyclerView.Adapter peekAdapter;
    PlaybackSpeedAdapter speedAdapter;
    int accentColor;
    /**
     * The platform's short animation time in ms; focus requests wait this plus 50 ms, so the panel
     * is shown before one of its rows is focused.
     */
    long animationDuration;
    // Colour resources of the chat: [0] behind the list, [1] behind each message.
    int[] backgroundColors;
    // Chat sizes: getRatio() is the text size, getBitrate() the badge size, getWidth() the emote size.
    Rendition chatSizes;
    /**
     * Main-looper handler the chat client posts to; onChatHandlerMessage dispatches on arg1. Its
     * pending messages are dropped in releaseResources and onDestroy.
     */
    Handler chatHandler;
    /**
     * Set by each scheduleCardsHide call; releaseResources removes the posts of the handler this
     * field holds at that moment.
     */
    Handler cardsHandler;
    /**
     * Rebuilt by buildChatClient each time a chat starts, so filter changes in the settings take
     * effect with the next chat.
     */
    EmoteSettings emoteSettings;
    // Timestamp format of chat messages, or null for no timestamps.
    String channelLogin;
    /**
     * Panel C, the list at the right; its visibility alone is the panel's open state.
     */
    View overlayLayout;
    /**
     * Panel F, the bottom row holding the peek row; onPlayerReadyHook toggles its visibility.
     */
    View controlsLayout;
    /**
     * Thumbnail of the second stream, shown by startMultiview and hidden on that stream's READY.
     */
    ImageView backgroundCardImageMv;
    /**
     * The info bar; isControlsVisible reads its visibility.
     */
    View bottomBar;
    /**
     * Read only when initPlayers builds the track selector, so a change takes effect with the next
     * player that is built.
     */
    PlayerUtils.StreamQuality playerState = PlayerUtils.StreamQuality.AUTO;
    /**
     * LIVE unless the broadcast has both a type and a kind. It decides whether the chat shows live
     * messages, whether multiview, the phone chat and the send button are offered, and whether
     * DOWN opens the peek row.
     */
    PlayerUtils.ContentType streamCategory = PlayerUtils.ContentType.LIVE;
    /**
     * While active, the next stream picked in the peek row becomes the second stream instead of
     * replacing the playing one.
     */
    PanelEditor multiviewEditor;
    /**
     * While active, onKeyDown sends every key to resizeChat first.
     */
    PanelEditor chatEditor;
    ChatHeightController chatHeightController;

    /**
     * Built in onCreate with the intent's broadcast and kept for the activity's life; switching
     * streams only changes its broadcast. It stays null when onCreate finished for lack of a
     * broadcast.
     */
    private PlayerController firstStream;
    /**
     * Built without a broadcast; it has one only while multiview runs, which isMultiviewActive
     * checks together with secondPlayer.
     */
    private PlayerController secondStream;
    /**
     * Built by the first startMultiview and released by stopMultiview; null whenever multiview is
     * off.
     */
    private ExoPlayer secondPlayer;
    /**
     * One player, reused for every focused peek card and released in releaseResources.
     */
    private ExoPlayer previewPlayer;
    /**
     * Built at the first start and kept across stops; every player of the activity, including the
     * preview and multiview players, loads through it.
     */
    private HlsMediaSource.Factory mediaSourceFactory;
    /**
     * Its measured width and height are the space applyPlayerLayout divides between the two
     * multiview players.
     */
    private View playerRoot;
    /**
     * Its end margin leaves room for the chat when the chat sits beside the video.
     */
    private View playerArea;
    /**
     * Holds the second player; shown by startMultiview and hidden by stopMultiview.
     */
    private View secondPlayerFrame;
    private StyledPlayerView secondPlayerView;
    /**
     * Stream card with the channel name and title; shown at each stream start and hidden 3 s after
     * a READY.
     */
    private View cardGroupB;
    private TextView cardTitle;
    private TextView cardSubtitle;
    /**
     * Panel P, the player info; filled by updateInfoPanel.
     */
    private View infoPanel;
    private TextView infoText;
    /**
     * Panel W, the quality menu.
     */
    private View qualityPanel;
    private RecyclerView qualityRecycler;
    private TextView infoBarTitle;
    private TextView infoBarText;
    /**
     * Handed to QualityAdapter once in setupMenus, so it is refilled in place and the adapter
     * notified, never replaced.
     */
    private final ArrayList<Emote> qualities = new ArrayList<>();
    /**
     * The quality playing on the main stream: the first line of the info panel and the row focused
     * when the quality menu opens.
     */
    private String qualityName = "";
    /**
     * For example "1280x720 60fps 3000 kbps"; empty until a downstream format with a size arrives.
     */
    private String videoSizeText = "";
    /**
     * For example "Chat: emote only, slow mode"; empty when no mode is on.
     */
    private String roomStateText = "";
    private boolean historyEnabled;
    /**
     * Whether the last showChat put the chat over the video. It is kept while the chat is hidden,
     * so resizing reuses the same placement; applyPlayerLayout reserves no space for an overlay
     * chat.
     */
    private boolean chatOverlayShown;
    /**
     * Turns on the preview in the focused peek card and gives the cards a player view for it.
     */
    private boolean peekPreview;
    private boolean peekPreviewAudio;
    /**
     * Section of the last loaded peek row; only a FOLLOWED row allows unfollowing by long press.
     */
    private PlayerUtils.BrowseSection peekSection;
    /**
     * The card whose unfollow dialog is open; onActivityResult removes it on success and always
     * clears it.
     */
    private Broadcast pendingUnfollow;

    /**
     * A mode opened from the info bar that shows a hint while it is active: choosing the second
     * stream of multiview, or resizing the chat with the arrow keys.
     */
    class PanelEditor {
        private final View hint;
        /**
         * Open state of the mode; only open and close change it.
         */
        private boolean active;

        PanelEditor(View hint) {
            this.hint = hint;
        }

        boolean isActive() {
            return active;
        }

        void open() {
            active = true;
            hint.setVisibility(View.VISIBLE);
        }

        void close() {
            active = false;
            hint.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the chat over the video, AppState.chatWidth by AppState.chatHeight dp at the bottom
     * right.
     */
    class ChatHeightController {
        /**
         * showChat reads AppState.chatWidth and chatHeight at call time, so a size set earlier
         * with the chat editor applies here.
         */
        void apply() {
            showChat(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so the layout inflates with it.
        setTheme(ThemeHelper.getAppThemeResource());
        ThemeHelper.applyAccentTheme(this);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_player);

        // Kept for callbacks and builders that need a Context.
        context = this;
        // Callers (for example the category screen) treat 3 as "back from the player"; set here,
        // every way out of the player returns it.
        setResult(3);
        accentColor = new ThemeHelper(getApplicationContext()).getThemeColor(PlayerUtils.ChatTheme.NORMAL);
        animationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        // The views must be found before the editors, setupMenus and the controllers use them.
        findViews();
        multiviewEditor = new PanelEditor(findViewById(R.id.multiview_hint));
        chatEditor = new PanelEditor(findViewById(R.id.chat_editor_hint));
        chatHeightController = new ChatHeightController();
        // Handled on the main looper, so onChatHandlerMessage may touch views whichever thread
        // posted the message.
        chatHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                onChatHandlerMessage(msg);
            }
        };

        Broadcast broadcast = (Broadcast) getIntent().getSerializableExtra(getString(R.string.movie));
        // Finishing before the controllers exist leaves firstStream null, and onStart and
        // onNewIntent then return early.
        if (broadcast == null) {
            finish();
            return;
        }
        if (broadcast.getType() != null && broadcast.getKind() != null) {
            streamCategory = broadcast.getKind();
        }
        // Must run before setupMenus, which reads backgroundColors, and before setupChat, which
        // reads chatSizes.
        loadPreferences();

        // The main controller gets its broadcast now; its player is attached in initPlayers at
        // each start.
        firstStream = new PlayerController.Builder()
                .withBroadcast(broadcast)
                .withChatRecycler(chatRecycler)
                .withViewMode(PlayerController.ViewMode.MAIN)
                .build();
        firstStream.setPlayerView(mainPlayerView);
        // Shares the chat list with the main controller, but setupChat never starts a chat for
        // this multiview controller.
        secondStream = new PlayerController.Builder()
                .withChatRecycler(chatRecycler)
                .withViewMode(PlayerController.ViewMode.MULTIVIEW)
                .build();
        secondStream.setPlayerView(secondPlayerView);

        setupMenus();
        // Registers the playback listeners of both controllers, so it must run after both are
        // built.
        applyChatOptions();
    }

    private void findViews() {
        playerRoot = findViewById(R.id.player_root);
        playerArea = findViewById(R.id.player_area);
        mainPlayerView = findViewById(R.id.main_player_view);
        secondPlayerFrame = findViewById(R.id.second_player_frame);
        secondPlayerView = findViewById(R.id.second_player_view);
        backgroundCardImageMv = findViewById(R.id.background_card_image_mv);
        chatRecycler = findViewById(R.id.chat_recycler);
        cardGroupB = findViewById(R.id.card_group_b);
        cardTitle = findViewById(R.id.card_title);
        cardSubtitle = findViewById(R.id.card_subtitle);
        infoPanel = findViewById(R.id.player_info_panel);
        infoText = findViewById(R.id.player_info_text);
        controlsLayout = findViewById(R.id.controls_layout);
        browseRecycler = findViewById(R.id.browse_recycler);
        overlayLayout = findViewById(R.id.overlay_layout);
        navigationRecycler = findViewById(R.id.navigation_recycler);
        qualityPanel = findViewById(R.id.quality_panel);
        qualityRecycler = findViewById(R.id.quality_recycler);
        bottomBar = findViewById(R.id.bottom_bar);
        infoBarTitle = findViewById(R.id.info_bar_title);
        infoBarText = findViewById(R.id.info_bar_text);
    }

    private void setupMenus() {
        qualityRecycler.setLayoutManager(new LinearLayoutManager(this));
        // The adapter keeps the qualities list itself, which onQualitiesLoaded refills.
        qualityRecycler.setAdapter(new QualityAdapter(qualities, this::selectQuality));

        LinearLayoutManager chatLayout = new LinearLayoutManager(this);
        // Stacking from the end keeps the newest messages at the bottom of the chat.
        chatLayout.setStackFromEnd(true);
        chatRecycler.setLayoutManager(chatLayout);
        // Colour [0], behind the whole list; each message gets [1] from the ChatAdapter.
        chatRecycler.setBackgroundResource(backgroundColors[0]);

        findViewById(R.id.btn_quality).setOnClickListener(v -> toggleVideoQualityMenu());
        // The chat button uses the same placement as the start: over the video when chatOverVideo
        // is set, beside it otherwise.
        findViewById(R.id.btn_chat).setOnClickListener(v -> {
            if (chatOverVideo) {
                toggleChatOverlay();
            } else {
                toggleChatVisibility();
            }
        });
        // Closes the info bar, shows the chat if it is hidden, then opens the editor so the arrow
        // keys resize it through onKeyDown.
        findViewById(R.id.btn_chat_size).setOnClickListener(v -> {
            toggleControls();
            if (chatRecycler.getVisibility() != View.VISIBLE) {
                showChat(chatOverVideo);
            }
            chatEditor.open();
        });
        // With multiview running the button ends it; otherwise it opens the editor and the peek
        // row, and the next picked card becomes the second stream.
        findViewById(R.id.btn_multiview).setOnClickListener(v -> {
            toggleControls();
            if (isMultiviewActive()) {
                stopMultiview();
            } else {
                multiviewEditor.open();
                showPeekRow();
            }
        });
        findViewById(R.id.btn_player_info).setOnClickListener(v -> {
            toggleControls();
            togglePlayerInfo();
        });
        findViewById(R.id.btn_chat_phone).setOnClickListener(v -> openChatOnPhone());
        findViewById(R.id.btn_chat_send).setOnClickListener(v -> promptChatMessage());
        // Sending is offered only on live streams to a logged-in user.
        findViewById(R.id.btn_chat_send).setVisibility(streamCategory == PlayerUtils.ContentType.LIVE && AppState.isLoggedIn ? View.VISIBLE : View.GONE);

        // Multiview and the phone chat are for live streams only.
        if (streamCategory != PlayerUtils.ContentType.LIVE) {
            findViewById(R.id.btn_multiview).setVisibility(View.GONE);
            findViewById(R.id.btn_chat_phone).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Null only when onCreate finished for lack of a broadcast.
        if (getFirstStream() == null) {
            return;
        }
        // onStop released the players, so each start builds them again and restarts the stream;
        // force also restarts the chat.
        initPlayers();
        startChannelStream(getFirstStream(), true);
    }

    @Override
    protected void onStop() {
        // Releases the players, multiview and chat every time the activity leaves the screen.
        releaseResources();
        // Cleared so the first READY after the next start shows the info bar again.
        chatAnimationPending = false;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (chatHandler != null) {
            // Drops chat messages still queued, so none reaches a destroyed activity.
            chatHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    /**
     * A stream card opened while the player exists (REORDER_TO_FRONT) brings its stream here. While
     * stopped, onStart plays it.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so later getIntent() calls return the newest card's broadcast.
        setIntent(intent);
        Broadcast broadcast = (Broadcast) intent.getSerializableExtra(getString(R.string.movie));
        if (broadcast == null || getFirstStream() == null) {
            return;
        }
        // Replaces the main stream and keeps the multiview stream as it is.
        switchStream(broadcast);
    }

    @Override
    public void onBackPressed() {
        // Back closes one panel per press, in closeTopPanel's order, and leaves the player only
        // when nothing is open.
        if (closeTopPanel()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The dialog answers with UNFOLLOW_REQUEST as its result code and isSuccessful true; only
        // then does the card leave the row, matched by channel id.
        if (requestCode == UNFOLLOW_REQUEST && resultCode == UNFOLLOW_REQUEST && data != null
                && data.getBooleanExtra("isSuccessful", false)
                && pendingUnfollow != null && peekAdapter instanceof PeekRowAdapter) {
            ((PeekRowAdapter) peekAdapter).removeItemById(pendingUnfollow.getChannelId());
        }
        // Cleared for any result, so a later dialog cannot remove a card from an earlier one.
        pendingUnfollow = null;
    }

    /**
     * Keys that no focused view took. With a panel open the arrows move the focus inside it. LEFT
     * and RIGHT go to onPositionChanged while the controller is not fully shown.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The chat editor takes the arrows and OK; any other key falls through to the checks
        // below.
        if (chatEditor != null && chatEditor.isActive() && resizeChat(keyCode)) {
            return true;
        }
        // With a panel open, the default handling moves the focus inside it.
        if (mainPlayerView == null || isAnyPanelOpen()) {
            return super.onKeyDown(keyCode, event);
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Once the controller is fully shown, the arrows move through its buttons instead.
                if (!mainPlayerView.isControllerFullyVisible()) {
                    onPositionChanged(keyCode);
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // With the player's controller in use, OK first shows it, and once it is shown the
                // key goes to its buttons. Live playback, where initPlayers turns the controller
                // off, toggles the info bar instead.
                if (mainPlayerView.getUseController()) {
                    if (!mainPlayerView.isControllerFullyVisible()) {
                        mainPlayerView.showController();
                        return true;
                    }
                    break;
                }
                toggleControls();
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_MENU:
                // UP and MENU open the info bar only while the controller is not fully shown.
                if (!mainPlayerView.isControllerFullyVisible()) {
                    toggleControls();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // The peek row exists for live streams only; elsewhere DOWN keeps its default
                // handling.
                if (streamCategory == PlayerUtils.ContentType.LIVE) {
                    showPeekRow();
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    private boolean isAnyPanelOpen() {
        // The player info panel is not counted, so keys still reach the player while it is shown.
        return multiviewEditor.isActive() || isPanelWVisible() || isPanelCVisible() || isPanelFVisible()
                || isControlsVisible();
    }

    /**
     * Closes only the first open item in this order: chat editor, multiview editor, quality menu,
     * player info, right list, bottom row, info bar, player controller. Returns false when none is
     * open.
     */
    private boolean closeTopPanel() {
        if (chatEditor == null) {
            return false;
        }
        if (chatEditor.isActive()) {
            chatEditor.close();
        } else if (multiviewEditor.isActive()) {
            multiviewEditor.close();
            // onPlayerReadyHook toggles the bottom row, so it is called only while the row is
            // shown, which closes it.
            if (isPanelFVisible()) {onPlayerReadyHook();}
        } else if (isPanelWVisible()) {
            toggleVideoQualityMenu();
        } else if (isPanelPVisible()) {
            hidePanelP();
        } else if (isPanelCVisible()) {
            // onPlaybackReset toggles the right list, which is open here, so this closes it.
            onPlaybackReset();
        } else if (isPanelFVisible()) {
            onPlayerReadyHook();
        } else if (isControlsVisible()) {
            toggleControls();
        } else if (mainPlayerView.isControllerFullyVisible()) {
            mainPlayerView.hideController();
        } else {
            return false;
        }
        return true;
    }

    // ---- players

    void initPlayers() {
        // The factory survives onStop, so it is built at the first start only.
        if (mediaSourceFactory == null) {
            HashMap<String, String> headers = new HashMap<>();
            // Every request the players make carries these Referer and Origin headers and this
            // user agent.
            headers.put("Referer", "https://player.twitch.tv");
            headers.put("Origin", "https://player.twitch.tv");
            DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory()
                    .setUserAgent("S0undTV")
                    .setDefaultRequestProperties(headers);
            mediaSourceFactory = new HlsMediaSource.Factory(dataSourceFactory);
        }

        // A fresh track selector for each new player, set up from playerState.
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(this);
        DefaultTrackSelector.Parameters.Builder parameters = trackSelector.buildUponParameters();
        // AUTO_1080P caps adaptive selection at 1920x1080, AUTO_720P at 1280x720 and AUTO_480P at
        // 854x480; SOURCE forces the highest supported bitrate; any other value leaves the
        // selection unrestricted.
        switch (playerState) {
            case AUTO_1080P:
                parameters.setMaxVideoSize(1920, 1080);
                break;
            case AUTO_720P:
                parameters.setMaxVideoSize(1280, 720);
                break;
            case AUTO_480P:
                parameters.setMaxVideoSize(854, 480);
                break;
            case SOURCE:
                parameters.setForceHighestSupportedBitrate(true);
                break;
            default:
                break;
        }
        trackSelector.setParameters(parameters);

        // Built with the HLS factory as its media source factory, so a plain URI from
        // MediaItem.fromUri is loaded as HLS with the headers above.
        mainPlayer = new ExoPlayer.Builder(this, mediaSourceFactory).setTrackSelector(trackSelector).build();
        getFirstStream().setPlayer(mainPlayer);
        mainPlayerView.setPlayer(mainPlayer);
        // The live player shows no on-screen controller; OK toggles the info bar instead, as
        // onKeyDown handles it.
        mainPlayerView.setUseController(false);
        // Lets onVisibilityChanged close the info bar when a controller appears.
        mainPlayerView.setControllerVisibilityListener(this);
        // Up to three causes are listed under the summary, and the code name is added only when
        // devShowErrors is set.
        mainPlayerView.setErrorMessageProvider(new PlaybackErrorMapper(this, 3, devShowErrors));
    }

    PlayerController getFirstStream() {
        return firstStream;
    }

    PlayerController getSecondStream() {
        return secondStream;
    }

    /**
     * Asks for the stream's qualities and plays the first one when they arrive, then starts the
     * chat.
     */
    void startChannelStream(PlayerController controller, boolean force) {
        Broadcast broadcast = controller.getBroadcast();
        if (broadcast == null) {
            return;
        }
        // The stream card shows for every start, of either stream, and scheduleCardsHide hides it
        // after a READY.
        showStreamCard(broadcast);
        // Only the main stream fills the info bar's title; the date line is filled for VODs and
        // emptied for live streams.
        if (controller == getFirstStream()) {
            infoBarTitle.setText(broadcast.getChannelName() + "  " + broadcast.getTitle());
            infoBarText.setText(streamCategory == PlayerUtils.ContentType.VOD ? broadcast.getFormattedDate() : "");
        }

        // The callback checks in onQualitiesLoaded whether the controller still plays this
        // broadcast.
        ItemLoadTask task = new ItemLoadTask(context, broadcast.getIdentifier(), streamCategory,
                (items, game) -> onQualitiesLoaded(controller, broadcast, items));
        task.start();

        // The chat starts at once, without waiting for the qualities; setupChat returns early for
        // the multiview controller.
        setupChat(controller, force);
    }

    private void onQualitiesLoaded(PlayerController controller, Broadcast broadcast, ArrayList<Emote> items) {
        // The player may have stopped, or switched to another stream, while the list loaded.
        if (controller.getPlayer() == null || controller.getBroadcast() != broadcast) {
            return;
        }
        // With no qualities nothing plays; a notice tells the user the stream is unavailable.
        if (items == null || items.isEmpty()) {
            showNotice(getString(R.string.player_stream_unavailable));
            return;
        }
        // Stored on the broadcast, which the controller shares.
        broadcast.setItems(items);
        // Both streams start on the first entry; only the main stream's list feeds the quality
        // menu, and only its choice is remembered.
        Emote quality = items.get(0);
        if (controller == getFirstStream()) {
            qualities.clear();
            qualities.addAll(items);
            qualityRecycler.getAdapter().notifyDataSetChanged();
            qualityName = quality.getName();
            playHlsUrl(quality.getUrl());
        } else {
            // The second stream plays directly and leaves the info panel as it is.
            playUrl(controller.getPlayer(), quality.getUrl());
        }
    }

    void playHlsUrl(String url) {
        // Null while stopped, so a quality picked or loaded then is not played.
        if (mainPlayer == null) {
            return;
        }
        playUrl(mainPlayer, url);
        // Refreshes the quality line of the info panel.
        updateInfoPanel();
    }

    private void playUrl(ExoPlayer player, String url) {
        // Replaces whatever the player had, prepares it and starts as soon as it can play; used
        // for the main, second and preview players.
        player.setMediaItem(MediaItem.fromUri(url));
        player.prepare();
        player.setPlayWhenReady(true);
    }

    private void selectQuality(Emote quality) {
        // Restarts the main stream on the chosen URL; the menu is open when a row is clicked, so
        // the toggle closes it.
        qualityName = quality.getName();
        playHlsUrl(quality.getUrl());
        toggleVideoQualityMenu();
    }

    private void switchStream(Broadcast broadcast) {
        // The old channel's chat is stopped before the broadcast changes, since stopChat works on
        // the controller's current client.
        stopChat(getFirstStream());
        getFirstStream().setBroadcast(broadcast);
        // Reset so the new stream's first READY shows the info bar again.
        chatAnimationPending = false;
        // While stopped there is no player; onStart plays the new stream.
        if (mainPlayer != null) {
            startChannelStream(getFirstStream(), true);
        }
    }

    /**
     * A live stream has no position to move; VODPlayerActivity seeks here.
     */
    void onPositionChanged(int keyCode) {
    }

    /**
     * Keeps the screen on while the player plays or is about to (buffering or ready with
     * play-when-ready), and lets it sleep otherwise.
     */
    void applyKeepScreenOn(int playbackState) {
        // For example: play-when-ready with BUFFERING keeps the screen on; a pause
        // (play-when-ready false) in READY lets it sleep; ENDED keeps it on only if the player
        // still reports playing.
        boolean keepOn = mainPlayer != null && mainPlayer.getPlayWhenReady()
                && (playbackState == Player.STATE_BUFFERING || playbackState == Player.STATE_READY
                || mainPlayer.isPlaying());
        if (keepOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    void updateVideoSize(MediaLoadData mediaLoadData) {
        if (mediaLoadData == null || mediaLoadData.trackFormat == null) {
            return;
        }
        Format format = mediaLoadData.trackFormat;
        // Formats without a picture size, such as an audio format, leave the text unchanged.
        if (format.width <= 0 || format.height <= 0) {
            return;
        }
        // For example width 1280, height 720, frameRate 59.94 and bitrate 3000000 give "1280x720
        // 60fps 3000 kbps"; a frame rate or bitrate of 0 or less is left out.
        videoSizeText = format.width + "x" + format.height
                + (format.frameRate > 0 ? " " + Math.round(format.frameRate) + "fps" : "")
                + (format.bitrate > 0 ? " " + (format.bitrate / 1000) + " kbps" : "");
        updateInfoPanel();
    }

    /**
     * The listeners of both players: keep-screen-on, the first READY of a start, retries after an
     * error and the video size for the info panel.
     */
    void applyChatOptions() {
        // Registered through the controller, so the listener follows whichever player the
        // controller holds.
        getFirstStream().setPlaybackListener(new AnalyticsListener() {
            @Override
            public void onPlaybackStateChanged(AnalyticsListener.EventTime eventTime, int state) {
                applyKeepScreenOn(state);
                // A READY refills the retry budget, hides the stream card 3 s later, and on the
                // first READY of a start opens the info bar.
                if (state == Player.STATE_READY) {
                    getFirstStream().resetErrorCount();
                    scheduleCardsHide();
                    if (!chatAnimationPending) {
                        chatAnimationPending = true;
                        onFirstReady();
                    }
                }
            }

            @Override
            public void onPlayWhenReadyChanged(AnalyticsListener.EventTime eventTime, boolean playWhenReady, int reason) {
                // Pause and resume change play-when-ready without a state change, so
                // keep-screen-on is checked again here.
                if (mainPlayer != null) {applyKeepScreenOn(mainPlayer.getPlaybackState());}
            }

            @Override
            public void onPlayerError(AnalyticsListener.EventTime eventTime, PlaybackException error) {
                // Every error is handed to retryStream, which stops retrying after three errors in
                // a row.
                retryStream(getFirstStream());
            }

            @Override
            public void onDownstreamFormatChanged(AnalyticsListener.EventTime eventTime, MediaLoadData mediaLoadData) {
                // Each new downstream format updates the size, frame rate and bitrate line of the
                // info panel.
                updateVideoSize(mediaLoadData);
            }
        });
        // The second stream is muted and has no chat or keep-screen-on handling; only READY and
        // errors matter for it.
        getSecondStream().setPlaybackListener(new AnalyticsListener() {
            @Override
            public void onPlaybackStateChanged(AnalyticsListener.EventTime eventTime, int state) {
                if (state == Player.STATE_READY) {
                    getSecondStream().resetErrorCount();
                    // The thumbnail shown by startMultiview goes away once the second stream
                    // plays.
                    if (isOverlayImageVisible() && isPlayerViewVisible()) {backgroundCardImageMv.setVisibility(View.GONE);}
                    scheduleCardsHide();
                }
            }

            @Override
            public void onPlayerError(AnalyticsListener.EventTime eventTime, PlaybackException error) {
                retryStream(getSecondStream());
            }
        });
    }

    /**
     * Shows the info bar; 3 s later hides it again (autoHideInfoBar) and shows the chat (showChatAtStart).
     */
    private void onFirstReady() {
        // The info bar opens at once; the delayed step below runs once, 3 s later.
        showInfoBarAtStart();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // The activity may be closing by the time the 3 s pass.
            if (isFinishing()) {return;}
            if (isControlsVisible() && autoHideInfoBar) {toggleControls();}
            // Only a chat that is hidden at that moment is opened; a visible chat is left as it
            // is.
            if (chatRecycler.getVisibility() == View.GONE && showChatAtStart) {
                if (chatOverVideo) {
                    chatHeightController.apply();
                } else {
                    toggleChatVisibility();
                }
            }
        }, 3000);
    }

    /**
     * Prepares the stream again from the live edge, up to three times in a row; after that the
     * player view shows the error.
     */
    private void retryStream(PlayerController controller) {
        // Counted before the check, so errors 1, 2 and 3 are retried and the fourth stays on
        // screen; a READY resets the count to 0.
        controller.incrementErrorCount();
        ExoPlayer player = controller.getPlayer();
        // A released player (null after a stop) is not retried.
        if (player != null && controller.getErrorCount() <= 3) {
            player.seekToDefaultPosition();
            player.prepare();
        }
    }

    private void scheduleCardsHide() {
        // Nothing to hide when the card is already gone.
        if (!isCardGroupBVisible()) {return;}
        cardsHandler = new Handler(Looper.getMainLooper());
        cardsHandler.postDelayed(() -> {
            // Checked again after 3 s, since the card may have been hidden meanwhile.
            if (isCardGroupBVisible()) {hideOverlayCards();}
        }, 3000);
    }

    void releaseResources() {
        if (cardsHandler != null) {
            cardsHandler.removeCallbacksAndMessages(null);
        }
        // firstStream is null only when onCreate finished early, and then there is nothing else to
        // release.
        if (getFirstStream() == null) {
            return;
        }
        // Multiview and chat end at every stop; the next start plays the main stream alone.
        stopMultiview();
        stopChat(getFirstStream());
        if (chatHandler != null) {
            chatHandler.removeCallbacksAndMessages(null);
        }
        if (mainPlayer != null) {
            // Detached from the controller and the view before the release, so neither keeps a
            // released player.
            getFirstStream().setPlayer(null);
            mainPlayerView.setPlayer(null);
            mainPlayer.release();
            // Null marks the stopped state that playHlsUrl, switchStream and onQualitiesLoaded
            // check.
            mainPlayer = null;
        }
        if (previewPlayer != null) {
            previewPlayer.release();
            previewPlayer = null;
        }
        // Lets the screen sleep while the activity is stopped, whatever the last playback state
        // was.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * A snapshot of the main stream as a vod_info row, the counterpart of
     * AccountHelper.toHistoryItems, which reads the same fields back into a card.
     */
    VodInfo createHistoryItem() {
        Broadcast broadcast = getFirstStream().getBroadcast();
        VodInfo item = new VodInfo();
        item.setBroadcastId(broadcast.getVideoId());
        // Whole seconds: a position of 754300 ms is stored as 754; 0 when no player exists.
        item.setPosition(mainPlayer == null ? 0 : (int) (mainPlayer.getCurrentPosition() / 1000));
        // The current time in UTC as an ISO 8601 text; toHistoryItems turns it into the card's
        // scheduled time.
        item.setLastAccess(new DateTime(DateTimeZone.UTC).toString());
        item.setPublishedDate(broadcast.getFormattedDate());
        item.setVideoThumbnail(broadcast.getThumbnailUrlOrLarge());
        item.setLogoImage(broadcast.getProfileImageUrl());
        item.setVodLength(broadcast.getDurationSeconds());
        item.setChannelName(broadcast.getChannelName());
        item.setCategoryName(broadcast.getGameName());
        item.setTitle(broadcast.getTitle());
        item.setChannelId(broadcast.getChannelId());
        // The login is stored in this field, and toHistoryItems reads it back as the channel
        // login.
        item.setChannelNameEnglish(broadcast.getChannelLogin());
        return item;
    }

    /**
     * Player and chat options. The settings hold no chat options, so the chat takes fixed ones:
     * shown beside the video at the start (the info bar hides again), prime badges, animated
     * emotes and the history on, no timestamps, the smallest size and half opacity.
     */
    void loadPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The only player option read from the settings; the chat values below are fixed.
        devShowErrors = prefs.getBoolean("pref_dev_show_errors", false);
        showChatAtStart = true;
        chatOverVideo = false;
        autoHideInfoBar = true;
        chatLogEnabled = true;
        chatEmotesEnabled = true;
        historyEnabled = true;
        chatSizes = AppState.getChatSizeProfiles().get("0");
        backgroundColors = PlayerUtils.getOpacityColors(PlayerUtils.OpacityLevel.PERC_50);
        // Peek previews, and whether they play with sound.
        peekPreview = prefs.getBoolean("pref_preview_peek", false);
        peekPreviewAudio = prefs.getBoolean("pref_preview_peek_playaudio", false);
    }

    // ---- chat

    /**
     * The chat's filters from the settings: filtered words and users (comma separated), and the
     * known bots and chat commands.
     */
    void buildChatClient() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        StringBuilder words = new StringBuilder();
        // Words are trimmed, blanks skipped, quoted as literals and joined with "|": " foo, ,bar"
        // gives Pattern.quote("foo") + "|" + Pattern.quote("bar").
        for (String word : prefs.getString("pref_filter_words", "").split(",")) {
            if (word.trim().isEmpty()) {continue;}
            if (words.length() > 0) {words.append("|");}
            words.append(Pattern.quote(word.trim()));
        }
        ArrayList<String> users = new ArrayList<>();
        // Users are trimmed and blanks dropped: " a,,b " gives [a, b].
        for (String user : prefs.getString("pref_filter_users", "").split(",")) {
            if (!user.trim().isEmpty()) {users.add(user.trim());}
        }
        emoteSettings = new EmoteSettings.Builder()
                .text(words.toString())
                .tags(users.toArray(new String[0]))
                .subscriber(true)
                .animated(true)
                .zeroWidth(true)
                .highlighted(false)
                .build();
    }

    /**
     * Starts the live chat of the controller's channel (multiview streams have none). Its
     * messages and events come to chatHandler tagged with the controller's session id.
     */
    protected void setupChat(PlayerController controller, boolean force) {
        if (controller == null || controller.getBroadcast() == null) {return;}
        // Multiview streams get no chat, so their messages never reach the shared chat list.
        if (controller.getViewMode() == PlayerController.ViewMode.MULTIVIEW) {return;}
        // A running chat is kept unless force is set; with force it is shut down first and
        // replaced.
        if (controller.getChatManager() != null) {
            if (!force) {return;}
            stopChat(controller);
        }

        // A new adapter for each chat, so the old channel's messages do not carry over; text size
        // from chatSizes and the message background from colour [1].
        ChatAdapter chatAdapter = new ChatAdapter(context, chatSizes.getTextSize(), backgroundColors[1], null);
        controller.setAdapter(chatAdapter);
        // The list shows this adapter; appendChatMessage scrolls only while it is the one shown.
        chatRecycler.setAdapter(chatAdapter);

        Broadcast broadcast = controller.getBroadcast();
        // Must run before the builder below reads emoteSettings.
        buildChatClient();

        // setRoomId passes the controller's session id, the value controllerFor compares against
        // when routing messages and room state.
        ChatManager client = new ChatManager.Builder()
                .setContext(context)
                .setChatType(ChatManager.ChatType.IRC)
                .setChannel(broadcast.getChannelLogin())
                .setMaxMessages(broadcast.getChannelId())
                .setRoomId(controller.getSessionId())
                .setHandler(chatHandler)
                .setBadgeSize(chatSizes.getBadgeSize())
                .setEmoteSize(chatSizes.getEmoteSize())
                .setListener(emoteSettings)
                .setPageSize(0)
                .setLogEnabled(chatLogEnabled)
                .setEmotesEnabled(chatEmotesEnabled)
                .setTimestampFormat(channelLogin)
                .setHistoryEnabled(historyEnabled)
                .buildClient();
        controller.setChatManager(client);
    }

    /**
     * Asks for a message (PlayerAction SEND_MESSAGE) and sends it to the playing stream's chat. The
     * info bar offers it to a logged-in user only: the chat server drops anonymous messages.
     */
    void promptChatMessage() {
        ChatManager client = getFirstStream() == null ? null : getFirstStream().getChatManager();
        // No running chat, no dialog.
        if (client == null) {return;}
        EditText input = new EditText(this);
        input.setSingleLine(true);
        new AlertDialog.Builder(this)
                .setTitle(R.string.player_chat_send)
                .setView(input)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    String text = input.getText().toString().trim();
                    // Trimmed; an empty text is not sent.
                    if (!text.isEmpty()) {client.sendMessage(text);}
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        // Focuses the input so the remote's keyboard opens on it.
        input.requestFocus();
    }

    private void stopChat(PlayerController controller) {
        if (controller != null && controller.getChatManager() != null) {
            // Shut down and detached together, so setupChat sees no client and starts a new one.
            controller.getChatManager().shutdown();
            controller.setChatManager(null);
        }
    }

    /**
     * What the chat client sends (ChatManager, ChatMessageConstructor), by arg1.
     */
    private void onChatHandlerMessage(Message msg) {
        // A message whose object has the wrong type is reported and dropped; the activity keeps
        // running.
        try {
            switch (msg.arg1) {
                case 1:
                    onChatMessage((ChatMessage) msg.obj);
                    break;
                case 2:
                    ChatEvent raid = (ChatEvent) msg.obj;
                    showNotice(getString(R.string.player_raid, raid.getToBroadcasterUserName()));
                    break;
                case 5:
                    showNotice(getString(R.string.player_chat_banned));
                    break;
                case 6:
                    NamedLink link = (NamedLink) msg.obj;
                    // The link's label picks the stream by room id, and its URL names what
                    // moderateMessage greys out in that stream's chat.
                    ChatAdapter adapter = controllerFor(link.getLabel()).getAdapter();
                    if (adapter != null) {adapter.moderateMessage(link.getUrl(), PlayerUtils.ModerationAction.GREY_IT_OUT);}
                    break;
                case 7:
                    onRoomState((TrackInfo) msg.obj);
                    break;
                case 8:
                    showNotice((String) msg.obj);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e);
        }
    }

    protected void onChatMessage(ChatMessage message) {
        if (message == null) {return;}
        appendChatMessage(message);
    }

    /**
     * Shows a live message in its stream's chat. Replayed VOD messages are shown by
     * VODPlayerActivity when playback reaches them, not here.
     */
    protected void appendChatMessage(ChatMessage message) {
        // While the chat is hidden, live messages are dropped, not stored, so reopening shows only
        // newer ones.
        if (streamCategory != PlayerUtils.ContentType.LIVE || chatClosed) {return;}
        // Routed by room id; a stream without an adapter shows nothing.
        ChatAdapter adapter = controllerFor(message.getRoomId()).getAdapter();
        if (adapter == null) {return;}
        adapter.addMessage(message);
        // Scrolls only when this adapter is the one on screen.
        if (chatRecycler.getAdapter() == adapter) {
            chatRecycler.smoothScrollToPosition(adapter.getItemCount() - 1);
        }
    }

    private PlayerController controllerFor(String roomId) {
        // An unknown or null room id goes to the main stream.
        if (roomId != null && getSecondStream() != null && roomId.equals(getSecondStream().getSessionId())) {
            return getSecondStream();
        }
        return getFirstStream();
    }

    /**
     * Room state as ChatManager fills it (1 = on). A mode the update does not carry (-1) keeps
     * the value the controller had.
     */
    private void onRoomState(TrackInfo state) {
        // The state's name is the room id it belongs to.
        PlayerController controller = controllerFor(state.getName());
        TrackInfo old = controller.getRoomState();
        if (old != null) {
            // For example, an earlier slow mode 1 and an update with slow mode -1 keep slow mode
            // 1; a first update keeps its -1 values.
            if (state.getEmoteOnly() == -1) {state.setEmoteOnly(old.getEmoteOnly());}
            if (state.getFollowersOnly() == -1) {state.setFollowersOnly(old.getFollowersOnly());}
            if (state.getSlowMode() == -1) {state.setSlowMode(old.getSlowMode());}
            if (state.getSubscribersOnly() == -1) {state.setSubscribersOnly(old.getSubscribersOnly());}
        }
        controller.setRoomState(state);
        // The state is stored for both streams, but only the main stream's modes reach the info
        // panel.
        if (controller != getFirstStream()) {return;}
        ArrayList<String> modes = new ArrayList<>();
        if (state.getEmoteOnly() == 1) {modes.add("emote only");}
        if (state.getFollowersOnly() == 1) {modes.add("followers only");}
        if (state.getSlowMode() == 1) {modes.add("slow mode");}
        if (state.getSubscribersOnly() == 1) {modes.add("subscribers only");}
        // For example, emote only and slow mode on give "Chat: emote only, slow mode"; no mode on
        // gives an empty line.
        roomStateText = modes.isEmpty() ? "" : "Chat: " + String.join(", ", modes);
        updateInfoPanel();
    }

    private void showNotice(String text) {
        if (text == null || text.isEmpty()) {return;}
        new ToastNotification(context, text, new ToastSettings(20.0f, 5, 4000L), 1);
    }

    private void showChat(boolean overlay) {
        chatOverlayShown = overlay;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) chatRecycler.getLayoutParams();
        // AppState.chatWidth is in dp; dp() turns it into pixels for the layout.
        params.width = dp(AppState.chatWidth);
        // Over the video the chat has its own height at the bottom right; beside it, it takes the
        // full height at the end.
        params.height = overlay ? dp(AppState.chatHeight) : ViewGroup.LayoutParams.MATCH_PARENT;
        params.gravity = overlay ? Gravity.END | Gravity.BOTTOM : Gravity.END;
        chatRecycler.setLayoutParams(params);
        chatRecycler.setVisibility(View.VISIBLE);
        // Cleared so appendChatMessage shows new messages again.
        chatClosed = false;
        // Moves the players out of the way of a side chat, or back for an overlay.
        applyPlayerLayout();
    }

    private void hideChat() {
        chatRecycler.setVisibility(View.GONE);
        chatClosed = true;
        applyPlayerLayout();
    }

    /**
     * While the chat editor is active: LEFT/RIGHT widen/narrow the chat, UP/DOWN make the overlay
     * chat taller/lower, OK ends.
     */
    private boolean resizeChat(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // The chat sits at the end, so LEFT moves its start edge left and widens it. Each
                // step is 20 dp, kept between 120 and 800 dp: 790 plus 20 gives 800.
                AppState.chatWidth = Math.min(AppState.chatWidth + 20, 800);
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                AppState.chatWidth = Math.max(AppState.chatWidth - 20, 120);
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                // The height only shows for the overlay chat; the side chat keeps the full height.
                AppState.chatHeight = Math.min(AppState.chatHeight + 20, 800);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                AppState.chatHeight = Math.max(AppState.chatHeight - 20, 120);
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                chatEditor.close();
                return true;
            default:
                // Other keys return false, so onKeyDown handles them as usual while the editor
                // stays open.
                return false;
        }
        // Reapplies the size with the placement the chat already has.
        showChat(chatOverlayShown);
        return true;
    }

    // ---- panels

    boolean isControlsVisible() {
        return bottomBar.getVisibility() == View.VISIBLE;
    }

    /**
     * The info bar with the player's buttons; opening it refreshes the live info line.
     */
    void toggleControls() {
        if (isControlsVisible()) {
            bottomBar.setVisibility(View.GONE);
            return;
        }
        bottomBar.setVisibility(View.VISIBLE);
        // The quality button takes the focus, so the bar can be used at once with the D-pad.
        findViewById(R.id.btn_quality).requestFocus();
        Broadcast broadcast = getFirstStream() == null ? null : getFirstStream().getBroadcast();
        if (broadcast != null && streamCategory == PlayerUtils.ContentType.LIVE) {
            // Each opening on a live stream refreshes the info line from BottomBarInfo.
            BottomBarInfo.Companion.fetchInfo(context, broadcast, this::onInfoLoaded);
        }
    }

    /**
     * The info line (game, uptime, viewers), or "offline". The title line keeps the channel name and
     * the stream's title from startChannelStream: info.getTitle() is the stream type (live/rerun).
     */
    private void onInfoLoaded(ThemeSettings info) {
        // The answer may come after the activity started finishing.
        if (isFinishing()) {return;}
        infoBarText.setText(info.getText());
    }

    boolean isPanelWVisible() {
        return qualityPanel.getVisibility() == View.VISIBLE;
    }

    void toggleVideoQualityMenu() {
        if (isPanelWVisible()) {
            qualityPanel.setVisibility(View.GONE);
            return;
        }
        // The info bar closes before the menu opens.
        if (isControlsVisible()) {toggleControls();}
        qualityPanel.setVisibility(View.VISIBLE);
        // The last row whose name matches qualityName is focused; with no match the first row is.
        int index = 0;
        for (int i = 0; i < qualities.size(); i++) {
            if (qualities.get(i).getName().equals(qualityName)) {index = i;}
        }
        // Focus is requested after the panel's animation time, when its rows exist.
        new Handler(Looper.getMainLooper()).postDelayed(new FocusRequestRunnable(qualityRecycler, index), animationDuration + 50);
    }

    boolean isPanelPVisible() {
        return infoPanel.getVisibility() == View.VISIBLE;
    }

    void hidePanelP() {
        infoPanel.setVisibility(View.GONE);
    }

    private void togglePlayerInfo() {
        if (isPanelPVisible()) {
            hidePanelP();
        } else {
            // Refreshed before it is shown, so the panel never shows stale text.
            updateInfoPanel();
            infoPanel.setVisibility(View.VISIBLE);
        }
    }

    private void updateInfoPanel() {
        // The quality name, then the size and room state lines, each on its own line and left out
        // while empty.
        StringBuilder text = new StringBuilder(qualityName);
        for (String line : new String[]{videoSizeText, roomStateText}) {
            if (!line.isEmpty()) {text.append("\n").append(line);}
        }
        infoText.setText(text.toString());
    }

    /** Panel Z: the chat shown over the video. */
    boolean isPanelZVisible() {
        // True only while the chat is shown and was placed over the video.
        return chatOverlayShown && chatRecycler.getVisibility() == View.VISIBLE;
    }

    void toggleChatOverlay() {
        if (chatRecycler.getVisibility() == View.VISIBLE) {
            hideChat();
        } else {
            // Opens the chat as an overlay with the current size.
            chatHeightController.apply();
        }
    }

    /** Shows the info bar at the start of playback. */
    void showInfoBarAtStart() {
        // The info bar opens only if it is closed, since toggleControls would close it otherwise.
        if (!isControlsVisible()) {toggleControls();}
    }

    /** The chat beside the video, which then takes the rest of the width. */
    void toggleChatVisibility() {
        if (chatRecycler.getVisibility() == View.VISIBLE) {
            hideChat();
        } else {
            // Beside the video, reserving its width in applyPlayerLayout.
            showChat(false);
        }
    }

    /** Panel C: the list at the right (playback speeds of the VOD player). */
    boolean isPanelCVisible() {
        return overlayLayout.getVisibility() == View.VISIBLE;
    }

    protected void onPlaybackReset() {
        // A toggle, so callers check isPanelCVisible when they need a set state.
        overlayLayout.setVisibility(isPanelCVisible() ? View.GONE : View.VISIBLE);
    }

    /** Panel F: the row at the bottom (the peek row, or the chapters of the VOD player). */
    boolean isPanelFVisible() {
        return controlsLayout.getVisibility() == View.VISIBLE;
    }

    protected void onPlayerReadyHook() {
        // A toggle, so callers check isPanelFVisible before calling it to open or close the row.
        controlsLayout.setVisibility(isPanelFVisible() ? View.GONE : View.VISIBLE);
    }

    boolean isCardGroupBVisible() {
        return cardGroupB.getVisibility() == View.VISIBLE;
    }

    void hideOverlayCards() {
        cardGroupB.setVisibility(View.GONE);
    }

    private void showStreamCard(Broadcast broadcast) {
        cardTitle.setText(broadcast.getChannelName());
        cardSubtitle.setText(broadcast.getTitle());
        // The card is shown again, even when it was hidden after an earlier stream.
        cardGroupB.setVisibility(View.VISIBLE);
    }

    boolean isOverlayImageVisible() {
        return backgroundCardImageMv.getVisibility() == View.VISIBLE;
    }

    boolean isPlayerViewVisible() {
        return secondPlayerView.getVisibility() == View.VISIBLE;
    }

    /**
     * The controller (VOD player) and the info bar share the bottom, so the bar closes when the
     * controller shows.
     */
    @Override
    public void onVisibilityChanged(int visibility) {
        // The controller and the info bar share the bottom of the screen.
        if (visibility == View.VISIBLE && isControlsVisible()) {toggleControls();}
    }

    private void openChatOnPhone() {
        Intent intent = new Intent(this, OpenChatInAppQRcodeActivity.class);
        // The other activity receives the playing broadcast under "Stream".
        intent.putExtra("Stream", getFirstStream().getBroadcast());
        startActivity(intent);
    }

    // ---- peek row

    private void showPeekRow() {
        // The row opens only if it is closed, since onPlayerReadyHook toggles it.
        if (!isPanelFVisible()) {onPlayerReadyHook();}
        // An already loaded row is reused and only refocused, so it is not reloaded each time DOWN
        // is pressed.
        if (peekAdapter instanceof PeekRowAdapter && browseRecycler.getAdapter() == peekAdapter) {
            new Handler(Looper.getMainLooper()).postDelayed(new FocusRequestRunnable(browseRecycler, 0), animationDuration + 50);
            return;
        }
        // Followed streams when logged in, else the top streams.
        if (AppState.isLoggedIn) {
            // The callback records which section the row shows, which onPeekLongPress checks.
            TwitchApi.getFollowedStreams(context, (e, result) -> onPeekRowLoaded(PlayerUtils.BrowseSection.FOLLOWED, e, result));
        } else {
            TwitchApi.getStreamsAsync(context, "", (e, result) -> onPeekRowLoaded(PlayerUtils.BrowseSection.TOP_STREAMS, e, result));
        }
    }

    private void onPeekRowLoaded(PlayerUtils.BrowseSection section, Exception e, JsonObject result) {
        // An error is reported, but a result that came with it is still used.
        if (e != null) {ErrorReporter.reportException(e);}
        if (result == null || isFinishing()) {return;}
        // Without a data array there is no row; the previous row stays as it was.
        JsonArray data = result.getAsJsonArray("data");
        if (data == null) {return;}
        peekSection = section;
        // Parsed with the context, so the parser also keeps the latest stream of each channel in
        // ApiHelper.
        ArrayList<Broadcast> items = ItemParser.parseStreams(context, section, data);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Previews and player views in the cards are both on only with peek previews; cards resize
        // instead of animating per pref_peekview_no_card_animation.
        ViewSettings settings = new ViewSettings(peekPreview, peekPreview,
                prefs.getBoolean("pref_peekview_no_card_animation", false));
        // The next cursor lets the adapter load more pages of the same section.
        peekAdapter = new PeekRowAdapter(context, items, GlideHelper.imageLoader(context),
                ItemParser.getNextCursor(result), settings,
                this::onPeekSelect, this::onPeekLongPress, this::onPeekMove, this::onPeekFocus);
        browseRecycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        browseRecycler.setAdapter(peekAdapter);
        // The first card takes the focus once the row is shown.
        new Handler(Looper.getMainLooper()).postDelayed(new FocusRequestRunnable(browseRecycler, 0), animationDuration + 50);
    }

    /**
     * A stream picked in the peek row replaces the playing one, or becomes the second stream while
     * the multiview editor is active.
     */
    private void onPeekSelect(Broadcast broadcast) {
        // Only stream cards can play; any other card type is ignored.
        if (broadcast.getType() != PlayerUtils.StreamSource.STREAM) {return;}
        // The row closes before the chosen stream starts.
        if (isPanelFVisible()) {onPlayerReadyHook();}
        // The multiview editor closes before the second stream starts, so the next pick switches
        // the main stream again.
        if (multiviewEditor.isActive()) {
            multiviewEditor.close();
            startMultiview(broadcast);
        } else {
            switchStream(broadcast);
        }
    }

    /**
     * A long press on a followed stream offers to unfollow it; the card leaves the row when the
     * dialog reports success.
     */
    private void onPeekLongPress(Broadcast broadcast) {
        // Only followed streams can be unfollowed.
        if (peekSection != PlayerUtils.BrowseSection.FOLLOWED) {return;}
        pendingUnfollow = broadcast;
        Intent intent = new Intent(this, DialogMenuActivity.class);
        intent.putExtra("type", DialogMenuFragment.DialogType.UNFOLLOW.ordinal());
        intent.putExtra("Stream", broadcast);
        // The result comes back in onActivityResult, which removes the card on success.
        startActivityForResult(intent, UNFOLLOW_REQUEST);
    }

    private void onPeekMove(int direction) {
        // UP leaves the row.
        if (direction < 0 && isPanelFVisible()) {
            if (multiviewEditor.isActive()) {multiviewEditor.close();}
            onPlayerReadyHook();
        }
    }

    /**
     * Plays the focused card's preview in the card when peek previews are on. The adapter stops and
     * detaches the player when the card loses focus.
     */
    private void onPeekFocus(Broadcast broadcast, PeekStreamHolder holder, int position) {
        // Nothing plays without a holder, with previews off, or when the broadcast has no cached
        // preview URL.
        if (holder == null || !peekPreview || broadcast.getCachedPreview() == null) {return;}
        if (previewPlayer == null) {
            // Built at the first focus, with the same HLS factory and headers as the main player.
            previewPlayer = new ExoPlayer.Builder(this, mediaSourceFactory).build();
        }
        // Muted unless previews with sound are turned on.
        previewPlayer.setVolume(peekPreviewAudio ? 1f : 0f);
        holder.getPlayerView().setPlayer(previewPlayer);
        holder.getPlayerView().setVisibility(View.VISIBLE);
        // The player moves to the focused card's view and starts its preview.
        playUrl(previewPlayer, broadcast.getCachedPreview());
    }

    // ---- multiview

    private boolean isMultiviewActive() {
        // Both are needed: stopMultiview releases the player and clears the broadcast.
        return secondPlayer != null && getSecondStream().getBroadcast() != null;
    }

    private void startMultiview(Broadcast broadcast) {
        // The player is kept for later picks until stopMultiview releases it.
        if (secondPlayer == null) {
            secondPlayer = new ExoPlayer.Builder(this, mediaSourceFactory).build();
            // Only the main stream is heard.
            secondPlayer.setVolume(0f);
            getSecondStream().setPlayer(secondPlayer);
            secondPlayerView.setPlayer(secondPlayer);
        }
        // A new pick replaces the second stream's broadcast.
        getSecondStream().setBroadcast(broadcast);
        secondPlayerFrame.setVisibility(View.VISIBLE);
        secondPlayerView.setVisibility(View.VISIBLE);
        // The thumbnail covers the second player until its READY hides it.
        backgroundCardImageMv.setVisibility(View.VISIBLE);
        Glide.with(this).load(broadcast.getThumbnailUrlOrLarge()).into(backgroundCardImageMv);
        // The layout is split before playback starts.
        applyPlayerLayout();
        // Starts the stream; setupChat returns early for this multiview controller, so no chat is
        // started.
        startChannelStream(getSecondStream(), true);
    }

    private void stopMultiview() {
        // Called at every stop through releaseResources, so multiview never survives a stop.
        if (secondPlayer != null) {
            getSecondStream().setPlayer(null);
            secondPlayerView.setPlayer(null);
            secondPlayer.release();
            secondPlayer = null;
        }
        // A null broadcast makes isMultiviewActive false, and applyPlayerLayout then gives the
        // main player the whole area.
        getSecondStream().setBroadcast(null);
        secondPlayerFrame.setVisibility(View.GONE);
        applyPlayerLayout();
    }

    /**
     * Places the players in the space the side chat leaves. Multiview with aspectMultiview stacks
     * two 16:9 players of half the height, centred by ScreenLayout. Without aspectMultiview each
     * player gets half the width.
     */
    private void applyPlayerLayout() {
        // Only a chat beside the video takes width; an overlay chat takes none.
        int chatSpace = chatRecycler.getVisibility() == View.VISIBLE && !chatOverlayShown ? dp(AppState.chatWidth) : 0;
        FrameLayout.LayoutParams area = (FrameLayout.LayoutParams) playerArea.getLayoutParams();
        area.setMarginEnd(chatSpace);
        playerArea.setLayoutParams(area);

        FrameLayout.LayoutParams main = (FrameLayout.LayoutParams) mainPlayerView.getLayoutParams();
        FrameLayout.LayoutParams second = (FrameLayout.LayoutParams) secondPlayerFrame.getLayoutParams();
        // A single player fills the area left after the side chat.
        if (!isMultiviewActive()) {
            main.width = ViewGroup.LayoutParams.MATCH_PARENT;
            main.height = ViewGroup.LayoutParams.MATCH_PARENT;
            main.leftMargin = 0;
            main.topMargin = 0;
        } else {
            // The root's measured size, less the side chat's width.
            int width = playerRoot.getWidth() - chatSpace;
            int height = playerRoot.getHeight();
            if (aspectMultiview) {
                // ScreenLayout gives the size of each 16:9 player and the left offset that centres
                // it.
                ScreenLayout layout = new ScreenLayout(height, width);
                main.width = second.width = layout.getPlayerWidth();
                main.height = second.height = layout.getPlayerHeight();
                main.leftMargin = second.leftMargin = layout.getLeftOffset();
                main.topMargin = 0;
                // The second player starts where the first ends, directly below it.
                second.topMargin = layout.getPlayerHeight();
            } else {
                // For example a width of 1920 with no side chat gives two 960-pixel players, the
                // second starting at 960.
                main.width = second.width = width / 2;
                main.height = second.height = height;
                main.leftMargin = 0;
                second.leftMargin = width / 2;
                main.topMargin = second.topMargin = 0;
            }
        }
        mainPlayerView.setLayoutParams(main);
        secondPlayerFrame.setLayoutParams(second);
    }

    private int dp(int value) {
        // For example 300 dp at a display density of 2.0 gives 600 pixels, rounded to the nearest
        // pixel.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }
}
