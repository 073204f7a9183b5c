/*
 * Presents CardItem entries as leanback ImageCardViews, styled by a settings card theme chosen
 * from the index in AppState.themeColor. onCreateViewHolder maps that index to a style and wraps
 * the parent context with it. For indices 8 and 9 it builds a card subclass that paints its body,
 * title, image and info field in the selection color or the dark color. onBindViewHolder records
 * the item on the holder and shows its title and image.
 */
package app.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;

import com.zalneno.s0undtv.R;

import app.core.AppState;

/**
 * Card colors follow AppState.themeColor when a view is created, so a change applies only to
 * views created afterwards.
 */
public class ThemedCardPresenter extends Presenter {

    /**
     * Keeps the card already cast to ImageCardView for binding, along with the bound item.
     */
    static class ThemedViewHolder extends Presenter.ViewHolder {
        private ImageCardView cardView;
        private CardItem item;

        public ThemedViewHolder(View view) {
            super(view);
            cardView = (ImageCardView)view;
        }

        public void setItem(CardItem item) {
            this.item = item;
        }
    }

    @Override
    public ThemedViewHolder onCreateViewHolder(ViewGroup parent) {
        Context context = parent.getContext();
        // Stays 0 when themeColor is outside 0 to 9.
        int themeId = 0;

        switch (AppState.themeColor)
        {
            case 0:
                themeId = R.style.SettingsCardThemeRed;
                break;
            case 1:
                themeId = R.style.SettingsCardThemeBlue;
                break;
            case 2:
                themeId = R.style.SettingsCardThemePurple;
                break;
            case 3:
                themeId = R.style.SettingsCardThemeGreen;
                break;
            case 4:
                themeId = R.style.SettingsCardThemePink;
                break;
            case 5:
                themeId = R.style.SettingsCardThemeOrange;
                break;
            case 6:
                themeId = R.style.SettingsCardThemeYellow;
                break;
            case 7:
                themeId = R.style.SettingsCardThemeGrey;
                break;
            case 8:
                themeId = R.style.SettingsCardThemeDarkGrey;
                break;
            case 9:
                themeId = R.style.SettingsCardThemeNightMode;
                break;
        }
        // Both colors come from the parent's theme, not the themed wrapper, and are captured by
        // the dark-theme card below.
        TypedValue typedValue = new TypedValue();
        parent.getContext().getTheme().resolveAttribute(R.attr.theme_selection, typedValue, true);
        int select_color = typedValue.data;

        TypedValue darkTypedValue = new TypedValue();
        parent.getContext().getTheme().resolveAttribute(R.attr.theme_color_dark, darkTypedValue, true);
        int row_color_dark = darkTypedValue.data;
        View view;
        switch (AppState.themeColor) {
            case 8:
            case 9:
                // Dark themes color the whole card on selection
                view = new ImageCardView(new ContextThemeWrapper(context, themeId)) {
                    @Override
                    public void setSelected(boolean selected) {
                        // The parent's selection handling runs before the recoloring.
                        super.setSelected(selected);
                        View titleText = findViewById(R.id.title_text);
                        View mainImage = findViewById(R.id.main_image);
                        View infoField = findViewById(R.id.info_field);
                        // When selected, all four views take select_color and the method returns
                        // early; otherwise they all go back to row_color_dark.
                        if (selected) {
                            setBackgroundColor(select_color);
                            titleText.setBackgroundColor(select_color);
                            mainImage.setBackgroundColor(select_color);
                            infoField.setBackgroundColor(select_color);
                            return;
                        }
                        setBackgroundColor(row_color_dark);
                        titleText.setBackgroundColor(row_color_dark);
                        mainImage.setBackgroundColor(row_color_dark);
                        infoField.setBackgroundColor(row_color_dark);
                    }
                };
                break;
            default:
                // Other themes use the plain ImageCardView, with no recoloring on selection.
                view = new ImageCardView(new ContextThemeWrapper(context, themeId));
        }
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        return new ThemedViewHolder(view);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        CardItem cardItem = (CardItem) item;
        ThemedViewHolder themedViewHolder = (ThemedViewHolder) viewHolder;
        // The item is stored on the holder, but the values below are read straight from cardItem.
        themedViewHolder.setItem(cardItem);
        themedViewHolder.cardView.setTitleText(cardItem.getTitle());
        themedViewHolder.cardView.setMainImage(cardItem.getImage());
        // Fixed at 175 by 175 pixels, whatever the size of the item's drawable.
        themedViewHolder.cardView.setMainImageDimensions(175, 175);
    }

    /**
     * Nothing is cleared on unbind, so a recycled card keeps its old title and image until the
     * next bind.
     */
    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {

    }

    @Override
    public void onViewAttachedToWindow(Presenter.ViewHolder viewHolder) {

    }
}
