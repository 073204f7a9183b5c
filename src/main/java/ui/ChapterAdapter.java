/*
 * RecyclerView adapter over a caller-owned chapter list. onCreateViewHolder inflates one row
 * layout whose views the holder looks up once, and onBindViewHolder fills them for a position.
 * Each bind also sets the row's click and focus listeners, and the focus listener drives
 * applyFocusState, which restyles and animates the card as focus enters or leaves.
 */
package ui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.stream.Chapter;

import com.bumptech.glide.Glide;
import com.zalneno.s0undtv.R;

import java.util.ArrayList;

/**
 * Adapter for the chapter list of a VOD. Each row shows the chapter's image, name and length, and
 * a click passes the chapter's start (ms) to the listener, which seeks there.
 */
public class ChapterAdapter extends RecyclerView.Adapter<ChapterAdapter.ChapterViewHolder>
{
    private final Context context;
    /**
     * Held by reference, so changes made by the caller show after the adapter is notified;
     * getItemCount also accepts null.
     */
    private final ArrayList<Chapter> chapters;
    private final OnChapterSelectedListener listener;

    public interface OnChapterSelectedListener
    {
        void onChapterSelected(long position);
    }

    class ChapterViewHolder extends RecyclerView.ViewHolder
    {
        CardView card;
        ImageView image;
        TextView name;
        TextView duration;

        ChapterViewHolder(View item)
        {
            super(item);
            card = item.findViewById(R.id.ChapterCardView);
            image = item.findViewById(R.id.ChapterImage);
            name = item.findViewById(R.id.ChapterName);
            duration = item.findViewById(R.id.ChapterDuration);
        }
    }

    public ChapterAdapter(Context context, ArrayList<Chapter> chapterList, OnChapterSelectedListener clickListener)
    {
        this.context = context;
        this.chapters = chapterList;
        this.listener = clickListener;
    }

    /**
     * Same focus look as the quality and speed rows: a white raised card with black text.
     */
    private static void applyFocusState(ChapterViewHolder holder, View view, boolean hasFocus)
    {
        // Raising Z draws the focused card above its neighbours while it scales up; losing focus
        // puts it back at 0.
        ViewCompat.setZ(view, hasFocus ? 1.0f : 0.0f);
        holder.name.setSelected(hasFocus);
        // Colours and elevation are set for both states, because a recycled holder may arrive
        // still styled as focused.
        holder.card.setCardBackgroundColor(hasFocus ? Color.WHITE
                : holder.itemView.getContext().getResources().getColor(R.color.video_quality_background_grey));
        holder.card.setCardElevation(hasFocus ? 10 : 0);
        holder.name.setTextColor(hasFocus ? Color.BLACK : Color.WHITE);
        holder.duration.setTextColor(hasFocus ? Color.BLACK : Color.WHITE);

        Animation scale = AnimationUtils.loadAnimation(holder.card.getContext(),
                hasFocus ? R.anim.scale_in_card_view : R.anim.scale_out_card_view);
        // Keeps the card at the animation's end scale instead of snapping back once it finishes.
        scale.setFillAfter(true);
        view.startAnimation(scale);
    }

    @Override
    public void onBindViewHolder(final ChapterViewHolder holder, int position)
    {
        final Chapter chapter = chapters.get(position);
        holder.name.setText(chapter.getName());
        holder.duration.setText(chapter.getFormattedDuration());
        Glide.with(context).load(chapter.getImageUrl()).into(holder.image);

        // Listeners are set again on every bind because holders are reused; the lambda captures
        // this bind's chapter, so a click seeks to the chapter now shown.
        holder.card.setOnClickListener(view -> listener.onChapterSelected(chapter.getTimestamp()));
        holder.card.setOnFocusChangeListener((view, hasFocus) -> applyFocusState(holder, view, hasFocus));
    }

    @Override
    public int getItemCount()
    {
        // A null list counts as no rows rather than failing.
        return chapters == null ? 0 : chapters.size();
    }

    @Override
    public ChapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView adds the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_chapter, parent, false);
        return new ChapterViewHolder(view);
    }
}
