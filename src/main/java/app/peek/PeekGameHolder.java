/*
 * Looks up a game card's views once when the holder is created, so PeekRowAdapter.bindGame can
 * fill them and hide the viewer label when the item has no count.
 */
package app.peek;

import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.zalneno.s0undtv.R;

public class PeekGameHolder extends PeekViewHolder {
    TextView nameText;
    TextView viewersText;
    CardView cardView;

    public PeekGameHolder(View v) {
        super(v);
        image = v.findViewById(R.id.PeekImage);
        nameText = v.findViewById(R.id.PeekSubText);
        cardView = v.findViewById(R.id.PeekCardView);
        viewersText = v.findViewById(R.id.PeekViewers);
    }
}
