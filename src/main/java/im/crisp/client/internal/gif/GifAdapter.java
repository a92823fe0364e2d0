/*
 * Shows a grid of animated GIF choices and keeps every holder it creates so their animations can
 * be started or stopped together. Attaching the adapter to a RecyclerView starts all tracked
 * holders; detaching stops their timers and drops the list. The tracking list is guarded by the
 * adapter's lock in its synchronized methods.
 */
package im.crisp.client.internal.gif;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.content.AnimationContent;

import java.util.ArrayList;
import java.util.List;

public class GifAdapter extends RecyclerView.Adapter<GifViewHolder> {
    private List<AnimationContent> items = new ArrayList<>();
    private ArrayList<GifViewHolder> holders = new ArrayList<>();

    /**
     * With status true each holder restarts its timer from its current GIF, and holders with no
     * GIF do nothing; false only cancels timers, leaving each GIF in place.
     */
    private synchronized void setAnimating(boolean status) {
        for (GifViewHolder holder : holders) {
            if (status) {
                holder.startAnimation();
            } else {
                holder.cancelTimer();
            }
        }
    }

    @NonNull
    @Override
    public synchronized GifViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.crisp_row_gif, parent, false);
        GifViewHolder holder = new GifViewHolder(view);
        // Holders are tracked at creation, not at bind, so a recycled holder appears in the list
        // once.
        holders.add(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull GifViewHolder holder, int position) {
        final AnimationContent animation = items.get(position);

        holder.bind(animation);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public final void setItems(List<AnimationContent> items) {
        this.items = items;

        notifyDataSetChanged();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        setAnimating(true);
    }

    @Override
    public synchronized void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        setAnimating(false);
        // A fresh list, so the adapter can be attached again; its holders are tracked anew.
        holders = new ArrayList<>();
    }
}
