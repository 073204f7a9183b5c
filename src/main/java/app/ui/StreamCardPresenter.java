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
import com.bumptech.glide.RequestBuilder;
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
     * Fixed at the day of year when the presenter is created, so a presenter kept past midnight
     * keeps the earlier day.
     */
    private ObjectKey signatureKey = new ObjectKey(DateTime.now().getDayOfYear());
    private Drawable notFoundImage;
    private int selectedColor = -1;
    /**
     * -1 means not yet resolved, but only unselectedColor is checked; as an ARGB int -1 is also
     * opaque white, so a white theme color is resolved again each time.
     */
    private int unselectedColor = -1;

    static void applySelection(StreamCardPresenter streamCardPresenter, BaseCardView cardView, boolean z) {
        streamCardPresenter.applyCardColors(cardView, z);
    }

    /**
     * Card and info field always get the same color.
     */
    private void applyCardColors(BaseCardView view, boolean z) {
        int i;

        if (z) {
            i = this.selectedColor;
        }
        else {
            i = this.unselectedColor;
        }

        view.setBackgroundColor(i);
        view.findViewById(R.id.info_field).setBackgroundColor(i);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object obj) {
        Broadcast broadcast = (Broadcast) obj;
        Context context = viewHolder.view.getContext();
        CustomImageCardView customImageCardView = (CustomImageCardView) viewHolder.view;
        customImageCardView.getResources();
        customImageCardView.setOnLongClickListener(view -> onItemLongClick(broadcast, view));
        customImageCardView.setMainImageSize(AppState.defaultWidth, AppState.defaultHeight);
        customImageCardView.setmProgressbarWidth(AppState.defaultWidth);
        customImageCardView.setTitleText(broadcast.getGamePrefix());
        customImageCardView.setCategoryText(broadcast.getGameName());
        customImageCardView.setContentText(broadcast.getDescription());
        // Every broadcast card hides the viewer count and shows the progress bar, regardless of
        // watch state.
        customImageCardView.getViewerCount().setVisibility(View.GONE);
        ProgressBar progressBar = customImageCardView.getProgressbar();
        progressBar.setVisibility(View.VISIBLE);
        int watchedPercent = broadcast.getWatchedPercent();
        progressBar.setProgress(watchedPercent);
        // Example: uptime "1:05" with share URL "u" gives "1:05 | Resume VOD at: u"; a null URL
        // leaves just the uptime. This goes into the language view.
        String str = broadcast.getUptime() +
                (broadcast.getShareUrl() != null ? " | Resume VOD at: " + broadcast.getShareUrl() : "");
        customImageCardView.getLanguage().setText(str);
        customImageCardView.getUpTime().setText(broadcast.getFormattedDate());
        // Without a thumbnail URL no load starts and the main image keeps its current drawable.
        if (broadcast.getThumbnailUrlOrLarge() != null) {
            ((RequestBuilder) ((RequestBuilder) Glide.with(customImageCardView.getContext()).load(broadcast.getThumbnailUrlOrLarge()).diskCacheStrategy(DiskCacheStrategy.RESOURCE))
                    .apply(RequestOptions.placeholderOf(this.notFoundImage))
                    .apply(RequestOptions.centerCropTransform())
                    .apply(RequestOptions.signatureOf(new ObjectKey(AppState.lastSyncTime)))
                    .skipMemoryCache(true)).into(customImageCardView.getMainImageView());
        }
        if (broadcast.getProfileImageUrl() != null) {
            ((RequestBuilder) ((RequestBuilder) Glide.with(customImageCardView.getContext()).load(broadcast.getProfileImageUrl()).diskCacheStrategy(DiskCacheStrategy.RESOURCE))
                    .apply(RequestOptions.centerCropTransform())
                    .apply(RequestOptions.signatureOf(signatureKey))
                    .skipMemoryCache(true)).into(customImageCardView.getBadgeImage());
        }
    }

    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup viewGroup) {
        this.selectedColor = ContextCompat.getColor(viewGroup.getContext(), R.color.white);
        this.notFoundImage = viewGroup.getResources().getDrawable(R.drawable.notfound_2, null);
        // The unselected color is resolved only once per presenter, from the first parent's theme;
        // the selected color and fallback image are refreshed each time.
        if (this.unselectedColor == -1) {
            TypedValue typedValue = new TypedValue();

            viewGroup.getContext().getTheme().resolveAttribute(R.attr.theme_color_dark, (TypedValue) typedValue, true);
            this.unselectedColor = typedValue.data;
        }

        // Weakly held so the card does not keep the context; it must still be reachable whenever
        // selection changes.
        final WeakReference<Context> contextWeakReference = new WeakReference<Context>(viewGroup.getContext());
        CustomImageCardView customImageCardView = new CustomImageCardView(viewGroup.getContext(), false) {

            @Override
            public void setSelected(boolean z) {
                // Background first, then text colors, then the parent's own selection state last.
                StreamCardPresenter.applySelection(StreamCardPresenter.this, this, z);
                int title_black = ContextCompat.getColor((Context) contextWeakReference.get(), R.color.black_title);
                int content_black = ContextCompat.getColor((Context) contextWeakReference.get(), R.color.black_content);
                int category_black = ContextCompat.getColor((Context) contextWeakReference.get(), R.color.black_content);

                int title_white = ContextCompat.getColor((Context) contextWeakReference.get(), R.color.lb_basic_card_title_text_color);
                int content_white = ContextCompat.getColor((Context) contextWeakReference.get(), R.color.lb_basic_card_content_text_color);
                int category_white = ContextCompat.getColor((Context) contextWeakReference.get(), R.color.lb_basic_card_content_text_color);

                this.getViewerCount().setVisibility(View.GONE);
                this.getProgressbar().setVisibility(View.VISIBLE);

                ViewGroup viewById = (ViewGroup) findViewById(R.id.info_field);
                TextView viewById2 = (TextView)viewById.findViewById(R.id.title_text);
                TextView viewById3 = (TextView)viewById.findViewById(R.id.category_text);
                TextView viewById4 = (TextView)viewById.findViewById(R.id.content_text);

                int i = z ? category_black : category_white;
                int i2 = z ? content_black: content_white ;
                viewById2.setTextColor(z ? title_black : title_white);
                viewById3.setTextColor(i);
                viewById4.setTextColor(i2);
                // Both selecting and deselecting clear the ellipsis and schedule a marquee switch
                // 1500 ms later.
                viewById4.setEllipsize(null);
                new MarqueeDelay(new WeakReference<>(viewById4), 1500);
                super.setSelected(z);
            }
        };

        customImageCardView.setFocusable(true);
        customImageCardView.setFocusableInTouchMode(true);
        // New cards start with the unselected colors.
        applyCardColors(customImageCardView, false);
        return new Presenter.ViewHolder(customImageCardView);
    }

    /**
     * Returning true consumes the long press.
     */
    private static boolean onItemLongClick(Broadcast broadcast, android.view.View view) {
        EventBus.getDefault().post(new StreamLongPressEvent(broadcast.getVideoId()));
        return true;
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
        CustomImageCardView customImageCardView = (CustomImageCardView) viewHolder.view;
        // setBadgeImage ignores null, so only the main image and long-click listener are actually
        // cleared.
        customImageCardView.setBadgeImage(null);
        customImageCardView.setMainImage(null);
        customImageCardView.setOnLongClickListener(null);
    }

    // Switches the text to a scrolling marquee after the given delay
    private static class MarqueeDelay extends DelayedRunner {

        MarqueeDelay(final WeakReference<TextView> medium, int initialDelay) {

            // Marquee scrolls only while the text view is focused or selected; a repeat limit of
            // -1 repeats forever.
            new DelayedRunner().runDelayed(new Runnable() {
                @Override
                public void run() {
                    if (medium.get() == null) return;
                    ((TextView) medium.get()).setFocusable(true);
                    ((TextView)medium.get()).setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    ((TextView)medium.get()).setMarqueeRepeatLimit(-1);
                    ((TextView)medium.get()).setSingleLine(true);
                }
            }, initialDelay);
        }
    }
}
