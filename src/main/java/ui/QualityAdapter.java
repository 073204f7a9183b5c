/*
 * Lists a caller-supplied set of video quality options, held as Emote objects, as focusable cards
 * in a RecyclerView and reports a clicked one to a listener. onCreateViewHolder inflates the card
 * layout, and onBindViewHolder sets the label from getName and attaches click and focus handlers.
 * applyFocusState does the visual swap: on focus a white card, black text and a scale-in; on blur
 * a grey card, white text and a scale-out. No entry gets special colouring.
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

import app.stream.Emote;

import com.zalneno.s0undtv.R;

import java.util.ArrayList;

public class QualityAdapter extends RecyclerView.Adapter<QualityAdapter.QualityViewHolder>
{
    /**
     * Replaced by the constructor with the caller's list itself. getItemCount and onBindViewHolder
     * read that same list, so changes the caller makes show up once the RecyclerView is notified.
     */
    private ArrayList<Emote> qualities = new ArrayList<>();
    private OnQualitySelectedListener listener;

    public interface OnQualitySelectedListener
    {
        void onQualitySelected(Emote quality);
    }

    class QualityViewHolder extends RecyclerView.ViewHolder
    {
        TextView label;
        CardView card;

        QualityViewHolder(View item)
        {
            super(item);
            label = item.findViewById(R.id.VideoQualityTextView);
            card = item.findViewById(R.id.VideoQualityCardView);
        }
    }

    public QualityAdapter(ArrayList<Emote> qualityList, OnQualitySelectedListener clickListener)
    {
        this.qualities = qualityList;
        listener = clickListener;
    }

    /**
     * Static and driven only by its arguments, so every holder shares it; b is true when the card
     * gains focus. Both animations use setFillAfter, so the card keeps its scaled size between
     * focus changes.
     */
    private static void applyFocusState(final QualityViewHolder holder, View view, boolean b)
    {
        if (b)
        {
            ViewCompat.setZ(view, (float) 1.0);
            holder.label.setSelected(true);

            holder.card.setCardBackgroundColor(Color.parseColor("#FFFFFF"));
            holder.card.setCardElevation(10);

            holder.label.setTextColor(Color.parseColor("#000000"));

            Animation scaleIn = AnimationUtils.loadAnimation(holder.card.getContext(), R.anim.scale_in_card_view);
            scaleIn.setFillAfter(true);
            view.startAnimation(scaleIn);
        }
        else
        {
            ViewCompat.setZ(view, (float) 0.0);
            holder.label.setSelected(false);

            // The blurred background colour comes from the colour resource, resolved through the
            // item view's context.
            holder.card.setCardBackgroundColor(holder.itemView.getContext().getResources().getColor(R.color.video_quality_background_grey));
            holder.card.setCardElevation(0);

            // Every quality label goes back to white on blur, whatever its name.
            holder.label.setTextColor(Color.parseColor("#FFFFFF"));

            Animation scaleOut = AnimationUtils.loadAnimation(holder.card.getContext(), R.anim.scale_out_card_view);
            scaleOut.setFillAfter(true);
            view.startAnimation(scaleOut);
        }
    }

    @Override
    public void onBindViewHolder(final QualityViewHolder holder, int position)
    {
        final Emote item = qualities.get(position);
        holder.label.setText(item.getName());

        // Handlers are set on every bind because holders are recycled; the click lambda captures
        // this position's Emote.
        holder.card.setOnClickListener((view) -> this.onItemClick(item, view));

        holder.card.setOnFocusChangeListener((view, b) -> applyFocusState(holder, view, b));
    }

    @Override
    public int getItemCount()
    {
        return qualities.size();
    }

    @Override
    public QualityViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.viewholder_videoquality, parent, false);
        return new QualityViewHolder(view);
    }

    /**
     * Passes only the Emote to the listener.
     */
    private void onItemClick(Emote item, View view)
    {
        listener.onQualitySelected(item);
    }
}
