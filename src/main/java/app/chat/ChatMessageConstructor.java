/*
 * Runs a dedicated looper thread that takes raw chat messages, drops unwanted ones, formats the
 * rest and hands them to a target handler. The constructor starts the thread and builds handler on
 * its looper, so any caller may post to handler while filtering and formatting happen on this
 * thread. A message sent with arg1 set to 1 passes a spinner-glyph check, then the configured
 * filters, then ChatMessageFormatter.format. It then goes to the target either at once or after
 * delayMs. The target is held weakly, so output is discarded once it has been collected.
 */
package app.chat;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import app.core.ErrorReporter;
import app.core.PlayerUtils;

import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class ChatMessageConstructor extends HandlerThread {

    public Handler handler;
    private WeakReference<Handler> targetHandler;
    private int delayMs;
    private EmoteSettings filterConfig;
    private ChatMessageFormatter formatter;
    private String channelName;
    /**
     * Any message whose padded text contains one of these characters is discarded before any other
     * check.
     */
    private String[] spinnerFrames = new String[]{"\u2591", "\u28ff", "\u25a4", "\u258a", "\u2804", "\u2808", "\u25a7", "\u28bb",
            "\u28bf", "\u28e0", "\u28f4", "\u28f4", "\u28f6", "\u28c0", "\u2612", "\u2327", "\u258e", "\u2582", "\u2594"};

    public ChatMessageConstructor(WeakReference<Context> context, WeakReference<Handler> target, int badgeSize,
                                  int emoteSize, EmoteSettings filterConfig, int delayMs, String channelName, boolean showPrime) {
        super("ChatMessageConstructor");
        this.channelName = channelName;
        targetHandler = target;
        formatter = new ChatMessageFormatter(context, badgeSize, emoteSize, showPrime);
        this.filterConfig = filterConfig;
        this.delayMs = delayMs;
        // start() must come before getLooper(), which waits until the thread has created its
        // looper; the handler below is bound to that looper.
        start();
        handler = new Handler(getLooper()) {
            private void relayToTarget(Message msg) {
                Handler target = targetHandler != null ? targetHandler.get() : null;
                if (target != null) {
                    target.sendMessage(msg);
                }
            }

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                try {
                    // Only arg1 == 1 is handled; any other message passes through with no effect.
                    switch (msg.arg1) {
                        case 1:
                            ChatMessage chatMessage = (ChatMessage) msg.obj;

                            // The spinner check runs even without filterConfig. The filters after
                            // it run only when filterConfig is non-null, each dropping the message
                            // by returning, in the order ignored name, filter word, normal sub,
                            // gifted sub, listed bot, unknown bot.
                            if (hasSpinnerGlyph(chatMessage)) {
                                return;
                            }

                            // filtering checks
                            if (filterConfig != null) {
                                // return if ignored username
                                if (isIgnoredName(chatMessage)) {
                                    return;
                                }

                                // return if ignore word check
                                if (matchesFilterWord(chatMessage)) {
                                    return;
                                }

                                // return if filtering subs
                                if (isNormalSubFiltered(chatMessage)) {
                                    return;
                                }

                                // return if filtering gifted subs
                                if (isGiftedSubFiltered(chatMessage)) {
                                    return;
                                }

                                // return if filtering known bots
                                if (isBotListed(chatMessage)) {
                                    return;
                                }

                                // return if filtering unknown bots
                                if (isBotFiltered(chatMessage)) {
                                    return;
                                }
                            }

                            // format stores its result on the message; a line that rendered to no
                            // text is not forwarded, for example when a sub-notice builder caught
                            // an exception and returned an empty builder.
                            formatter.format(chatMessage);

                            // check to see if anything rendered first
                            if (chatMessage.getFormatted().length() == 0) {
                                return;
                            }

                            final Message relayMessage = Message.obtain();
                            relayMessage.obj = chatMessage;
                            relayMessage.arg1 = 1;

                            if (targetHandler != null && targetHandler.get() != null) {
                                if (delayMs != 0 && !chatMessage.isInstant()) {
                                    // new Handler() binds to this thread's looper because
                                    // handleMessage runs on it, so the delayed relay also runs
                                    // here and re-reads the weak target at send time.
                                    new Handler().postDelayed(() -> relayToTarget(relayMessage), delayMs);
                                } else {
                                    targetHandler.get().sendMessage(relayMessage);
                                }
                            }

                            break;
                    }
                } catch (Exception e) {
                    // Any failure in filtering or formatting is reported and only that message is
                    // lost; the thread keeps processing later ones.
                    ErrorReporter.reportException(e);
                    e.printStackTrace();
                }
            }
        };
        // Posted rather than called directly so setName runs on the worker thread itself, naming
        // it after the channel.
        handler.post(() -> this.updateThreadName());
    }

    private boolean hasSpinnerGlyph(ChatMessage chatMessage) {
        for (String frame : spinnerFrames) {
            if (chatMessage.getPaddedMessage().contains(frame)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Under the isZeroWidth setting, every '!' command is dropped, plus lines whose sender name
     * equals a BotNames entry exactly and case-sensitively, e.g. "Nightbot" but not "nightbot".
     */
    private boolean isBotListed(ChatMessage chatMessage) {
        if (filterConfig.isZeroWidth()) {
            if (chatMessage.isCommand()) {
                return true;
            }
            return chatMessage.getName() != null && BotNames.getBotNames().contains(chatMessage.getName());
        }
        return false;
    }

    // return true to ignore message if username is in ignore list
    private boolean isIgnoredName(ChatMessage chatMessage) {
        if (filterConfig.getTags() != null && chatMessage.getName() != null && !chatMessage.isFlagged()) {
            for (String ignoreName : filterConfig.getTags()) {
                if (chatMessage.getName().toLowerCase().equals(ignoreName.toLowerCase())) {
                    return true;
                }
            }
        }
        return false;
    }

    // return true to ignore message if message contains a filter word
    private boolean matchesFilterWord(ChatMessage chatMessage) {
        // The filter text is inserted as a regular expression between word boundaries, so
        // "spam|scam" drops "Buy SPAM now" but not "spammer"; text that does not compile disables
        // the filter for that message instead of failing.
        if (filterConfig.getText() != null && filterConfig.getText().length() != 0 && chatMessage.getPaddedMessage() != null && !chatMessage.isFlagged()) {
            try {
                Pattern p = Pattern.compile("\\b(" + filterConfig.getText() + ")\\b",
                        Pattern.CASE_INSENSITIVE);
                Matcher m = p.matcher(chatMessage.getPaddedMessage());
                return m.find();
            } catch (PatternSyntaxException pse) {
                return false;
            }
        }
        return false;
    }

    @Override
    public boolean quit() {
        // The replacement is a no-argument Handler bound to the calling thread's looper, so
        // messages later sent through this field reach a plain Handler that does nothing with them
        // rather than this thread's loop.
        handler = new Handler();
        return super.quit();
    }

    @Override
    public boolean quitSafely() {
        handler = new Handler();
        return super.quitSafely();
    }

    private boolean isGiftedSubFiltered(ChatMessage chatMessage) {
        // Drops gifted-sub notices when isAnimated is false; unlike the name and word filters it
        // also applies to flagged messages, since it keys on the sub type.
        return !filterConfig.isAnimated() && chatMessage.getSubType() == PlayerUtils.SubscriptionType.GIFTED_SUB;
    }

    private boolean isBotFiltered(ChatMessage chatMessage) {
        // Drops lines from moderators whose name matches ChatMessage's bot pattern when
        // isHighlighted is on, which catches bots absent from the BotNames list.
        return filterConfig.isHighlighted() && !chatMessage.isFlagged() && chatMessage.isBot();
    }

    private boolean isNormalSubFiltered(ChatMessage chatMessage) {
        return !filterConfig.isSubscriber() && chatMessage.getSubType() == PlayerUtils.SubscriptionType.NORMAL_SUB;
    }

    private void updateThreadName() {
        Thread.currentThread().setName("Thread ChatMessageConstructor " + channelName);
    }


}
