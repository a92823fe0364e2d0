/*
 * Binds a date separator row in the chat list to a formatted date label.
 */
package im.crisp.client.internal.bubble;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.util.DateUtils;

import java.util.Date;

final class DateViewHolder extends RecyclerView.ViewHolder {

    private final TextView dateText;

    DateViewHolder(@NonNull final View itemView) {
        super(itemView);
        dateText = itemView.findViewById(R.id.crisp_date);
    }

    /**
     * Formatting is left to DateUtils.formatDate; the holder keeps no state between binds.
     */
    final void bindDate(final @NonNull Date date) {
        dateText.setText(DateUtils.formatDate(date));
    }

}
