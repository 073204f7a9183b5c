/*
 * A leanback card view that inflates one of two layouts, chosen by the textureView flag, and then
 * builds its info area from the card type in the lbImageCardView style. Besides the title,
 * category, content and badge, it exposes a player preview, a stream status image, uptime, viewer
 * and language labels, and a progress bar. The status image and labels follow setActivated, while
 * the progress bar is hidden in both states. A new main image fades in from transparent: the fade
 * runs only while the card is attached, and otherwise onAttachedToWindow starts it later. Most
 * text and badge setters quietly skip views that were never created, but the size setters and
 * setActivated expect the layout's views to exist.
 */
package app.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.leanback.widget.BaseCardView;

import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.zalneno.s0undtv.R;

public class CustomImageCardView extends BaseCardView {
    private TextView contentText;
    private TextView titleText;
    private TextView categoryText;


    private ImageView badgeImage;
    private ImageView mainImageView;
    private ImageView streamStatus;
    private TextView upTime;
    private TextView viewerCount;
    private TextView language;
    private ViewGroup infoArea;
    /**
     * True between onAttachedToWindow and onDetachedFromWindow; startFadeIn runs the animator only
     * while this is set.
     */
    private boolean attached;
    /**
     * Animates the main image's alpha up to 1 over the platform short animation time. With a
     * single target value, the start value is the alpha the image has when the animator starts.
     */
    ObjectAnimator fadeAnimator;
    private StyledPlayerView playerView;
    private ProgressBar progressBar;

    /**
     * The textureView flag is passed through each constructor to initView, where it picks the
     * layout variant.
     */
    public CustomImageCardView(Context context, boolean textureView) {
        this(context, null, textureView);
    }

    public CustomImageCardView(Context context, AttributeSet attrs, boolean textureView) {
        this(context, attrs, R.attr.imageCardViewStyle, textureView);
    }

    /**
     * Per obtainStyledAttributes, the leanback ImageCardView style resource is consulted only when
     * the theme gives nothing for defStyle.
     */
    public CustomImageCardView(Context context, AttributeSet attrs, int defStyle, boolean textureView) {
        super(context, attrs, defStyle);
        initView(attrs, defStyle, R.style.Widget_Leanback_ImageCardView, textureView);
    }


    private void initView(AttributeSet attrs, int defStyle, int defStyleRes, boolean textureView) {
        setFocusable(true);
        setFocusableInTouchMode(true);
        LayoutInflater inflater = LayoutInflater.from(getContext());

        // Inflating with this card as root attaches the layout's children, so the findViewById
        // calls below can find them.
        inflater.inflate(textureView ? R.layout.custom_image_card_view_texture_view : R.layout.custom_image_card_view, this);

        // Reads index 0 as the info area background and index 1 as the card type, relying on the
        // attribute order of the lbImageCardView styleable.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.lbImageCardView, defStyle, defStyleRes);
        // Card type flags: bit 0 adds a title, bit 1 adds a content line; 0 means no info area
        int cardType = typedArray.getInt(1, 0);
        // Example: cardType 3 sets both flags, 2 sets only hasContent. Any other nonzero value, such as 4,
        // still keeps the info area with category and badge but no title or content.
        boolean hasTitle = (cardType & 1) == 1;
        boolean hasContent = (cardType & 2) == 2;
        mainImageView = findViewById(R.id.main_image);
        playerView = findViewById(R.id.StreamPreview);
        streamStatus = findViewById(R.id.CardStatus);
        upTime = findViewById(R.id.CardUptime);
        viewerCount = findViewById(R.id.CardViewers);
        language = findViewById(R.id.CardLanguage);
        progressBar = findViewById(R.id.VODProgressbar);


        fadeAnimator = ObjectAnimator.ofFloat(mainImageView, "alpha", 1.0f);
        fadeAnimator.setDuration((long) mainImageView.getResources().getInteger(android.R.integer.config_shortAnimTime));
        infoArea = findViewById(R.id.info_field);

        // With no flags, the info area is removed and the title, category, content and badge
        // fields stay null, so their setters do nothing.
        if (cardType == 0) {
            removeView(infoArea);

            // Recycled here as well, because this path returns before the final recycle.
            typedArray.recycle();
            return;
        }

        // Zero marks a part as absent; the rest of the method tests these ids rather than the
        // flags.
        int titleResId = hasTitle ? R.layout.custom_image_card_view_themed_title : 0;
        int contentResId = hasContent ? R.layout.custom_image_card_view_themed_content : 0;

        if (titleResId != 0) {
            // Inflated against infoArea so it receives RelativeLayout params, but not attached.
            // The explicit addView calls then fix the child order: title, category, content,
            // badge.
            titleText = (TextView) inflater.inflate(titleResId, infoArea, false);
            infoArea.addView(titleText);
        }

        categoryText = (TextView) inflater.inflate(R.layout.custom_image_card_view_themed_category, infoArea, false);
        infoArea.addView(categoryText);

        if (contentResId != 0) {
            contentText = (TextView) inflater.inflate(contentResId, infoArea, false);
            infoArea.addView(contentText);
        }

        badgeImage = (ImageView) inflater.inflate(R.layout.custom_image_card_view_themed_badge_left, infoArea, false);
        infoArea.addView(badgeImage);

        // Anchors the title to the end of the badge in place of the parent start edge, and drops
        // any START_OF rule from the inflated layout.
        if (titleResId != 0 && badgeImage != null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) titleText.getLayoutParams();
            layoutParams.removeRule(RelativeLayout.START_OF);
            layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_START);
            layoutParams.addRule(RelativeLayout.END_OF, badgeImage.getId());
            titleText.setLayoutParams(layoutParams);
        }
        // The category is always placed after the badge; when there is no title it becomes the top
        // row.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) categoryText.getLayoutParams();
        if (titleResId == 0) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        }
        layoutParams.removeRule(RelativeLayout.START_OF);
        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_START);
        layoutParams.addRule(RelativeLayout.END_OF, badgeImage.getId());
        categoryText.setLayoutParams(layoutParams);

        // Content gets the same badge anchoring. Without a title it is also pinned to the parent
        // top, so category and content both align there.
        if (contentResId != 0) {
            RelativeLayout.LayoutParams contentLayoutParams = (RelativeLayout.LayoutParams) contentText.getLayoutParams();
            if (titleResId == 0) {
                contentLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            }
            contentLayoutParams.removeRule(RelativeLayout.START_OF);
            contentLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_START);
            contentLayoutParams.addRule(RelativeLayout.END_OF, badgeImage.getId());
            contentText.setLayoutParams(contentLayoutParams);
        }


        // A background supplied by the style replaces the info area's layout background; if there
        // is none, the inflated background stays.
        Drawable typedArrayDrawable = typedArray.getDrawable(0);
        if (typedArrayDrawable != null) {
            setInfoAreaBackground(typedArrayDrawable);
        }
        typedArray.recycle();
    }



    /**
     * Alpha is reset to 0 first so that the animator, which reads its start value when started,
     * fades from transparent to opaque. When detached, the image stays invisible until
     * onAttachedToWindow sees alpha 0 and calls this again.
     */
    private void startFadeIn() {
        mainImageView.setAlpha(0.0f);
        if (attached) {
            fadeAnimator.start();
        }
    }

    public CharSequence getContentText() {
        return this.contentText == null ? null : this.contentText.getText();
    }

    public Drawable getInfoAreaBackground() {
        return this.infoArea == null ? null : this.infoArea.getBackground();
    }

    public Drawable getMainImage() {
        return this.mainImageView == null ? null : this.mainImageView.getDrawable();
    }

    public CharSequence getTitleText() {
        return this.titleText == null ? null : this.titleText.getText();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        // An alpha of exactly 0 marks a fade that was left pending while the card was detached.
        if (mainImageView.getAlpha() == 0.0f) {
            startFadeIn();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels any running fade and forces full opacity, so a detached card is not left
        // transparent; only a later setMainImage starts a new fade.
        attached = false;
        fadeAnimator.cancel();
        mainImageView.setAlpha(1.0f);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean hasOverlappingRendering() {
        // Returning false tells the framework that alpha changes can be drawn without an offscreen
        // layer.
        return false;
    }

    public void setMainImage(Drawable drawable) {
        setMainImageAnimated(drawable, true);
    }

    /**
     * A null drawable, or startAnimation false, shows the image at full opacity at once; only a
     * non-null drawable with startAnimation true fades in. Nothing happens when there is no main
     * image view.
     */
    public void setMainImageAnimated(Drawable drawable, boolean startAnimation) {
        if (mainImageView == null) {
            return;
        }
        mainImageView.setImageDrawable(drawable);
        if (drawable == null) {
            fadeAnimator.cancel();
            mainImageView.setAlpha(1.0f);
        } else if (startAnimation) {
            startFadeIn();
        } else {
            fadeAnimator.cancel();
            mainImageView.setAlpha(1.0f);
        }
    }

    public void setMainImageSize(int width, int height) {
        // Unlike most setters here, this assumes the main image view exists and has layout params.
        ViewGroup.LayoutParams layoutParams = mainImageView.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        mainImageView.setLayoutParams(layoutParams);
    }


    public void setPlayerSize(int width, int height) {
        // Needs the StreamPreview view from the inflated layout.
        ViewGroup.LayoutParams layoutParams = playerView.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        playerView.setLayoutParams(layoutParams);
    }

    @Override
    public void setActivated(boolean activated) {
        super.setActivated(activated);
        // Activated shows the status, uptime, viewer and language views. In both branches the
        // progress bar is hidden, so a caller that wants it visible must show it after this call.
        if(activated) {
            streamStatus.setVisibility(View.VISIBLE);
            upTime.setVisibility(View.VISIBLE);
            viewerCount.setVisibility(View.VISIBLE);
            language.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        } else {
            streamStatus.setVisibility(View.GONE);
            upTime.setVisibility(View.GONE);
            viewerCount.setVisibility(View.GONE);
            language.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }

    }

    public void setBadgeImage(Drawable drawable) {
        // A null drawable leaves the current badge in place rather than clearing it.
        if (badgeImage == null || drawable == null) {
            return;
        }
        badgeImage.setImageDrawable(drawable);
    }

    public void setCategoryText(CharSequence charSequence) {
        if (categoryText == null) {
            return;
        }
        categoryText.setText(charSequence);
    }

    public void setContentText(CharSequence charSequence) {
        if (contentText == null) {
            return;
        }
        contentText.setText(charSequence);
    }

    public void setInfoAreaBackground(Drawable drawable) {
        if (infoArea != null) {
            infoArea.setBackground(drawable);
        }
    }

    public void setInfoAreaBackgroundColor(int color) {
        if (infoArea != null) {
            infoArea.setBackgroundColor(color);
        }
    }

    public void setMainImageAdjustViewBounds(boolean adjustViewBounds) {
        if (mainImageView != null) {
            mainImageView.setAdjustViewBounds(adjustViewBounds);
        }
    }

    public void setMainImageScaleType(ImageView.ScaleType scaleType) {
        if (mainImageView != null) {
            mainImageView.setScaleType(scaleType);
        }
    }

    public void setTitleText(CharSequence charSequence) {
        if (titleText == null) {
            return;
        }
        titleText.setText(charSequence);
    }

    public void setViewerCountText(CharSequence charSequence) {
        if (viewerCount == null) {
            return;
        }
        viewerCount.setText(charSequence);
    }

    public void setProgressbarWidth(int width) {
        // Changes only the width; the height from the layout is kept.
        ViewGroup.LayoutParams layoutParams = progressBar.getLayoutParams();
        layoutParams.width = width;
        progressBar.setLayoutParams(layoutParams);
    }

    public ImageView getBadgeImage() {
        return badgeImage;
    }

    public TextView getLanguage() {
        return language;
    }

    public ImageView getMainImageView() {
        return mainImageView;
    }

    public StyledPlayerView getPlayerView() {
        return playerView;
    }

    public ProgressBar getProgressbar() {
        return progressBar;
    }

    public ImageView getStreamStatus() {
        return streamStatus == null ? null : streamStatus;
    }

    public TextView getUpTime() {
        return upTime;
    }

    public TextView getViewerCount() {
        return viewerCount;
    }
}
