package com.zalneno.s0undtv.activities;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Gives the D-pad focus to one row of a list once its panel is shown (the current chapter, speed or
 * quality). With no row to point at (index -1) the first row gets it; a row that is not laid out
 * yet leaves the focus to the list itself.
 */
public class FocusRequestRunnable implements Runnable {
    private final RecyclerView recyclerView;
    private final int index;

    public FocusRequestRunnable(RecyclerView recyclerView, int index) {
        this.recyclerView = recyclerView;
        this.index = index;
    }

    @Override
    public void run() {
        if (recyclerView == null || recyclerView.getAdapter() == null || recyclerView.getAdapter().getItemCount() == 0) {
            return;
        }
        int position = Math.max(index, 0);
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
        if (holder != null) {
            holder.itemView.requestFocus();
        } else {
            recyclerView.requestFocus();
        }
    }
}
