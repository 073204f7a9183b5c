package app.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.leanback.widget.e_2;
import androidx.leanback.widget.k1_2;

import com.bumptech.glide.m_2;
import com.zalneno.s0undtv.R;

import java.lang.ref.WeakReference;

import org.joda.time.DateTime;

import app.core.AppState;
import app.event.StreamLongPressEvent;
import app.stream.Broadcast;

public class StreamCardPresenter extends k1_2 {

    /**
     * Fixed at the day of year when the presenter is created, so a presenter kept past midnight
     * keeps the earlier day.
     */
    private k3.b_2 signatureKey = new k3.b_2(DateTime.now().getDayOfYear());
    private Drawable notFoundImage;
    private int selectedColor = -1;
    /**
     * -1 means not yet resolved, but only unselectedColor is checked; as an ARGB int -1 is also
     * opaque white, so a white theme color is resolved again each time.
     */
    private int unselectedColor = -1;

    static void applySelection(StreamCardPresenter streamCardPresenter, e_2 cardView, boolean z) {
        streamCardPresenter.applyCardColors(cardView, z);
    }

    /**
     * Card and info field always get the same color.
     */
    private void applyCardColors(e_2 view, boolean z) {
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
    public void c(k1_2.a_2 viewHolder, Object obj) {
        Broadcast broadcast = (Broadcast) obj;
        Context context = viewHolder.m.getContext();
        CustomImageCardView customImageCardView = (CustomImageCardView) viewHolder.m;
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
        customImageCardView.getUpTime().setText(broadcast.getUptimeText());
        // Without a thumbnail URL no load starts and the main image keeps its current drawable.
        if (broadcast.getThumbnailUrlOrLarge() != null) {
            ((m_2) ((m_2) com.bumptech.glide.c_2.u(customImageCardView.getContext()).t(broadcast.getThumbnailUrlOrLarge()).f(s2.j_2.d))
                    .a(h3.i_2.s0(this.notFoundImage))
                    .a(h3.i_2.q0())
                    .a(h3.i_2.t0(new k3.b_2(AppState.lastSyncTime)))
                    .i0(true)).z0(customImageCardView.getMainImageView());
        }
        if (broadcast.getUserId() != null) {
            ((m_2) ((m_2) com.bumptech.glide.c_2.u(customImageCardView.getContext()).t(broadcast.getUserId()).f(s2.j_2.d))
                    .a(h3.i_2.q0())
                    .a(h3.i_2.t0(signatureKey))
                    .i0(true)).z0(customImageCardView.getBadgeImage());
        }
    }

    @Override
    public k1_2.a_2 e(ViewGroup viewGroup) {
        this.selectedColor = androidx.core.content.a_2.c(viewGroup.getContext(), R.color.white);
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
                int title_black = androidx.core.content.a_2.c((Context) contextWeakReference.get(), R.color.black_title);
                int content_black = androidx.core.content.a_2.c((Context) contextWeakReference.get(), R.color.black_content);
                int category_black = androidx.core.content.a_2.c((Context) contextWeakReference.get(), R.color.black_content);

                int title_white = androidx.core.content.a_2.c((Context) contextWeakReference.get(), R.color.lb_basic_card_title_text_color);
                int content_white = androidx.core.content.a_2.c((Context) contextWeakReference.get(), R.color.lb_basic_card_content_text_color);
                int category_white = androidx.core.content.a_2.c((Context) contextWeakReference.get(), R.color.lb_basic_card_content_text_color);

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
        return new k1_2.a_2(customImageCardView);
    }

    /**
     * Returning true consumes the long press.
     */
    private static boolean onItemLongClick(Broadcast broadcast, android.view.View view) {
        ve.c_2.c().k(new StreamLongPressEvent(broadcast.getVideoId()));
        return true;
    }

    @Override
    public void f(k1_2.a_2 viewHolder) {
        CustomImageCardView customImageCardView = (CustomImageCardView) viewHolder.m;
        // setBadgeImage ignores null, so only the main image and long-click listener are actually
        // cleared.
        customImageCardView.setBadgeImage(null);
        customImageCardView.setMainImage(null);
        customImageCardView.setOnLongClickListener(null);
    }

    // Switches the text to a scrolling marquee after the given delay
    private static class MarqueeDelay extends l2.a_2 {

        MarqueeDelay(final WeakReference<TextView> medium, int initialDelay) {

            // Marquee scrolls only while the text view is focused or selected; a repeat limit of
            // -1 repeats forever.
            new l2.a_2().b(new Runnable() {
                @Override
                public void run() {
                    ((TextView) medium.get()).setFocusable(true);
                    ((TextView)medium.get()).setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    ((TextView)medium.get()).setMarqueeRepeatLimit(-1);
                    ((TextView)medium.get()).setSingleLine(true);
                }
            }, initialDelay);
        }
    }
}
