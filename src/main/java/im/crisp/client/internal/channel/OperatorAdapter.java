/*
 * Shows up to three operator avatars followed by one count cell, working from its own copy of the
 * given operator list. Positions below MAX_VISIBLE bind an avatar, and the next position binds the
 * total operator count.
 */
package im.crisp.client.internal.channel;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.model.User;

import java.util.ArrayList;
import java.util.List;

public final class OperatorAdapter extends RecyclerView.Adapter {
    private static final int MAX_VISIBLE = 3;

    @NonNull
    private final ArrayList<User> operators;

    public OperatorAdapter(@NonNull List<User> operators) {
        this.operators = new ArrayList<>(operators);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.crisp_row_operator, parent, false);
        return new OperatorViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (position < MAX_VISIBLE) {
            ((OperatorViewHolder) holder).bindOperator(operators.get(position));
        } else {
            ((OperatorViewHolder) holder).bindMore(operators.size());
        }
    }

    @Override
    public int getItemCount() {
        // Example: with 7 operators this gives 4 rows, three avatars and a last cell reading 7+;
        // with 2 operators it gives 2 avatar rows and no count cell.
        return Math.min(operators.size(), MAX_VISIBLE + 1 /* More button */);
    }
}
