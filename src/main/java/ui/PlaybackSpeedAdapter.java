/*
 * Shows a fixed list of fourteen playback speeds as focusable cards in a RecyclerView and reports
 * the chosen one to a listener. The constructor fills the list once, onCreateViewHolder inflates
 * each card, and onBindViewHolder sets its label, click handler and focus handler. The "1x" entry
 * is drawn larger and in the colour given to the constructor. Focus turns any card white with
 * black text and plays a scale animation; losing focus restores the grey card and that entry's
 * usual text colour. indexOfSpeed maps a speed value back to a list position.
 */
package ui;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.stream.WeightedName;

import com.zalneno.s0undtv.R;

import java.util.ArrayList;

public class PlaybackSpeedAdapter extends RecyclerView.Adapter<PlaybackSpeedAdapter.SpeedViewHolder>
{
    /**
     * Filled only by populateSpeeds from the constructor, so positions are stable and position 3
     * is the 1x entry.
     */
    private ArrayList<WeightedName> speeds = new ArrayList<>();
    private PlaybackSpeedAdapter.OnSpeedSelectedListener listener;

    /**
     * Colour int for the 1x label while it is not focused, passed to TextView.setTextColor.
     */
    private int selectedColor;

    public PlaybackSpeedAdapter(int itemSelectedColor, OnSpeedSelectedListener clickListener)
    {
        selectedColor = itemSelectedColor;
        listener = clickListener;
        // Runs after the fields are set, so getItemCount already sees all fourteen entries when
        // the adapter is first attached.
        populateSpeeds();
    }

    public interface OnSpeedSelectedListener
    {
        void onSpeedSelected(WeightedName speed);
    }

    class SpeedViewHolder extends RecyclerView.ViewHolder
    {
        TextView label;
        CardView card;

        SpeedViewHolder(View item)
        {
            super(item);
            label = item.findViewById(R.id.PlaybackSpeedTextView);
            card = item.findViewById(R.id.PlaybackSpeedCardView);
        }
    }

    /**
     * List order is both the on-screen order and the position indexOfSpeed returns, for example
     * 1.5f maps to 7.
     */
    private void populateSpeeds()
    {
        speeds.add(new WeightedName("0.25x", 0.25f));
        speeds.add(new WeightedName("0.5x", 0.5f));
        speeds.add(new WeightedName("0.75x", 0.75f));
        speeds.add(new WeightedName("1x", 1.0f));
        speeds.add(new WeightedName("1.25x", 1.25f));
        speeds.add(new WeightedName("1.3x", 1.3f));
        speeds.add(new WeightedName("1.4x", 1.4f));
        speeds.add(new WeightedName("1.5x", 1.5f));
        speeds.add(new WeightedName("1.75x", 1.75f));
        speeds.add(new WeightedName("2x", 2.0f));
        speeds.add(new WeightedName("3x", 3.0f));
        speeds.add(new WeightedName("4x", 4.0f));
        speeds.add(new WeightedName("8x", 8.0f));
        speeds.add(new WeightedName("16x", 16.0f));
    }

    // Returns 0 when the speed is not in the list
    public int indexOfSpeed(float speed)
    {
        // Position 3 is the 1x entry in the list built by populateSpeeds.
        if (speeds == null) return 3;

        int index = 0;
        int position = 0;

        for (WeightedName s : speeds)
        {
            // Uses exact float comparison, so 1.25f finds position 4. A value such as 1.2f matches
            // nothing and gives 0, which is also the position of 0.25x.
            if (s.getWeight() == speed)
            {
                index = position;
                break;
            }

            position++;
        }

        return index;
    }

    @Override
    public void onBindViewHolder(final SpeedViewHolder holder, int position)
    {
        final WeightedName item = speeds.get(position);
        holder.label.setText(item.getName());
        // Set on every bind because holders are recycled; the lambda captures this position's
        // item, so a reused card reports its new speed.
        holder.card.setOnClickListener((view) -> this.onItemClick(item, view));
        // The emphasis is chosen by label text, not by the current playback speed. Both branches
        // set size and colour so that a recycled holder drops the previous item's styling.
        if (item.getName().equals("1x"))
        {
            holder.label.setTextSize(20);
            holder.label.setTextColor(selectedColor);
        }
        else
        {
            holder.label.setTextSize(16);
            holder.label.setTextColor(Color.parseColor("#FFFFFF"));
        }

        holder.card.setOnFocusChangeListener((View view, boolean b) ->
        {
            if (b)
            {
                ViewCompat.setZ(view, (float) 1.0);
                holder.label.setSelected(true);

                holder.card.setCardBackgroundColor(Color.parseColor("#FFFFFF"));
                holder.card.setCardElevation(10);

                holder.label.setTextColor(Color.parseColor("#000000"));

                Animation scaleIn = AnimationUtils.loadAnimation(holder.card.getContext(), R.anim.scale_in_card_view);
                // setFillAfter keeps the enlarged size after the animation ends, so the card stays
                // scaled until the scale-out runs on blur.
                scaleIn.setFillAfter(true);
                view.startAnimation(scaleIn);
            }
            else
            {
                ViewCompat.setZ(view, (float) 0.0);
                holder.label.setSelected(false);

                holder.card.setCardBackgroundColor(holder.itemView.getContext().getResources().getColor(R.color.video_quality_background_grey));
                holder.card.setCardElevation(0);

                // Applies the same colour rule as the bind above, so on blur the 1x label returns
                // to selectedColor rather than white.
                if (!item.getName().equals("1x"))
                {
                    holder.label.setTextColor(Color.parseColor("#FFFFFF"));
                }
                else
                {
                    holder.label.setTextColor(selectedColor);
                }

                Animation scaleOut = AnimationUtils.loadAnimation(holder.card.getContext(), R.anim.scale_out_card_view);
                scaleOut.setFillAfter(true);
                view.startAnimation(scaleOut);
            }
        });
    }

    @Override
    public int getItemCount()
    {
        return speeds.size();
    }

    @Override
    public SpeedViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.viewholder_playbackspeed, parent, false);
        return new SpeedViewHolder(view);
    }

    /**
     * Forwards only the WeightedName; its weight is the numeric speed, e.g. 1.5f for the 1.5x
     * card.
     */
    private void onItemClick(WeightedName item, View view)
    {
        listener.onSpeedSelected(item);
    }
}
