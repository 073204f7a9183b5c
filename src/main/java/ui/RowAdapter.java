/*
 * Backs a Leanback row of Broadcast items, loading more pages as the user scrolls and preloading
 * thumbnails of neighbouring cards. Each get(index) records the item's row position and starts a
 * one-time detail fetch for some sections. When the item is bufferThreshold places from the end
 * and no load is running, get(index) also requests the next page for that item's section.
 * Responses are parsed, deduplicated against items, appended through addItem and announced with
 * notifyItemsInserted. After that, loading is cleared and bufferThreshold is set from the number
 * of new items.
 */
package ui;

import android.content.Context;
import android.util.Log;

import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;

import app.lorrerix.StreamRepository;

import app.core.AppState;
import app.core.ErrorReporter;
import app.core.PlayerUtils;
import app.core.TwitchVideoApi;
import app.core.VideoUtils;

import app.feed.ItemParser;
import app.feed.TwitchApi;

import app.stream.Broadcast;
import app.stream.Emote;

import tasks.ItemLoadTask;

import app.update.VodParser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

import org.joda.time.DateTime;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class RowAdapter extends ObjectAdapter
{
    /**
     * Distance from the end of items at which get() starts the next page: 20 new items give 10, so
     * with 40 items the load starts at index 30. It becomes 10 after a page that added nothing,
     * and stays 0 until addAllItems or a page sets it.
     */
    private int bufferThreshold;
    /**
     * Index of the previous get() call; prefetchAdjacent compares against it to tell the scroll
     * direction.
     */
    private int lastPosition;
    private ArrayList<Object> items = new ArrayList<>();
    /**
     * Set by each load method and cleared when its response is handled; while it is true, get()
     * starts no further page requests.
     */
    private boolean loading = false;
    /**
     * Paging token sent with the next cursor-based request and updated from each response.
     */
    public String cursor = "";

    /**
     * Held weakly so the adapter does not keep the context alive; every request and Glide call
     * reads it through get().
     */
    private WeakReference<Context> contextRef;

    public RowAdapter(Presenter presenter, Context context)
    {
        super(presenter);
        this.contextRef = new WeakReference<>(context);
    }

    public RowAdapter()
    {
    }

    /**
     * Warms Glide's disk cache for one card. The image is fetched at width by height with
     * fitCenter, stored as a transformed resource and kept out of the memory cache. The day of
     * year is its key, so the cached copy is reused within a day and fetched again the next day.
     */
    private void loadThumbnail(String url, int width, int height)
    {
        try
        {
            Glide.with(this.contextRef.get())
                    .load(url)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .skipMemoryCache(true)
                    .apply(new RequestOptions().fitCenter())
                    .apply(new RequestOptions().signature(new ObjectKey(DateTime.now().getDayOfYear())))
                    .preload(width, height);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same as loadThumbnail, but the cache key is AppState.lastSyncTime, so cached stream and
     * video previews are fetched again only when that value changes.
     */
    private void loadThumbnailCached(String url, int width, int height)
    {
        try
        {
            Glide.with(this.contextRef.get())
                    .load(url)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .skipMemoryCache(true)
                    .apply(new RequestOptions().fitCenter())
                    .apply(new RequestOptions().signature(new ObjectKey(AppState.lastSyncTime)))
                    .preload(width, height);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Chooses the preload size by item type; a type not listed here preloads nothing.
     */
    private void loadThumbnailByType(Broadcast broadcast)
    {
        switch (broadcast.getType())
        {
            case STREAM:
            case VOD:
            {
                loadThumbnailCached(broadcast.getThumbnailUrlOrLarge(), AppState.defaultWidth, AppState.defaultHeight);
                break;
            }

            case CHANNEL:
            {
                // Channel images are preloaded at a fixed 300 by 300.
                loadThumbnail(broadcast.getThumbnailUrlOrLarge(), 300, 300);
                break;
            }

            case GAME:
            {
                loadThumbnail(broadcast.getThumbnailUrlOrLarge(), AppState.chatWidth, AppState.chatHeight);
                break;
            }
        }
    }

    private void onLanguageResponse(Exception e, JsonObject result)
    {
        dispatchLoadResult(result, e, PlayerUtils.BrowseSection.LANGUAGE);
    }

    private void onGameResponse(Exception e, JsonObject result)
    {
        dispatchLoadResult(result, e, PlayerUtils.BrowseSection.GAME);
    }

    private void onGameLanguageResponse(Exception e, JsonObject result)
    {
        dispatchLoadResult(result, e, PlayerUtils.BrowseSection.GAME_LANGUAGE);
    }

    private void onTopStreamsResponse(Exception e, JsonObject result)
    {
        dispatchLoadResult(result, e, PlayerUtils.BrowseSection.TOP_STREAMS);
    }

    /**
     * Takes items.size() now, before parsing, so the later notification range starts at the
     * position where this page is appended. Parsing then runs on a background thread in
     * handleResponse.
     */
    private void dispatchLoadResult(JsonObject result, Exception e, PlayerUtils.BrowseSection section)
    {
        int currentCount = items.size();
        ArrayList<Broadcast> newItems = new ArrayList<>();
        ArrayList<Broadcast> displayItems = new ArrayList<>();
        tasks.BackgroundTasks.runInBackground(() -> handleResponse(e, result, newItems, section, displayItems, currentCount));
    }

    private void fetchDetails(Broadcast broadcast)
    {
        try
        {
            // Marked before the task starts, so the checks in get() that skip expired items do not
            // launch a second fetch for the same broadcast.
            broadcast.setExpired(true);

            ItemLoadTask task = new ItemLoadTask(contextRef.get(), broadcast.getIdentifier(), broadcast.getKind(),
                    (emotes, viewers) -> applyDetails(broadcast, emotes, viewers));
            task.setShowMessages(false);
            task.start();
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
            ErrorReporter.reportException(e1);
        }
    }

    private void loadLanguageStreams()
    {
        loading = true;
        // Requests by cursor, and the response goes through dispatchLoadResult with the LANGUAGE
        // section.
        TwitchApi.getStreamsByLanguageAsync(contextRef.get(), cursor,
                (error, response) -> this.onLanguageResponse(error, response));
    }

    private void loadPastBroadcasts()
    {
        loading = true;
        int currentCount = items.size();
        ArrayList<Broadcast> newVideos = new ArrayList<>();
        ArrayList<Broadcast> displayVideos = new ArrayList<>();
        // Pages by offset: the current item count is passed as the paging argument instead of
        // cursor.
        TwitchVideoApi.fetchFollowedVideos(contextRef.get(), items.size(),
                (error, response) -> this.onVideosResponse(newVideos, displayVideos, currentCount, error, response));
    }

    private void loadGameStreams(Broadcast broadcast)
    {
        loading = true;
        TwitchApi.getStreamsByGameNoLanguageAsync(contextRef.get(), broadcast.getGameId(), cursor,
                (error, response) -> this.onGameResponse(error, response));
    }

    private void loadGameLanguageStreams(Broadcast broadcast)
    {
        loading = true;
        TwitchApi.getStreamsByGameAsync(contextRef.get(), broadcast.getGameId(), cursor,
                (error, response) -> this.onGameLanguageResponse(error, response));
    }

    private void loadTopGames()
    {
        loading = true;
        int currentCount = items.size();
        ArrayList<Broadcast> newItems = new ArrayList<>();
        // Top games arrive already parsed together with their next cursor, so
        // appendLanguageResults handles them without handleResponse.
        StreamRepository.Companion.load(contextRef.get(), cursor,
                (fetchedItems, fetchedCursor) ->
                        appendLanguageResults(newItems, currentCount, fetchedItems, fetchedCursor));
    }

    private void loadTopStreams()
    {
        loading = true;
        TwitchApi.getStreamsAsync(contextRef.get(), cursor,
                (error, response) -> this.onTopStreamsResponse(error, response));
    }

    private void loadVodsForChannel(Broadcast broadcast, PlayerUtils.BrowseSection searchMode)
    {
        loading = true;
        int currentCount = items.size();
        ArrayList<Broadcast> newVideos = new ArrayList<>();
        ArrayList<Broadcast> displayVideos = new ArrayList<>();

        // This goes through get(), so it also sets item 0's row position and resets lastPosition to
        // 0. It needs at least one item.
        Broadcast firstVideoOfChannel = (Broadcast) this.get(0);
        String userId = firstVideoOfChannel.getProfileImageUrl();

        // Maps the section to the video type filter sent with the request; any other section sends
        // an empty filter.
        String filter;
        switch (searchMode)
        {
            case VOD_CHANNEL_ARCHIVED:
                filter = "archive";
                break;
            case VOD_CHANNEL_HIGHLIGHTS:
                filter = "highlight";
                break;
            case VOD_CHANNEL_UPLOADED:
                filter = "upload";
                break;
            default:
                filter = "";
        }

        // The channel id is turned into a String by concatenating it with an empty string.
        TwitchApi.getVideosAsync(contextRef.get(), broadcast.getChannelId() + "", cursor, filter,
                (error, response) ->
                        this.onChannelVodsResponse(newVideos, searchMode, userId, displayVideos, currentCount, error,
                                response));
    }

    private void appendNewItems(ArrayList<Broadcast> newItems, ArrayList<Broadcast> displayItems, int currentCount)
    {
        // Items that match an existing entry's getChannelId() value are skipped. Only new ones are
        // added and counted for the notification.
        for (Broadcast item : newItems)
        {
            boolean exists = false;
            // Because addItem appends to items, a duplicate inside the same page is also skipped
            // against its earlier copy.
            for (Object existingItem : items)
            {
                if (((Broadcast) existingItem).getChannelId() == item.getChannelId())
                {
                    exists = true;
                    break;
                }
            }
            if (!exists)
            {
                this.addItem(item);
                displayItems.add(item);
            }
        }

        // Half the number of items actually added, by integer division: 9 added gives 4. A page
        // that added nothing sets 10.
        if (displayItems.size() > 0)
        {
            bufferThreshold = displayItems.size() / 2;
        }
        else
        {
            bufferThreshold = 10;
        }

        // currentCount was taken before the request, so the range starts at the first appended
        // position.
        notifyItemsInserted(currentCount, displayItems.size());
        loading = false;
    }

    private void handleResponse(Exception error, JsonObject response, ArrayList<Broadcast> newItems,
                                PlayerUtils.BrowseSection searchMode, ArrayList<Broadcast> displayItems,
                                int currentCount)
    {
        try
        {
            // An error is only logged; processing goes on if a response object was still
            // delivered.
            if (error != null)
            {
                error.printStackTrace();
            }

            // Every early return clears loading, so the next get() at the threshold can request
            // again.
            if (response == null)
            {
                loading = false;
                return;
            }

            JsonArray data = response.getAsJsonArray("data");
            if (data == null || data.size() == 0)
            {
                loading = false;
                return;
            }

            String fetchedCursor = ItemParser.getNextCursor(response);
            // An empty next cursor keeps the previous one, so the next load sends the same cursor
            // again.
            if (!fetchedCursor.isEmpty())
            {
                this.cursor = fetchedCursor;
            }

            // Parsing runs on this background thread; the list change and its notifications are
            // posted to the main thread.
            newItems.addAll(0, ItemParser.parseStreams(contextRef.get(), searchMode, data));
            tasks.BackgroundTasks.runOnMainThread(() -> this.appendNewItems(newItems, displayItems, currentCount));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Callback of the detail task. With an empty emotes list the broadcast is left unchanged but
     * stays expired, so get() does not fetch it again. Otherwise the first emote's URL becomes the
     * cached preview, which also stops the fetch checks in get() for this item.
     */
    private static void applyDetails(Broadcast broadcast, ArrayList<Emote> emotes, String viewersText)
    {
        if (emotes.size() == 0) return;

        broadcast.setGame(viewersText);
        broadcast.setItems(emotes);
        broadcast.setCachedPreviewNow(emotes.get(0).getUrl());
    }

    private void appendVideos(JsonArray data, ArrayList<Broadcast> newVideos, ArrayList<Broadcast> displayVideos,
                              int currentCount)
    {
        // Parsing and applyDownloadInfo run on the background thread started by onVideosResponse;
        // only the list update is posted to the main thread.
        ArrayList<Broadcast> videos = VodParser.parseRecordings(data);
        VideoUtils.applyDownloadInfo(contextRef.get(), videos);

        tasks.BackgroundTasks.runOnMainThread(() -> this.appendVideoItems(newVideos, videos, displayVideos, currentCount));
    }

    private void onVideosResponse(ArrayList<Broadcast> newVideos, ArrayList<Broadcast> displayVideos, int currentCount,
                                  Exception e, JsonObject feed)
    {
        try
        {
            if (e != null)
            {
                e.printStackTrace();
            }

            if (feed == null)
            {
                loading = false;
                return;
            }

            // Reads the "videos" array; an empty array is not rejected here and ends as a page
            // with no new items, which sets bufferThreshold to 10.
            JsonArray data = feed.getAsJsonArray("videos");
            if (data == null)
            {
                loading = false;
                return;
            }

            tasks.BackgroundTasks.runInBackground(
                    () -> this.appendVideos(data, newVideos, displayVideos, currentCount));
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
        }
    }

    private void appendVideoItems(ArrayList<Broadcast> newVideos, ArrayList<Broadcast> videos,
                                  ArrayList<Broadcast> displayVideos, int currentCount)
    {
        // The target list starts empty, so newVideos ends up holding just the parsed videos;
        // duplicates are found by getVideoId.
        newVideos.addAll(0, videos);

        for (Broadcast video : newVideos)
        {
            boolean exists = false;
            for (Object item : items)
            {
                if (((Broadcast) item).getVideoId() == video.getVideoId())
                {
                    exists = true;
                    break;
                }
            }
            if (!exists)
            {
                this.addItem(video);
                displayVideos.add(video);
            }
        }

        if (displayVideos.size() > 0)
        {
            bufferThreshold = displayVideos.size() / 2;
        }
        else
        {
            bufferThreshold = 10;
        }

        notifyItemsInserted(currentCount, displayVideos.size());
        loading = false;
    }

    private void appendLanguageResults(ArrayList<Broadcast> displayItems, int currentCount,
                                       ArrayList<Broadcast> fetchedItems, String fetchedCursor)
    {
        // An empty page changes neither the cursor nor the threshold; it only clears the loading
        // flag. Here the cursor is replaced even when it is empty.
        if (fetchedItems.size() > 0)
        {
            this.cursor = fetchedCursor;
            for (Broadcast item : fetchedItems)
            {
                boolean exists = false;
                for (Object existingItem : items)
                {
                    // Top games are deduplicated by getGameId(), not by getChannelId().
                    if (((Broadcast) existingItem).getGameId() == item.getGameId())
                    {
                        exists = true;
                        break;
                    }
                }
                if (!exists)
                {
                    this.addItem(item);
                    displayItems.add(item);
                }
            }

            if (displayItems.size() > 0)
            {
                bufferThreshold = displayItems.size() / 2;
            }
            else
            {
                bufferThreshold = 10;
            }

            notifyItemsInserted(currentCount, displayItems.size());
        }
        loading = false;
    }

    /**
     * Parses channel videos with the section and the userId taken from item 0, then deduplicates
     * by getVideoId and appends in this callback, without the background and main-thread steps
     * used by handleResponse.
     */
    private void onChannelVodsResponse(ArrayList<Broadcast> newVideos, PlayerUtils.BrowseSection searchMode,
                                       String userId, ArrayList<Broadcast> displayVideos, int currentCount,
                                       Exception e, JsonObject feed)
    {
        try
        {
            if (e != null)
            {
                e.printStackTrace();
            }

            if (feed == null)
            {
                loading = false;
                return;
            }

            JsonArray data = feed.getAsJsonArray("data");
            if (data == null || data.size() == 0)
            {
                loading = false;
                return;
            }

            // Same cursor rule as handleResponse: an empty next cursor keeps the old one.
            String fetchedCursor = ItemParser.getNextCursor(feed);

            if (!fetchedCursor.isEmpty())
            {
                this.cursor = fetchedCursor;
            }

            newVideos.addAll(0, ItemParser.parseVideos(data, searchMode, userId));

            for (Broadcast video : newVideos)
            {
                boolean exists = false;
                for (Object item : items)
                {
                    if (((Broadcast) item).getVideoId() == video.getVideoId())
                    {
                        exists = true;
                        break;
                    }
                }
                if (!exists)
                {
                    this.addItem(video);
                    displayVideos.add(video);
                }
            }

            if (displayVideos.size() > 0)
            {
                bufferThreshold = displayVideos.size() / 2;
            }
            else
            {
                bufferThreshold = 10;
            }

            notifyItemsInserted(currentCount, displayVideos.size());
            loading = false;
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
        }
    }

    @Override
    public Object get(int index)
    {
        Broadcast item = (Broadcast) items.get(index);

        if (item != null)
        {
            // The item's position is stored in it through setRowPosition on every read.
            item.setRowPosition(index);
        }

        // Six separate checks start a detail fetch for an item with no cached preview in sections
        // LIVE_CHANNEL_HISTORY, FOLLOWED, FEATURED, TOP_STREAMS, LANGUAGE or GAME_LANGUAGE.
        // fetchDetails marks the item expired, so these checks fetch each item at most once.
        if (item.getCachedPreview() == null
                && item.getSearchMode() == PlayerUtils.BrowseSection.LIVE_CHANNEL_HISTORY
                && !item.isExpired())
        {
            fetchDetails(item);
        }

        if (item.getCachedPreview() == null
                && item.getSearchMode() == PlayerUtils.BrowseSection.FOLLOWED
                && !item.isExpired())
        {
            fetchDetails(item);
        }

        if (item.getCachedPreview() == null
                && item.getSearchMode() == PlayerUtils.BrowseSection.FEATURED
                && !item.isExpired())
        {
            fetchDetails(item);
        }

        if (item.getCachedPreview() == null
                && item.getSearchMode() == PlayerUtils.BrowseSection.TOP_STREAMS
                && !item.isExpired())
        {
            fetchDetails(item);
        }

        if (item.getCachedPreview() == null
                && item.getSearchMode() == PlayerUtils.BrowseSection.LANGUAGE
                && !item.isExpired())
        {
            fetchDetails(item);
        }

        if (item.getCachedPreview() == null
                && item.getSearchMode() == PlayerUtils.BrowseSection.GAME_LANGUAGE
                && !item.isExpired())
        {
            fetchDetails(item);
        }

        // The page trigger needs the exact distance: with 30 items and a threshold of 15 it fires
        // only at index 15, and not again until the count changes. Each section calls its own
        // loader, and loading blocks a second request while one is pending.
        if (items.size() - index == bufferThreshold
                && item.getSearchMode() == PlayerUtils.BrowseSection.TOP_GAMES
                && !loading)
        {
            loadTopGames();
        }

        if (items.size() - index == bufferThreshold
                && item.getSearchMode() == PlayerUtils.BrowseSection.TOP_STREAMS
                && !loading)
        {
            loadTopStreams();
            // The TOP_STREAMS, LANGUAGE and GAME_LANGUAGE triggers also start a detail fetch for
            // the item at the trigger position.
            fetchDetails(item);
        }

        if (items.size() - index == bufferThreshold
                && item.getSearchMode() == PlayerUtils.BrowseSection.LANGUAGE
                && !loading)
        {
            loadLanguageStreams();
            fetchDetails(item);
        }

        if (items.size() - index == bufferThreshold
                && item.getSearchMode() == PlayerUtils.BrowseSection.GAME_LANGUAGE
                && !loading)
        {
            // Game sections take getGameId from the item at the trigger position.
            loadGameLanguageStreams(item);
            fetchDetails(item);
        }

        if (items.size() - index == bufferThreshold
                && item.getSearchMode() == PlayerUtils.BrowseSection.GAME
                && !loading)
        {
            loadGameStreams(item);
        }

        if (items.size() - index == bufferThreshold
                && item.getSearchMode() == PlayerUtils.BrowseSection.VOD_CHANNEL_ARCHIVED
                && !loading)
        {
            // The nested get(0) in loadVodsForChannel sets lastPosition to 0 before
            // prefetchAdjacent below runs, so for an index above 0 that prefetch looks forward.
            loadVodsForChannel(item, item.getSearchMode());
        }

        if (items.size() - index == bufferThreshold
                && item.getSearchMode() == PlayerUtils.BrowseSection.VOD_CHANNEL_HIGHLIGHTS
                && !loading)
        {
            loadVodsForChannel(item, item.getSearchMode());
        }

        if (items.size() - index == bufferThreshold
                && item.getSearchMode() == PlayerUtils.BrowseSection.VOD_CHANNEL_UPLOADED
                && !loading)
        {
            loadVodsForChannel(item, item.getSearchMode());
        }

        if (items.size() - index == bufferThreshold
                && item.getSearchMode() == PlayerUtils.BrowseSection.PAST_BROADCAST
                && !loading)
        {
            loadPastBroadcasts();
        }

        // Prefetch runs before lastPosition is updated, so it compares this index with the
        // previous read.
        prefetchAdjacent(index);
        lastPosition = index;
        return item;
    }

    // Preloads the thumbnail of the neighbour in the scroll direction
    private void prefetchAdjacent(int index)
    {
        if (index == lastPosition)
        {
            return;
        }

        if (items.size() == 0)
        {
            return;
        }

        // Reading index 5 after 4 preloads item 6, and reading 3 after 4 preloads item 2. A jump
        // of any size counts, so reading 10 after 4 preloads 11. Items with an empty thumbnail URL
        // are skipped.
        if (((index - lastPosition) > 0))
        {
            if (index + 1 < items.size())
            {
                Broadcast item = (Broadcast) items.get(index + 1);
                if (!item.getThumbnailUrlOrLarge().isEmpty())
                {
                    loadThumbnailByType(item);
                }
            }
        }
        else
        {
            if (index - 1 >= 0)
            {
                Broadcast item = (Broadcast) items.get(index - 1);
                if (!item.getThumbnailUrlOrLarge().isEmpty())
                {
                    loadThumbnailByType(item);
                }
            }
        }
    }

    @Override
    public boolean isImmediateNotifySupported()
    {
        // Declares that each data change here is paired with a notify call, so Leanback may act on
        // notifications immediately.
        return true;
    }

    @Override
    public int size()
    {
        return items.size();
    }

    /**
     * Unlike the page loaders, this leaves bufferThreshold unchanged.
     */
    public void insertItem(int index, Object item)
    {
        items.add(index, item);
        notifyItemRangeInserted(index, 1);
    }

    /**
     * Only an insertion at index 0 sets bufferThreshold, e.g. 24 items give 12. An empty
     * collection changes nothing and sends no notification. The parameter items hides the field,
     * so size is the argument's count.
     */
    public void addAllItems(int index, Collection items)
    {
        int size = items.size();
        if (size == 0)
        {
            return;
        }

        if (index == 0)
        {
            bufferThreshold = size / 2;
            Log.d("RowAdapter", "addAll: bufferthreshold init: " + bufferThreshold);
        }

        this.items.addAll(index, items);
        notifyItemRangeInserted(index, size);
    }

    /**
     * Appends at the end and reports a one-item insertion; the page loaders call this for each new
     * item.
     */
    public void addItem(Object item)
    {
        insertItem(items.size(), item);
    }

    /**
     * insertItem has already reported each appended item as inserted. This only adds a
     * range-changed notice from index over count items, and a count of 0 gives an empty range.
     */
    public void notifyItemsInserted(int index, int count)
    {
        this.notifyItemRangeChanged(index, count);
    }

    /**
     * Removes the first element equal to object; returns false and sends no notification when it
     * is absent.
     */
    public boolean removeItem(Object object)
    {
        int index = items.indexOf(object);
        if (index >= 0)
        {
            items.remove(index);
            notifyItemRangeRemoved(index, 1);
        }
        return index >= 0;
    }
}
