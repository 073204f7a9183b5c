/*
 * Binds Broadcast items to Leanback cards. onCreateViewHolder resolves theme colors and picks a
 * CustomImageCardView for STREAM or VOD presenters, or a plain ImageCardView otherwise. Each
 * card's overridden setSelected recolors its info area from the presenter's fields and schedules a
 * marquee. onBindViewHolder fills the card according to the item's own type and starts Glide image
 * loads. onUnbindViewHolder cancels those loads and drops the long-click listener. Long clicks
 * toggle channel favorites or post refresh events on the EventBus. An item's type must match the
 * card kind the presenter created, because bind casts holder.view accordingly.
 */
package app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.BaseCardView;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;

import app.lorrerix.FavoriteChannels;
import app.core.AppState;
import app.core.PlayerUtils.BrowseSection;
import app.core.PlayerUtils.StreamSource;
import events.AppEvent;
import events.FocusChangedEvent;
import app.stream.Broadcast;
import app.util.DelayedRunner;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.zalneno.s0undtv.R;

import java.lang.ref.WeakReference;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;

public class ContentCardPresenter extends Presenter {
    /**
     * Reloaded on every onCreateViewHolder call and handed to Glide as the placeholder while a
     * thumbnail loads.
     */
    private Drawable placeholder;

    /**
     * Constructing one schedules work through a new DelayedRunner, after delayMillis. That work
     * makes the text view focusable, single-line and a marquee. The weak reference lets a
     * discarded view be collected, in which case nothing is changed.
     */
    private static class MarqueeStarter extends DelayedRunner {

        MarqueeStarter(final WeakReference<TextView> textView, int delayMillis) {
            DelayedRunner handler = new DelayedRunner();
            handler.runDelayed(new Runnable() {
                @Override
                public void run() {
                    if (textView.get() != null) {
                        textView.get().setFocusable(true);
                        textView.get().setEllipsize(TextUtils.TruncateAt.MARQUEE);
                        // A repeat limit of -1 scrolls the marquee without end.
                        textView.get().setMarqueeRepeatLimit(-1);
                        textView.get().setSingleLine(true);
                    }
                }
            }, delayMillis);
        }
    }

    /**
     * -1 means not yet resolved: onCreateViewHolder reads the theme only while these still hold
     * -1, so a preset value is kept. A theme color of opaque white (0xFFFFFFFF) equals -1 and is
     * read again on every call.
     */
    private int selectionColor = -1;
    private int backgroundColor = -1;



    /**
     * These are overwritten on every onCreateViewHolder call, so their -1 start values never reach
     * a created card.
     */
    private int selectedTitleColor = -1;
    private int selectedCategoryColor = -1;
    private int selectedContentColor = -1;
    private int unselectedTitleColor = -1;
    private int unselectedCategoryColor = -1;
    private int unselectedContentColor = -1;

    /**
     * Only the int constructor sets this. Combined with contentType VOD, it replaces the theme
     * colors with fixed VOD colors.
     */
    private boolean useVodColors = false;
    /**
     * Glide signature keyed on the day of year when the presenter is built. A presenter built on a
     * later day, for example day 1 after day 365, gets new cache keys for badge, game and channel
     * images.
     */
    private ObjectKey badgeTransform = new ObjectKey(DateTime.now().getDayOfYear());

    /**
     * hasPlayer enables player teardown in stream cards. compactCards is handed to every
     * CustomImageCardView this presenter creates.
     */
    boolean hasPlayer = false;
    boolean compactCards = false;
    private StreamSource contentType;

    /**
     * Builds a VOD presenter with the fixed VOD colors. A nonzero matchBackgroundColor presets
     * backgroundColor so the theme lookup is skipped; 0 leaves -1, so the theme's dark color is
     * used.
     */
    public ContentCardPresenter(int matchBackgroundColor) {
        this.contentType = StreamSource.VOD;
        this.useVodColors = true;
        if (matchBackgroundColor != 0)
            this.backgroundColor = matchBackgroundColor;
    }

    /**
     * Always returns true, so the long click is consumed. Items with GAME or GAME_LANGUAGE search
     * mode post REFRESH_STREAMCATEGORY. Channels toggle their favorite state by channel id. Every
     * other item posts REFRESH.
     */
    private static boolean handleLongClick(Broadcast broadcast, final Context c, View view) {

        if (broadcast.getSearchMode() == BrowseSection.GAME || broadcast.getSearchMode() == BrowseSection.GAME_LANGUAGE) {
            EventBus.getDefault().post(new AppEvent(AppEvent.EventType.REFRESH_STREAMCATEGORY));
            return true;
        }

        if (broadcast.getType() == StreamSource.CHANNEL) {
            if (broadcast.isHighlighted()) {
                FavoriteChannels.Companion.removeFavorite(c, broadcast.getChannelId() + "", () -> removeFavorite(broadcast));
            } else {
                FavoriteChannels.Companion.setFavorite(c, broadcast.getChannelId() + "", () -> addFavorite(broadcast));
            }
            return true;
        }
        if (broadcast.getType() != StreamSource.CHANNEL) {
            EventBus.getDefault().post(new AppEvent(AppEvent.EventType.REFRESH));
        }
        return true;
    }

    /**
     * Handed to FavoriteChannels as the callback. It updates the highlight flag that bind reads
     * for the star badge, then posts FAVORITE_CHANGED.
     */
    private static void removeFavorite(Broadcast broadcast) {
        broadcast.setHighlighted(false);
        EventBus.getDefault().post(new AppEvent(AppEvent.EventType.FAVORITE_CHANGED));
    }

    /**
     * Callback counterpart of removeFavorite that marks the item highlighted before announcing the
     * change.
     */
    private static void addFavorite(Broadcast broadcast) {
        broadcast.setHighlighted(true);
        EventBus.getDefault().post(new AppEvent(AppEvent.EventType.FAVORITE_CHANGED));
    }

    /**
     * The long-click listener is replaced on every bind, so a reused card always acts on its
     * current item. Each type block casts holder.view to the card class it needs. A STREAM or VOD
     * item bound through a presenter that created ImageCardViews therefore fails with
     * ClassCastException.
     */
    @Override
    public void onBindViewHolder(Presenter.ViewHolder holder, Object item) {
        final Broadcast broadcast = (Broadcast) item;

        BaseCardView cardView = (BaseCardView) holder.view;
        final Context c = cardView.getContext();

        final Resources resources = cardView.getResources();


        cardView.setOnLongClickListener(view -> handleLongClick(broadcast, c, view));

        if (broadcast.getType() == StreamSource.STREAM) {
            CustomImageCardView streamItemView = (CustomImageCardView) holder.view;
            streamItemView.setTitleText(broadcast.getChannelName());
            // Search results use a fixed 560 by 315 (16:9) size for both image and player; other
            // lists use the AppState defaults.
            if (broadcast.getSearchMode() == BrowseSection.SEARCH_STREAM) {
                streamItemView.setMainImageSize(560, 315);
                streamItemView.setPlayerSize(560, 315);
            } else {
                streamItemView.setMainImageSize(AppState.defaultWidth, AppState.defaultHeight);
                streamItemView.setPlayerSize(AppState.defaultWidth, AppState.defaultHeight);
            }

            // getStreamType() must not be null, because a String switch throws NullPointerException on
            // null. Any other stream type clears the status icon, so a reused card drops the previous
            // one.
            switch (broadcast.getStreamType()) {
                case "rerun" -> streamItemView.getStreamStatus().setBackground(c.getResources().getDrawable(R.drawable.ic_rerun));
                case "live" -> streamItemView.getStreamStatus().setBackground( c.getResources().getDrawable(R.drawable.ic_live));
                default -> streamItemView.getStreamStatus().setBackground(null);
            }

            // The status, viewer, language and uptime fields are all rewritten here, so a reused
            // stream card shows nothing from its previous item.
            streamItemView.getViewerCount().setText(broadcast.getFormattedViewerCount() + " viewers");
            streamItemView.getLanguage().setText(broadcast.getFormattedLanguage());
            streamItemView.getUpTime().setText(broadcast.getUptimeLabel());
            streamItemView.setCategoryText(broadcast.getGameName());
            streamItemView.setContentText(broadcast.getTitle());
        }

        if (broadcast.getType() == StreamSource.GAME) {
            ImageCardView gameView = ((ImageCardView) holder.view);
            gameView.setTitleText(broadcast.getTitle());
            gameView.setMainImageDimensions(AppState.chatWidth, AppState.chatHeight);

            // A null viewer count gives empty content text rather than the string "null viewers".
            if (broadcast.getFormattedViewerCount() != null) {
                gameView.setContentText(broadcast.getFormattedViewerCount() +  " viewers");
            } else {
                gameView.setContentText("");
            }
        }


        if (broadcast.getType() == StreamSource.CHANNEL) {
            ImageCardView channelView = ((ImageCardView) holder.view);

            channelView.setTitleText(broadcast.getChannelName());
            // Channel images are square, 300 by 300.
            channelView.setMainImageDimensions(300, 300);
            channelView.setContentText(null);
            
            // Channels show only title, image and star badge, so the content line is removed from
            // the layout.
            channelView.findViewById(R.id.content_text).setVisibility(View.GONE);

            // The star badge follows isHighlighted. It is cleared otherwise, so a reused card
            // drops a star left from an earlier channel.
            if (broadcast.isHighlighted())
                channelView.setBadgeImage(resources.getDrawable(R.drawable.ic_baseline_star_rate_18px, null));
            else
                channelView.setBadgeImage(null);
        }

        if (broadcast.getType() == StreamSource.VOD) {
            CustomImageCardView streamItemView = (CustomImageCardView) holder.view;
            streamItemView.setMainImageSize(AppState.defaultWidth, AppState.defaultHeight);
            streamItemView.setTitleText(broadcast.getChannelName());
            streamItemView.setCategoryText(broadcast.getGameName());
            streamItemView.setContentText(broadcast.getTitle());
            // VOD cards show the play count in the viewer slot.
            streamItemView.setViewerCountText(broadcast.getPlayCount() + " viewers");

            // When a share URL S exists, it is appended to uptime U in the language slot: "U |
            // Resume VOD at: S". Otherwise only U is shown.
            String resumeCode = broadcast.getShareUrl() != null ?  " | Resume VOD at: " + broadcast.getShareUrl() : "";
            String uptimeText = broadcast.getUptime() + resumeCode ;
            streamItemView.getLanguage().setText(uptimeText);
            streamItemView.getUpTime().setText(broadcast.getFormattedDate());
        }

        // The progress bar is always hidden for streams. For VOD it is hidden at 0 percent
        // watched; otherwise it is shown with the watched percent.
        if (broadcast.getType() == StreamSource.STREAM || broadcast.getType() == StreamSource.VOD) {
            CustomImageCardView streamItemView = (CustomImageCardView) holder.view;

            if (broadcast.getType() == StreamSource.STREAM)
                hideProgressBar(streamItemView);

            if (broadcast.getType() == StreamSource.VOD
                    && broadcast.getWatchedPercent() == 0) {
                hideProgressBar(streamItemView);
            } else if (broadcast.getType() == StreamSource.VOD) {
                streamItemView.getProgressbar().setVisibility(View.VISIBLE);
                streamItemView.getProgressbar().setProgress(broadcast.getWatchedPercent());
            }
        }

        // Without a thumbnail URL no image load starts at all, so the profile badge is skipped as
        // well.
        if(broadcast.getThumbnailUrlOrLarge() == null)
            return;
        // Both branches skip the memory cache and keep only the transformed image on disk. Game
        // and channel images use the daily badgeTransform signature. Stream and VOD thumbnails are
        // keyed on AppState.lastSyncTime, so they reload whenever that value changes.
        switch (broadcast.getType()) {
            case GAME, CHANNEL -> {
                Glide.with(cardView.getContext())
                        .load(broadcast.getThumbnailUrlOrLarge())
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .skipMemoryCache(true)
                        .apply(RequestOptions.placeholderOf(placeholder))
                        .apply(RequestOptions.centerCropTransform())
                        .apply(RequestOptions.signatureOf(badgeTransform))
                        .into(((ImageCardView) holder.view).getMainImageView());
            }
            case STREAM, VOD -> {
                Glide.with(cardView.getContext())
                        .load(broadcast.getThumbnailUrlOrLarge())
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .skipMemoryCache(true)
                        .apply(RequestOptions.placeholderOf(placeholder))
                        .apply(RequestOptions.centerCropTransform())
                        .apply(RequestOptions.signatureOf(new ObjectKey(AppState.lastSyncTime)))
                        .into(((CustomImageCardView) holder.view).getMainImageView())
                ;
                // The badge is loaded only when getProfileImageUrl() is not null.
                if (broadcast.getProfileImageUrl() != null) {
                    // The profile badge has no placeholder and shares the daily signature with
                    // game and channel images.
                    Glide.with(cardView.getContext())
                            .load(broadcast.getProfileImageUrl())
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                            .skipMemoryCache(true)
                            .apply(RequestOptions.centerCropTransform())
                            .apply(RequestOptions.signatureOf(badgeTransform))
                            .into(((CustomImageCardView) holder.view).getBadgeImage());
                }
            }
        }

    }

    /**
     * Only a VISIBLE bar is changed; a bar that is INVISIBLE or already GONE is left as it is.
     */
    private void hideProgressBar(CustomImageCardView streamItemView) {
        if (streamItemView.getProgressbar().getVisibility() == View.VISIBLE)
            streamItemView.getProgressbar().setVisibility(View.GONE);
    }

    /**
     * Order matters here: theme colors are resolved first, the VOD override then replaces them,
     * and only then is the card built. setSelected reads the presenter's fields when it runs, so
     * every card of this presenter uses the colors from the latest call.
     */
    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        if (selectionColor == -1) {
            TypedValue typedValue = new TypedValue();
            parent.getContext().getTheme().resolveAttribute(R.attr.theme_selection, typedValue, true);
            selectionColor = typedValue.data;
        }

        placeholder = parent.getResources().getDrawable(R.drawable.notfound_2, null);

        if (backgroundColor == -1) {
            TypedValue typedValue = new TypedValue();
            parent.getContext().getTheme().resolveAttribute(R.attr.theme_color_dark, typedValue, true);
            backgroundColor = typedValue.data;
        }

        {
            TypedValue typedValue = new TypedValue();
            parent.getContext().getTheme().resolveAttribute(R.attr.theme_title_color_highlight, typedValue, true);
            selectedTitleColor = typedValue.data;
        }
        {
            TypedValue typedValue = new TypedValue();
            parent.getContext().getTheme().resolveAttribute(R.attr.theme_title_color_dark, typedValue, true);
            unselectedTitleColor = typedValue.data;
        }
        {
            TypedValue typedValue = new TypedValue();
            parent.getContext().getTheme().resolveAttribute(R.attr.theme_context_color_highlight, typedValue, true);
            // Selected content and category share one theme color. The unselected pair below is
            // handled the same way.
            selectedContentColor = selectedCategoryColor = typedValue.data;
        }
        {
            TypedValue typedValue = new TypedValue();
            parent.getContext().getTheme().resolveAttribute(R.attr.theme_context_color_dark, typedValue, true);
            unselectedContentColor = unselectedCategoryColor = typedValue.data;
        }

        // Fixed resource colors win over the theme here, including over a selection color resolved
        // earlier.
        if (contentType == StreamSource.VOD && useVodColors) {
            selectionColor = parent.getResources().getColor(R.color.white);
            selectedTitleColor = parent.getResources().getColor(R.color.black_title);
            unselectedTitleColor = parent.getResources().getColor(R.color.lb_basic_card_title_text_color);
            selectedContentColor = selectedCategoryColor = parent.getResources().getColor(R.color.black_content);
            unselectedContentColor = unselectedCategoryColor = parent.getResources().getColor(R.color.lb_basic_card_content_text_color);

        }

        BaseCardView cardView;
        // The card kind comes from the presenter's contentType, never from an item.
        if (contentType == StreamSource.STREAM || contentType == StreamSource.VOD) {
            cardView = createStreamView(parent);
        } else {
            cardView = createCardView(parent);
        }

        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        // The info area starts in its unselected background color.
        cardView.setBackgroundColor(backgroundColor);
        setInfoBackground(cardView, false);
        return new Presenter.ViewHolder(cardView);
    }

    private ImageCardView createCardView(ViewGroup parent) {
        WeakReference<Context> ctx = new WeakReference<>(parent.getContext());

        return new ImageCardView(parent.getContext()) {
            @Override
            public void setSelected(boolean selected) {
                // Info background and text colors follow selection before super.setSelected runs.
                // Every change posts a FocusChangedEvent.
                updateInfoBackground(ContentCardPresenter.this, this, selected);

                ViewGroup infoField = findViewById(R.id.info_field);
                TextView title = infoField.findViewById(R.id.title_text);
                TextView content = infoField.findViewById(R.id.content_text);

                int titleColor = selected
                        ? getSelectedTitleColor(ContentCardPresenter.this)
                        : getUnselectedTitleColor(ContentCardPresenter.this);
                // Plain cards have no separate category line, so their content text takes the
                // category colors.
                int contentColor = selected
                        ? getSelectedCategoryColor(ContentCardPresenter.this)
                        : getUnselectedCategoryColor(ContentCardPresenter.this);
                title.setTextColor(titleColor);
                content.setTextColor(contentColor);

                title.setEllipsize(null);
                // Ellipsis is cleared at once and the marquee set up 1.5 seconds later. This
                // happens on both selection and deselection, and a new MarqueeStarter is made per
                // call.
                new MarqueeStarter(new WeakReference<>(title), 1500);
                // The focus event is posted before super.setSelected runs.
                EventBus.getDefault().post(new FocusChangedEvent(selected));
                super.setSelected(selected);
            }
        };
    }

    private CustomImageCardView createStreamView(ViewGroup parent) {
        WeakReference<Context> ctx = new WeakReference<>(parent.getContext());

        return new CustomImageCardView(parent.getContext(), compactCards) {
            @Override
            public void setSelected(boolean selected) {
                // Player teardown runs only for STREAM presenters with a player, and only when the
                // card loses selection. The player is stopped, emptied and detached from the
                // view; the fragment keeps it for the next card.
                if (getContentType(ContentCardPresenter.this) == StreamSource.STREAM) {
                    if (hasPlayer) {
                        if (!selected) {
                            // The thumbnail is shown again before the player view is hidden.
                            getMainImageView().setVisibility(View.VISIBLE);
                            StyledPlayerView pl = getPlayerView();
                            pl.setVisibility(View.GONE);

                            // The player may already be detached, and then only the views are
                            // switched.
                            if (pl.getPlayer() != null) {
                                pl.getPlayer().stop();
                                pl.getPlayer().clearMediaItems();
                                pl.setPlayer(null);
                            }
                        }
                    }

                    // Stream cards always show the viewer count and hide the progress bar on any
                    // selection change, whatever the bind set.
                    if (getViewerCount().getVisibility() == View.GONE) {
                        getViewerCount().setVisibility(View.VISIBLE);
                    }
                    if (getProgressbar().getVisibility() == View.VISIBLE) {
                        getProgressbar().setVisibility(View.GONE);
                    }
                    // In stream views, FocusChangedEvent is posted only for STREAM presenters.
                    EventBus.getDefault().post(new FocusChangedEvent(selected));
                }
                
                updateInfoBackground(ContentCardPresenter.this, this, selected);

                ViewGroup infoField = findViewById(R.id.info_field);

                TextView title = infoField.findViewById(R.id.title_text);
                TextView category = infoField.findViewById(R.id.category_text);
                TextView content = infoField.findViewById(R.id.content_text);

                int titleColor = selected
                        ? getSelectedTitleColor(ContentCardPresenter.this)
                        : getUnselectedTitleColor(ContentCardPresenter.this);
                int contentColor = selected
                        ? getSelectedContentColor(ContentCardPresenter.this)
                        : getUnselectedContentColor(ContentCardPresenter.this);
                int categoryColor = selected
                        ? getSelectedCategoryColor(ContentCardPresenter.this)
                        : getUnselectedCategoryColor(ContentCardPresenter.this);

                // The category view gets contentColor and the content view gets categoryColor.
                // onCreateViewHolder always assigns each selected pair, and each unselected pair,
                // the same value, so the result is identical either way.
                title.setTextColor(titleColor);
                category.setTextColor(contentColor);
                content.setTextColor(categoryColor);


                // In stream cards the content line, not the title, gets the delayed marquee.
                content.setEllipsize(null);
                new MarqueeStarter(new WeakReference<>(content), 1500);

                super.setSelected(selected);
            }
        };
    }

    /**
     * Applies either the selection color or the base background to the info_field view, depending
     * on the flag.
     */
    private void setInfoBackground(BaseCardView cardView, boolean selected) {
        int backgroundColor = selected ? this.selectionColor : this.backgroundColor;
        cardView.findViewById(R.id.info_field).setBackgroundColor(backgroundColor);
    }

    /**
     * Glide clear cancels pending loads, so a late result cannot land on a card reused for another
     * item. Any exception is printed and reported instead of thrown. Plain cards clear only the
     * main image through Glide, since bind loads no Glide badge into them.
     */
    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
        try {
            if (contentType == StreamSource.STREAM || contentType == StreamSource.VOD) {
                CustomImageCardView cardView = (CustomImageCardView) viewHolder.view;

                Glide.with(cardView.getContext()).clear(cardView.getMainImageView());
                Glide.with(cardView.getContext()).clear(cardView.getBadgeImage());

                cardView.setBadgeImage(null);
                cardView.setMainImage(null);
                cardView.setOnLongClickListener(null);
            } else {
                ImageCardView cardView = (ImageCardView) viewHolder.view;
                Glide.with(cardView.getContext()).clear(cardView.getMainImageView());
                cardView.setBadgeImage(null);
                cardView.setMainImage(null);

                cardView.setOnLongClickListener(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            app.core.ErrorReporter.reportException(e);
        }
    }

    /**
     * Leanback's base implementation delegates to the two-argument bind, so payloads are ignored
     * and the card is fully rebound.
     */
    @Override
    public void onBindViewHolder(Presenter.ViewHolder vh, Object item, List<Object> payloads) {
        super.onBindViewHolder(vh, item, payloads);
    }

    /**
     * Colors come from the theme, and hasPlayer and compactCards stay false.
     */
    public ContentCardPresenter(StreamSource contentType) {
        this.contentType = contentType;
    }

    /**
     * The only constructor that enables player teardown or compact stream cards.
     */
    public ContentCardPresenter(StreamSource contentType, boolean hasPlayer, boolean compactCards) {
        this.hasPlayer = hasPlayer;
        this.contentType = contentType;
        this.compactCards = compactCards;
    }

    /**
     * These static accessors read the fields at call time. Card views therefore see the colors set
     * by the most recent onCreateViewHolder.
     */
    static int getUnselectedContentColor(ContentCardPresenter presenter) {
        return presenter.unselectedContentColor;
    }

    static int getUnselectedCategoryColor(ContentCardPresenter presenter) {
        return presenter.unselectedCategoryColor;
    }

    static int getUnselectedTitleColor(ContentCardPresenter presenter) {
        return presenter.unselectedTitleColor;
    }

    static StreamSource getContentType(ContentCardPresenter presenter) {
        return presenter.contentType;
    }

    static int getSelectedContentColor(ContentCardPresenter presenter) {
        return presenter.selectedContentColor;
    }

    static int getSelectedCategoryColor(ContentCardPresenter presenter) {
        return presenter.selectedCategoryColor;
    }

    static int getSelectedTitleColor(ContentCardPresenter presenter) {
        return presenter.selectedTitleColor;
    }

    /**
     * Lets the anonymous card subclasses reach the private setInfoBackground through the presenter
     * they belong to.
     */
    static void updateInfoBackground(ContentCardPresenter presenter, BaseCardView cardView, boolean selected) {
        presenter.setInfoBackground(cardView, selected);
    }

}
