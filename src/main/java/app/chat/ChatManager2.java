/*
 * Replays the recorded chat of a past broadcast. onReady loads subscriber badges and the global,
 * BTTV, FFZ and 7TV emotes, then sets started. Each onMessagesRequested call then fetches one page
 * of comments through a GraphQL query, turns each comment into a ChatMessage and posts it. The
 * started and fetching flags make a request that comes before loading, or during a running fetch,
 * return at once instead of waiting, and cursor carries the paging position from one call to the
 * next. Once the last page has been read, a system notice saying the VOD has no more messages is
 * posted.
 */
package app.chat;

import android.graphics.drawable.Drawable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import app.core.ErrorReporter;
import app.core.PlayerUtils;
import app.twitch.CommentsQueries;
import app.twitch.GqlRequests;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zalneno.s0undtv.R;

import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.Seconds;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class ChatManager2 extends ChatManager {
    /**
     * Set at the end of onReady, even when a stop cut the loads short; until then every message
     * request is dropped.
     */
    private boolean started = false;
    /**
     * Empty for the first page, then the last edge's cursor of the latest non-empty page, and null
     * after the final page.
     */
    private String cursor = "";
    private boolean fetching = false;


    ChatManager2(Builder builder) {
        super(builder);
    }

    @Override
    protected void onReady() {
        Thread.currentThread().setName("Thread ChatManager " + channel);
        Log.d("ChatManager", "Trying to start chat " + channelHash + " for user " + nick);
        // Each load runs only while stopped is false, so a shutdown midway skips the remaining
        // loads, yet rebuildMergedEmotes and setting started still happen.
        if (!stopped.get()) {
            subIcons = emoteParser.fetchSubscriberBadges();
            Log.d("ChatManager", "SubEmote Done");
        }
        if (!stopped.get()) {
            emoteParser.loadGlobalEmotes();
            Log.d("ChatManager", "Global emotes Done");
        }
        if (!stopped.get()) {
            emoteParser.loadBttvChannelEmotes();
            Log.d("ChatManager", "BTTV Done");
        }
        if (!stopped.get()) {
            emoteParser.loadFfzChannelEmotes();
            Log.d("ChatManager", "FFZ Done");
        }
        if (!stopped.get()) {
            emoteParser.load7tvChannelEmotes();
            Log.d("ChatManager", "7TV Done");
        }
        // Runs even after a stop, merging whichever channel emotes were loaded by then.
        emoteParser.rebuildMergedEmotes();
        started = true;
    }

    /**
     * Stops the replay: the loads of onReady end at their next stopped check, then the message
     * constructor and this thread quit.
     */
    @Override
    public void shutdown() {
        super.shutdown();
        dispatcher.quit();
        quit();
    }

    @Override
    protected void onMessagesRequested(long timestamp) {
        // A request before onReady has finished is dropped, not kept for later; the caller has to
        // ask again.
        if (!started) {
            return;
        }
        // A request arriving while a page is still being processed is likewise dropped.
        if (fetching) {
            return;
        }
        fetching = true;
        try {
            // The query is built from startTime, the requested playback timestamp and the current
            // paging cursor.
            JsonObject response = GqlRequests.postQuery(contextRef.get(), CommentsQueries.queryBuilder.buildCommentsRequest(startTime, timestamp, cursor).toString());
            // Returning here, or on an empty page below, still clears fetching in finally but
            // skips the end-of-VOD check at the bottom.
            if (response == null) {
                return;
            }
            JsonArray comments = response.getAsJsonObject("data")
                    .getAsJsonObject("video")
                    .getAsJsonObject("comments")
                    .getAsJsonArray("edges");

            if (comments.size() > 0) {
                // The last edge's cursor is kept; it is sent with the next query. A null cursor
                // marks the last page.
                JsonElement nextCursor = comments.get(comments.size() - 1).getAsJsonObject().get("cursor");
                cursor = nextCursor == null || nextCursor.isJsonNull() ? null : nextCursor.getAsString();
                Log.d("ChatManager", "fetchNewChatMessage: next_cursor: " + cursor);
            }

            if (comments.size() == 0) {
                return;
            }
            // Each comment has its own try, so one malformed comment is reported and the rest of
            // the page is still posted.
            for (int i = 0; i < comments.size(); i++) {
                try {
                    JsonObject node = comments.get(i).getAsJsonObject().get("node").getAsJsonObject();

                    // This return leaves the whole method, so the remaining comments of the page
                    // are not posted.
                    if (node == null) return;
                    JsonObject commenter;
                    if (node.get("commenter").isJsonNull()) {
                        commenter = null;
                    } else {
                        commenter = node.getAsJsonObject("commenter");
                    }
                    JsonObject _message;
                    if (node.get("message").isJsonNull()) {
                        _message = null;
                    } else {
                        _message = node.getAsJsonObject("message");
                    }

                    // Comments whose commenter or message is JSON null are skipped without a
                    // report.
                    if (commenter != null && _message != null) {
                        List<ChatEmote> emotes = new ArrayList<>();
                        List<String> nemotes = new ArrayList<>();
                        JsonArray userBadges = null;
                        if (_message.get("userBadges") != null) {
                            userBadges = _message.get("userBadges").getAsJsonArray();
                        }
                        boolean subscriber = false;
                        boolean moderator = false;
                        boolean partner = false;
                        boolean vip = false;
                        boolean flag = false;

                        boolean broadcaster = false;

                        String subVersion = null;
                        // Badge set ids are matched exactly and unknown ones are ignored; premium
                        // sets the flag that becomes the prime marker.
                        if (userBadges != null) {
                            for (int u = 0; u < userBadges.size(); u++) {
                                JsonObject userBadge = userBadges.get(u).getAsJsonObject();
                                String setId;
                                if (userBadge.get("setID").isJsonNull()) {
                                    setId = null;
                                } else {
                                    setId = userBadge.get("setID").getAsString();
                                }
                                if (setId != null) {
                                    switch (setId) {
                                        case "subscriber":
                                            // The subscriber badge version later selects the
                                            // matching icon from subIcons.
                                            subVersion = userBadge.get("version").isJsonNull() ? null : userBadge.get("version").getAsString();
                                            subscriber = true;
                                            break;
                                        case "moderator":
                                            moderator = true;
                                            break;
                                        case "partner":
                                            partner = true;
                                            break;
                                        case "vip":
                                            vip = true;
                                            break;
                                        case "broadcaster":
                                            broadcaster = true;
                                            break;
                                        case "premium":
                                            flag = true;
                                            break;
                                    }
                                }
                            }
                        }

                        String nname,
                                nmessage = "";
                        // Missing fields fall back to an empty id, an offset of -1 and the display
                        // name Error.
                        String commentId = node.get("id").isJsonNull() ? "" : node.get("id").getAsString();
                        int videoOffsetSeconds = node.get("contentOffsetSeconds").isJsonNull() ? -1 : node.get("contentOffsetSeconds").getAsInt();
                        nname = commenter.get("displayName").isJsonNull() ? "Error" : commenter.get("displayName").getAsString();
                        String number = "";
                        // An offset of 0 or less, or a null timestampFormat, leaves the prefix
                        // empty. Otherwise the seconds are split into hours and minutes, both
                        // printed as two digits, and the seconds are dropped: 3725 seconds becomes
                        // 1h 2m 5s and prints 01:02, while 45 seconds prints 00:00.
                        if (videoOffsetSeconds > 0 && timestampFormat != null) {
                            Period p = Seconds.seconds(videoOffsetSeconds).toPeriod();
                            p = p.normalizedStandard(PeriodType.time());
                            PeriodFormatter formatter = new PeriodFormatterBuilder()
                                    .printZeroAlways()
                                    .minimumPrintedDigits(2)
                                    .appendHours()
                                    .appendSeparator(":")
                                    .printZeroAlways()
                                    .minimumPrintedDigits(2)
                                    .appendMinutes()
                                    .toFormatter();
                            number = formatter.print(p);


                        }
                        String color;

                        {
                            StringBuilder s = new StringBuilder();
                            // Fragment texts are joined into the message, and each emote fragment
                            // adds its id to nemotes; a fragment whose emote is JSON null
                            // contributes text only.
                            JsonArray fragments = _message.get("fragments").getAsJsonArray();
                            if (fragments != null && fragments.size() > 0) {
                                for (int u = 0; u < fragments.size(); u++) {
                                    JsonObject fragmentNode = fragments.get(u).getAsJsonObject();
                                    s.append(fragmentNode.get("text").getAsString());
                                    if (!fragmentNode.get("emote").isJsonNull()) {
                                        nemotes.add(fragmentNode.get("emote").getAsJsonObject().get("id").getAsString());
                                    }
                                }
                            }
                            nmessage = s.toString();
                        }

                        boolean isSubGift = false;
                        boolean isNormalSub = false;
                        // Gifts are recognised by wording: "userA gifted a Tier 1 sub to userB!"
                        // contains both phrases.
                        isSubGift = nmessage.contains(" gifted a Tier ") && nmessage.contains(" sub to ");
                        isNormalSub = isSubscriptionNotice(nname, nmessage);

                        // Emotes are collected in this order: Twitch emotes by their fragment ids,
                        // then global and merged emotes found in the text.
                        emotes.addAll(emoteParser.parseTwitchEmoteRanges(nemotes));
                        emotes.addAll(emoteParser.findGlobalEmotes(nmessage));
                        emotes.addAll(emoteParser.findMergedEmotes(nmessage));


                        // A null colour becomes the empty string.
                        if (!_message.get("userColor").isJsonNull()) {
                            color = _message.get("userColor").getAsString();
                        } else {
                            color = "";
                        }
                        Drawable subscriberIcon = null;
                        // The default icon is sized badgeSize by badgeSize and is then replaced by
                        // the icon stored for the badge version, if there is one. A failure here
                        // is reported, and the message is still built.
                        if (subscriber) {
                            try {
                                Drawable ndrawable = subscriberIcon = contextRef.get().getDrawable(R.drawable.default_subicon);
                                ndrawable.setBounds(0, 0, badgeSize, badgeSize);
                                if (subIcons.size() > 0 && subIcons.get(subVersion) != null) {
                                    subscriberIcon = subIcons.get(subVersion);
                                }
                            } catch (Exception e) {
                                ErrorReporter.reportException(e);
                                e.printStackTrace();
                            }
                        }
                        ChatMessage tmp = null;
                        // Gift is tested before the normal sub, so a message matching both is
                        // posted as a gift. Both subscription kinds carry only the text, the sub
                        // type and the commenter name as subscriber name, without badges, colour or
                        // emotes.
                        if (isSubGift) {
                            String recipient = extractGiftRecipient(nmessage);
                            ChatMessage m = new ChatMessage.ChatMessageBuilder().withMessage(nmessage)
                                    .withSubType(PlayerUtils.SubscriptionType.GIFTED_SUB)
                                    .withSubscriberName(nname)
                                    .withHighlightedText(recipient)
                                    .build();
                            tmp = m;
                        } else if (isNormalSub) {
                            ChatMessage m = new ChatMessage.ChatMessageBuilder().withMessage(nmessage)
                                    .withSubType(PlayerUtils.SubscriptionType.NORMAL_SUB)
                                    .withSubscriberName(nname)
                                    .build();
                            tmp = m;
                        } else {
                            ChatMessage m = new ChatMessage.ChatMessageBuilder().withMessage(nmessage)
                                    .withName(nname)
                                    .withColor(color)
                                    .withModerator(moderator)
                                    .withPartner(partner)
                                    .withSubscriber(subscriber)
                                    .withBroadcaster(broadcaster)
                                    .withVip(vip)
                                    .withPrime(flag)
                                    .withEmotes(emotes)
                                    .withSubscriberIcon(subscriberIcon)
                                    .withOffsetSeconds(videoOffsetSeconds)
                                    .withMessageId(commentId)
                                    .withSourceId(channel)
                                    .withAction(false)
                                    .withHighlighted(false)
                                    .withPrefix(number)
                                    .build();
                            tmp = m;
                        }

                        postChatMessage(tmp);
                    }
                } catch (Exception e) {
                    ErrorReporter.reportException(e);
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            // A failure of the query or of the response path is reported here, and unlike the
            // early returns, execution then goes on to the end-of-VOD check.
            ErrorReporter.reportException(e);
            e.printStackTrace();
        } finally {
            // Also after a failed or empty page, so the next request is served.
            fetching = false;
        }
        // Posted after any call that gets this far with cursor still null, including one whose
        // query failed after the last page was read.
        if (cursor == null) {
            postChatMessage(new ChatMessage.ChatMessageBuilder().withMessage("There are no more messages in this VOD!")
                    .withName("SYSTEM")
                    .withModerator(true)
                    .withColor("#FF0000")
                    .withSourceId(channel)
                    .build());
        }
    }

    // Last word of a gift notice without its trailing "!", or null if it has none.
    private String extractGiftRecipient(String message) {
        // For "userA gifted a Tier 1 sub to userB!" the last word is userB!, so userB is returned.
        if (message.contains(" gifted a Tier ") && message.contains(" sub to ")) {
            String[] split = message.split(" ");
            if (split.length > 0) {
                String user = split[split.length - 1];
                if (user.endsWith("!")) {
                    return user.substring(0, user.length() - 1);
                }
            }
        }
        return null;
    }

    /**
     * The commenter's own name must directly precede the phrase. Only the Prime and Tier 1
     * wordings match, and the Prime one needs a space after "for", so notices of other tiers are
     * posted as ordinary messages.
     */
    private boolean isSubscriptionNotice(String nname, String nmessage) {
        if (nmessage.contains(nname + " subscribed with Prime. They've subscribed for ")) {
            return true;
        } else if (nmessage.contains(nname + " subscribed at Tier 1. They've subscribed for")) {
            return true;
        } else {
            return false;
        }
    }
}
