/*
 * Preference that sets the background of the image view with id image in its layout to the
 * resource given through setBackgroundResId. The view is looked up again on every bind, so
 * imageView refers to the view from the latest bind.
 */
package com.zalneno.s0undtv.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.zalneno.s0undtv.R;

public class ImagePreference extends Preference {
    private ImageView imageView;
    /**
     * Stays -1 until setBackgroundResId is called. The value is applied on each onBindViewHolder
     * call, so a later change shows only after the next onBindViewHolder.
     */
    private int backgroundResId = -1;

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The bound layout must contain an ImageView with id image, because the cast and the next
        // call depend on it.
        imageView = (ImageView) holder.findViewById(R.id.image);
        imageView.setBackgroundResource(backgroundResId);
    }

    public ImagePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public ImagePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ImagePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImagePreference(Context context) {
        super(context);
    }

    public void setBackgroundResId(int backgroundResId) {
        this.backgroundResId = backgroundResId;
    }
}
