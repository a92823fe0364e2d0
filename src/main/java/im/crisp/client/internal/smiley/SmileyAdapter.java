/*
 * Feeds a list of smileys into a RecyclerView. It inflates one row layout per item and leaves
 * binding to SmileyViewHolder.
 */
package im.crisp.client.internal.smiley;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.util.ChatEventAdapter;

import java.util.List;

public class SmileyAdapter extends RecyclerView.Adapter {

    private final List<ChatEventAdapter> smileys;

    public SmileyAdapter(List<ChatEventAdapter> smileys) {
        // The list is stored as given, so later changes to it appear only once the RecyclerView is
        // notified.
        this.smileys = smileys;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The parent is passed so layout params resolve, but attachToRoot is false because
        // RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.crisp_row_smiley,
                        parent,
                        false);

        return new SmileyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((SmileyViewHolder) holder).bind(smileys.get(position));
    }

    @Override
    public int getItemCount() {
        return smileys.size();
    }
}
