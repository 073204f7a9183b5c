/*
 * Represents one chat line and the nested ChatMessageBuilder that creates it: callers chain the
 * builder's setters, then build() copies every builder field into a new ChatMessage. After that
 * only formatted can change, through setFormatted, where the formatter stores the rendered text.
 * The flags steer the rest of the pipeline. flagged and subType pick the sub-notice path and
 * exempt lines from some filters, and highlighted pads the text. isBot and isCommand apply regular
 * expressions to the name and the raw message.
 */
package app.chat;

import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;

import app.core.PlayerUtils;

import java.util.List;
import java.util.regex.Pattern;

public class ChatMessage {
    /**
     * Defaults to an empty string, which the formatter treats like black or white and replaces
     * with a per-name palette color; withColor trims its argument so those exact string
     * comparisons still match.
     */
    private String color = "";
    private boolean action;
    private String name;
    private String message;
    private SpannableStringBuilder formatted;
    private String roomId;
    private boolean moderator;
    private boolean partner;
    private boolean subscriber;
    private boolean broadcaster;
    private boolean vip;
    private boolean prime;
    private boolean instant;
    /**
     * Final, unlike most fields: it fixes both the padding in getPaddedMessage and the
     * one-character shift the formatter adds to emote positions, so the two always agree for one
     * message.
     */
    private final boolean highlighted;
    private List<ChatEmote> emotes;
    private Drawable subscriberIcon;
    private double offsetSeconds;
    private final String messageId;
    private String sourceId;
    private PlayerUtils.SubscriptionType subType;
    private String subscriberName;
    private String highlightedText;
    private String debugInfo;
    private boolean flagged = false;
    private boolean hidden = false;
    private final String prefix;
    /**
     * Matches a message whose first non-space character is '!', such as "!uptime" or "  !so name";
     * the whitespace group is optional.
     */
    private Pattern commandPattern = Pattern.compile("^(\\s+)?!");
    /**
     * The alternation binds loosely: it finds "bot" anywhere in the name, case-insensitively, or
     * "b0t" only at the very end, so "Nightbot", "BotFan" and "xb0t" match while "b0tfan" does
     * not.
     */
    private Pattern botPattern = Pattern.compile("(?i)bot|b0t$");

    /**
     * Package-private, so instances come only from ChatMessageBuilder.build(); fields the builder
     * never set keep its defaults (null, false, 0, and an empty color), and sourceIdRaw is stored
     * as sourceId.
     */
    ChatMessage(ChatMessage.ChatMessageBuilder builder) {
        this.message = builder.message;
        this.name = builder.name;
        this.color = builder.color;
        this.moderator = builder.moderator;
        this.partner = builder.partner;
        this.subscriber = builder.subscriber;
        this.broadcaster = builder.broadcaster;
        this.vip = builder.vip;
        this.prime = builder.prime;
        this.emotes = builder.emotes;
        this.subscriberIcon = builder.subscriberIcon;
        this.offsetSeconds = builder.offsetSeconds;
        this.messageId = builder.messageId;
        this.sourceId = builder.sourceIdRaw;
        this.flagged = builder.flagged;
        this.subType = builder.subType;
        this.subscriberName = builder.subscriberName;
        this.highlightedText = builder.highlightedText;
        this.action = builder.action;
        this.formatted = builder.formatted;
        this.roomId = builder.roomId;
        this.instant = builder.instant;
        this.highlighted = builder.highlighted;
        this.debugInfo = builder.debugInfo;
        this.prefix = builder.prefix;
    }

    /**
     * Wraps a highlighted message in one space on each side, e.g. "hi" becomes " hi "; that
     * leading space is why the formatter adds 1 to every emote index on highlighted lines. The
     * spinner check and the word filter read this padded text, while isCommand reads the raw
     * message.
     */
    public String getPaddedMessage() {
        if (highlighted) {
            return (" " + this.message) + " ";
        } else {
            return this.message;
        }
    }

    /**
     * Both conditions must hold: a moderator named "Moobot" counts, but an ordinary user named
     * "Robot" does not, even though the name matches.
     */
    public boolean isBot() {
        return botPattern.matcher(getName()).find() && isModerator();
    }

    /**
     * Reads the raw message, so highlight padding never affects it; the constructor drops commands
     * only when its known-bot filter is on.
     */
    public boolean isCommand() {
        return commandPattern.matcher(message).find();
    }

    /**
     * Setters store their argument and return this for chaining; the exceptions are the three that
     * also set flagged, asSystemMessage, and withColor, which trims.
     */
    public static class ChatMessageBuilder {
        private String message;
        private String name;
        private String color = "";
        private boolean action;
        private boolean moderator;
        private boolean partner;
        private boolean subscriber;
        private boolean broadcaster;
        private boolean vip;
        private boolean prime;
        private boolean instant;
        private String roomId;
        private List<ChatEmote> emotes;
        private Drawable subscriberIcon;
        private double offsetSeconds;
        private String messageId;
        private String sourceIdRaw;
        private boolean highlighted;
        private SpannableStringBuilder formatted;
        private boolean flagged;
        private PlayerUtils.SubscriptionType subType;
        private String subscriberName;
        private String highlightedText;
        private String debugInfo;
        private String prefix;

        /**
         * withSubscriberName, withHighlightedText and withSubType each set flagged. A flagged message
         * skips the name, word and unknown-bot filters, and the formatter sends it down the
         * sub-notice path.
         */
        public ChatMessageBuilder withSubscriberName(String subscriberName) {
            this.subscriberName = subscriberName;
            this.flagged = true;
            return this;
        }

        public ChatMessageBuilder withHighlightedText(String highlightedText) {
            this.highlightedText = highlightedText;
            this.flagged = true;
            return this;
        }

        public ChatMessageBuilder withSubType(PlayerUtils.SubscriptionType subType) {
            this.subType = subType;
            this.flagged = true;
            return this;
        }

        /**
         * Overwrites flagged with isSystem, so passing false clears a flag set by an earlier
         * withSubscriberName, withHighlightedText or withSubType call. Later withName or withColor
         * calls replace the fixed name and color.
         */
        public ChatMessageBuilder asSystemMessage(boolean isSystem) {
            this.flagged = isSystem;
            this.name = "SYSTEM";
            this.moderator = true;
            this.color = "#FF0000";
            return this;
        }

        public ChatMessage.ChatMessageBuilder withEmotes(List<ChatEmote> emotes) {
            this.emotes = emotes;
            return this;
        }

        public ChatMessage.ChatMessageBuilder withMessage(String message) {
            this.message = message;
            return this;
        }

        public ChatMessage.ChatMessageBuilder withColor(String color) {
            this.color = color.trim();
            return this;
        }

        public ChatMessage.ChatMessageBuilder withMessageId(String messageId) {
            this.messageId = messageId;
            return this;
        }

        public ChatMessage.ChatMessageBuilder withOffsetSeconds(double offsetSeconds) {
            this.offsetSeconds = offsetSeconds;
            return this;
        }

        public ChatMessage.ChatMessageBuilder withName(String name) {
            this.name = name;
            return this;
        }

        public ChatMessage.ChatMessageBuilder withDebugInfo(String debugInfo) {
            this.debugInfo = debugInfo;
            return this;
        }

        public ChatMessage.ChatMessageBuilder withSubscriberIcon(Drawable subscriberIcon) {
            this.subscriberIcon = subscriberIcon;
            return this;
        }

        /**
         * Stored as prefix; when it is non-empty the formatter prints it in small grey text,
         * followed by two spaces, ahead of the image badges.
         */
        public ChatMessage.ChatMessageBuilder withPrefix(String badgeListString) {
            this.prefix = badgeListString;
            return this;
        }

        public ChatMessage build() {
            return new ChatMessage(this);
        }

        public ChatMessage.ChatMessageBuilder withBroadcaster(boolean broadcaster) {
            this.broadcaster = broadcaster;
            return this;
        }

        public ChatMessage.ChatMessageBuilder withAction(boolean action) {
            this.action = action;
            return this;
        }

        /**
         * Besides padding the text, this makes the formatter shift every emote range by one and
         * paint the highlight background, so emote positions given to withEmotes must index the
         * unpadded message.
         */
        public ChatMessage.ChatMessageBuilder withHighlighted(boolean highlighted) {
            this.highlighted = highlighted;
            return this;
        }

        /**
         * An instant message skips the constructor's configured relay delay and goes to the target
         * handler as soon as it is formatted.
         */
        public ChatMessage.ChatMessageBuilder withInstant(boolean instant) {
            this.instant = instant;
            return this;
        }

        public ChatMessage.ChatMessageBuilder withModerator(boolean moderator) {
            this.moderator = moderator;
            return this;
        }

        public ChatMessage.ChatMessageBuilder withPartner(boolean partner) {
            this.partner = partner;
            return this;
        }

        public ChatMessage.ChatMessageBuilder withPrime(boolean prime) {
            this.prime = prime;
            return this;
        }

        public ChatMessage.ChatMessageBuilder withSubscriber(boolean subscriber) {
            this.subscriber = subscriber;
            return this;
        }

        public ChatMessage.ChatMessageBuilder withVip(boolean vip) {
            this.vip = vip;
            return this;
        }

        public ChatMessage.ChatMessageBuilder withRoomId(String roomId) {
            this.roomId = roomId;
            return this;
        }

        /**
         * Normally left unset: format replaces it, except when the sender name is null, in which
         * case this value is what reaches the constructor's empty-text check.
         */
        public ChatMessage.ChatMessageBuilder withFormatted(SpannableStringBuilder formatted) {
            this.formatted = formatted;
            return this;
        }

        public ChatMessage.ChatMessageBuilder withSourceId(String sourceId) {
            this.sourceIdRaw = sourceId;
            return this;
        }
    }

    public void setFormatted(SpannableStringBuilder f) {
        this.formatted = f;
    }

    public String getColor() {
        return this.color;
    }

    public SpannableStringBuilder getFormatted() {
        return this.formatted;
    }

    public List<ChatEmote> getEmotes() {
        return this.emotes;
    }

    public String getSubscriberName() {
        return subscriberName;
    }

    public String getHighlightedText() { return highlightedText; }

    public String getMessageId() {
        return messageId;
    }

    public double getOffsetSeconds() {
        return offsetSeconds;
    }

    public String getName() {
        return this.name;
    }

    public String getDebugInfo() {
        return this.debugInfo;
    }

    public String getRoomId() {return this.roomId;}

    public Drawable getSubscriberIcon() {
        return subscriberIcon;
    }

    public PlayerUtils.SubscriptionType getSubType() {
        return subType;
    }

    /**
     * The constructor's sub filters ignore this flag and test getSubType directly, so a flagged
     * notice can still be dropped by them.
     */
    public boolean isFlagged() {
        return flagged;
    }

    public String getPrefix() {
        return prefix;
    }

    public boolean isBroadcaster() {
        return broadcaster;
    }

    public boolean isAction() {
        return action;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public boolean isInstant() {
        return instant;
    }

    /**
     * Lists only the text, name, color, the moderator, partner and subscriber flags, emotes and
     * subscriber icon; ids, offsets, sub data and the formatted text are left out.
     */
    public String toString() {
        return "ChatMessage{message='" + this.message + '\'' + ", name='" + this.name + '\'' + ", color='" + this.color + '\'' + ", mod=" + this.moderator + ", partner=" + this.partner + ", subscriber=" + this.subscriber + ", emotes=" + this.emotes + ", subscriberIcon=" + this.subscriberIcon + '}';
    }

    public boolean isModerator() {
        return this.moderator;
    }

    public boolean isPartner() {
        return this.partner;
    }

    public boolean isPrime() {
        return this.prime;
    }

    public boolean isSubscriber() {
        return this.subscriber;
    }

    public boolean isVip() {
        return this.vip;
    }

}
