/*
 * Row holder for the smiley picker: it binds one smiley's drawable and its tap action.
 */
package im.crisp.client.internal.smiley;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.socket.CrispBus;
import im.crisp.client.internal.util.ChatEventAdapter;

final class SmileyViewHolder extends RecyclerView.ViewHolder {

    private final AppCompatImageView smileyImage;

    SmileyViewHolder(@NonNull View itemView) {
        super(itemView);
        smileyImage = itemView.findViewById(R.id.crisp_image_smiley);
    }

    final void bind(@NonNull final ChatEventAdapter smiley) {
        // Image and listener are both replaced on every bind, so a reused row always reports the
        // smiley it now shows.
        smileyImage.setImageResource(smiley.getDrawableResId());
        // A tap reports the chosen smiley to the CrispBus singleton, not to the adapter.
        smileyImage.setOnClickListener(v -> CrispBus.getInstance().pickSmiley(smiley));
    }
}
