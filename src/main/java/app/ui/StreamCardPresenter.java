/*
 * Presents Broadcast items as CustomImageCardView cards with a thumbnail, a profile badge, a
 * watched-progress bar, and date and uptime labels. onCreateViewHolder resolves the card colors
 * and placeholder from the parent's context and builds a card whose setSelected swaps background
 * and text colors and, after a delay, turns the content line into a marquee. onBindViewHolder
 * fills the card and loads both images with Glide. A long press posts a StreamLongPressEvent with
 * the broadcast's video id on the default EventBus. The colors and placeholder are stored on the
 * presenter, so each new view holder refreshes them for later binds.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.BaseCardView;
import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.zalneno.s0undtv.R;

import java.lang.ref.WeakReference;

import org.joda.time.DateTime;

import app.core.AppState;
import app.util.DelayedRunner;
import events.StreamLongPressEvent;

import org.greenrobot.eventbus.EventBus;
import app.stream.Broadcast;

public class StreamCardPresenter extends Presenter {

    /**
     * Profile images are keyed to the day of year at which the presenter was built; thumbnails use
     * AppState.lastSyncTime instead.
     */
    private ObjectKey signatureKey = new ObjectKey(DateTime.now().getDayOfYear());
    private Drawable notFoundImage;
    /**
     * -1 marks a color as unset. unselectedColor is resolved only on the first onCreateViewHolder,
     * while selectedColor is reread every time.
     */
    private int selectedColor = -1;
    private int unselectedColor = -1;

    /**
     * Static bridge that lets the anonymous card subclass reach the presenter's color fields.
     */
    static void applySelection(StreamCardPresenter streamCardPresenter, BaseCardView cardView, boolean selected) {
        streamCardPresenter.applyCardColors(cardView, selected);
    }

    private void applyCardColors(BaseCardView view, boolean selected) {
        int color;

        if (selected) {
            color = this.selectedColor;
        }
        else {
            color = this.unselectedColor;
        }

        view.setBackgroundColor(color);
        // Gives the info_field child the same color, so the info area matches the card body.
        view.findViewById(R.id.info_field).setBackgroundColor(color);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        Broadcast broadcast = (Broadcast) item;
        Context context = viewHolder.view.getContext();
        CustomImageCardView customImageCardView = (CustomImageCardView) viewHolder.view;
        // The listener captures this broadcast, so it is replaced on every bind and cleared on
        // unbind.
        customImageCardView.setOnLongClickListener(view -> onItemLongClick(broadcast, view));
        // The progress bar gets the same width as the thumbnail, so it spans the image.
        customImageCardView.setMainImageSize(AppState.defaultWidth, AppState.defaultHeight);
        customImageCardView.setProgressbarWidth(AppState.defaultWidth);
        customImageCardView.setTitleText(broadcast.getChannelName());
        customImageCardView.setCategoryText(broadcast.getGameName());
        customImageCardView.setContentText(broadcast.getTitle());
        // setSelected repeats these two visibility steps; CustomImageCardView.setActivated hides
        // the bar in either state.
        customImageCardView.getViewerCount().setVisibility(View.GONE);
        ProgressBar progressBar = customImageCardView.getProgressbar();
        progressBar.setVisibility(View.VISIBLE);
        int watchedPercent = broadcast.getWatchedPercent();
        // ProgressBar clamps the value to its range, which is 0 to 100 unless the layout sets
        // another max.
        progressBar.setProgress(watchedPercent);
        // The uptime text goes to the language label and the formatted date to the uptime label.
        // With a share URL, the text reads as the uptime, then " | Resume VOD at: ", then the URL.
        String uptimeText = broadcast.getUptime() +
                (broadcast.getShareUrl() != null ? " | Resume VOD at: " + broadcast.getShareUrl() : "");
        customImageCardView.getLanguage().setText(uptimeText);
        customImageCardView.getUpTime().setText(broadcast.getFormattedDate());
        // Without a thumbnail URL no load starts, and the view keeps its current drawable, which
        // onUnbindViewHolder sets to null.
        if (broadcast.getThumbnailUrlOrLarge() != null) {
            // The placeholder shows while the image loads. The lastSyncTime signature gives a new
            // disk-cache key whenever that value changes, and the memory cache is skipped.
            Glide.with(customImageCardView.getContext()).load(broadcast.getThumbnailUrlOrLarge()).diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .apply(RequestOptions.placeholderOf(this.notFoundImage))
                    .apply(RequestOptions.centerCropTransform())
                    .apply(RequestOptions.signatureOf(new ObjectKey(AppState.lastSyncTime)))
                    .skipMemoryCache(true).into(customImageCardView.getMainImageView());
        }
        // The profile image goes into the badge view under the day key from signatureKey.
        if (broadcast.getProfileImageUrl() != null) {
            Glide.with(customImageCardView.getContext()).load(broadcast.getProfileImageUrl()).diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .apply(RequestOptions.centerCropTransform())
                    .apply(RequestOptions.signatureOf(signatureKey))
                    .skipMemoryCache(true).into(customImageCardView.getBadgeImage());
        }
    }

    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup viewGroup) {
        // Runs for each new card, so selectedColor and notFoundImage are reread from the latest
        // parent.
        this.selectedColor = ContextCompat.getColor(viewGroup.getContext(), R.color.white);
        this.notFoundImage = viewGroup.getResources().getDrawable(R.drawable.notfound_2, null);
        if (this.unselectedColor == -1) {
            TypedValue typedValue = new TypedValue();

            viewGroup.getContext().getTheme().resolveAttribute(R.attr.theme_color_dark, typedValue, true);
            // typedValue.data is used directly as the color; resolveRefs true follows attribute
            // references to the final value.
            this.unselectedColor = typedValue.data;
        }

        // The card reads its colors through this weak reference on each selection change, rather
        // than holding the context in the subclass.
        final WeakReference<Context> contextWeakReference = new WeakReference<Context>(viewGroup.getContext());
        // Created without attributes, so its card type comes from the imageCardViewStyle theme
        // attribute.
        CustomImageCardView customImageCardView = new CustomImageCardView(viewGroup.getContext(), false) {

            @Override
            public void setSelected(boolean selected) {
                // Background colors are applied first. A selected card gets the black text colors
                // on the selected background, and an unselected card gets the leanback card
                // colors; the category reuses the content colors in both cases.
                StreamCardPresenter.applySelection(StreamCardPresenter.this, this, selected);
                int title_black = ContextCompat.getColor(contextWeakReference.get(), R.color.black_title);
                int content_black = ContextCompat.getColor(contextWeakReference.get(), R.color.black_content);
                int category_black = ContextCompat.getColor(contextWeakReference.get(), R.color.black_content);

                int title_white = ContextCompat.getColor(contextWeakReference.get(), R.color.lb_basic_card_title_text_color);
                int content_white = ContextCompat.getColor(contextWeakReference.get(), R.color.lb_basic_card_content_text_color);
                int category_white = ContextCompat.getColor(contextWeakReference.get(), R.color.lb_basic_card_content_text_color);

                this.getViewerCount().setVisibility(View.GONE);
                this.getProgressbar().setVisibility(View.VISIBLE);

                // The title, category and content views are looked up by id inside info_field, not
                // through the card's fields.
                ViewGroup infoField = findViewById(R.id.info_field);
                TextView titleText = infoField.findViewById(R.id.title_text);
                TextView categoryText = infoField.findViewById(R.id.category_text);
                TextView contentText = infoField.findViewById(R.id.content_text);

                int categoryColor = selected ? category_black : category_white;
                int contentColor = selected ? content_black : content_white;
                titleText.setTextColor(selected ? title_black : title_white);
                categoryText.setTextColor(categoryColor);
                contentText.setTextColor(contentColor);
                // Ellipsizing is dropped at once, and MarqueeDelay turns on the marquee 1500 ms
                // later. This runs on every selection change, selected or not.
                contentText.setEllipsize(null);
                new MarqueeDelay(new WeakReference<>(contentText), 1500);
                // super is called last, after all colors are set.
                super.setSelected(selected);
            }
        };

        customImageCardView.setFocusable(true);
        customImageCardView.setFocusableInTouchMode(true);
        // New cards start in the unselected color until their first setSelected.
        applyCardColors(customImageCardView, false);
        return new Presenter.ViewHolder(customImageCardView);
    }

    private static boolean onItemLongClick(Broadcast broadcast, android.view.View view) {
        EventBus.getDefault().post(new StreamLongPressEvent(broadcast.getVideoId()));
        // Returning true consumes the long press, so no click follows it.
        return true;
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
        CustomImageCardView customImageCardView = (CustomImageCardView) viewHolder.view;
        // setBadgeImage ignores null, so the old badge stays until the next profile image loads;
        // setMainImage(null) empties the image and restores full opacity.
        customImageCardView.setBadgeImage(null);
        customImageCardView.setMainImage(null);
        customImageCardView.setOnLongClickListener(null);
    }

    // Switches the text to a scrolling marquee after the given delay
    private static class MarqueeDelay extends DelayedRunner {

        /**
         * The constructor does all the work. It schedules the change on a new DelayedRunner rather
         * than on the instance it extends, and holds the TextView weakly so a view that is gone is
         * skipped.
         */
        MarqueeDelay(final WeakReference<TextView> textView, int initialDelay) {

            new DelayedRunner().runDelayed(new Runnable() {
                @Override
                public void run() {
                    if (textView.get() == null) return;
                    textView.get().setFocusable(true);
                    textView.get().setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    // -1 repeats the marquee forever; single-line mode is needed for the text to
                    // scroll.
                    textView.get().setMarqueeRepeatLimit(-1);
                    textView.get().setSingleLine(true);
                }
            }, initialDelay);
        }
    }
}
