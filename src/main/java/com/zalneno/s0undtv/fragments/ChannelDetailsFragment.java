package com.zalneno.s0undtv.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.leanback.app.DetailsSupportFragment;
import androidx.leanback.app.DetailsSupportFragmentBackgroundController;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.BaseOnItemViewClickedListener;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import androidx.leanback.widget.FullWidthDetailsOverviewSharedElementHelper;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.zalneno.s0undtv.R;
import com.zalneno.s0undtv.activities.FollowActivity;
import com.zalneno.s0undtv.activities.PlayerActivity;
import com.zalneno.s0undtv.activities.VODPlayerActivity;
import com.zalneno.s0undtv.database.AppDatabase;

import ui.RowAdapter;
import app.feed.ItemParser;
import app.feed.TwitchApi;
import app.core.AppState;
import app.core.ErrorReporter;
import app.core.PlayerUtils;
import core.Utils;
import app.data.local.FavoriteInfo;
import events.AppEvent;
import app.lorrerix.FavoriteChannels;
import app.stream.Broadcast;
import app.ui.ContentCardPresenter;
import app.ui.DetailPresenter;
import app.ui.DetailsOverviewPresenter;
import app.ui.StringPair;

import s2.q_2;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Details screen for one channel. It shows an overview row with live, follow and favorite actions,
 * then rows for past broadcasts, highlights and uploads. Its colors come from a palette taken from
 * the banner, or from the logo when there is no banner.
 */
public class ChannelDetailsFragment extends DetailsSupportFragment {

    private final  String logTag = getClass().getSimpleName();
    private  DetailsSupportFragmentBackgroundController backgroundManager;
    private String channelName = "";
    private String logoUrl = "";
    private String bannerUrl = "";
    private String detailsText = "";
    private DisplayMetrics displayMetrics;
    private int frameHeight = 280;
    private String channelId = "";
    private Broadcast streamItem;
    private ArrayObjectAdapter rowsAdapter;
    private DetailsOverviewRow detailsRow;
    private ArrayObjectAdapter actionsAdapter;
    private Context appContext;
    private HorizontalGridView actionsGrid;
    private View detailsFrame;
    private TextView primaryText;
    private TextView extraText;
    private View actionsBackground;
    ActivityResultLauncher<Intent> followLauncher;
    private int accentColor;
    private  Action liveAction;
    private Action favoriteAction;
    private  Action followAction;

    /**
     * These labels are the same strings as the cases in createActionClickListener. Changing one
     * without the other breaks the click dispatch.
     */
    private final String followLabel = "FOLLOW";
    private final String unfollowLabel = "UNFOLLOW";
    private final String favoriteLabel = "FAVORITE";
    private final String liveLabel = "LIVE";
    private final String offlineLabel = "OFFLINE";

    private boolean isFollowing;
    private boolean isFavorite;
    private boolean returnedFromFollow;
    private boolean wasFollowingBeforeLaunch;
    private Broadcast gameStream;

    private final String pastBroadcastsTitle = "Past Broadcasts";

    private final String highlightsTitle = "Highlights";

    private final String uploadedTitle = "Uploaded";


    ListRow pastBroadcastsRow = new ListRow(
            PlayerUtils.BrowseSection.VOD_CHANNEL_ARCHIVED.ordinal(),
            new HeaderItem(pastBroadcastsTitle),
            new ArrayObjectAdapter()
    );

    ListRow highlightsRow = new ListRow(
            PlayerUtils.BrowseSection.VOD_CHANNEL_HIGHLIGHTS.ordinal(),
            new HeaderItem(highlightsTitle),
            new ArrayObjectAdapter()
    );

    ListRow uploadedRow = new ListRow(
            PlayerUtils.BrowseSection.VOD_CHANNEL_UPLOADED.ordinal(),
            new HeaderItem(uploadedTitle),
            new ArrayObjectAdapter()
    );

    /**
     * The background controller is made here, so image callbacks find it non-null from the start.
     */
    public ChannelDetailsFragment() { this.backgroundManager = new DetailsSupportFragmentBackgroundController(this); }

    @Override
    public void A0() {
        rowsAdapter.r();
        super.A0();
    }

    @Override
    protected void onSetDetailsOverviewRowStatus(FullWidthDetailsOverviewRowPresenter row, FullWidthDetailsOverviewRowPresenter.ViewHolder vh, int position, int row_position, int sub_position) {
        super.onSetDetailsOverviewRowStatus(row, vh, position, row_position, sub_position);
        View v = vh.view;
        // Only the row at position 0 gets the fixed frameHeight. Setting the height alone does not
        // resize the view, so requestLayout follows.
        switch (row_position) {
            case 0:
                View detailsFrame = v.findViewById(R.id.details_frame);
                detailsFrame.getLayoutParams().height = Utils.dpToPx(frameHeight, displayMetrics);
                detailsFrame.requestLayout();
                break;
        }
    }

    @Override
    public void R0(Bundle outState) {
        super.R0(outState);
        // These keys must stay in step with whatever reads the saved state back.
        outState.putString("channel_name", channelName);
        outState.putString("logo_image", logoUrl);
        outState.putString("banner_image", bannerUrl);
        outState.putString("details_text", detailsText);
        outState.putString("channel_id", channelId);
    }

    @Override
    public void v0(Bundle savedInstanceState) {
        super.v0(savedInstanceState);
        appContext = r().getApplicationContext();
        displayMetrics = new DisplayMetrics();
        r().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        Intent intent = r().getIntent();
        // The extra key is the R.string.movie text, the same key used for the player intents.
        streamItem = (Broadcast) intent.getSerializableExtra(S().getString(R.string.movie));
        // The fields come from these getters as written: channelName from getGamePrefix, logoUrl
        // from getUserId, and bannerUrl from getLogoUrl.
        channelName = streamItem.getGamePrefix();
        logoUrl = streamItem.getUserId();
        bannerUrl = streamItem.getLogoUrl();

        if (streamItem != null) {
            try {
                if (streamItem.getDescription() != null && !streamItem.getDescription().isEmpty()) {
                    // With description "Hi" and subtitle "Yo", the text is "Title:
                    // Hi\n\nDescription: Yo". With an empty description, only the "Description: "
                    // part is kept.
                    detailsText = "Title: " + streamItem.getDescription() + "\n\n";
                }
                if (streamItem.getSubtitle() != null && !streamItem.getSubtitle().isEmpty()) {
                    detailsText = detailsText + (streamItem.getSubtitle().length() > 0 ? "Description: " + streamItem.getSubtitle() : "");
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                ErrorReporter.reportException(ex);
                // Any failure while building the text leaves the details empty rather than half
                // built.
                detailsText = "";
            }
            // channelId is the text form of getFollowers(). An empty channelId stops the VOD row
            // loads and the favorite add and remove calls.
            channelId = "" + streamItem.getFollowers();
        }
        // The result handler only reacts to result code 36797. See onFollowActivityResult.
        followLauncher = registerForActivityResult(
                new d.c_2(), (result) -> {
                    onFollowActivityResult(result);
                });
        setupRowsAdapter();
        bindActionListener();
    }

    private void loadFavoriteStateInBackground() {
        k2.a_2.a(() -> {
            loadFavoriteState();
        });
    }

    private void setupRowsAdapter() {
        DetailsOverviewPresenter dorPresenter =
                new DetailsOverviewPresenter(new DetailPresenter(r())) {
                    @Override
                    protected RowPresenter.ViewHolder createRowViewHolder(ViewGroup parent) {
                        RowPresenter.ViewHolder vh = super.createRowViewHolder(parent);
                        // The view references are taken when the row view is created. applyPalette
                        // and styleActionButtons need them, so the image loads start only from
                        // here.
                        actionsBackground = vh.view.findViewById(R.id.details_overview_actions_background);
                        actionsGrid = (HorizontalGridView) vh.view.findViewById(R.id.details_overview_actions);
                        //Default Color for background
                        TypedValue bgColor = new TypedValue();
                        ChannelDetailsFragment.this.r().getTheme().resolveAttribute(R.attr.theme_color, bgColor, true);
                        actionsBackground.setBackgroundColor(bgColor.data);
                        detailsFrame = vh.view.findViewById(R.id.details_frame);
                        TypedValue bgColorTwo = new TypedValue();
                        ChannelDetailsFragment.this.r().getTheme().resolveAttribute(R.attr.theme_color_dark, bgColorTwo, true);
                        detailsFrame.setBackgroundColor(bgColorTwo.data);
                        primaryText = (TextView) vh.view.findViewById(R.id.primary_text);
                        extraText = (TextView) vh.view.findViewById(R.id.extra_text);
                        primaryText.setText(channelName);
                        extraText.setText(detailsText);
                        loadBackgroundImages();
                        return vh;
                    }
                };

        FullWidthDetailsOverviewSharedElementHelper helper = new FullWidthDetailsOverviewSharedElementHelper();

        // The transition name has to match the one set on the shared view by the screen that
        // opened this one.
        helper.setSharedElementEnterTransition(r(), "t_for_transition");
        dorPresenter.setListener(helper);
        dorPresenter.T(false);
        r2();

        ListRowPresenter rowPresenter = new ListRowPresenter();

        rowPresenter.b0(false);

        ClassPresenterSelector presenterSelector = new ClassPresenterSelector();
        presenterSelector.addClassPresenter(DetailsOverviewRow.class, dorPresenter);
        presenterSelector.addClassPresenter(ListRow.class, new ListRowPresenter());

        rowsAdapter = new ArrayObjectAdapter(presenterSelector);
        StringPair stringPair = new StringPair(channelName, "");
        detailsRow = new DetailsOverviewRow(stringPair);
        actionsAdapter = new ArrayObjectAdapter();

        // followAction starts with no label. Clicks are dispatched on label text, so it does
        // nothing until updateFollowAction gives it one.
        followAction = new Action(1);
        favoriteAction = new Action(2, "FAVORITE");
        // "N\\A" matches no click case, so the live action is inert until the game status response
        // sets LIVE or OFFLINE.
        liveAction = new Action(3, "N\\A");

        // Insertion order fixes the action order: live, follow, favorite. styleActionButtons gives
        // the first child view the filled color.
        actionsAdapter.p(liveAction);
        actionsAdapter.p(followAction);
        actionsAdapter.p(favoriteAction);
        detailsRow.setActionsAdapter(actionsAdapter);
        rowsAdapter.p(detailsRow);
        rowsAdapter.p(pastBroadcastsRow);
        rowsAdapter.p(highlightsRow);
        rowsAdapter.p(uploadedRow);
        setAdapter(rowsAdapter);
        checkFollowStatus();
        loadFavoriteStateInBackground();
        loadGameStatus();
        // new Handler() uses the current thread's looper, so t2 runs there after 500 ms.
        new Handler().postDelayed(this::t2, 500);
    }

    private void bindActionListener() {
        setOnItemViewClickedListener(this.createActionClickListener());
    }

    @Override
    public void setOnItemViewClickedListener(BaseOnItemViewClickedListener action) {
        super.setOnItemViewClickedListener(action);
    }

    public void updateBanner(Bitmap bitmap) {
        k2.a_2.a(() -> {
            extractPalette(bitmap);
        });
    }

    private void loadBackgroundImages() {
        if (logoUrl != null && !logoUrl.isEmpty()) {
            RequestBuilder<Bitmap> requestBuilder = Glide.u(appContext).g().load(logoUrl).f(s2.j_2.d).i0((true));
            // The day of year (1 to 366) passed here changes once a day. Returning false from both
            // callbacks lets Glide go on with its normal handling.
            requestBuilder.a(new h3.i_2().g0(new k3.b_2(DateTime.now().getDayOfYear()))).B0(new h3.h_2<Bitmap>() {
                @Override
                public boolean b(q_2 e, Object model, i3.j_2<Bitmap> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean s(Bitmap resource, Object model, i3.j_2<Bitmap> target, q2.a_2 dataSource, boolean isFirstResource) {
                    if (resource != null && r() != null && detailsRow != null) {
                        detailsRow.setImageBitmap(r(), resource);
                        // The logo feeds the palette only when there is no banner. Otherwise the
                        // banner does.
                        if (bannerUrl == null || bannerUrl.isEmpty()) {
                            updateBanner(resource);
                        }
                    }
                    return false;
                }
            }).H0();
        }
        if (bannerUrl != null && !bannerUrl.isEmpty()) {
            RequestBuilder<Bitmap> requestBuilder = Glide.u(appContext).g().load(bannerUrl).f(s2.j_2.d).i0((true));
            // The banner is sized to 1920 x 540, the same size as the solid cover bitmaps made in
            // applyPalette.
            requestBuilder.a(new h3.i_2()
                            .X(1920, 540)
                            .c())
                    .a(new h3.i_2().g0(new k3.b_2(DateTime.now().getDayOfYear())))   .B0(new h3.h_2<Bitmap>() {
                @Override
                public boolean b(q_2 e, Object model, i3.j_2<Bitmap> target, boolean isFirstResource) {

                    // A failed banner still loads the VOD rows, but without a palette, so the
                    // cards keep the default accentColor.
                    loadVodRows();
                    return false;
                }

                @Override
                public boolean s(final Bitmap resource, Object model, i3.j_2<Bitmap> target, q2.a_2 dataSource, boolean isFirstResource) {
                    if (resource != null && r() != null && backgroundManager != null) {
                        k2.a_2.b(() -> {
                            backgroundManager.c();
                            backgroundManager.setCoverBitmap(resource);
                            updateBanner(resource);
                        });
                    }
                    return false;
                }
            }).H0();
        }
    }

    /**
     * Order of choice: the actions background takes the vibrant swatch, else the light swatch. The
     * details frame takes the dark swatch, else the dark muted one, else two shades derived from
     * the vibrant swatch. The buttons are styled once, from the first swatch that applies.
     */
    private void applyPalette(x0.b_2 palette) {
        x0.b_2.d_2 swatchVibrant;
        x0.b_2.d_2 swatchDark;
        x0.b_2.d_2 swatchLight;
        x0.b_2.d_2 darkMuted;
        x0.b_2.d_2 domSwatch;
        boolean usedVibrant = false;
        boolean usedLight = false;
        swatchVibrant = palette.l();
        if (swatchVibrant != null && actionsBackground != null) {
            usedVibrant = true;
            int bgVibrant = swatchVibrant.e();
            actionsBackground.setBackgroundColor(bgVibrant);
            styleActionButtons(swatchVibrant);
        } else {
            swatchLight = palette.h();
            if (swatchLight != null && actionsBackground != null) {
                usedLight = true;
                int bgLight = swatchLight.e();
                actionsBackground.setBackgroundColor(bgLight);
                styleActionButtons(swatchLight);
            }
        }

        swatchDark = palette.g();
        if (swatchDark != null && detailsFrame != null) {
            detailsFrame.setBackgroundColor(swatchDark.e());
            accentColor = swatchDark.e();
            primaryText.setTextColor(swatchDark.b());
            extraText.setTextColor(swatchDark.b());
            if (!usedVibrant && !usedLight) {
                applyDetailsBackground(swatchDark);
            }
            // The dark swatch styles the buttons only when neither the vibrant nor the light
            // swatch did, so the buttons are never styled twice.
            if (!usedVibrant && !usedLight) styleActionButtons(swatchDark);
        } else {
            darkMuted = palette.j();
            if (darkMuted != null && detailsFrame != null) {
                detailsFrame.setBackgroundColor(darkMuted.e());
                accentColor = darkMuted.e();
                primaryText.setTextColor(darkMuted.b());
                extraText.setTextColor(darkMuted.b());

            } else {
                // No dark swatch: derive the colors from the vibrant swatch.
                if( swatchDark == null && darkMuted == null){
                    if(swatchVibrant != null) {
                        try {
                            float[] hsl = swatchVibrant.c();
                            // For vibrant HSL {200, 0.6, 0.5}, the frame gets r3.b_2(200, 60, 25)
                            // and the backdrop gets lightness 0.5 / 4, so (200, 60, 12).
                            float lightness = (float) hsl[2] / 2;
                            r3.c_2 hsl_color_one = new r3.b_2((int) hsl[0], (int) (hsl[1]*100), (int) (lightness*100)).a();
                            lightness = (float) hsl[2] / 4;
                            r3.c_2 hsl_color_two = new r3.b_2((int) hsl[0], (int) (hsl[1]*100), (int) (lightness*100)).a();

                            int bgLight = Color.rgb(hsl_color_one.c(), hsl_color_one.b(), hsl_color_one.a());
                            detailsFrame.setBackgroundColor(bgLight);
                            accentColor = bgLight;

                            this.backgroundManager.j(Color.rgb(hsl_color_two.c(), hsl_color_two.b(), hsl_color_two.a()));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            ErrorReporter.reportException(ex);
                        }
                    }
                }
            }
        }

        // The dominant swatch sets the backdrop color. Without a banner it also fills a 1920 x 540
        // ARGB_8888 cover, which is 1920 * 540 * 4 = 4,147,200 bytes.
        if (backgroundManager != null){
            domSwatch = palette.f();
            if (domSwatch != null) {
                backgroundManager.j(domSwatch.e());
                if(bannerUrl == null || bannerUrl.isEmpty()){
                    Bitmap colorBitmap = Bitmap.createBitmap(1920, 540, Bitmap.Config.ARGB_8888);
                    colorBitmap.eraseColor(domSwatch.e());
                    backgroundManager.c();
                    backgroundManager.setCoverBitmap(colorBitmap);
                }
            }else{
                // With no dominant swatch, the cover falls back to the vibrant hue at a quarter of
                // its lightness, and only when there is no banner.
                if(swatchVibrant != null){
                    if(bannerUrl == null || bannerUrl.isEmpty()) {
                        float[] hsl = swatchVibrant.c();
                        float lightness = (float) hsl[2] / 4;
                        r3.c_2 hsl_color = new r3.b_2((int) hsl[0], (int) (hsl[1]*100), (int) (lightness*100)).a();
                        Bitmap colorBitmap = Bitmap.createBitmap(1920, 540, Bitmap.Config.ARGB_8888);
                        colorBitmap.eraseColor(Color.rgb(hsl_color.c(), hsl_color.b(), hsl_color.a()));
                        backgroundManager.c();
                        backgroundManager.setCoverBitmap(colorBitmap);
                        backgroundManager.j(Color.rgb(hsl_color.c(), hsl_color.b(), hsl_color.a()));
                    }
                }
            }
        }
        // The VOD rows are requested after the palette is applied, so ContentCardPresenter gets
        // the palette's accentColor.
        loadVodRows();
    }

    private void applyDetailsBackground(x0.b_2.d_2 swatchDark) {
        float[] hsl = swatchDark.c();
        // Lightness is doubled here. For example, 0.3 becomes 60 and 0.6 becomes 120, so any
        // hsl[2] above 0.5 gives a value over 100.
        float lightness = (float) hsl[2] * 2;
        r3.c_2 hsl_color = new r3.b_2((int) hsl[0], (int) (hsl[1]*100), (int) (lightness*100)).a();
        int bgLight = Color.rgb(hsl_color.c(), hsl_color.b(), hsl_color.a());
        actionsBackground.setBackgroundColor(bgLight);
    }

    private void extractPalette(Bitmap bitmap) {
        x0.b_2 palette = x0.b_2.b(bitmap).a();
        k2.a_2.b(() -> {
            applyPalette(palette);
        });
    }

    private void styleActionButtons(x0.b_2.d_2 swatch) {


        // Every child of the actions grid is cast to Button.
        int childCount = actionsGrid.getChildCount();

        float[] hsl = swatch.c();
        // The button fill is the swatch at half lightness. For {30, 0.8, 0.6}, that gives
        // r3.b_2(30, 80, 30).
        float lightness = (float) hsl[2] / 2;
        r3.b_2 longRoot = new r3.b_2((int) hsl[0], (int) (hsl[1]*100), (int) (lightness*100));
        r3.c_2 hsl_color = longRoot.a();
        int bgColor = Color.rgb(hsl_color.c(), hsl_color.b(), hsl_color.a());

        for (int i = 0; i < childCount; i++) {
            Button actionButton = (Button) actionsGrid.getChildAt(i);
            actionButton.setTextColor(swatch.b());
            // Only the first child starts filled with white text. When it loses focus, the
            // listener below resets it to transparent like the others.
            if (i == 0) {
                actionButton.setBackgroundColor(bgColor);
                actionButton.setTextColor(Color.WHITE);
            }
            actionButton.setOnFocusChangeListener(
                    (v, hasFocus) ->
                            applyActionFocusStyle(bgColor, swatch, v, hasFocus)
            );
        }
    }

    /**
     * Focused buttons get the fill color and white text. Unfocused buttons get a transparent
     * background and the swatch's color.
     */
    private static void applyActionFocusStyle(
            int bgColor,
            x0.b_2.d_2 swatch,
            View v,
            boolean hasFocus
    ) {
        if (hasFocus) {
            v.setBackgroundColor(bgColor);
            ((Button) v).setTextColor(Color.WHITE);
        } else {
            v.setBackgroundColor(Color.TRANSPARENT);
            ((Button) v).setTextColor(swatch.b());
        }
    }

    protected OnItemViewClickedListener createActionClickListener() {
        return new OnItemViewClickedListener() {
            @Override
            public void onItemClicked(
                    Presenter.ViewHolder itemViewHolder,
                    Object item,
                    RowPresenter.ViewHolder rowViewHolder,
                    Row row
            ) {
                // VOD cards open the VOD player. Action clicks are matched by label text, not by
                // action id.
                if (item instanceof Broadcast d) {
                    Intent intent = new Intent(r(), VODPlayerActivity.class);
                    intent.putExtra(Y(R.string.movie), d);
                    startActivity(intent);
                }
                if (item instanceof Action a) {
                    String action = a.c().toString();
                    switch (action) {
                        // FOLLOW and UNFOLLOW both open the follow screen, which decides the
                        // change itself.
                        case "FOLLOW" ->
                                openFollowActivity();
                        case "UNFOLLOW" ->
                                openFollowActivity();
                        case "FAVORITE" ->
                                toggleFavorite();
                        case "LIVE" ->
                                playGameStream();
                        case "OFFLINE" ->
                                playChannelStream();
                        default -> {
                        }
                    }
                }
            }
        };
    }

    private void toggleFavorite() {
        if (isFavorite) {
            removeFavorite();
        } else {
            addFavorite();
        }
    }

    private void onFollowActivityResult(ActivityResult activityResult) {
        // 36797: the follow state may have changed, check it again
        if (activityResult.b() == 36797) {
            returnedFromFollow = true;
            // isFollowing still holds the old state here, because checkFollowStatus updates it
            // only when its response arrives. The comparison in onFollowResponse depends on that
            // order.
            wasFollowingBeforeLaunch = isFollowing;
            checkFollowStatus();
        }
    }

    private void openFollowActivity() {
        Intent intent = new Intent(r(), FollowActivity.class);
        intent.putExtra("Stream", streamItem);
        followLauncher.launch(intent);
    }

    private void playChannelStream() {
        if (streamItem == null) return;
        // A fresh Broadcast is built from the channel's identity fields with type STREAM and
        // viewer text "0", instead of passing streamItem along.
        Broadcast item = new Broadcast();
        item.setGamePrefix(streamItem.getGamePrefix());
        item.setChannelLogin(streamItem.getChannelLogin());
        item.setFollowers(streamItem.getFollowers());
        item.setType(PlayerUtils.StreamSource.STREAM);
        item.setUserId(streamItem.getUserId());
        item.setViewerCountText("0");
        Intent intent = new Intent(r(), PlayerActivity.class);
        intent.putExtra(Y(R.string.movie), item);
        startActivity(intent);
    }

    private void playGameStream() {
        // gameStream stays null while the channel is offline, or if parsing the stream failed
        // after LIVE was shown. In both cases this does nothing.
        if (gameStream == null) return;
        Intent intent = new Intent(r(), PlayerActivity.class);
        intent.putExtra(Y(R.string.movie), gameStream);
        // REORDER_TO_FRONT brings an existing PlayerActivity forward instead of stacking a new
        // one. The host activity is then finished.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(intent, 3);
        r().finish();
    }

    /**
     * The three row loads are independent. Each one removes its own row on an error, a null result
     * or empty data.
     */
    private void loadVodRows() {
        loadPastBroadcasts();
        loadHighlights();
        loadUploads();
    }

    private void loadPastBroadcasts() {
        if (channelId.isEmpty()) return;
        final RowAdapter rowAdapter = new RowAdapter(
                new ContentCardPresenter(accentColor),
                appContext
        );
        if (!f0()) return;

        TwitchApi.getVideosAsync(appContext, channelId, "", "archive",
                (e, result) -> onArchiveResponse(rowAdapter, e, result));
    }

    private void onArchiveResponse(RowAdapter rowAdapter, Exception e, x9.m_2 result) {
        try {
            if (e != null) {
                e.printStackTrace();
                ErrorReporter.reportException(e);
            }
            if(result != null){
                x9.g_2 data = result.J("data");
                if (data == null || data.size() == 0) {
                    rowsAdapter.u(pastBroadcastsRow);
                    return;
                }
                k2.a_2.a(() -> {
                    ArrayList newItems = ItemParser.parseVideos(data, PlayerUtils.BrowseSection.VOD_CHANNEL_ARCHIVED, logoUrl);
                    if (!f0()) return;
                    String cursor = ItemParser.getNextCursor(result);
                    // The cursor is kept only when the response gives a non-empty one.
                    if (!cursor.isEmpty()) rowAdapter.cursor = cursor;
                    Utils.processVideoItems(appContext, newItems);
                    k2.a_2.b(() ->
                            updateArchiveRow(rowAdapter, newItems)
                    );
                });
            } else {
                rowsAdapter.u(pastBroadcastsRow);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ErrorReporter.reportException(ex);
            rowsAdapter.u(pastBroadcastsRow);
        }
    }

    private void updateArchiveRow(RowAdapter rowAdapter, ArrayList newItems) {
        // New items go in at the start of rowAdapter.
        rowAdapter.addAllItems(0, newItems);
        if (rowAdapter.size() > 0) {
            // An index of -1 ends the update, so a row that is already gone is never put back.
            int index = rowsAdapter.s(pastBroadcastsRow);
            if (index == -1) return;
            // A new ListRow is built around rowAdapter and put in the old row's place. The field
            // is reassigned so later lookups find the new row.
            pastBroadcastsRow = new ListRow(
                    PlayerUtils.BrowseSection.VOD_CHANNEL_ARCHIVED.ordinal(),
                    new HeaderItem(pastBroadcastsTitle),
                    rowAdapter
            );
            rowsAdapter.v(index, pastBroadcastsRow);
        } else {
            rowsAdapter.u(pastBroadcastsRow);
        }
    }

    private void loadHighlights() {
        if (channelId.isEmpty()) return;
        final RowAdapter rowAdapter = new RowAdapter(
                new ContentCardPresenter(accentColor),
                appContext
        );
        if (!f0()) return;

        TwitchApi.getVideosAsync(appContext, channelId, "", "highlight",
                (e, result) -> onHighlightsResponse(rowAdapter, e, result));
    }

    private void onHighlightsResponse(RowAdapter rowAdapter, Exception e, x9.m_2 result) {
        try {
            if (e != null) {
                e.printStackTrace();
                ErrorReporter.reportException(e);
            }

            if(result != null) {
                x9.g_2 data = result.J("data");
                if (data == null || data.size() == 0) {
                    rowsAdapter.u(highlightsRow);
                    return;
                }
                k2.a_2.a(() -> {
                    if (!f0()) return;
                    ArrayList newItems = ItemParser.parseVideos(data, PlayerUtils.BrowseSection.VOD_CHANNEL_HIGHLIGHTS, logoUrl);
                    String cursor = ItemParser.getNextCursor(result);
                    if (!cursor.isEmpty()) rowAdapter.cursor = cursor;
                    Utils.processVideoItems(appContext, newItems);
                    k2.a_2.b(() ->
                            updateHighlightsRow(rowAdapter, newItems)
                    );
                });
            }else{
                rowsAdapter.u(highlightsRow);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ErrorReporter.reportException(ex);
            rowsAdapter.u(highlightsRow);
        }
    }

    private void updateHighlightsRow(RowAdapter rowAdapter, ArrayList newItems) {
        rowAdapter.addAllItems(0, newItems);
        if (rowAdapter.size() > 0) {
            int index = rowsAdapter.s(highlightsRow);
            if (index == -1) return;
            highlightsRow = new ListRow(
                    PlayerUtils.BrowseSection.VOD_CHANNEL_HIGHLIGHTS.ordinal(),
                    new HeaderItem(highlightsTitle),
                    rowAdapter
            );
            rowsAdapter.v(index, highlightsRow);
        } else {
            rowsAdapter.u(highlightsRow);
        }
    }

    private void loadUploads() {
        if (channelId.isEmpty()) return;
        final RowAdapter rowAdapter = new RowAdapter(
                new ContentCardPresenter(accentColor),
                appContext
        );
        if (!f0()) return;

        // Unlike the other two rows, uploads skip Utils.processVideoItems.
        TwitchApi.getVideosAsync(appContext, channelId, "", "upload",
                (e, result) -> onUploadsResponse(rowAdapter, e, result));
    }

    private void onUploadsResponse(RowAdapter rowAdapter, Exception e, x9.m_2 result) {
        try {
            if (e != null) {
                e.printStackTrace();
                ErrorReporter.reportException(e);
            }
           if(result != null) {
               x9.g_2 data = result.J("data");
               if (data == null || data.size() == 0) {
                   rowsAdapter.u(uploadedRow);
                   return;
               }
               k2.a_2.a(() -> {
                   if (!f0()) return;
                   ArrayList newItems = ItemParser.parseVideos(data, PlayerUtils.BrowseSection.VOD_CHANNEL_UPLOADED, logoUrl);
                   String cursor = ItemParser.getNextCursor(result);
                   if (!cursor.isEmpty()) rowAdapter.cursor = cursor;
                   k2.a_2.b(() ->
                           updateUploadsRow(rowAdapter, newItems)
                   );
               });
           }else{
                rowsAdapter.u(uploadedRow);
           }
        } catch (Exception ex) {
            ex.printStackTrace();
            ErrorReporter.reportException(ex);
            rowsAdapter.u(uploadedRow);
        }
    }

    private void updateUploadsRow(RowAdapter rowAdapter, ArrayList newItems) {
        rowAdapter.addAllItems(0, newItems);
        if (rowAdapter.size() > 0) {
            int index = rowsAdapter.s(uploadedRow);
            if (index == -1) return;
            uploadedRow = new ListRow(
                    PlayerUtils.BrowseSection.VOD_CHANNEL_UPLOADED.ordinal(),
                    new HeaderItem(uploadedTitle),
                    rowAdapter
            );
            rowsAdapter.v(index, uploadedRow);
        } else {
            rowsAdapter.u(uploadedRow);
        }
    }

    private void checkFollowStatus() {
        // Follow state is only queried when AppState.isDebug is true. Otherwise followAction never
        // gets a label.
        if (AppState.isDebug) {
            TwitchApi.getFollowedChannelStreams(appContext, channelId,
                    (e, result) -> onFollowResponse(e, result));
        }
    }

    private void onFollowResponse(Exception e, x9.m_2 result) {
        try {
            if (e != null) {
                e.printStackTrace();
                ErrorReporter.reportException(e);
            }
            if(result != null) {
                x9.g_2 data = result.J("data");
                // A missing "data" leaves the follow state unchanged. An empty array means not
                // following.
                if (data == null) {
                    return;
                }
                if (data.size() > 0) {
                    isFollowing = true;
                   updateFollowAction();
                } else {
                   isFollowing = false;
                   updateFollowAction();
                }
                // FOLLOW_CHANNEL_CHANGED is posted only after returning from the follow screen,
                // and only when the state actually changed.
                if (returnedFromFollow) {
                    if (wasFollowingBeforeLaunch != isFollowing) {
                        ve.c_2.c().n(new AppEvent(AppEvent.EventType.FOLLOW_CHANNEL_CHANGED));
                    }
                }
            }
        } catch (Exception error) {
            error.printStackTrace();
            ErrorReporter.reportException(error);
        }
    }

    private void updateFollowAction() {
        // The response can arrive at any time, so a missing action is skipped.
        if(followAction == null){
            return;
        }
        if(isFollowing){
            followAction.g(unfollowLabel);
            followAction.setIcon(f.a_2.b(
                    appContext,
                    R.drawable.ic_follow_fill
            ));
        }else{
            followAction.g(followLabel);
            followAction.setIcon(f.a_2.b(
                    appContext,
                    R.drawable.ic_follow_outline
            ));
        }
        actionsAdapter.t(0, 3);
    }

    private void loadGameStatus() {
        if (streamItem == null) return;


        // The stream lookup is keyed by getFollowers(), the same value channelId is built from.
        TwitchApi.getStreamsByUserAsync(appContext, streamItem.getFollowers(),
                (e, result) -> onGameResponse(e, result));
    }

    private void onGameResponse(Exception e, x9.m_2 result) {
        if(result == null){
           return;
        }

        try {
            x9.g_2 data = null;
            // "data" is read only when result.I("data").v() is false. Otherwise data stays null
            // and the channel is shown as offline.
            if(!result.I("data").v()){
                data = result.I("data").h();
            }
            if (data == null || data.size() == 0) {
               setOfflineStatus();


                return;
            }

            // LIVE is set before parsing. If parsing throws, the label still reads LIVE while
            // gameStream stays null.
            setLiveStatus();
            gameStream = ItemParser.parseStream(data.C(0).i(), PlayerUtils.BrowseSection.GAME);
        } catch (Exception ex) {
            ex.printStackTrace();
            ErrorReporter.reportException(ex);
        }
    }

    private void setLiveStatus() {
        liveAction.g( liveLabel);
        liveAction.setIcon(f.a_2.b(
                appContext,
                R.drawable.ic_live
        ));
        actionsAdapter.t(0, 3);
    }

    private void setOfflineStatus() {
        liveAction.g(offlineLabel);
        // OFFLINE clears the icon, so a channel that was live and goes offline does not keep the
        // live icon.
        liveAction.setIcon(null);
        actionsAdapter.t(0, 3);
    }

    private void loadFavoriteState() {
        List<FavoriteInfo> channels = AppDatabase.getInstance(appContext).favoriteDao().getByChannelId(channelId);
        // A null list leaves isFavorite as it was. Any stored entry counts as a favorite.
        if(channels == null){
            return;
        }
        isFavorite = channels.size() > 0;

        k2.a_2.b(() -> {
            refreshFavoriteAction();
        });
    }

    private void addFavorite() {
        // Without a channel id there is nothing to store. The action and isFavorite stay
        // unchanged.
        if( channelId.isEmpty() ){
            return;
        }
        FavoriteChannels.Companion.addChannel(appContext, channelId, () -> {
            onFavoriteAdded();
        });
    }

    private void onFavoriteAdded() {
        // The local flag changes only in the completion callback, after the store has added the
        // channel. FAVORITE_CHANGED is posted after it.
        isFavorite = true;
        refreshFavoriteAction();
        ve.c_2.c().n(new AppEvent(AppEvent.EventType.FAVORITE_CHANGED));
    }

    private void removeFavorite() {
        if( channelId.isEmpty() ){
            return;
        }
        FavoriteChannels.Companion.removeChannel(appContext, channelId, () -> {
            onFavoriteRemoved();
        });
    }

    private void onFavoriteRemoved() {
        // The local flag changes only in the completion callback, after the store has removed the
        // channel.
        isFavorite = false;
        refreshFavoriteAction();
        ve.c_2.c().n(new AppEvent(AppEvent.EventType.FAVORITE_CHANGED));
    }

    private void refreshFavoriteAction() {
        // Only the icon reflects the favorite state. The label stays "FAVORITE", so the click case
        // keeps matching.
        if (favoriteAction == null) return;
        if (isFavorite) {
            favoriteAction.setIcon(f.a_2.b(
                    appContext,
                    R.drawable.star
            ));
        } else {
            favoriteAction.setIcon(f.a_2.b(
                    appContext,
                    R.drawable.star_outline
            ));
        }
        actionsAdapter.t(0, 3);
    }

    @Override
    public void S0() {
        super.S0();
    }
}
