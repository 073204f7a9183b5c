/*
 * Looks up a channel card's views once when the holder is created, so PeekRowAdapter.bindChannel
 * can fill the thumbnail, name and follower text and restyle them on focus.
 */
package app.peek;

import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.zalneno.s0undtv.R;

class PeekChannelHolder extends PeekViewHolder {
    TextView nameText;
    TextView followersText;
    CardView cardView;

   public PeekChannelHolder(View v) {
       super(v);
        image = v.findViewById(R.id.PeekImage);
        nameText = v.findViewById(R.id.PeekChannelName);
        cardView = v.findViewById(R.id.PeekCardView);
        followersText = v.findViewById(R.id.PeekFollowers);
    }
}
