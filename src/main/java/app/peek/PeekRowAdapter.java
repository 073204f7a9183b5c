/*
 * Backs a D-pad driven row of stream, game and channel cards, where each item's view type is the
 * ordinal of its getType and 0, 1 and 2 pick the stream, game and channel layouts. getItemViewType
 * also starts work: it fetches details once for some stream items without a cached preview, and
 * starts the next page when the queried position is exactly loadThreshold from the end and no load
 * is running. Page results pass through onFeedLoaded or mergeLoadedItems, which append unseen
 * items, set loadThreshold to half the new count and clear isLoading. Bind methods load images
 * from a cloned Glide base request and attach click, key and focus handlers that report to the
 * four listeners given at construction.
 */
package app.peek;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zalneno.s0undtv.R;
import com.zalneno.s0undtv.utils.GlideRequest;
import com.zalneno.s0undtv.utils.GlideRequests;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

import app.core.AppState;
import app.core.ErrorReporter;
import app.core.PlayerUtils;
import app.feed.ItemParser;
import app.feed.TwitchApi;
import app.lorrerix.StreamRepository;
import app.stream.Broadcast;
import app.stream.Emote;
import tasks.ItemLoadTask;

/**
 * Implements both Glide preload provider interfaces, so a ListPreloader takes its models, request
 * builders and sizes from the same items list the row displays.
 */
public class PeekRowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ListPreloader.PreloadSizeProvider<Broadcast>, ListPreloader.PreloadModelProvider<Broadcast> {

    private final String tag = "PeekRowAdapter";

    /**
     * Receives the item a click selects. Game and channel cards report on any click; stream cards
     * report only once they already hold focus.
     */
    public interface SelectListener {
        void onSelect(Broadcast broadcast);
    }

    /**
     * Game thumbnails are requested at this width and cardHeight, both in bindGame and in the
     * preload builder and preload size.
     */
    private final int cardWidth = 170;
    private final int cardHeight = 280;
    private final int paddingLeft = 0;
    private final int paddingRight = 0;

    /**
     * Called for a long press of the D-pad center key on a stream card; that key event is then
     * consumed.
     */
    public interface LongPressListener {
        void onLongPress(Broadcast broadcast);
    }

    /**
     * Called whenever a card gains focus. holder is the stream card's holder, and null for game
     * and channel cards.
     */
    public interface StreamFocusListener {
        void onStreamFocus(Broadcast broadcast, PeekStreamHolder holder, int position);
    }

    /**
     * Receives -1 for D-pad up and 1 for D-pad down, on key-down only, from every card type. The
     * event is not consumed, so normal focus search still runs after it.
     */
    public interface MoveListener {
        void onMove(int direction);
    }

    /**
     * Read once from ViewSettings in the constructor. previewEnabled picks the preview animations
     * and the player teardown, playerEnabled is passed to each new stream holder, and scaleOnFocus
     * picks card scaling over animation.
     */
    private boolean previewEnabled;
    private boolean playerEnabled;
    private boolean scaleOnFocus;

    /**
     * Resolved from theme attributes in the constructor, which replaces these -1 defaults. Dark is
     * the resting background, selection and highlight mark a focused card, and title is the
     * resting text color.
     */
    private int selectionColor = -1;
    private int highlightColor = -1;
    private int darkColor = -1;

    private int titleColor = -1;

    /**
     * Set to the item of each card that gains focus and never cleared on focus loss, so it holds
     * the last focused item.
     */
    private Broadcast selectedItem;
    /**
     * Shared Glide builder with animation off. Every load clones it first, because Glide options
     * applied to a builder change that builder.
     */
    private final GlideRequest<Drawable> baseRequest;

    /**
     * Paging cursor sent with every page request. onFeedLoaded keeps the old value when the
     * response gives an empty one; mergeLoadedItems replaces it whenever a non-empty page arrives.
     */
    private String cursor = "";
    /**
     * Set before each page request and cleared when its result is handled. getItemViewType starts
     * a page load only while this is false.
     */
    private boolean isLoading;
    /**
     * The caller's list itself, not a copy; the adapter appends to it, removes from it and clears
     * it in place.
     */
    private ArrayList<Broadcast> items;
    /**
     * Held weakly, so the adapter does not keep the context from being collected. Glide, animation
     * and API calls all read it through get().
     */
    private WeakReference<Context> contextRef;
    private SelectListener clickListener;
    private LongPressListener longPressListener;
    private MoveListener moveListener;
    private StreamFocusListener focusListener;
    /**
     * Distance from the end of items at which getItemViewType starts the next page. The test is
     * exact equality, so a value of 0 never matches and stops paging.
     */
    private int loadThreshold;

    /**
     * Glide signatures. Stream thumbnails change key with AppState.lastSyncTime, and game and
     * channel images change key with the day of the year, so disk-cached images are loaded again
     * once the key changes.
     */
    private ObjectKey streamSignature;
    private ObjectKey gameSignature;
    private ObjectKey channelSignature;

    public PeekRowAdapter(Context context, ArrayList<Broadcast> items, GlideRequests requests,
                          String cursor,
                          ViewSettings settings,
                          SelectListener listener,
                          LongPressListener longPressListener,
                          MoveListener moveListener,
                          StreamFocusListener focusListener) {

        streamSignature = new ObjectKey(AppState.lastSyncTime);
        gameSignature = new ObjectKey(DateTime.now().getDayOfYear());
        channelSignature = new ObjectKey(DateTime.now().getDayOfYear());
        this.items = items;
        // Example: 20 initial items give a threshold of 10, so loading starts when position 10 is
        // queried; 7 items give 3 by integer division. An empty list leaves the threshold at 0,
        // which never triggers paging.
        if (this.items.size() > 0) {
            // trigger loading when is roughly half way
            this.loadThreshold = this.items.size() / 2;
        }

        this.contextRef = new WeakReference<>(context);
        this.clickListener = listener;
        this.longPressListener = longPressListener;
        this.moveListener = moveListener;
        this.focusListener = focusListener;

        this.previewEnabled = settings.isPreviewEnabled();
        this.playerEnabled = settings.isPlayerEnabled();
        this.scaleOnFocus = settings.isScaleOnFocus();

        this.cursor = cursor;
        // Built once from requests; the bind and preload methods clone this base instead of
        // building new requests.
        this.baseRequest = requests.asDrawable().dontAnimate();

        // set colors
        TypedValue tv = new TypedValue();
        // resolveAttribute with resolveRefs true follows theme references, so tv.data holds the
        // final color value rather than a reference.
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(R.attr.theme_color_dark, tv, true);
        darkColor = tv.data;
        tv = new TypedValue();
        theme.resolveAttribute(R.attr.theme_selection, tv, true);
        selectionColor = tv.data;
        tv = new TypedValue();
        theme.resolveAttribute(R.attr.theme_title_color_highlight, tv, true);
        highlightColor = tv.data;
        tv = new TypedValue();
        theme.resolveAttribute(R.attr.theme_title_color_dark, tv, true);
        titleColor = tv.data;
    }

    /**
     * Result handler for fetchDetails. It copies the fetched game and stream list onto the item
     * and uses the first stream's URL as its cached preview. An empty list changes nothing, so the
     * item keeps a null preview but stays marked expired.
     */
    private static void applyStreams(Broadcast item, ArrayList<Emote> streams, String game) {
        if (streams.size() == 0) return;

        item.setGame(game);
        item.setItems(streams);
        item.setCachedPreviewNow(streams.get(0).getUrl());
    }

    /**
     * Merges a top-games page. The result is prepended to current, then each entry not already in
     * items is appended to both items and updates. Entries are matched by getGameId. An
     * empty result returns before anything changes.
     */
    private void mergeLoadedItems(ArrayList<Broadcast> current,
                                  ArrayList<Broadcast> updates,
                                  ArrayList<Broadcast> result,
                                  String nextCursor) {
        try {
            if (result.size() == 0) {
                isLoading = false;
                return;
            }
            // The page goes to the front of current, so the loop below checks the page entries
            // before anything current already held.
            current.addAll(0, result);
            cursor = nextCursor;
            for (Broadcast checkItem : current) {
                // don't duplicate items already present
                boolean found = false;
                // Unseen entries join items while the loop runs, so a game id repeated within the
                // same page is still added only once.
                for (Broadcast item : items) {
                    if (item.getGameId() == checkItem.getGameId()) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    items.add(checkItem);
                    updates.add(checkItem);
                }
            }
            if (updates.size() > 0) {
                // Example: adding 8 new entries to reach 24 items sets the threshold to 4, so the
                // next page starts when position 20 is queried.
                loadThreshold = (updates.size() / 2);
                notifyDataSetChanged();
            } else {
                // With no new entries the threshold of 0 never equals items.size() - position, so
                // paging stops for this row.
                loadThreshold = 0;
            }
            isLoading = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used on focus gain when preview is on. scaleOutFocused branches on the same scaleOnFocus
     * flag, so the matching undo runs on focus loss.
     */
    private void scaleInFocused(View view, PeekStreamHolder targetHolder) {
        if (scaleOnFocus) { // resize the card instead
            scaleInCard(targetHolder);
        } else { // keep card the same but use different animations
            animatePreviewScaleIn(view);
        }
    }
    /**
     * Scales the card view itself by 1.5 on each axis; scaleOutCard restores it to 1.0.
     */
    private void scaleInCard(PeekStreamHolder targetHolder) {
        targetHolder.cardView.setScaleX(1.5f);
        targetHolder.cardView.setScaleY(1.5f);
    }

    /**
     * Used when preview is off. fillAfter keeps the scaled-in state after the animation ends,
     * until animateScaleOut replaces it.
     */
    private void animateScaleIn(View view) {
        Animation scaleIn =
                AnimationUtils.loadAnimation(
                        contextRef.get(),
                        R.anim.scale_in_card_view);
        scaleIn.setFillAfter(true);
        view.startAnimation(scaleIn);
    }
    private void animatePreviewScaleIn(View view) {
        Animation scaleIn =
                AnimationUtils.loadAnimation(
                        contextRef.get(),
                        R.anim.preview_scale_in_card_view);
        scaleIn.setFillAfter(true);
        view.startAnimation(scaleIn);
    }

    /**
     * Mirror of scaleInFocused, chosen by the same scaleOnFocus flag.
     */
    private void scaleOutFocused(View view, PeekStreamHolder targetHolder) {
        if (scaleOnFocus) { // resize the card instead
            scaleOutCard(targetHolder);
        } else { // keep card the same but use different animations
            animatePreviewScaleOut(view);
        }
    }
    private void scaleOutCard(PeekStreamHolder targetHolder) {
        targetHolder.cardView.setScaleX(1.0f);
        targetHolder.cardView.setScaleY(1.0f);
    }

    /**
     * fillAfter keeps the view at the animation's end state, so the card rests at its scaled-out
     * size.
     */
    private void animateScaleOut(View view) {
        Animation scaleOut =
                AnimationUtils.loadAnimation(contextRef.get(), R.anim.scale_out_card_view);
        scaleOut.setFillAfter(true);
        view.startAnimation(scaleOut);
    }
    private void animatePreviewScaleOut(View view) {
        Animation scaleOut =
                AnimationUtils.loadAnimation(contextRef.get(), R.anim.preview_scale_out_card_view);
        scaleOut.setFillAfter(true);
        view.startAnimation(scaleOut);
    }

    /**
     * Fills a channel card. The listeners capture this item and its bind-time position; each
     * rebind replaces them.
     */
    private void bindChannel(PeekChannelHolder holder, Broadcast item, int position) {
        // skipMemoryCache makes each bind read the thumbnail from the disk cache or the network
        // rather than from memory.
        baseRequest.clone()
                .signature(this.gameSignature)
                .error(R.drawable.notfound_2)
                .load(item.getThumbnailUrlOrLarge())
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .skipMemoryCache(true)
                .override(0, 0)
                .into(holder.image);
        holder.nameText.setText(item.getChannelName());
        // The follower label is built from getFormattedFollowers with a fixed English suffix.
        holder.followersText.setText(item.getFormattedFollowers() + " followers");
        holder.image.setBackgroundColor(darkColor);
        holder.cardView.setCardBackgroundColor(darkColor);
        holder.cardView.setOnClickListener((v) -> {
            onChannelSelected(item, v);
        });
        holder.cardView.setOnKeyListener((v, keyCode, event) -> {
            return onChannelKeyEvent(holder, item, position, v, keyCode, event);
        });
        // applies the colors when focused
        holder.cardView.setOnFocusChangeListener((view, hasFocus) -> {
            onChannelFocusChanged(item, holder, position, view, hasFocus);
        });
    }

    /**
     * Fills a game card. The thumbnail uses the same signature and cardWidth by cardHeight
     * override as the game preload builder.
     */
    private void bindGame(PeekGameHolder holder, Broadcast item, int position) {
       baseRequest.clone().signature(this.gameSignature)
                .error(R.drawable.notfound_2)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .skipMemoryCache(true)
                .load(item.getThumbnailUrlOrLarge())
                .override(cardWidth, cardHeight)
                .into(holder.image);
        holder.nameText.setText(item.getGameName());
        holder.image.setBackgroundColor(darkColor);
        // The else branch shows the label again, because a recycled holder may have been hidden by
        // an earlier item that had no count.
        if (item.getFormattedViewerCount() == null) {
            holder.viewersText.setVisibility(View.GONE);
        } else {
            holder.viewersText.setVisibility(View.VISIBLE);
            holder.viewersText.setText(item.getFormattedViewerCount() + " viewers");
        }

        holder.cardView.setCardBackgroundColor(darkColor);

        holder.cardView.setOnClickListener(view ->
                onGameSelected(item, view)
        );

        holder.cardView.setOnKeyListener((v, keyCode, event) ->
                onGameKeyEvent(holder, item, position, v, keyCode, event)
        );

        holder.cardView.setOnFocusChangeListener((view, hasFocus) ->
            onGameFocusChanged(item, holder, position, view, hasFocus)
        );
    }

    /**
     * Fills a stream card. The thumbnail uses streamSignature and a 384 by 259 override, the same
     * size getPreloadSize reports for streams.
     */
    private void bindStream(PeekStreamHolder holder, Broadcast item, int position) {
        baseRequest.clone().signature(this.streamSignature)
                .error(R.drawable.notfound_2)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .skipMemoryCache(true)
                .load(item.getThumbnailUrlOrLarge())
                .override(384, 259)
                .into(holder.image);

        // channel logo
        if (item.getProfileImageUrl() != null) {
            // The logo loads only with a non-null profile image URL. Otherwise the logo stays empty, because
            // onViewRecycled clears it for stream cards.
            Glide.with(contextRef.get()).load(item.getProfileImageUrl())
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .skipMemoryCache(true)
                    .apply(RequestOptions.centerCropTransform())
                    .apply(RequestOptions.signatureOf(this.channelSignature))
                    .into(holder.logoImage);
        }

        // setup colors
        holder.overlay.setBackgroundColor(darkColor);
        holder.cardView.setCardBackgroundColor(darkColor);

        // setup text
        holder.uptimeText.setText(item.getUptimeLabel());
        holder.nowPlayingText.setText(item.getNowPlayingText());
        holder.descriptionText.setText(item.getTitle());
        // getStreamType() must be non-null: a switch on a null String throws NullPointerException.
        // Stream types other than live and rerun remove any badge left over from a recycled card.
        switch (item.getStreamType()) {
            case "live":
                holder.statusView.setBackground(contextRef.get().getResources().getDrawable(R.drawable.ic_live));
                break;
            case "rerun":
                holder.statusView.setBackground(contextRef.get().getResources().getDrawable(R.drawable.ic_rerun));
                break;
            default:
                holder.statusView.setBackground(null);
                break;
        }

        holder.viewerCountText.setText(item.getFormattedViewerCount());
        holder.gameText.setText(item.getFormattedLanguage());
        // Clicks go through onItemClicked, which only requests focus the first time and selects on
        // a click while focused.
        holder.cardView.setOnClickListener((view) -> {
            onItemClicked(item, position, view);
        });
        holder.cardView.setOnGenericMotionListener(new View.OnGenericMotionListener() {
            @Override
            public boolean onGenericMotion(View v, MotionEvent event) {
                return false;
            }
        });
        // Up and down report a move on key-down only, so one press gives one move, and they return
        // false so focus still moves normally.
        holder.cardView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // isLongPress is set on the repeated key-down the system sends once the key is
                // held.
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.isLongPress()) {
                    longPressListener.onLongPress(item);
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP &&
                        event.getAction() == KeyEvent.ACTION_DOWN) {
                    moveListener.onMove(-1);
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN &&
                        event.getAction() == KeyEvent.ACTION_DOWN) {
                    moveListener.onMove(1);
                }
                // Left is checked on both key-down and key-up, and it uses the item's current
                // index in items rather than the bind-time position.
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    // block moving left when first item
                    if (items != null && items.size() > 0 &&
                            items.indexOf(item) == 0) {
                        return true;
                    }
                }
                // Right is blocked when the bind-time position is the last index. For example,
                // with 12 items, position 11 consumes the key so focus stays in the row.
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT &&
                        event.getAction() == KeyEvent.ACTION_DOWN) {
                    // block moving right when last item
                    if (items.size() == position + 1) {
                        return true;
                    }
                }
                return false;
            }
        });
        // applies the colors when focused
        holder.cardView.setOnFocusChangeListener((view, hasFocus) -> {
            onStreamFocusChanged(item, holder, position, view, hasFocus);
        });
    }

    /**
     * Adds the items of a loaded feed page that are not already in the row.
     */
    private void onFeedLoaded(JsonObject result, Exception err, PlayerUtils.BrowseSection section) {
        ArrayList<Broadcast> checkItems = new ArrayList<>();
        ArrayList<Broadcast> newItems = new ArrayList<>();
        try {
            // A reported error is only printed; a null result then ends the load with nothing
            // added.
            if (err != null) err.printStackTrace();
            if (result == null) {
                isLoading = false;
                return;
            }

            // A response without a data array ends the load with nothing added.
            JsonArray streams = result.getAsJsonArray("data");
            if (streams == null) {
                isLoading = false;
                return;
            }
            // An empty cursor keeps the previous value.
            String nextCursor = ItemParser.getNextCursor(result);
            if (!nextCursor.isEmpty()) cursor = nextCursor;
            checkItems.addAll(0, ItemParser.parseStreams(contextRef.get(), section, streams));
            // Duplicates are matched by getChannelId. Only unseen items are appended to the row.
            for (Broadcast checkItem : checkItems) {
                // don't duplicate items already present
                boolean found = false;
                // Unseen items join items as they are found, so a channel repeated within the same
                // page is added once.
                for (Broadcast item : items) {
                    if (item.getChannelId() == checkItem.getChannelId()) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    items.add(checkItem);
                    newItems.add(checkItem);
                }
            }
            if (newItems.size() > 0) {
                // Example: 5 new items set the threshold to 2, so with 25 items the next page
                // starts when position 23 is queried.
                loadThreshold = (newItems.size() / 2);
                notifyDataSetChanged();
            } else {
                // No new items sets 0, which never matches in getItemViewType, so paging stops.
                loadThreshold = 0;
            }
            isLoading = false;
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the item expired before the task starts, so the !isExpired checks in getItemViewType
     * do not start another fetch each time this position is queried. The task's result goes to
     * applyStreams, with its messages turned off. A failure to start is printed and reported.
     */
    private void fetchDetails(Broadcast item) {
        try {
            item.setExpired(true);
            ItemLoadTask task = new ItemLoadTask(contextRef.get(),
                    item.getIdentifier(),
                    item.getKind(),
                    (streams, game) -> applyStreams(item, streams, game));
            task.setShowMessages(false);
            task.start();
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e);
        }
    }

    /**
     * Each loader sets isLoading before its async call. The matching callback passes its
     * BrowseSection, so onFeedLoaded parses the page for that section.
     */
    private void loadLanguageFeed() {
        isLoading = true;
        TwitchApi.getStreamsByLanguageAsync(contextRef.get(), cursor, this::onLanguageFeedResult);
    }

    private void onLanguageFeedResult(Exception e, JsonObject result) {
        onFeedLoaded(result, e, PlayerUtils.BrowseSection.LANGUAGE);
    }

    /**
     * Uses the request without the language filter; its result is parsed as the GAME section.
     */
    private void loadGameStreams(Broadcast item) {
        isLoading = true;
        ArrayList<Broadcast> result = new ArrayList<>();
        // Sends the item's getGameId value and the current cursor with the
        // request.
        TwitchApi.getStreamsByGameNoLanguageAsync(contextRef.get(), item.getGameId(), cursor,
                        this::onGameFeedResult);

    }

    private void onGameFeedResult(Exception e, JsonObject result) {
        onFeedLoaded(result, e, PlayerUtils.BrowseSection.GAME);
    }

    /**
     * Language-filtered variant of loadGameStreams; its result is parsed as GAME_LANGUAGE.
     */
    private void loadGameLanguageFeed(Broadcast item) {
        isLoading = true;
        ArrayList<Broadcast> result = new ArrayList<>();
        TwitchApi.getStreamsByGameAsync(contextRef.get(), item.getGameId(), cursor,
                this::onGameLanguageResult);
    }

    private void onGameLanguageResult(Exception e, JsonObject result) {
        onFeedLoaded(result, e, PlayerUtils.BrowseSection.GAME_LANGUAGE);
    }

    /**
     * Top games come from StreamRepository rather than TwitchApi and are merged by game id in
     * mergeLoadedItems. current and result are new, empty lists for each request.
     */
    private void loadTopGames() {
        isLoading = true;
        ArrayList<Broadcast> current = new ArrayList<>();
        ArrayList<Broadcast> result = new ArrayList<>();
        StreamRepository.Companion.load(
                contextRef.get(), cursor,
                (topGames, nextCursor)
                        -> mergeLoadedItems(current, result, topGames, nextCursor));
    }

    private void loadTopStreams() {
        isLoading = true;
        TwitchApi.getStreamsAsync(contextRef.get(), cursor, (e, response) ->
                onTopStreamsResult(e, response));
    }

    private void onTopStreamsResult(Exception e, JsonObject response) {
        onFeedLoaded(response, e, PlayerUtils.BrowseSection.TOP_STREAMS);
    }

    /**
     *
     * @param item The selected channel.
     * @param view The target view object on which event was fired.
     *             This will be a CardView.
     */
    private void onChannelSelected(Broadcast item, View view) {
        // The view is not used; the selection goes straight to the listener.
        clickListener.onSelect(item);
    }

    private void onGameSelected(Broadcast item, View view) {
        clickListener.onSelect(item);
    }

    /**
     *
     * @param item The stream of the card.
     * @param position Position of item in row.
     * @param holder The ui holder of view containing subviews.
     * @param view Target view object on which event was fired.
     *             This will be a CardView.
     * @param hasFocus True if has focus.
     */
    private void onStreamFocusChanged(Broadcast item, PeekStreamHolder holder, int position, View view, boolean hasFocus) {
        if (hasFocus) {
            selectedItem = item;
            // A Z of 1 together with elevation 10 draws the focused card above its neighbours;
            // both go back to 0 on focus loss.
            ViewCompat.setZ(view, 1);
            holder.overlay.setBackgroundColor(selectionColor);
            holder.cardView.setCardElevation(10);
            holder.nowPlayingText.setTextColor(highlightColor);
            holder.descriptionText.setTextColor(highlightColor);
            // Both branches report the focus first and differ only in the scale effect.
            if (previewEnabled) {
                focusListener.onStreamFocus(item, holder, position);
                scaleInFocused(view, holder);
            } else {
                focusListener.onStreamFocus(item, holder, position);
                animateScaleIn(view);
            }
        } else {
            ViewCompat.setZ(view, 0);
            holder.overlay.setBackgroundColor(darkColor);
            holder.cardView.setCardElevation(0);
            holder.nowPlayingText.setTextColor(titleColor);
            holder.descriptionText.setTextColor(titleColor);
            if (previewEnabled) {
                // hide the player and show the image again
                holder.image.setVisibility(View.VISIBLE);
                holder.playerView.setVisibility(View.GONE);
                if (holder.playerView.getPlayer() != null) {
                    holder.playerView.getPlayer().stop();
                    holder.playerView.getPlayer().clearMediaItems();
                }
                holder.playerView.setPlayer(null);
                scaleOutFocused(view, holder);
            } else {
                animateScaleOut(view);
            }
        }
    }

    /**
     *
     * @param item The channel of the card.
     * @param holder The ui holder of view containing subviews.
     * @param position Position of item in row.
     * @param view Target view object on which event was fired.
     *             This will be a CardView.
     * @param hasFocus True if has focus.
     */
    private void onChannelFocusChanged(Broadcast item, PeekChannelHolder holder, int position, View view, boolean hasFocus) {
        if (hasFocus) {
            selectedItem = item;
            holder.nameText.setSelected(true);
            ViewCompat.setZ(view, 1);
            holder.cardView.setCardElevation(10);
            holder.nameText.setTextColor(highlightColor);
            holder.followersText.setTextColor(highlightColor);
            holder.nameText.setBackgroundColor(selectionColor);
            holder.followersText.setBackgroundColor(selectionColor);

            // Channel cards have no stream holder, so the listener receives null.
            focusListener.onStreamFocus(item, null, position);

            Animation scaleOut;
            // Only previewEnabled chooses the animation here; scaleOnFocus is not consulted for
            // channel cards.
            if (previewEnabled) {
                scaleOut =
                        AnimationUtils.loadAnimation(
                                contextRef.get(),
                                R.anim.preview_scale_in_card_view);
            } else {
                scaleOut =
                        AnimationUtils.loadAnimation(
                                contextRef.get(),
                                R.anim.scale_in_card_view);
            }
            scaleOut.setFillAfter(true);
            view.startAnimation(scaleOut);
        } else {
            ViewCompat.setZ(view, 0);
            holder.nameText.setSelected(false);
            holder.nameText.setBackgroundColor(darkColor);
            holder.followersText.setBackgroundColor(darkColor);
            holder.cardView.setCardElevation(0);
            holder.nameText.setTextColor(titleColor);
            holder.followersText.setTextColor(titleColor);

            Animation scaleIn;
            if (previewEnabled) {
                scaleIn =
                        AnimationUtils.loadAnimation(
                                contextRef.get(),
                                R.anim.preview_scale_out_card_view);
            } else {
                scaleIn =
                        AnimationUtils.loadAnimation(
                                contextRef.get(),
                                R.anim.scale_out_card_view);
            }
            scaleIn.setFillAfter(true);
            view.startAnimation(scaleIn);
        }
    }

    /**
     *
     * @param item The game of the card.
     * @param holder The ui holder of view containing subviews.
     * @param position Position of item in row.
     * @param view Target view object on which event was fired.
     *             This will be a CardView.
     * @param hasFocus True if has focus.
     */
    private void onGameFocusChanged(Broadcast item, PeekGameHolder holder, int position, View view, boolean hasFocus) {
        if (hasFocus) {
            selectedItem = item;
            holder.nameText.setSelected(true);
            ViewCompat.setZ(view, 1);
            holder.cardView.setCardElevation(10);
            holder.nameText.setTextColor(highlightColor);
            // Unlike a channel card, only the name label gets the selection background.
            holder.nameText.setBackgroundColor(selectionColor);

            // Game cards report focus with a null holder, the same way channel cards do.
            focusListener.onStreamFocus(item, null, position);

            Animation scaleOut;
            if (previewEnabled) {
                scaleOut =
                        AnimationUtils.loadAnimation(
                                contextRef.get(),
                                R.anim.preview_scale_in_card_view);
            } else {
                scaleOut =
                        AnimationUtils.loadAnimation(
                                contextRef.get(),
                                R.anim.scale_in_card_view);
            }
            scaleOut.setFillAfter(true);
            view.startAnimation(scaleOut);
        } else {
            ViewCompat.setZ(view, 0);
            holder.nameText.setSelected(false);
            holder.nameText.setBackgroundColor(darkColor);
            holder.cardView.setCardElevation(0);
            holder.nameText.setTextColor(titleColor);

            Animation scaleIn;
            if (previewEnabled) {
                scaleIn =
                        AnimationUtils.loadAnimation(
                                contextRef.get(),
                                R.anim.preview_scale_out_card_view);
            } else {
                scaleIn =
                        AnimationUtils.loadAnimation(
                                contextRef.get(),
                                R.anim.scale_out_card_view);
            }
            scaleIn.setFillAfter(true);
            view.startAnimation(scaleIn);
        }
    }

    /**
     *
     * @param item The game of the card.
     * @param holder The ui holder of view containing subviews.
     * @param position Position of item in row.
     * @param v Target view object on which event was fired.
     *             This will be a CardView.
     * @param keyCode Key value int as defined by Android
     * @param event Event of action key including UP/DOWN etc.
     * @return True if key event was handled otherwise false. Stops propagation.
     */
    private boolean onGameKeyEvent(PeekGameHolder holder, Broadcast item, int position, View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP &&
                event.getAction() == KeyEvent.ACTION_DOWN) {
            moveListener.onMove(-1);
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN &&
                event.getAction() == KeyEvent.ACTION_DOWN) {
            moveListener.onMove(1);
        }
        // Only right at the last position is consumed. Left blocking and long-press are handled
        // only on stream cards.
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT &&
                event.getAction() == KeyEvent.ACTION_DOWN) {
            if (items.size() == position + 1) {
                return true;
            }
        }
        return false;
    }

    /**
     *
     * @param item The channel of the card.
     * @param holder The ui holder of view containing subviews.
     * @param position Position of item in row.
     * @param v Target view object on which event was fired.
     *          This will be a CardView.
     * @param keyCode Key value int as defined by Android
     * @param event Event of action key including UP/DOWN etc.
     * @return True if key event was handled otherwise false. Stops propagation.
     */
    private boolean onChannelKeyEvent(PeekChannelHolder holder, Broadcast item, int position, View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP &&
                event.getAction() == KeyEvent.ACTION_DOWN) {
            moveListener.onMove(-1);
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN &&
                event.getAction() == KeyEvent.ACTION_DOWN) {
            moveListener.onMove(1);
        }
        // Same rule as for game cards: right at the last position is consumed so focus stays in
        // the row.
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT &&
                event.getAction() == KeyEvent.ACTION_DOWN) {
            if (items.size() == position + 1) {
                return true;
            }
        }
        return false;
    }

    /**
     *
     * @param item The stream of the card.
     * @param position Position of item in row.
     * @param view Target view object on which event was fired.
     *             This will be a CardView.
     */
    private void onItemClicked(Broadcast item, int position, View view) {
        // The first click on an unfocused card only focuses it. A click on a focused card stores
        // its position through setRowPosition, then selects it.
        if (view.hasFocus()) {
            item.setRowPosition(position);
            clickListener.onSelect(item);
        } else {
            view.requestFocus();
        }
    }

    /**
     * Binds the card data to view with type specific actions.
     * @param holder ViewHolder type.
     * @param position Card position.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Broadcast item = items.get(position);
        // The view type is the ordinal returned by getItemViewType; any other type binds nothing.
        switch (holder.getItemViewType()) {
            case 0:
                bindStream((PeekStreamHolder) holder, item, position);
                break;
            case 1:
                bindGame((PeekGameHolder) holder, item, position);
                break;
            case 2:
                bindChannel((PeekChannelHolder)holder, item, position);
                break;
            default:
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder (ViewGroup parent,
                                                       int viewType) {
        View v;
        switch (viewType) {
            case 0: // STREAM
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.peek_card_stream, parent, false);
                // The stream holder also receives playerEnabled from the settings.
                return new PeekStreamHolder(v, playerEnabled);
            case 1: // GAME
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.peek_card_game, parent, false);
                return new PeekGameHolder(v);
            case 2: // CHANNEL
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.peek_card_channel, parent, false);
                return new PeekChannelHolder(v);
            default:
                return null;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Removes only the first item whose getChannelId equals the argument. With no match, nothing
     * changes and no notification is sent.
     */
    public void removeItemById(int channelId) {
        if (items.size() == 0) return;
        Broadcast streamToRemove = null;
        for (Broadcast item : items) {
            // The loop stops at the first match, so later items with the same id stay in the row.
            if (item.getChannelId() == channelId) {
                streamToRemove = item;
                break;
            }
        }
        if (streamToRemove != null) {
            items.remove(streamToRemove);
            notifyDataSetChanged();
        }
    }

    /**
     * Adopts the given list itself and redraws the whole row; loadThreshold, cursor and isLoading
     * keep their current values.
     */
    public void setItems(ArrayList<Broadcast> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public void onViewRecycled (@NonNull RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        // Clears pending Glide loads on the recycled holder's images, so a late image for the old
        // item cannot land on the new one. Stream cards also clear the logo.
        switch (holder.getItemViewType()) {
            case 0:
                Glide.with(holder.itemView.getContext())
                        .clear(((PeekViewHolder) holder).image);
                Glide.with(holder.itemView.getContext())
                        .clear(((PeekViewHolder) holder).logoImage);
                break;
            case 1:
            case 2:
                Glide.with(holder.itemView.getContext())
                        .clear(((PeekViewHolder) holder).image);
                break;
            default:
                break;
        }
    }

    @NonNull
    @Override
    public List<Broadcast> getPreloadItems(int position) {
        // One model per position. A position past the end yields an empty list, for example
        // position 10 with 10 items.
        if (items.size() - 1 >= position) {
            return Collections.singletonList (items.get(position));
        }
        return Collections.emptyList();
    }

    @Nullable
    @Override
    public RequestBuilder<?> getPreloadRequestBuilder(Broadcast item) {
        // Streams and games use the same signature and override size as their bind methods. Any
        // other type returns null, so it is not preloaded.
        switch (item.getType()) {
            case STREAM:
                return baseRequest.clone().signature(this.streamSignature)
                        .error(R.drawable.notfound_2)
                        .override(384, 259)
                        .load(item.getThumbnailUrlOrLarge());
            case GAME:
                return baseRequest.clone().signature(this.gameSignature)
                        .error(R.drawable.notfound_2)
                        .override(cardWidth, cardHeight)
                        .load(item.getThumbnailUrlOrLarge());
            default:
                return null;
        }

    }

    @Nullable
    @Override
    public int[] getPreloadSize(Broadcast item, int adapterPosition, int perItemPosition) {
        // Sizes match the override sizes used by getPreloadRequestBuilder; other types get an
        // empty array.
        switch (item.getType()) {
            case STREAM:
                return new int[] { 384, 259 };
            case GAME:
                return new int[] { cardWidth, cardHeight };
            default:
                return new int[] { };
        }
    }

    @Override
    public int getItemViewType(int position) {
        // RecyclerView calls this for each position it lays out, so the side work below is guarded
        // against repeating.
        Broadcast item = items.get(position);
        // Items of these four sections that have no cached preview get one detail fetch;
        // fetchDetails marks them expired, so later calls skip them.
        if (item.getCachedPreview() == null &&
                item.getSearchMode() == PlayerUtils.BrowseSection.FOLLOWED &&
                !item.isExpired()) {
            fetchDetails(item);
        }
        if (item.getCachedPreview() == null &&
                item.getSearchMode() == PlayerUtils.BrowseSection.FEATURED &&
                !item.isExpired()) {
            fetchDetails(item);
        }
        if (item.getCachedPreview() == null &&
                item.getSearchMode() == PlayerUtils.BrowseSection.TOP_STREAMS &&
                !item.isExpired()) {
            fetchDetails(item);
        }
        if (item.getCachedPreview() == null &&
                item.getSearchMode() == PlayerUtils.BrowseSection.LANGUAGE &&
                !item.isExpired()) {
            fetchDetails(item);
        }
        // A page load starts only when the position is exactly loadThreshold from the end, the
        // item's section matches and no load is running. Example: with 30 items and a threshold of
        // 15, position 15 triggers it.
        if (items.size() - position == loadThreshold &&
                item.getSearchMode() == PlayerUtils.BrowseSection.TOP_GAMES &&
                !isLoading) {
            loadTopGames();
        }
        if (items.size() - position == loadThreshold &&
                item.getSearchMode() == PlayerUtils.BrowseSection.TOP_STREAMS &&
                !isLoading) {
            loadTopStreams();
        }
        if (items.size() - position == loadThreshold &&
                item.getSearchMode() == PlayerUtils.BrowseSection.LANGUAGE &&
                !isLoading) {
            loadLanguageFeed();
        }
        if (items.size() - position == loadThreshold &&
                item.getSearchMode() == PlayerUtils.BrowseSection.GAME_LANGUAGE &&
                !isLoading) {
            // Game-based sections pass the item, so the request uses its game id.
            loadGameLanguageFeed(item);
        }
        if (items.size() - position == loadThreshold &&
                item.getSearchMode() == PlayerUtils.BrowseSection.GAME &&
                !isLoading) {
            loadGameStreams(item);
        }
        return item.getType().ordinal();
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }

    /**
     * Empties the shared list in place, so any caller holding it from getItems or setItems also
     * sees it empty.
     */
    public void clearItems() {
        items.clear();
    }

    /**
     * Returns the last focused item, or null before any card has gained focus.
     */
    public Broadcast getSelectedItem() {
        return selectedItem;
    }

    /**
     * Returns the adapter's own list, not a copy.
     */
    public ArrayList<Broadcast> getItems() {
        return items;
    }
}
