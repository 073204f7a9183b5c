/*
 * Keeps the app's Android TV home-screen preview channels in step as a WorkManager job. Each run
 * looks up the "Followed" and "Top Streams" channels in the TV provider and fetches the user
 * through AccountHelper. If the user has logged out, it deletes both channels. Otherwise it
 * creates any missing channel and refreshes the ones that are browsable. A refresh asks TwitchApi
 * for streams, and the result callbacks replace that channel's preview programs. The channel
 * records live in fields shared by updateChannels and those callbacks, and constructing the worker
 * also removes any "Featured Streams" channel.
 */
package com.zalneno.s0undtv.channels;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.tvprovider.media.tv.Channel;
import androidx.tvprovider.media.tv.ChannelLogoUtils;
import androidx.tvprovider.media.tv.PreviewProgram;
import androidx.tvprovider.media.tv.TvContractCompat;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.zalneno.s0undtv.R;
import com.zalneno.s0undtv.activities.MainActivity;

import java.util.ArrayList;
import java.util.Collections;

import app.stream.Broadcast;
import app.feed.ItemParser;
import app.feed.TwitchApi;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import app.core.AccountHelper;
import app.core.AppState;
import app.core.PlayerUtils.BrowseSection;
import app.core.ErrorReporter;

public class RecommendationWorker extends Worker {
    /**
     * Insert target for every preview program. Each program names its channel through
     * setChannelId, so this one URI serves both channels.
     */
    private static final Uri previewProgramUri = Uri.parse("content://android.media.tv/preview_program");
    private Context context;
    /**
     * Each record is set by findChannel or created in updateChannels, and the load callbacks read
     * its id later. Null means no such channel was found in the provider.
     */
    private model.ChannelRecord followedChannel;
    private model.ChannelRecord topStreamsChannel;
    private model.ChannelRecord featuredChannel;
    /**
     * Stops doWork from starting a second update on the same worker. It is set back to false as
     * soon as fetchUser returns or throws, whether or not the login callback has run by then.
     */
    private boolean updating = false;
    /**
     * Columns read from the channels table: the id, display name and browsable flag that
     * findChannel gets through Channel.fromCursor.
     */
    @TargetApi(21)
    private static String[] channelProjection = {"_id", "display_name", "browsable"};

    public RecommendationWorker(Context context, WorkerParameters params) {
        super(context, params);
        this.context = context;
        // Runs each time a worker is constructed, so a "Featured Streams" channel is deleted even
        // before doWork is called.
        removeFeaturedChannel();
    }

    /**
     * Reports success even when the update is skipped, finds nothing or fails, because every
     * failure is caught and reported inside.
     */
    @Override
    public ListenableWorker.Result doWork() {
        Log.d("RecommendationWorker", "Starting Channels update job...");
        if (!this.updating)
            updateChannels();
        return ListenableWorker.Result.success();
    }

    /**
     * Inserts a preview channel that opens MainActivity and stores its logo. Returns the new row
     * id, or -1 when the insert gives back no URI or anything throws.
     */
    private long createChannel(String title) {
        long currentChannelId = -1;
        try {
            Channel.Builder builder = new Channel.Builder();
            builder.setType("TYPE_PREVIEW")
                    .setAppLinkColor(ContextCompat.getColor(context, R.color.theme_red))
                    .setAppLinkIntent(new Intent(context, MainActivity.class))
                    .setDisplayName(title);

            Uri channelUri = context.getContentResolver().insert(TvContractCompat.Channels.CONTENT_URI, builder.build().toContentValues());
            if (channelUri != null) {
                currentChannelId = ContentUris.parseId(channelUri);
                Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.channel_logo);
                ChannelLogoUtils.storeChannelLogo(context, currentChannelId, icon);
                Log.d("RecommendationWorker", "createChannel: title: " + title + " -> id: " + currentChannelId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ErrorReporter.reportException(ex);
        }
        return currentChannelId;
    }

    private void deleteChannel(Context context, long channelId) {
        try {
            // -1 is the failure value from createChannel, so no provider call is made for it.
            if (channelId == -1) {
                Log.d("RecommendationWorker", "Invalid channel id " + channelId);
                return;
            }
            int rowsDeleted = context.getContentResolver().delete(TvContractCompat.buildChannelUri(channelId), null, null);
            // A count below one is only logged. The method returns normally either way.
            if (rowsDeleted < 1) {
                Log.e("RecommendationWorker", "Delete channel failed");
            }
            Log.d("RecommendationWorker", "deleteChannel: " + rowsDeleted);
        } catch (Exception ex) {
            ex.printStackTrace();
            ErrorReporter.reportException(ex);
        }
    }

    private void updateChannels() {
        // Preview channels need API level 26 and a leanback device, so both are checked before any
        // provider access or network call.
        if (Build.VERSION.SDK_INT < 26 || !hasLeanbackFeature()) {
            return;
        }
        updating = true;
        try {
            followedChannel = findChannel(context, "Followed");
            topStreamsChannel = findChannel(context, "Top Streams");

            AccountHelper.fetchUser(context, new AccountHelper.LoginCallback() {
                @Override
                public void onSuccess() {
                    // When AppState.userLoggedOut is set, both channels are removed and nothing is
                    // created.
                    if (AppState.userLoggedOut) {
                        // User logged out, clean up channels
                        Log.d("RecommendationWorker", "user logged out, deleting channels");
                        if (followedChannel != null)
                            deleteChannel(context, followedChannel.getId());
                        if (topStreamsChannel != null)
                            deleteChannel(context, topStreamsChannel.getId());
                        return;
                    }

                    // A missing channel is created and the system is asked to make it browsable.
                    // An existing channel is refreshed only while isBrowsable is true; otherwise
                    // it is left unchanged.
                    if (followedChannel == null) {
                        followedChannel = new model.ChannelRecord(createChannel("Followed"), true);
                        TvContractCompat.requestChannelBrowsable(context, followedChannel.getId());
                        refreshFollowedChannel(RecommendationWorker.this);
                    } else if (followedChannel.isBrowsable()) {
                        refreshFollowedChannel(RecommendationWorker.this);
                    }

                    if (topStreamsChannel == null) {
                        topStreamsChannel = new model.ChannelRecord(createChannel("Top Streams"), false);
                        TvContractCompat.requestChannelBrowsable(context, topStreamsChannel.getId());
                        refreshTopStreamsChannel(RecommendationWorker.this);
                    } else if (topStreamsChannel.isBrowsable()) {
                        refreshTopStreamsChannel(RecommendationWorker.this);
                    }
                }

                @Override
                public void onUnauthorized() { }

                @Override
                public void onFailure() { }

                @Override
                public void onMessage(String text) { }
            });
            updating = false;
        } catch (Exception ex) {
            ex.printStackTrace();
            ErrorReporter.reportException(ex);
            updating = false;
        }
    }

    /**
     * Scans every channel row and keeps the first one whose display name equals title, deleting
     * later rows with the same title. For rows 5, 9 and 12, all named "Followed" in cursor order,
     * 5 is returned and 9 and 12 are deleted. Returns null if no row matches, the query yields no
     * cursor, or an Exception is thrown.
     */
    private model.ChannelRecord findChannel(Context context, String title) {
        Channel currentChannel;
        model.ChannelRecord currentChannelRecord = null;
        Cursor cursor = context.getContentResolver().query(
                TvContractCompat.Channels.CONTENT_URI,
                channelProjection,
                null,
                null,
                null
        );
        if (cursor != null) {
            try {
                try {
                    if (cursor.moveToFirst()) {
                        long lastFoundChannelId = -1;
                        do {
                            currentChannel = Channel.fromCursor(cursor);
                            if (title.equals(currentChannel.getDisplayName())) {
                                if (lastFoundChannelId == -1) {
                                    Log.d("RecommendationWorker", "Channel found: " + title);
                                    lastFoundChannelId = currentChannel.getId();
                                    currentChannelRecord = new model.ChannelRecord(currentChannel.getId(), currentChannel.isBrowsable());
                                } else {
                                    Log.d("RecommendationWorker", "Duplicate channel deleted: " + title);
                                    deleteChannel(context, currentChannel.getId());
                                }
                            }
                        } while (cursor.moveToNext());
                    }
                } catch (Throwable ex) {
                    // close the cursor before passing the failure on
                    cursor.close();
                    throw ex;
                }
                cursor.close();
            } catch (Exception ex) {
                ex.printStackTrace();
                ErrorReporter.reportException(ex);
            }
        }
        return currentChannelRecord;
    }

    /**
     * For highlighted streams, the prefix is the character at code point AppState.highlightCodePoint
     * followed by " | ". Otherwise it is empty.
     */
    private String buildLiveBadge(Broadcast stream) {
        if (stream.isHighlighted()) {
            // Character.toChars yields a surrogate pair for code points above U+FFFF, so the badge
            // always holds the whole character.
            return new String(Character.toChars(AppState.highlightCodePoint)) + " | ";
        }
        return "";
    }

    private boolean hasLeanbackFeature() {
        try {
            // Any exception from the package manager counts as no leanback support, which makes
            // updateChannels skip the run.
            return context.getPackageManager().hasSystemFeature("android.software.leanback");
        } catch (Exception ex) {
            ex.printStackTrace();
            ErrorReporter.reportException(ex);
            return false;
        }
    }

    /**
     * A non-null error is only reported, and a response that comes with it is still processed. A
     * null response changes nothing, so the channel keeps its old programs. A missing or empty
     * data array clears them.
     */
    private void onFollowedLoaded(Exception error, JsonObject response) {
        try {
            if (error != null) {
                error.printStackTrace();
                ErrorReporter.reportException(error);
            }
            if (response != null) {
                JsonArray data = response.getAsJsonArray("data");
                if (data == null) {
                    deletePrograms(followedChannel.getId());
                    return;
                }
                if (data.size() == 0) {
                    deletePrograms(followedChannel.getId());
                    return;
                }
                BrowseSection section = BrowseSection.FOLLOWED;
                ArrayList<Broadcast> streams = ItemParser.parseStreams(null, section, data);
                // The sort runs first, so the order that AccountHelper.moveSavedToTop leaves is
                // the order insertPrograms receives.
                Collections.sort(streams, (lhs, rhs) -> compareByViewers(lhs, rhs));
                AccountHelper.moveSavedToTop(streams);
                insertPrograms(streams, followedChannel.getId(), section);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ErrorReporter.reportException(ex);
        }
    }

    /**
     * Orders streams by viewer count, highest first. For 100 and 250 viewers it returns 150, which
     * places the 250-viewer stream ahead.
     */
    private static int compareByViewers(Broadcast lhs, Broadcast rhs) {
        return rhs.getViewerCount() - lhs.getViewerCount();
    }

    /**
     * Unlike the followed handler, this one keeps streams in response order. It also checks for
     * emptiness after parsing, so a non-empty data array that parses to no streams still clears
     * the channel.
     */
    private void onTopStreamsLoaded(Exception error, JsonObject response) {
        try {
            if (error != null) {
                ErrorReporter.reportException(error);
                error.printStackTrace();
            }
            if (response != null) {
                JsonArray data = response.getAsJsonArray("data");
                if (data == null) {
                    deletePrograms(this.topStreamsChannel.getId());
                    return;
                }
                BrowseSection section = BrowseSection.TOP_STREAMS;
                ArrayList<Broadcast> streams = ItemParser.parseStreams(null, section, data);
                if (streams.size() == 0) {
                    deletePrograms(this.topStreamsChannel.getId());
                } else {
                    insertPrograms(streams, this.topStreamsChannel.getId(), section);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ErrorReporter.reportException(ex);
        }
    }

    /**
     * findChannel has already removed any duplicates, so this deletes the one remaining "Featured
     * Streams" channel. It then queries again only to log whether one is still present.
     */
    private void removeFeaturedChannel() {
        featuredChannel = findChannel(context, "Featured Streams");
        if (featuredChannel != null) {
            deleteChannel(context, featuredChannel.getId());
            Log.d("RecommendationWorker", "doBackgroundWork: Featured deleted");
        }
        featuredChannel = findChannel(context, "Featured Streams");
        if (featuredChannel != null) {
            Log.d("RecommendationWorker", "removeFeatured: not deleted");
        }
    }

    /**
     * Replaces a channel's programs: the old ones are deleted first, then one program is inserted
     * per stream in list order.
     */
    private void insertPrograms(ArrayList<Broadcast> streams, long channelId, BrowseSection section) {
        try {
            // The value passed to setWeight() counts down from the list size. Three streams get 3,
            // 2, 1, in list order.
            int priority = streams.size();
            deletePrograms(channelId);
            for (Broadcast stream : streams) {
                PreviewProgram.Builder builder = new PreviewProgram.Builder();
                // The author line is the badge, the game, then the formatted viewer count and
                // "viewers", joined by " | ". The poster URI carries AppState.lastSyncTime as its
                // query, so it changes with each sync. The intent URI carries the stream's channel
                // id and the section's ordinal.
                builder.setChannelId(channelId)
                        .setPosterArtAspectRatio(0)
                        .setTitle(stream.getChannelName())
                        .setDescription(stream.getTitle())
                        .setAuthor(buildLiveBadge(stream) + stream.getGameName() + " | " + stream.getFormattedViewerCount() + " viewers")
                        .setPosterArtUri(Uri.parse(stream.getThumbnailUrlOrLarge() + "?" + AppState.lastSyncTime))
                        .setIntentUri(Uri.parse("channel://com.zalneno.s0undtv/startstream/" + stream.getChannelId() + "/" + section.ordinal()))
                        .setWeight(priority--);

                Uri programUri;
                try {
                    programUri = context.getContentResolver().insert(previewProgramUri, builder.build().toContentValues());
                } catch (Exception ex) {
                    Log.e("RecommendationWorker", ex.getMessage());
                    ex.printStackTrace();
                    programUri = null;
                }
                // The first failed insert ends the loop. Later streams are dropped, while programs
                // already inserted stay.
                if (programUri == null || programUri.equals(Uri.EMPTY)) {
                    Log.e("RecommendationWorker", "Insert program failed");
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ErrorReporter.reportException(ex);
        }
    }

    /**
     * Static entry point called from the login callback with the worker passed in. It, like
     * refreshTopStreamsChannel, only forwards to the matching private refresh method.
     */
    static void refreshFollowedChannel(RecommendationWorker worker) {
        worker.refreshFollowed();
    }

    static void refreshTopStreamsChannel(RecommendationWorker worker) {
        worker.refreshTopStreams();
    }

    /**
     * Not wrapped in its own try, so an exception goes to the catch of whichever caller invoked
     * it.
     */
    private void deletePrograms(long channelId) {
        context.getContentResolver().delete(TvContractCompat.buildPreviewProgramsUriForChannel(channelId), null, null);
    }

    /**
     * The result comes back through the callback to onFollowedLoaded, which rewrites
     * followedChannel's programs.
     */
    private void refreshFollowed() {
        TwitchApi.getFollowedStreams(context, (error, response) -> onFollowedLoaded(error, response));
    }

    /**
     * Same pattern for top streams: an empty string goes to getStreamsAsync and the result is
     * handled in onTopStreamsLoaded.
     */
    private void refreshTopStreams() {
        TwitchApi.getStreamsAsync(context, "", (error, response) -> onTopStreamsLoaded(error, response));
    }
}
