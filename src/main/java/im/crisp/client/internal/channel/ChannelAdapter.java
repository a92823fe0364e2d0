/*
 * Shows a row of contact-channel buttons, one per ChannelLink, using the channel row layout. The
 * activity is kept so each bound holder can open its link when tapped.
 */
package im.crisp.client.internal.channel;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.model.ContactChannels.ChannelLink;

import java.util.ArrayList;

public final class ChannelAdapter extends RecyclerView.Adapter {
    @NonNull
    private final Activity activity;
    @NonNull
    private final ArrayList<ChannelLink> channels;

    public ChannelAdapter(@NonNull Activity activity, @NonNull ArrayList<ChannelLink> channels) {
        this.activity = activity;
        // Holds the caller's list itself; nothing here notifies the view of changes made to it
        // later.
        this.channels = channels;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.crisp_row_channel, parent, false);
        return new ChannelViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Each bind passes the activity along, since opening a link needs it.
        final ChannelLink channelLink = channels.get(position);

        ((ChannelViewHolder) holder).bind(activity, channelLink);
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }
}
