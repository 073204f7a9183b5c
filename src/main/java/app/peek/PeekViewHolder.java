/*
 * Base holder whose image and logo fields PeekRowAdapter loads into and clears through Glide.
 */
package app.peek;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

public class PeekViewHolder extends RecyclerView.ViewHolder {
    ImageView image;
    ImageView logoImage;

    public PeekViewHolder(View v) {
        super(v);
    }
}
