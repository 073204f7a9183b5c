/*
 * Builds a leanback details screen for one channel from the Broadcast in the launching intent: a
 * header row with live, follow and favorite actions, then rows of past broadcasts, highlights and
 * uploads. setupRowsAdapter builds the rows and starts three lookups (follow, favorite, live
 * status) whose callbacks set flags and relabel the actions. Glide loads the logo and banner, and
 * a Palette built off the main thread tints the frame, action strip, buttons and backdrop. Only
 * after that step, or when no palette can follow, are the video rows requested, so their cards
 * take the palette's accent colour. Each video row starts as an empty placeholder that its
 * response fills or removes.
 */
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
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.ColorUtils;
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
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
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
import app.core.VideoUtils;
import app.data.local.FavoriteInfo;
import events.AppEvent;
import app.lorrerix.FavoriteChannels;
import app.stream.Broadcast;
import app.ui.ContentCardPresenter;
import app.ui.DetailPresenter;
import app.ui.DetailsOverviewPresenter;
import app.ui.StringPair;

import androidx.palette.graphics.Palette;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * The fields below are shared between lifecycle callbacks, Glide listeners, network callbacks and
 * background tasks. Most of them are written once in onCreate or in the details row's view holder
 * creation, and are read later by asynchronous code.
 */
public class ChannelDetailsFragment extends DetailsSupportFragment {

    private final  String logTag = getClass().getSimpleName();
    /**
     * Built in the constructor and bound to this fragment. It draws the banner or a generated
     * colour bitmap as a parallax cover, plus a solid colour behind it.
     */
    private  DetailsSupportFragmentBackgroundController backgroundManager;
    /**
     * These text fields start empty, so when the intent carries no Broadcast the header shows
     * blank text and no image is requested.
     */
    private String channelName = "";
    private String logoUrl = "";
    private String bannerUrl = "";
    private String detailsText = "";
    /**
     * Filled in onCreate from the default display. onSetDetailsOverviewRowStatus reads it, so it
     * must be set before the rows are bound.
     */
    private DisplayMetrics displayMetrics;
    /**
     * A height in dp, not pixels. It is converted with the screen metrics each time the details
     * row's status is set.
     */
    private int frameHeight = 280;
    private String channelId = "";
    /**
     * The Broadcast read from the intent extra keyed by R.string.movie. It is null when that extra
     * is absent, and then the channel fields keep their empty defaults.
     */
    private Broadcast streamItem;
    /**
     * The top-level adapter for all rows. Index 0 is the details row, and the three video rows
     * follow in the order they were added.
     */
    private ArrayObjectAdapter rowsAdapter;
    private DetailsOverviewRow detailsRow;
    private ArrayObjectAdapter actionsAdapter;
    private Context appContext;
    private HorizontalGridView actionsGrid;
    private View detailsFrame;
    private TextView primaryText;
    private TextView extraText;
    private View actionsBackground;
    /**
     * Registered in onCreate, before any click can call openFollowActivity. Its result is routed
     * to onFollowActivityResult.
     */
    ActivityResultLauncher<Intent> followLauncher;
    /**
     * Stays 0 until applyPalette picks a dark swatch or a derived colour. Each video row reads it
     * when it builds its ContentCardPresenter, so rows requested without a palette get 0.
     */
    private int accentColor;
    /**
     * The three actions have ids 3, 2 and 1, but clicks are dispatched on their label text. Any
     * relabelling must keep to the strings matched in createActionClickListener.
     */
    private  Action liveAction;
    private Action favoriteAction;
    private  Action followAction;

    /**
     * These labels are the same literals the click switch matches. Changing one here without
     * changing the matching case makes that button do nothing.
     */
    private final String followLabel = "FOLLOW";
    private final String unfollowLabel = "UNFOLLOW";
    private final String favoriteLabel = "FAVORITE";
    private final String liveLabel = "LIVE";
    private final String offlineLabel = "OFFLINE";

    /**
     * Set by onFollowResponse from whether the followed-streams lookup returned any entry. It
     * chooses between the UNFOLLOW and FOLLOW labels.
     */
    private boolean isFollowing;
    /**
     * Written on a background thread by loadFavoriteState and on callbacks from FavoriteChannels.
     * toggleFavorite reads it to decide between add and remove.
     */
    private boolean isFavorite;
    /**
     * Set when the follow screen returns with the expected result code. It tells onFollowResponse
     * to compare the new follow state with wasFollowingBeforeLaunch.
     */
    private boolean returnedFromFollow;
    private boolean wasFollowingBeforeLaunch;
    /**
     * The first stream parsed from the live-status response. playGameStream opens the player with
     * it.
     */
    private Broadcast liveStream;

    private final String pastBroadcastsTitle = "Past Broadcasts";

    private final String highlightsTitle = "Highlights";

    private final String uploadedTitle = "Uploaded";


    /**
     * This is a placeholder with an empty adapter, and its id is the ordinal of its browse
     * section. updateArchiveRow swaps it for a new ListRow and reassigns this field, so later
     * indexOf and remove calls find the row now in the adapter.
     */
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
     * The background controller is created before any view exists. The Glide callbacks and
     * applyPalette check it for null before use.
     */
    public ChannelDetailsFragment() { this.backgroundManager = new DetailsSupportFragmentBackgroundController(this); }

    @Override
    public void onDestroy() {
        // Empties the top-level adapter before the fragment is destroyed, so the rows drop their
        // item references.
        rowsAdapter.clear();
        super.onDestroy();
    }

    @Override
    protected void onSetDetailsOverviewRowStatus(FullWidthDetailsOverviewRowPresenter row, FullWidthDetailsOverviewRowPresenter.ViewHolder vh, int position, int row_position, int sub_position) {
        super.onSetDetailsOverviewRowStatus(row, vh, position, row_position, sub_position);
        View v = vh.view;
        switch (row_position) {
            case 0:
                View detailsFrame = v.findViewById(R.id.details_frame);
                detailsFrame.getLayoutParams().height = VideoUtils.dpToPx(frameHeight, displayMetrics);
                detailsFrame.requestLayout();
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("channel_name", channelName);
        outState.putString("logo_image", logoUrl);
        outState.putString("banner_image", bannerUrl);
        outState.putString("details_text", detailsText);
        outState.putString("channel_id", channelId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is used for Glide, the database and the API calls, so these
        // requests are not tied to the hosting activity.
        appContext = getActivity().getApplicationContext();
        displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        Intent intent = getActivity().getIntent();
        // The same resource string is used as the key when this screen starts the player
        // activities, so both ends share one extra name.
        streamItem = (Broadcast) intent.getSerializableExtra(getResources().getString(R.string.movie));
        if (streamItem != null) {
            channelName = streamItem.getChannelName();
            logoUrl = streamItem.getProfileImageUrl();
            bannerUrl = streamItem.getBannerUrl();
            try {
                if (streamItem.getTitle() != null && !streamItem.getTitle().isEmpty()) {
                    // With title "Hi" and subtitle "Yo", the text is "Title:
                    // Hi\n\nDescription: Yo". With an empty title, only the "Description: "
                    // part is kept.
                    detailsText = "Title: " + streamItem.getTitle() + "\n\n";
                }
                if (streamItem.getSubtitle() != null && !streamItem.getSubtitle().isEmpty()) {
                    detailsText = detailsText + (streamItem.getSubtitle().length() > 0 ? "Description: " + streamItem.getSubtitle() : "");
                }

            } catch (Exception ex) {
                // On any failure while building the text, the partial result is dropped so the
                // header shows no details text.
                ex.printStackTrace();
                ErrorReporter.reportException(ex);
                detailsText = "";
            }
            // channelId is the text form of getChannelId(). An empty channelId stops the VOD row
            // loads and the favorite add and remove calls.
            channelId = "" + streamItem.getChannelId();
        }
        followLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), (result) -> {
                    onFollowActivityResult(result);
                });
        // This call builds the rows and starts every asynchronous lookup. bindActionListener then
        // attaches the click handler to those rows.
        setupRowsAdapter();
        bindActionListener();
    }

    /**
     * The favorite lookup runs on a background task. loadFavoriteState posts the icon update back
     * to the main thread itself.
     */
    private void loadFavoriteStateInBackground() {
        tasks.BackgroundTasks.runInBackground(() -> {
            loadFavoriteState();
        });
    }

    private void setupRowsAdapter() {
        // The subclass hooks view holder creation to capture the header views into fields and
        // apply the theme colours before a palette exists. applyPalette and styleActionButtons use
        // these fields and null-check only some of them. Image loading starts here, so each new
        // view holder triggers a fresh load.
        DetailsOverviewPresenter dorPresenter =
                new DetailsOverviewPresenter(new DetailPresenter(getActivity())) {
                    @Override
                    protected RowPresenter.ViewHolder createRowViewHolder(ViewGroup parent) {
                        RowPresenter.ViewHolder vh = super.createRowViewHolder(parent);
                        actionsBackground = vh.view.findViewById(R.id.details_overview_actions_background);
                        actionsGrid = (HorizontalGridView) vh.view.findViewById(R.id.details_overview_actions);
                        //Default Color for background
                        TypedValue bgColor = new TypedValue();
                        // The theme_color attribute is resolved against the activity theme. Its
                        // data is used as an ARGB colour for the action strip until a palette
                        // replaces it.
                        ChannelDetailsFragment.this.getActivity().getTheme().resolveAttribute(R.attr.theme_color, bgColor, true);
                        actionsBackground.setBackgroundColor(bgColor.data);
                        detailsFrame = vh.view.findViewById(R.id.details_frame);
                        TypedValue bgColorTwo = new TypedValue();
                        ChannelDetailsFragment.this.getActivity().getTheme().resolveAttribute(R.attr.theme_color_dark, bgColorTwo, true);
                        detailsFrame.setBackgroundColor(bgColorTwo.data);
                        primaryText = (TextView) vh.view.findViewById(R.id.primary_text);
                        extraText = (TextView) vh.view.findViewById(R.id.extra_text);
                        primaryText.setText(channelName);
                        extraText.setText(detailsText);
                        // The image loads start only once the header views exist, because the
                        // palette step that follows writes into those views.
                        loadBackgroundImages();
                        return vh;
                    }
                };

        // The transition name must match the one used by the screen that launched this one, or no
        // shared element animation runs.
        FullWidthDetailsOverviewSharedElementHelper helper = new FullWidthDetailsOverviewSharedElementHelper();

        helper.setSharedElementEnterTransition(getActivity(), "t_for_transition");
        dorPresenter.setListener(helper);
        // The header row does not take part in the entrance transition. The transition prepared
        // next is started by the delayed post at the end of this method.
        dorPresenter.setParticipatingEntranceTransition(false);
        prepareEntranceTransition();

        ListRowPresenter rowPresenter = new ListRowPresenter();

        // The video rows are drawn without card shadows.
        rowPresenter.setShadowEnabled(false);

        // Rows are matched to presenters by class. DetailsOverviewRow uses the custom header
        // presenter and every ListRow uses rowPresenter.
        ClassPresenterSelector presenterSelector = new ClassPresenterSelector();
        presenterSelector.addClassPresenter(DetailsOverviewRow.class, dorPresenter);
        presenterSelector.addClassPresenter(ListRow.class, rowPresenter);

        rowsAdapter = new ArrayObjectAdapter(presenterSelector);
        StringPair stringPair = new StringPair(channelName, "");
        // The StringPair carries the channel name and an empty second value as the row item.
        detailsRow = new DetailsOverviewRow(stringPair);
        actionsAdapter = new ArrayObjectAdapter();

        // followAction has no label until onFollowResponse runs. liveAction shows "N\A" until
        // onGameResponse replaces it, and that label falls into the switch's empty default. For
        // example, clicking live before the stream lookup answers does nothing.
        followAction = new Action(1);
        favoriteAction = new Action(2, "FAVORITE");
        liveAction = new Action(3, "N\\A");

        // The order here is live, follow, favorite, which is positions 0 to 2. Every
        // notifyArrayItemRangeChanged(0, 3) call covers all three actions, and styleActionButtons
        // gives the first attached button the filled look.
        actionsAdapter.add(liveAction);
        actionsAdapter.add(followAction);
        actionsAdapter.add(favoriteAction);
        detailsRow.setActionsAdapter(actionsAdapter);
        rowsAdapter.add(detailsRow);
        rowsAdapter.add(pastBroadcastsRow);
        rowsAdapter.add(highlightsRow);
        rowsAdapter.add(uploadedRow);
        setAdapter(rowsAdapter);
        // Three independent lookups start here and may finish in any order. Each one touches only
        // its own action and flag.
        checkFollowStatus();
        loadFavoriteStateInBackground();
        loadGameStatus();
        // new Handler() uses the current thread's looper, so startEntranceTransition runs there after 500 ms.
        new Handler().postDelayed(this::startEntranceTransition, 500);
    }

    private void bindActionListener() {
        setOnItemViewClickedListener(this.createActionClickListener());
    }

    @Override
    public void setOnItemViewClickedListener(BaseOnItemViewClickedListener action) {
        super.setOnItemViewClickedListener(action);
    }

    /**
     * Palette.generate is synchronous, so it runs on a background task. extractPalette then hands
     * the result to the main thread.
     */
    public void updateBanner(Bitmap bitmap) {
        tasks.BackgroundTasks.runInBackground(() -> {
            extractPalette(bitmap);
        });
    }

    /**
     * The logo and the banner load separately. Each image request's cache signature is the current
     * day of the year, so a cached copy is reused within that day and requested again once the day
     * changes. With a banner, the palette comes from the banner; with only a logo, it comes from
     * the logo. When that palette step cannot happen, the video rows are requested directly.
     */
    private void loadBackgroundImages() {
        if (logoUrl != null && !logoUrl.isEmpty()) {
            RequestBuilder<Bitmap> requestBuilder = Glide.with(appContext).asBitmap().load(logoUrl).diskCacheStrategy(DiskCacheStrategy.RESOURCE).skipMemoryCache((true));
            // submit() loads with no view target, so the bitmap is used only inside these
            // callbacks. Returning false lets Glide carry on with its normal handling.
            requestBuilder.apply(new RequestOptions().signature(new ObjectKey(DateTime.now().getDayOfYear()))).listener(new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                    // Without a banner no palette follows, so the VOD rows are requested here.
                    if (bannerUrl == null || bannerUrl.isEmpty()) {
                        loadVodRows();
                    }
                    return false;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    // The getActivity check stops the header image from being set after the
                    // fragment has left its activity.
                    if (resource != null && getActivity() != null && detailsRow != null) {
                        detailsRow.setImageBitmap(getActivity(), resource);
                        // The logo feeds the palette only when there is no banner. Otherwise the
                        // banner's palette call takes that role, so the rows are not requested
                        // twice.
                        if (bannerUrl == null || bannerUrl.isEmpty()) {
                            updateBanner(resource);
                        }
                    }
                    return false;
                }
            }).submit();
        }
        if (bannerUrl != null && !bannerUrl.isEmpty()) {
            RequestBuilder<Bitmap> requestBuilder = Glide.with(appContext).asBitmap().load(bannerUrl).diskCacheStrategy(DiskCacheStrategy.RESOURCE).skipMemoryCache((true));
            // The banner is scaled and centre-cropped to 1920 by 540. That is the same size as the
            // colour bitmaps applyPalette makes when there is no banner.
            requestBuilder.apply(new RequestOptions()
                            .override(1920, 540)
                            .centerCrop())
                    .apply(new RequestOptions().signature(new ObjectKey(DateTime.now().getDayOfYear())))   .listener(new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {

                    // A failed banner skips the palette, so the rows are requested here whatever
                    // happened to the logo.
                    loadVodRows();
                    return false;
                }

                @Override
                public boolean onResourceReady(final Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    if (resource != null && getActivity() != null && backgroundManager != null) {
                        // The cover, parallax and palette start are posted to the main thread
                        // because they change the backdrop views.
                        tasks.BackgroundTasks.runOnMainThread(() -> {
                            backgroundManager.enableParallax();
                            backgroundManager.setCoverBitmap(resource);
                            updateBanner(resource);
                        });
                    }
                    return false;
                }
            }).submit();
        }
        // With neither image there is no palette step, so the VOD rows load right away.
        if ((logoUrl == null || logoUrl.isEmpty()) && (bannerUrl == null || bannerUrl.isEmpty())) {
            loadVodRows();
        }
    }

    /**
     * Chooses colours for three areas in turn. The action strip and buttons use vibrant, then
     * light vibrant. The frame and text use dark vibrant, then dark muted, then colours derived
     * from vibrant. The backdrop uses dominant, then a darkened vibrant. The final loadVodRows
     * runs after accentColor is set, so the new cards use it.
     */
    private void applyPalette(Palette palette) {
        Palette.Swatch swatchVibrant;
        Palette.Swatch swatchDark;
        Palette.Swatch swatchLight;
        Palette.Swatch darkMuted;
        Palette.Swatch domSwatch;
        boolean usedVibrant = false;
        boolean usedLight = false;
        swatchVibrant = palette.getVibrantSwatch();
        if (swatchVibrant != null && actionsBackground != null) {
            usedVibrant = true;
            int bgVibrant = swatchVibrant.getRgb();
            actionsBackground.setBackgroundColor(bgVibrant);
            styleActionButtons(swatchVibrant);
        } else {
            swatchLight = palette.getLightVibrantSwatch();
            if (swatchLight != null && actionsBackground != null) {
                usedLight = true;
                int bgLight = swatchLight.getRgb();
                actionsBackground.setBackgroundColor(bgLight);
                styleActionButtons(swatchLight);
            }
        }

        swatchDark = palette.getDarkVibrantSwatch();
        if (swatchDark != null && detailsFrame != null) {
            detailsFrame.setBackgroundColor(swatchDark.getRgb());
            accentColor = swatchDark.getRgb();
            primaryText.setTextColor(swatchDark.getBodyTextColor());
            extraText.setTextColor(swatchDark.getBodyTextColor());
            // Only when neither vibrant swatch styled the strip does the dark swatch take over:
            // the strip gets a lightened copy and the buttons use the dark swatch.
            if (!usedVibrant && !usedLight) {
                applyDetailsBackground(swatchDark);
            }
            if (!usedVibrant && !usedLight) styleActionButtons(swatchDark);
        } else {
            darkMuted = palette.getDarkMutedSwatch();
            if (darkMuted != null && detailsFrame != null) {
                detailsFrame.setBackgroundColor(darkMuted.getRgb());
                accentColor = darkMuted.getRgb();
                primaryText.setTextColor(darkMuted.getBodyTextColor());
                extraText.setTextColor(darkMuted.getBodyTextColor());

            } else {
                // No dark swatch: derive the colors from the vibrant swatch.
                if( swatchDark == null && darkMuted == null){
                    if(swatchVibrant != null) {
                        try {
                            float[] hsl = swatchVibrant.getHsl();
                            // For vibrant HSL {200, 0.6, 0.5}, the frame gets hslToColor(200, 60, 25)
                            // and the backdrop gets lightness 0.5 / 4, so (200, 60, 12).
                            float lightness = (float) hsl[2] / 2;
                            int hsl_color_one = hslToColor((int) hsl[0], (int) (hsl[1]*100), (int) (lightness*100));
                            lightness = (float) hsl[2] / 4;
                            int hsl_color_two = hslToColor((int) hsl[0], (int) (hsl[1]*100), (int) (lightness*100));

                            int bgLight = hsl_color_one;
                            detailsFrame.setBackgroundColor(bgLight);
                            accentColor = bgLight;

                            // This backdrop colour is overwritten below when a dominant swatch
                            // exists.
                            this.backgroundManager.setSolidColor(hsl_color_two);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            ErrorReporter.reportException(ex);
                        }
                    }
                }
            }
        }

        // When there is no banner, a 1920 by 540 bitmap filled with the chosen colour becomes the
        // parallax cover, so the cover area still shows a colour.
        if (backgroundManager != null){
            domSwatch = palette.getDominantSwatch();
            if (domSwatch != null) {
                backgroundManager.setSolidColor(domSwatch.getRgb());
                if(bannerUrl == null || bannerUrl.isEmpty()){
                    Bitmap colorBitmap = Bitmap.createBitmap(1920, 540, Bitmap.Config.ARGB_8888);
                    colorBitmap.eraseColor(domSwatch.getRgb());
                    backgroundManager.enableParallax();
                    backgroundManager.setCoverBitmap(colorBitmap);
                }
            }else{
                if(swatchVibrant != null){
                    if(bannerUrl == null || bannerUrl.isEmpty()) {
                        float[] hsl = swatchVibrant.getHsl();
                        // The backdrop gets the vibrant swatch at a quarter of its lightness. For
                        // example, HSL {10, 0.9, 0.8} gives lightness 0.2 and hslToColor(10, 90,
                        // 20).
                        float lightness = (float) hsl[2] / 4;
                        int hsl_color = hslToColor((int) hsl[0], (int) (hsl[1]*100), (int) (lightness*100));
                        Bitmap colorBitmap = Bitmap.createBitmap(1920, 540, Bitmap.Config.ARGB_8888);
                        colorBitmap.eraseColor(hsl_color);
                        backgroundManager.enableParallax();
                        backgroundManager.setCoverBitmap(colorBitmap);
                        backgroundManager.setSolidColor(hsl_color);
                    }
                }
            }
        }
        loadVodRows();
    }

    /**
     * The action strip gets the dark swatch at double lightness. For HSL {220, 0.5, 0.2}, that is
     * lightness 0.4 and hslToColor(220, 50, 40).
     */
    private void applyDetailsBackground(Palette.Swatch swatchDark) {
        float[] hsl = swatchDark.getHsl();
        float lightness = (float) hsl[2] * 2;
        int hsl_color = hslToColor((int) hsl[0], (int) (hsl[1]*100), (int) (lightness*100));
        int bgLight = hsl_color;
        actionsBackground.setBackgroundColor(bgLight);
    }

    /**
     * Hue in degrees, saturation and lightness in percent, to an opaque RGB colour.
     */
    private static int hslToColor(int hue, int saturation, int lightness) {
        // Callers pass integers, so fractions are cut before this call. A saturation of 0.557
        // arrives as 55 and becomes 0.55 here, and a hue of 200.9 arrives as 200.
        return ColorUtils.HSLToColor(new float[]{hue, saturation / 100f, lightness / 100f});
    }

    private void extractPalette(Bitmap bitmap) {
        // This call blocks until the palette is built. Callers run it through updateBanner on a
        // background task.
        Palette palette = Palette.from(bitmap).generate();
        tasks.BackgroundTasks.runOnMainThread(() -> {
            applyPalette(palette);
        });
    }

    /**
     * Styles only the buttons attached to the grid at this moment. Every button gets the swatch's
     * body text colour. The first child also gets a fill at half the swatch's lightness, with
     * white text. Each button's focus listener is replaced so the fill follows focus.
     */
    private void styleActionButtons(Palette.Swatch swatch) {


        int childCount = actionsGrid.getChildCount();

        float[] hsl = swatch.getHsl();
        // The button fill is the swatch at half lightness. For {30, 0.8, 0.6}, that gives
        // hslToColor(30, 80, 30).
        float lightness = (float) hsl[2] / 2;
        int bgColor = hslToColor((int) hsl[0], (int) (hsl[1]*100), (int) (lightness*100));

        for (int i = 0; i < childCount; i++) {
            // The cast assumes every child of the actions grid is a Button.
            Button actionButton = (Button) actionsGrid.getChildAt(i);
            actionButton.setTextColor(swatch.getBodyTextColor());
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
     * A focused button gets the fill colour and white text. A button that loses focus becomes
     * transparent with the swatch's body text colour, so the first button's initial fill lasts
     * only until it first loses focus.
     */
    private static void applyActionFocusStyle(
            int bgColor,
            Palette.Swatch swatch,
            View v,
            boolean hasFocus
    ) {
        if (hasFocus) {
            v.setBackgroundColor(bgColor);
            ((Button) v).setTextColor(Color.WHITE);
        } else {
            v.setBackgroundColor(Color.TRANSPARENT);
            ((Button) v).setTextColor(swatch.getBodyTextColor());
        }
    }

    /**
     * A clicked card carrying a Broadcast opens the video player with it. A clicked action is
     * matched on its current label text, so FOLLOW and UNFOLLOW both open the follow screen, LIVE
     * plays the parsed stream, and OFFLINE opens the channel player.
     */
    protected OnItemViewClickedListener createActionClickListener() {
        return new OnItemViewClickedListener() {
            @Override
            public void onItemClicked(
                    Presenter.ViewHolder itemViewHolder,
                    Object item,
                    RowPresenter.ViewHolder rowViewHolder,
                    Row row
            ) {
                if (item instanceof Broadcast d) {
                    Intent intent = new Intent(getActivity(), VODPlayerActivity.class);
                    intent.putExtra(getString(R.string.movie), d);
                    startActivity(intent);
                }
                if (item instanceof Action a) {
                    String action = a.getLabel1().toString();
                    switch (action) {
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

    /**
     * The choice uses the cached flag. Until the database lookup sets it, isFavorite is false, so
     * a click adds a favorite.
     */
    private void toggleFavorite() {
        if (isFavorite) {
            removeFavorite();
        } else {
            addFavorite();
        }
    }

    private void onFollowActivityResult(ActivityResult activityResult) {
        // 36797: the follow state may have changed, check it again
        if (activityResult.getResultCode() == 36797) {
            // The state is saved before the new check because onFollowResponse overwrites
            // isFollowing. For example, true before and an empty result after gives false, and the
            // change event is posted.
            returnedFromFollow = true;
            wasFollowingBeforeLaunch = isFollowing;
            checkFollowStatus();
        }
    }

    private void openFollowActivity() {
        Intent intent = new Intent(getActivity(), FollowActivity.class);
        // The follow screen gets the whole Broadcast under the key "Stream".
        intent.putExtra("Stream", streamItem);
        followLauncher.launch(intent);
    }

    /**
     * Builds a fresh Broadcast that copies only the channel's identity and profile image, with
     * type STREAM and a viewer count of "0". The player can then open the channel even though no
     * live stream was parsed.
     */
    private void playChannelStream() {
        if (streamItem == null) return;
        Broadcast item = new Broadcast();
        item.setChannelName(streamItem.getChannelName());
        item.setChannelLogin(streamItem.getChannelLogin());
        item.setChannelId(streamItem.getChannelId());
        item.setType(PlayerUtils.StreamSource.STREAM);
        item.setProfileImageUrl(streamItem.getProfileImageUrl());
        item.setViewerCountText("0");
        Intent intent = new Intent(getActivity(), PlayerActivity.class);
        intent.putExtra(getString(R.string.movie), item);
        startActivity(intent);
    }

    private void playGameStream() {
        // liveStream stays null while the channel is offline, or if parsing the stream failed
        // after LIVE was shown. In both cases this does nothing.
        if (liveStream == null) return;
        Intent intent = new Intent(getActivity(), PlayerActivity.class);
        intent.putExtra(getString(R.string.movie), liveStream);
        // An existing player activity is brought forward instead of a new one being stacked. This
        // screen's activity is then finished, so Back does not return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(intent, 3);
        getActivity().finish();
    }

    /**
     * Three independent requests, each of which fills or removes only its own row.
     */
    private void loadVodRows() {
        loadPastBroadcasts();
        loadHighlights();
        loadUploads();
    }

    /**
     * A new card adapter is made for each call, using accentColor as it is at this moment. The
     * empty string is passed as the page cursor, and "archive" selects the kind of video.
     */
    private void loadPastBroadcasts() {
        if (channelId.isEmpty()) return;
        final RowAdapter rowAdapter = new RowAdapter(
                new ContentCardPresenter(accentColor),
                appContext
        );
        if (!isAdded()) return;

        TwitchApi.getVideosAsync(appContext, channelId, "", "archive",
                (e, result) -> onArchiveResponse(rowAdapter, e, result));
    }

    /**
     * An error is reported, but a non-null result is still processed. A null result or an empty
     * "data" array removes the placeholder row. Otherwise parsing and download info run on a
     * background task, and the row is updated on the main thread. A non-empty next-page cursor is
     * stored on the card adapter.
     */
    private void onArchiveResponse(RowAdapter rowAdapter, Exception e, JsonObject result) {
        try {
            if (e != null) {
                e.printStackTrace();
                ErrorReporter.reportException(e);
            }
            if(result != null){
                JsonArray data = result.getAsJsonArray("data");
                if (data == null || data.size() == 0) {
                    rowsAdapter.remove(pastBroadcastsRow);
                    return;
                }
                tasks.BackgroundTasks.runInBackground(() -> {
                    ArrayList newItems = ItemParser.parseVideos(data, PlayerUtils.BrowseSection.VOD_CHANNEL_ARCHIVED, logoUrl);
                    if (!isAdded()) return;
                    String cursor = ItemParser.getNextCursor(result);
                    if (!cursor.isEmpty()) rowAdapter.cursor = cursor;
                    // Items pass through VideoUtils.applyDownloadInfo before display. The archive
                    // and highlights paths do this, and the uploads path does not.
                    VideoUtils.applyDownloadInfo(appContext, newItems);
                    tasks.BackgroundTasks.runOnMainThread(() ->
                            updateArchiveRow(rowAdapter, newItems)
                    );
                });
            } else {
                rowsAdapter.remove(pastBroadcastsRow);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ErrorReporter.reportException(ex);
            rowsAdapter.remove(pastBroadcastsRow);
        }
    }

    /**
     * The new items are added at position 0. The placeholder row is then replaced at its current
     * index, because rows removed earlier shift the positions. For example, with highlights gone,
     * uploads moves from index 3 to 2. An index of -1 means the row was already removed, so
     * nothing is put back.
     */
    private void updateArchiveRow(RowAdapter rowAdapter, ArrayList newItems) {
        rowAdapter.addAllItems(0, newItems);
        if (rowAdapter.size() > 0) {
            int index = rowsAdapter.indexOf(pastBroadcastsRow);
            if (index == -1) return;
            pastBroadcastsRow = new ListRow(
                    PlayerUtils.BrowseSection.VOD_CHANNEL_ARCHIVED.ordinal(),
                    new HeaderItem(pastBroadcastsTitle),
                    rowAdapter
            );
            rowsAdapter.replace(index, pastBroadcastsRow);
        } else {
            rowsAdapter.remove(pastBroadcastsRow);
        }
    }

    /**
     * This follows the archive pattern, with "highlight" as the video kind.
     */
    private void loadHighlights() {
        if (channelId.isEmpty()) return;
        final RowAdapter rowAdapter = new RowAdapter(
                new ContentCardPresenter(accentColor),
                appContext
        );
        if (!isAdded()) return;

        TwitchApi.getVideosAsync(appContext, channelId, "", "highlight",
                (e, result) -> onHighlightsResponse(rowAdapter, e, result));
    }

    /**
     * This handles the response the same way as onArchiveResponse, but it checks isAdded before
     * parsing rather than after.
     */
    private void onHighlightsResponse(RowAdapter rowAdapter, Exception e, JsonObject result) {
        try {
            if (e != null) {
                e.printStackTrace();
                ErrorReporter.reportException(e);
            }

            if(result != null) {
                JsonArray data = result.getAsJsonArray("data");
                if (data == null || data.size() == 0) {
                    rowsAdapter.remove(highlightsRow);
                    return;
                }
                tasks.BackgroundTasks.runInBackground(() -> {
                    if (!isAdded()) return;
                    ArrayList newItems = ItemParser.parseVideos(data, PlayerUtils.BrowseSection.VOD_CHANNEL_HIGHLIGHTS, logoUrl);
                    String cursor = ItemParser.getNextCursor(result);
                    if (!cursor.isEmpty()) rowAdapter.cursor = cursor;
                    VideoUtils.applyDownloadInfo(appContext, newItems);
                    tasks.BackgroundTasks.runOnMainThread(() ->
                            updateHighlightsRow(rowAdapter, newItems)
                    );
                });
            }else{
                rowsAdapter.remove(highlightsRow);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ErrorReporter.reportException(ex);
            rowsAdapter.remove(highlightsRow);
        }
    }

    /**
     * This mirrors updateArchiveRow for the highlights row and its field.
     */
    private void updateHighlightsRow(RowAdapter rowAdapter, ArrayList newItems) {
        rowAdapter.addAllItems(0, newItems);
        if (rowAdapter.size() > 0) {
            int index = rowsAdapter.indexOf(highlightsRow);
            if (index == -1) return;
            highlightsRow = new ListRow(
                    PlayerUtils.BrowseSection.VOD_CHANNEL_HIGHLIGHTS.ordinal(),
                    new HeaderItem(highlightsTitle),
                    rowAdapter
            );
            rowsAdapter.replace(index, highlightsRow);
        } else {
            rowsAdapter.remove(highlightsRow);
        }
    }

    /**
     * This follows the archive pattern, with "upload" as the video kind.
     */
    private void loadUploads() {
        if (channelId.isEmpty()) return;
        final RowAdapter rowAdapter = new RowAdapter(
                new ContentCardPresenter(accentColor),
                appContext
        );
        if (!isAdded()) return;

        TwitchApi.getVideosAsync(appContext, channelId, "", "upload",
                (e, result) -> onUploadsResponse(rowAdapter, e, result));
    }

    /**
     * This handles the response the same way as the other two rows, but it skips
     * VideoUtils.applyDownloadInfo.
     */
    private void onUploadsResponse(RowAdapter rowAdapter, Exception e, JsonObject result) {
        try {
            if (e != null) {
                e.printStackTrace();
                ErrorReporter.reportException(e);
            }
           if(result != null) {
               JsonArray data = result.getAsJsonArray("data");
               if (data == null || data.size() == 0) {
                   rowsAdapter.remove(uploadedRow);
                   return;
               }
               tasks.BackgroundTasks.runInBackground(() -> {
                   if (!isAdded()) return;
                   ArrayList newItems = ItemParser.parseVideos(data, PlayerUtils.BrowseSection.VOD_CHANNEL_UPLOADED, logoUrl);
                   String cursor = ItemParser.getNextCursor(result);
                   if (!cursor.isEmpty()) rowAdapter.cursor = cursor;
                   tasks.BackgroundTasks.runOnMainThread(() ->
                           updateUploadsRow(rowAdapter, newItems)
                   );
               });
           }else{
                rowsAdapter.remove(uploadedRow);
           }
        } catch (Exception ex) {
            ex.printStackTrace();
            ErrorReporter.reportException(ex);
            rowsAdapter.remove(uploadedRow);
        }
    }

    /**
     * This mirrors updateArchiveRow for the uploads row and its field.
     */
    private void updateUploadsRow(RowAdapter rowAdapter, ArrayList newItems) {
        rowAdapter.addAllItems(0, newItems);
        if (rowAdapter.size() > 0) {
            int index = rowsAdapter.indexOf(uploadedRow);
            if (index == -1) return;
            uploadedRow = new ListRow(
                    PlayerUtils.BrowseSection.VOD_CHANNEL_UPLOADED.ordinal(),
                    new HeaderItem(uploadedTitle),
                    rowAdapter
            );
            rowsAdapter.replace(index, uploadedRow);
        } else {
            rowsAdapter.remove(uploadedRow);
        }
    }

    private void checkFollowStatus() {
        // Follow state is only queried when AppState.isLoggedIn is true. Otherwise followAction never
        // gets a label.
        if (AppState.isLoggedIn) {
            // The lookup is keyed by channelId. A non-empty "data" array in the answer means the
            // user follows the channel.
            TwitchApi.getFollowedChannelStreams(appContext, channelId,
                    (e, result) -> onFollowResponse(e, result));
        }
    }

    /**
     * A missing "data" array leaves the flag and the label unchanged. An empty array marks the
     * channel as not followed. After a return from the follow screen, a sticky
     * FOLLOW_CHANNEL_CHANGED event is posted only if the state differs from the saved one, so
     * subscribers registered later still receive it.
     */
    private void onFollowResponse(Exception e, JsonObject result) {
        try {
            if (e != null) {
                e.printStackTrace();
                ErrorReporter.reportException(e);
            }
            if(result != null) {
                JsonArray data = result.getAsJsonArray("data");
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
                if (returnedFromFollow) {
                    if (wasFollowingBeforeLaunch != isFollowing) {
                        EventBus.getDefault().postSticky(new AppEvent(AppEvent.EventType.FOLLOW_CHANNEL_CHANGED));
                    }
                }
            }
        } catch (Exception error) {
            error.printStackTrace();
            ErrorReporter.reportException(error);
        }
    }

    /**
     * Swaps both the label and the icon, then refreshes all three action positions so leanback
     * redraws the button.
     */
    private void updateFollowAction() {
        if(followAction == null){
            return;
        }
        if(isFollowing){
            followAction.setLabel1(unfollowLabel);
            followAction.setIcon(AppCompatResources.getDrawable(
                    appContext,
                    R.drawable.ic_follow_fill
            ));
        }else{
            followAction.setLabel1(followLabel);
            followAction.setIcon(AppCompatResources.getDrawable(
                    appContext,
                    R.drawable.ic_follow_outline
            ));
        }
        actionsAdapter.notifyArrayItemRangeChanged(0, 3);
    }

    private void loadGameStatus() {
        if (streamItem == null) return;


        // The stream lookup is keyed by getChannelId(), the same value channelId is built from.
        TwitchApi.getStreamsByUserAsync(appContext, streamItem.getChannelId(),
                (e, result) -> onGameResponse(e, result));
    }

    /**
     * A null result leaves the "N\A" label in place. A null or empty "data" array switches the
     * action to OFFLINE. Otherwise the first entry is parsed as the live stream that the LIVE
     * action plays.
     */
    private void onGameResponse(Exception e, JsonObject result) {
        if(result == null){
           return;
        }

        try {
            JsonArray data = null;
            // "data" is read only when result.get("data").isJsonNull() is false. Otherwise data stays null
            // and the channel is shown as offline.
            if(!result.get("data").isJsonNull()){
                data = result.get("data").getAsJsonArray();
            }
            if (data == null || data.size() == 0) {
               setOfflineStatus();


                return;
            }

            // LIVE is set before parsing. If parsing throws, the label still reads LIVE while
            // liveStream stays null.
            setLiveStatus();
            liveStream = ItemParser.parseStream(data.get(0).getAsJsonObject(), PlayerUtils.BrowseSection.GAME);
        } catch (Exception ex) {
            ex.printStackTrace();
            ErrorReporter.reportException(ex);
        }
    }

    private void setLiveStatus() {
        // The label must stay equal to liveLabel, because the click switch matches on "LIVE".
        liveAction.setLabel1( liveLabel);
        liveAction.setIcon(AppCompatResources.getDrawable(
                appContext,
                R.drawable.ic_live
        ));
        actionsAdapter.notifyArrayItemRangeChanged(0, 3);
    }

    private void setOfflineStatus() {
        liveAction.setLabel1(offlineLabel);
        // OFFLINE has no icon. Its click goes to playChannelStream instead of playGameStream.
        liveAction.setIcon(null);
        actionsAdapter.notifyArrayItemRangeChanged(0, 3);
    }

    /**
     * This runs on a background task. Any stored row for channelId marks the channel as a
     * favorite, and a null list leaves the flag and the icon untouched. Only the icon update is
     * posted to the main thread.
     */
    private void loadFavoriteState() {
        List<FavoriteInfo> channels = AppDatabase.getInstance(appContext).favoriteDao().getByChannelId(channelId);
        if(channels == null){
            return;
        }
        isFavorite = channels.size() > 0;

        tasks.BackgroundTasks.runOnMainThread(() -> {
            refreshFavoriteAction();
        });
    }

    private void addFavorite() {
        if( channelId.isEmpty() ){
            return;
        }
        // The flag and the icon change only in the completion callback, so a failed add leaves the
        // star as it was.
        FavoriteChannels.Companion.setFavorite(appContext, channelId, () -> {
            onFavoriteAdded();
        });
    }

    private void onFavoriteAdded() {
        isFavorite = true;
        refreshFavoriteAction();
        // A sticky FAVORITE_CHANGED event lets subscribers that register later still see that
        // favorites changed.
        EventBus.getDefault().postSticky(new AppEvent(AppEvent.EventType.FAVORITE_CHANGED));
    }

    private void removeFavorite() {
        if( channelId.isEmpty() ){
            return;
        }
        FavoriteChannels.Companion.removeFavorite(appContext, channelId, () -> {
            onFavoriteRemoved();
        });
    }

    private void onFavoriteRemoved() {
        isFavorite = false;
        refreshFavoriteAction();
        EventBus.getDefault().postSticky(new AppEvent(AppEvent.EventType.FAVORITE_CHANGED));
    }

    /**
     * The FAVORITE label never changes, so the click switch always reaches toggleFavorite. Only
     * the icon shows the state: a filled star or an outline.
     */
    private void refreshFavoriteAction() {
        if (favoriteAction == null) return;
        if (isFavorite) {
            favoriteAction.setIcon(AppCompatResources.getDrawable(
                    appContext,
                    R.drawable.star
            ));
        } else {
            favoriteAction.setIcon(AppCompatResources.getDrawable(
                    appContext,
                    R.drawable.star_outline
            ));
        }
        actionsAdapter.notifyArrayItemRangeChanged(0, 3);
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
