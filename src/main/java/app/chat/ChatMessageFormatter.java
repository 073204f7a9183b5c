/*
 * Turns a ChatMessage into the styled SpannableStringBuilder shown in chat. format() hands sub
 * notices to one of two builders that grey the line and color user names. Otherwise it assembles a
 * normal line: optional grey prefix, image badges, bold colored name, separator, then the message
 * text with emote images over their character ranges and background highlights for mentions and
 * highlighted messages. Badge spans and theme colors are prepared once in the constructor, and
 * random name colors are remembered per name for the formatter's lifetime. The owning
 * ChatMessageConstructor calls format from its worker thread.
 */
package app.chat;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import androidx.core.content.ContextCompat;

import app.core.AppState;
import app.core.ErrorReporter;
import app.core.PlayerUtils;
import app.core.ThemeHelper;
import app.core.WebhookNotifier;
import app.ui.ImageDrawableSpan;

import com.zalneno.s0undtv.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import pl.droidsonroids.gif.GifDrawable;

public class ChatMessageFormatter {
    private final String colorWhite = "#FFFFFF";
    private final String colorBlack = "#000000";
    private final String empty = "";
    private final String separator = ": ";
    private final String colorGray = "#ADADB8";
    /**
     * Background color for lines that mention the logged-in user's display name.
     */
    private final int brightColor;
    /**
     * Maps a sender name to its palette index so a name without a usable color keeps the same
     * color on every later line.
     */
    private HashMap<String, Integer> nameColors = new HashMap<>();
    private ArrayList<String> palette = new ArrayList<>();
    private ImageSpan primeSpan;
    private ImageSpan modSpan;
    private ImageSpan partnerSpan;
    private ImageSpan broadcasterSpan;
    private ImageSpan vipSpan;
    private boolean showPrime;
    /**
     * Rebuilt from each subscriber message's own icon, then used once when that message's badges
     * are appended.
     */
    private ImageSpan subscriberIconSpan;
    private int badgeSize;
    private int emoteHeight;
    private WeakReference<Context> contextRef;
    int darkColor;
    int iconPadding = 2;

    public ChatMessageFormatter(WeakReference<Context> ref, int badgeSize, int emoteHeight, boolean showPrime) {
        contextRef = ref;
        this.showPrime = showPrime;
        this.badgeSize = badgeSize;
        this.emoteHeight = emoteHeight;

        // The context must still be alive here; each badge drawable is sized once to a badgeSize
        // square and its span is reused for every message.
        Drawable modIcon = ref.get().getDrawable(R.drawable.ic_moderator);
        Drawable verifiedIcon = ref.get().getDrawable(R.drawable.verified);
        Drawable broadcasterIcon = ref.get().getDrawable(R.drawable.broadcaster);
        Drawable vipIcon = ref.get().getDrawable(R.drawable.vip);
        Drawable primeIcon = ref.get().getDrawable(R.drawable.prime);
        modIcon.setBounds(0, 0, this.badgeSize, this.badgeSize);
        verifiedIcon.setBounds(0, 0, this.badgeSize, this.badgeSize);
        broadcasterIcon.setBounds(0, 0, this.badgeSize, this.badgeSize);
        vipIcon.setBounds(0, 0, this.badgeSize, this.badgeSize);
        primeIcon.setBounds(0, 0, this.badgeSize, this.badgeSize);

        modSpan = new ImageDrawableSpan(modIcon);
        partnerSpan = new ImageDrawableSpan(verifiedIcon);
        broadcasterSpan = new ImageDrawableSpan(broadcasterIcon);
        vipSpan = new ImageDrawableSpan(vipIcon);
        primeSpan = new ImageDrawableSpan(primeIcon);
        darkColor = new ThemeHelper(ref.get()).getThemeColor(PlayerUtils.ChatTheme.DARK);
        brightColor = new ThemeHelper(ref.get()).getThemeColor(PlayerUtils.ChatTheme.BRIGHT);
        populatePalette();
    }

    /**
     * Fifteen colors; getNameColor picks an index with nextInt(15), so the list size and that
     * bound go together.
     */
    private void populatePalette() {
        palette.add("#FF0000");
        palette.add("#0000FF");
        palette.add("#00FF00");
        palette.add("#B22222");
        palette.add("#FF7F50");
        palette.add("#9ACD32");
        palette.add("#FF4500");
        palette.add("#2E8B57");
        palette.add("#DAA520");
        palette.add("#D2691E");
        palette.add("#5F9EA0");
        palette.add("#1E90FF");
        palette.add("#FF69B4");
        palette.add("#8A2BE2");
        palette.add("#00FF7F");
    }


    // build gifted sub message
    private SpannableStringBuilder buildGiftedSubMessage(ChatMessage cm) {
        final SpannableStringBuilder formatted = new SpannableStringBuilder();

        try {
            if (cm.getPaddedMessage() != null) {
                // The gifter and the recipient get two fixed highlight colors laid over the grey
                // line.
                final ForegroundColorSpan giftingUserSpan = new ForegroundColorSpan(Color.parseColor("#18fbff"));
                final ForegroundColorSpan giftedUserSpan = new ForegroundColorSpan(Color.parseColor("#ff5218"));
                SpannableString line = new SpannableString(cm.getPaddedMessage());
                // grey text
                line.setSpan(new ForegroundColorSpan(ContextCompat.getColor(contextRef.get(), R.color.lb_grey)),
                        0, line.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // highlight the gifting user
                int index = cm.getPaddedMessage().indexOf(cm.getSubscriberName());
                // If the gifter's name is absent but the text reads as an anonymous gift, only the
                // word "anonymous" is highlighted; if neither holds, the gifter gets no highlight.
                if (index == -1 && cm.getPaddedMessage().contains("An anonymous user gifted")) {
                    index = cm.getPaddedMessage().indexOf("anonymous");
                    line.setSpan(giftingUserSpan, index, index + "anonymous".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (index > -1) {
                    line.setSpan(giftingUserSpan, index, index + cm.getSubscriberName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // highlight the receiving user
                if (cm.getHighlightedText() != null && cm.getHighlightedText().length() > 0) {
                    int indexHt = cm.getPaddedMessage().indexOf(cm.getHighlightedText());
                    line.setSpan(giftedUserSpan, indexHt, indexHt + cm.getHighlightedText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                formatted.append(line);
            }
        } catch (Exception ex) {
            // An exception here, such as a span at index -1 when the recipient text is not in the
            // message, happens before the append, so the method returns an empty builder and the
            // constructor drops the message.
            ErrorReporter.reportException(ex);
            ex.printStackTrace();
        }

        return formatted;
    }

    // build sub message
    private SpannableStringBuilder buildSubMessage(ChatMessage cm) {
        final SpannableStringBuilder formatted = new SpannableStringBuilder();

        try {
            if (cm.getPaddedMessage() != null) {
                SpannableString line = new SpannableString(cm.getPaddedMessage());
                final ForegroundColorSpan firstUserSpan = new ForegroundColorSpan(Color.parseColor("#FFFFFF"));
                final ForegroundColorSpan secondUserSpan = new ForegroundColorSpan(Color.parseColor("#FFFFFF"));
                // grey text
                line.setSpan(new ForegroundColorSpan(ContextCompat.getColor(contextRef.get(), R.color.lb_grey)),
                        0, line.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // highlight the first and last occurrence of the user
                int indexFirst = cm.getPaddedMessage().indexOf(cm.getSubscriberName());
                // Both spans are white; the first and last occurrences cover the name in a notice
                // that mentions it twice and coincide when it appears once. A name missing from
                // the text gives index -1, setSpan throws, and the method returns an empty
                // builder.
                line.setSpan(firstUserSpan, indexFirst, indexFirst + cm.getSubscriberName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                int indexSecond = cm.getPaddedMessage().lastIndexOf(cm.getSubscriberName());
                line.setSpan(secondUserSpan, indexSecond, indexSecond + cm.getSubscriberName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                formatted.append(line);
            }
        } catch (Exception ex) {
            ErrorReporter.reportException(ex);
            ex.printStackTrace();
        }

        return formatted;
    }

    private int getTextColor(ChatMessage cm) {
        int textColor;
        // Only action lines use the sender's color for the message text; all others use the white
        // resource.
        if (cm.isAction() && cm.getColor() != null && cm.getColor().length() > 0) {
            textColor = Color.parseColor(cm.getColor());
        } else {
            textColor = ContextCompat.getColor(contextRef.get(), R.color.white);
        }
        return textColor;
    }

    private int getNameColor(ChatMessage cm) {
        int nameColor;
        // The comparisons are exact and case-sensitive, so "#ffffff" is parsed as given, while
        // "#FFFFFF", "#000000" and the empty default fall back to a palette color.
        if (cm.getColor().equals(empty) || cm.getColor().equals(colorBlack) || cm.getColor().equals(colorWhite)) {
            Integer randomColor = nameColors.get(cm.getName());
            if (randomColor == null) {
                // A new name draws an index from 0 to 14 once; e.g. a first colorless line from
                // "viewer1" might store 3, and every later colorless line from "viewer1" reuses
                // palette entry 3.
                Random r = new Random();
                randomColor = r.nextInt(15);
                nameColors.put(cm.getName(), randomColor);
                nameColor = Color.parseColor(palette.get(randomColor));
            } else {
                nameColor = Color.parseColor(palette.get(randomColor));
            }
        } else {
            nameColor = Color.parseColor(cm.getColor());
        }
        return nameColor;
    }

    public ChatMessage format(ChatMessage cm) {
        // Flagged messages with any other sub type, such as system messages built without one,
        // fall through to normal formatting below.
        if (cm.isFlagged()) {
            if (cm.getSubType() == PlayerUtils.SubscriptionType.GIFTED_SUB) {
                cm.setFormatted(buildGiftedSubMessage(cm));
                return cm;
            } else if (cm.getSubType() == PlayerUtils.SubscriptionType.NORMAL_SUB) {
                cm.setFormatted(buildSubMessage(cm));
                return cm;
            }
        }

        // Built before the badges so the subscriber step below uses this message's own icon at
        // badge size.
        if (cm.isSubscriber()) {
            subscriberIconSpan = new ImageDrawableSpan(cm.getSubscriberIcon());
            subscriberIconSpan.getDrawable().setBounds(0, 0, badgeSize, badgeSize);
        }

        SpannableStringBuilder formatted = new SpannableStringBuilder();

        if (cm.getPrefix() != null && !cm.getPrefix().isEmpty()) {
            // Drawn grey at 12 dip with two trailing spaces, ahead of the image badges.
            SpannableStringBuilder sbPrefix = new SpannableStringBuilder(cm.getPrefix() + "  ");
            sbPrefix.setSpan(new ForegroundColorSpan(Color.parseColor(colorGray)),
                    0, sbPrefix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sbPrefix.setSpan(new AbsoluteSizeSpan(12, true), 0, sbPrefix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            formatted.append(sbPrefix);
        }

        if (cm.isPartner()) {
            // Each badge appends two spaces and puts its image over the first, leaving the second
            // as a gap: from length 0 the append gives length 2 and the span covers 0 to 1. Badge
            // order is partner, VIP, moderator, subscriber, prime, broadcaster.
            formatted.append("  ").setSpan(partnerSpan, formatted.length() - 2, formatted.length() - 1, 0);
        }

        if (cm.isVip()) {
            formatted.append("  ").setSpan(vipSpan, formatted.length() - 2, formatted.length() - 1, 0);
        }

        if (cm.isModerator()) {
            formatted.append("  ").setSpan(modSpan, formatted.length() - 2, formatted.length() - 1, 0);
        }

        if (cm.isSubscriber()) {
            formatted.append("  ").setSpan(subscriberIconSpan, formatted.length() - 2, formatted.length() - 1, 0);
        }

        // The prime badge also depends on the showPrime value passed to the constructor.
        if (cm.isPrime() && showPrime) {
            formatted.append("  ").setSpan(primeSpan, formatted.length() - 2, formatted.length() - 1, 0);
        }

        if (cm.isBroadcaster()) {
            formatted.append("  ").setSpan(broadcasterSpan, formatted.length() - 2, formatted.length() - 1, 0);
        }

        // Without a name the badges built so far are discarded, and cm keeps whatever formatted
        // text it already had.
        if (cm.getName() == null) {
            return cm;
        }

        // Recorded before the color parsing and emote work, so a crash while formatting this
        // message carries its debug text.
        if (cm.getDebugInfo() != null) {
            ErrorReporter.setCrashKey("chat_message", cm.getDebugInfo());
        }

        // Action lines join name and text with a single space, other lines with ": "; either
        // separator takes the name color.
        String sep;
        if (cm.isAction()) {
            sep = " ";
        } else {
            sep = separator;
        }

        int nameColor = getNameColor(cm);
        SpannableStringBuilder nameText = new SpannableStringBuilder(cm.getName());
        nameText.setSpan(new ForegroundColorSpan(nameColor), 0, nameText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        nameText.setSpan(new StyleSpan(Typeface.BOLD), 0, nameText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        formatted.append(nameText);
        SpannableStringBuilder sbSep = new SpannableStringBuilder(sep);
        sbSep.setSpan(new ForegroundColorSpan(nameColor), 0, sep.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        formatted.append(sbSep);

        SpannableStringBuilder sb = new SpannableStringBuilder(cm.getPaddedMessage());

        final ForegroundColorSpan fcs = new ForegroundColorSpan(getTextColor(cm));
        sb.setSpan(fcs, 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        try {
            // Each variant is one occurrence of the emote, and each occurrence gets its own span
            // over the same drawable.
            if (cm.getEmotes() != null && cm.getEmotes().size() > 0) {
                for (ChatEmote emote : cm.getEmotes()) {
                    for (String varPos : emote.getVariants()) {
                        String varParts[] = varPos.split("-");
                        // Variants are "start-end" with an inclusive end, so "5-8" covers
                        // characters 5 to 8 and the span ends at 9.
                        // A highlighted message is padded with one leading space.
                        int start = Integer.parseInt(varParts[0]) + (cm.isHighlighted() ? 1 : 0);
                        int end = Integer.parseInt(varParts[1]) + (cm.isHighlighted() ? 1 : 0);

                        // Active emotes use the emote's GifDrawable, others its static Drawable;
                        // both are sized to emoteHeight with a width from scaleWidth.
                        if (emote.isActive()) {
                            GifDrawable gifFromStream;
                            gifFromStream = emote.getGifDrawable();
                            int gifWidth = gifFromStream.getIntrinsicWidth();
                            int gifHeight = gifFromStream.getIntrinsicHeight();
                            int newWidth = scaleWidth(gifWidth, gifHeight, emoteHeight);
                            DynamicDrawableSpan imageSpan = new ImageDrawableSpan(gifFromStream);
                            imageSpan.getDrawable().setBounds(0, 0, newWidth, emoteHeight);
                            sb.setSpan(imageSpan, start, end + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        } else {
                            Drawable emoteDrawable = emote.getDrawable();
                            int emoteOriginalWidth = emoteDrawable.getIntrinsicWidth();
                            int emoteOriginalHeight = emoteDrawable.getIntrinsicHeight();
                            int newEmoteWidth = scaleWidth(emoteOriginalWidth, emoteOriginalHeight, emoteHeight);
                            DynamicDrawableSpan imageSpan = new ImageDrawableSpan(emoteDrawable);
                            imageSpan.getDrawable().setBounds(0, 0, newEmoteWidth, emoteHeight);
                            sb.setSpan(imageSpan, start, end + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as an unparsable range, stops the remaining emotes but keeps those
            // already placed; it is reported and alerted, and the message is still shown as text.
            ErrorReporter.reportException(e);
            e.printStackTrace();
            WebhookNotifier.sendAlertPrimary(contextRef.get(), "ConstructChatMessage", e.getMessage(), cm.getDebugInfo());
        }
        // Mentions are found by a plain, case-sensitive search for "@" plus the display name
        // anywhere in the padded text.
        if (AppState.isLoggedIn && cm.getPaddedMessage().contains("@" + AppState.userDisplayName)) {
            sb.setSpan(new BackgroundColorSpan(brightColor),
                    0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Added after the mention background, so a highlighted line that also mentions the user
        // carries both background spans over the whole text.
        if (cm.isHighlighted()) {
            sb.setSpan(new BackgroundColorSpan(contextRef.get().getResources().getColor(R.color.twitch_highlight_message)),
                    0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        formatted.append(sb);
        // A relative size of 1 leaves the text size unchanged.
        formatted.setSpan(new RelativeSizeSpan(1f), 0, formatted.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        cm.setFormatted(formatted);
        return cm;
    }

    // scales the width to keep the aspect ratio at the given height
    private int scaleWidth(int imageWidthOriginal, int imageHeightOriginal, int imageHeight) {
        // Integer arithmetic with the multiply first: a 56x28 emote at height 24 gets 24*56/28 =
        // 48. A zero original height throws ArithmeticException, which the emote loop's catch
        // reports.
        int newWidth = imageHeight * imageWidthOriginal / imageHeightOriginal;
        return newWidth;
    }


}
