/*
 * Feeds a RecyclerView of chat rows from an in-memory list capped at maxMessages, drawing each
 * message's prebuilt spannable text into one TextView per row. addMessage appends and then trims
 * from the front, releasing the emote animations of dropped messages; clear and moderateMessage
 * also change the list and then notify the adapter. Binding picks a path by whether a message is
 * flagged and by its subscription type, and for named messages restarts animated emote drawables
 * against the current row's TextView. Layout orientation and text size are read only in
 * onCreateViewHolder, so changing them affects only holders created later.
 */
package app.chat;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalneno.s0undtv.R;

import java.util.ArrayList;
import java.util.List;

import app.core.ErrorReporter;
import app.core.PlayerUtils;
import app.core.ThemeHelper;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.MultiCallback;

/**
 * The color is kept in a static field, so every adapter shares it and the latest constructor call
 * or setBackgroundColor wins. It is a color resource id, not an ARGB value, because binding
 * passes it to getColor.
 */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.MessageViewHolder> {
  private static int backgroundColor;
  private Context context;
  /**
   * Upper bound on the list size that trimMessages enforces; the constructor sets it to 35 and
   * nothing here changes it.
   */
  private int maxMessages;
  /**
   * Kept oldest first: addMessage appends at the end and trimming removes index 0, so an adapter
   * position equals a list index.
   */
  private List<ChatMessage> messages;
  private float textSize;
  /**
   * May be null; onMessageLongClick checks it before calling.
   */
  private OnMessageLongClickListener listener;
  private boolean horizontal;

  /**
   * Receives the message of the row that was long-pressed.
   */
  public interface OnMessageLongClickListener {
    void onLongClick(ChatMessage message);
  }

  public ChatAdapter(
      Context context,
      float textSize,
      int backgroundColor,
      OnMessageLongClickListener listener) {
    // Defaults are a 35-message cap and the vertical row layout.
    this.maxMessages = 35;
    this.horizontal = false;
    this.messages = new ArrayList<>();
    this.context = context;
    this.textSize = textSize;
    this.backgroundColor = backgroundColor;
    this.listener = listener;
  }

  // Drops the oldest messages once the list grows past maxMessages.
  private void trimMessages() {
    if (messages.size() > maxMessages) {
      // For example, with the cap at 35 and 37 messages, two are removed; each pass takes index 0
      // and reports position 0, so the RecyclerView sees every removal as it happens.
      int messagesToRemove = messages.size() - maxMessages;
      for (int i = 0; i < messagesToRemove; i++) {
          ChatMessage removed = messages.get(0);
          // Released before removal, so its animations stop before the message leaves the list.
          releaseMessage(removed);
          messages.remove(0);
          notifyItemRemoved(0);
      }
    }
  }

  /**
   * Returns false, so the long click is reported as not consumed and the view's default long-press
   * handling still runs.
   */
  private boolean onMessageLongClick(ChatMessage chatMessage, View view) {
    if (listener != null) {
      listener.onLongClick(chatMessage);
    }
    return false;
  }

  // Stops the message's emote animations and drops their drawables.
  private void releaseMessage(ChatMessage chatMessage) {
    try {
      List<ChatEmote> emotes = chatMessage.getEmotes();
      if (emotes != null && emotes.size() > 0) {
        for (ChatEmote chatEmote : emotes) {
          if (chatEmote != null) {
            // Only active emotes get their pl.droidsonroids GifDrawable stopped and detached;
            // clearing the callback keeps it from invalidating a view.
            if (chatEmote.isActive()
                && chatEmote.getGifDrawable() != null) {
              chatEmote.getGifDrawable().stop();
              chatEmote.getGifDrawable().setCallback(null);
              chatEmote.setGifDrawable(null);
            }
            // A Glide animated drawable is stopped and detached whether or not the emote is
            // active.
            if (chatEmote.getDrawable() instanceof com.bumptech.glide.load.resource.gif.GifDrawable) {
              com.bumptech.glide.load.resource.gif.GifDrawable animatedDrawable = (com.bumptech.glide.load.resource.gif.GifDrawable) chatEmote.getDrawable();
              animatedDrawable.stop();
              animatedDrawable.setCallback(null);
            }
            if (chatEmote.getDrawable() != null) {
              chatEmote.setDrawable(null);
            }
          }
        }
      }
    } catch (Exception e) {
      // Failures are reported and swallowed, so the caller goes on to remove the message.
      e.printStackTrace();
      ErrorReporter.reportException(e);
    }
  }

  /**
   * Releases every message, then swaps in a new empty list; notifyDataSetChanged is used because
   * all positions vanish at once.
   */
  public void clear() {
    for (ChatMessage chatMessage : messages) {
      releaseMessage(chatMessage);
    }
    messages = new ArrayList<>();
    notifyDataSetChanged();
  }

  /**
   * Only the first unflagged message whose getMessageId equals messageId is changed.
   * GREY_IT_OUT restyles the existing formatted builder in place. Any other action leaves an empty
   * builder as the formatted text. The row position is not tracked, so every row is rebound.
   */
  public void moderateMessage(String messageId, PlayerUtils.ModerationAction action) {
    try {
        ChatMessage foundMessage = null;
        for (ChatMessage chatMessage : messages) {
            if (chatMessage.getMessageId() != null
                && !chatMessage.isFlagged()
                && chatMessage.getMessageId().equals(messageId)) {
                foundMessage = chatMessage;
                break;
            }
        }
        if (foundMessage != null) {
            // Starts empty, and stays empty unless one of the two handled actions fills it.
            SpannableStringBuilder formattedMessage = new SpannableStringBuilder();
            if (action == PlayerUtils.ModerationAction.GREY_IT_OUT) {
                // Restyles the very builder the message holds; both spans cover its full current
                // length, so the text stays but turns grey and italic.
                formattedMessage = foundMessage.getFormatted();
                formattedMessage.setSpan(
                    new ForegroundColorSpan(Color.GRAY),
                    0,
                    formattedMessage.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                formattedMessage.setSpan(
                    new StyleSpan(Typeface.ITALIC),
                    0,
                    formattedMessage.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (action == PlayerUtils.ModerationAction.REPLACE_IT) {
                // Replaces the whole text with a fixed placeholder in the same grey italic style.
                formattedMessage.append("message removed");
                formattedMessage.setSpan(
                    new ForegroundColorSpan(Color.GRAY),
                    0,
                    formattedMessage.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                formattedMessage.setSpan(
                    new StyleSpan(Typeface.ITALIC),
                    0,
                    formattedMessage.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            foundMessage.setFormatted(formattedMessage);
            notifyDataSetChanged();
        }
    } catch (Exception e) {
        e.printStackTrace();
        ErrorReporter.reportException(e);
    }
}

  /**
   * The insert is reported at the new last index before trimming, so the adapter hears of the
   * insert and of any front removals in the order the list changed.
   */
  public void addMessage(ChatMessage chatMessage) {
    messages.add(chatMessage);
    notifyItemInserted(messages.size() - 1);
    trimMessages();
  }

  @Override
  public void onBindViewHolder(MessageViewHolder viewHolder, int position) {
    try {
      ChatMessage chatMessage = messages.get(position);
        // Every bind resets the background to the shared color at full opacity, because holders
        // are reused and flagged rows change the color and alpha.
        MessageViewHolder.getMessageText(viewHolder)
            .setBackgroundColor(context.getApplicationContext().getResources().getColor(backgroundColor));
        MessageViewHolder.getMessageText(viewHolder).getBackground().setAlpha(255);
        // Set again on each bind, so a recycled view reports the message it now shows.
        MessageViewHolder.getMessageText(viewHolder)
            .setOnLongClickListener(view -> ChatAdapter.this.onMessageLongClick(chatMessage, view));

        // Gifted and normal subs get the dark theme color at alpha 150 of 255 and then go on to
        // the name check below; other flagged messages return early.
        if (chatMessage.isFlagged()) {
          if (chatMessage.getSubType() == PlayerUtils.SubscriptionType.GIFTED_SUB) {
          MessageViewHolder.getMessageText(viewHolder).setText(chatMessage.getFormatted());
          MessageViewHolder.getMessageText(viewHolder)
              .setMovementMethod(LinkMovementMethod.getInstance());
          MessageViewHolder.getMessageText(viewHolder)
              .setBackgroundColor(
                  new ThemeHelper(context).getThemeColor(PlayerUtils.ChatTheme.DARK));
          MessageViewHolder.getMessageText(viewHolder).getBackground().setAlpha(150);
        } else if (chatMessage.getSubType() == PlayerUtils.SubscriptionType.NORMAL_SUB) {
          MessageViewHolder.getMessageText(viewHolder).setText(chatMessage.getFormatted());
          MessageViewHolder.getMessageText(viewHolder)
              .setMovementMethod(LinkMovementMethod.getInstance());
          MessageViewHolder.getMessageText(viewHolder)
              .setBackgroundColor(
                  new ThemeHelper(context).getThemeColor(PlayerUtils.ChatTheme.DARK));
          MessageViewHolder.getMessageText(viewHolder).getBackground().setAlpha(150);
        } else {
            // Other flagged messages show their formatted text as-is; without one, the padded
            // message is shown in the lb_grey color.
            if (chatMessage.getFormatted() != null) {
          MessageViewHolder.getMessageText(viewHolder).setText(chatMessage.getFormatted());
          MessageViewHolder.getMessageText(viewHolder)
              .setMovementMethod(LinkMovementMethod.getInstance());
          return;
            }else {
            SpannableStringBuilder formattedMessage = new SpannableStringBuilder();
            formattedMessage.append(chatMessage.getPaddedMessage());
            formattedMessage.setSpan(
                new ForegroundColorSpan(
                    androidx.core.content.ContextCompat.getColor(context, R.color.lb_grey)),
                0,
                formattedMessage.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          MessageViewHolder.getMessageText(viewHolder).setText(formattedMessage);
          MessageViewHolder.getMessageText(viewHolder)
              .setMovementMethod(LinkMovementMethod.getInstance());
          return;
            }
        }
      }
      // Restarts animated emotes so they redraw on this holder's TextView.
      if (chatMessage.getName() != null) {
        SpannableStringBuilder formattedMessage = chatMessage.getFormatted();
        for (Object span :
            formattedMessage.getSpans(0, formattedMessage.length(), Object.class)) {
          if (span instanceof ImageSpan) {
            Drawable drawable = ((ImageSpan) span).getDrawable();
            if (drawable instanceof GifDrawable) {
              // A new MultiCallback bound to this holder's TextView replaces any callback from an
              // earlier row, so frame changes redraw the view now showing the message; a loop
              // count of 0 keeps the animation repeating.
              MultiCallback gifCallback = new MultiCallback(true);
              gifCallback.addView(MessageViewHolder.getMessageText(viewHolder));
              GifDrawable gifDrawable = (GifDrawable) drawable;
              gifDrawable.setLoopCount(0);
              gifDrawable.setCallback(gifCallback);
              gifDrawable.start();
            }
            if (drawable instanceof com.bumptech.glide.load.resource.gif.GifDrawable) {
              // Glide's animated drawable gets the same treatment as the pl.droidsonroids one: its
              // own callback bound to this TextView, repeating, then started.
              MultiCallback gifCallback = new MultiCallback(true);
              gifCallback.addView(MessageViewHolder.getMessageText(viewHolder));
              com.bumptech.glide.load.resource.gif.GifDrawable animatedDrawable = (com.bumptech.glide.load.resource.gif.GifDrawable) drawable;
              animatedDrawable.setLoopCount(0);
              animatedDrawable.setCallback(gifCallback);
              animatedDrawable.start();
            }
          }
        }
        // The text is set after the callbacks are attached and the animations started.
        MessageViewHolder.getMessageText(viewHolder).setText(chatMessage.getFormatted());
      }
    } catch (Exception e) {
      // Bind errors are only logged at debug level, and the row keeps whatever was set before the
      // failure.
      String errorMessage = e.getMessage();
      Log.d("ChatAdapter", errorMessage);
    }
  }

  @Override
  public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view;
    // The chosen layout must contain a txtMessage view, since the holder looks it up and sizes it
    // at once.
    if (horizontal) {
      view =
          LayoutInflater.from(parent.getContext())
              .inflate(R.layout.chat_message_horizontal, parent, false);
    } else {
      view =
          LayoutInflater.from(parent.getContext())
              .inflate(R.layout.chat_message_vertical, parent, false);
    }
    return new MessageViewHolder(view, textSize);
  }

  /**
   * Static, so every adapter switches color; existing rows take it only when they are next bound,
   * since nothing is notified here.
   */
  public static void setBackgroundColor(int colorRes) {
    backgroundColor = colorRes;
  }

  /**
   * Read only in onCreateViewHolder, so rows already created keep their layout.
   */
  public void setHorizontal(boolean z) {
    this.horizontal = z;
  }

  @Override
  public int getItemCount() {
    return messages.size();
  }

  /**
   * Caches the row's message TextView, so binding does not look it up again.
   */
  static class MessageViewHolder extends RecyclerView.ViewHolder {
    private TextView messageText;

    MessageViewHolder(View view, float textSize) {
      super(view);
      messageText = view.findViewById(R.id.txtMessage);
      // textSize is read as scaled pixels. It is fixed when the holder is created.
      messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
    }

    static TextView getMessageText(MessageViewHolder messageViewHolder) {
      return messageViewHolder.messageText;
    }
  }
}
