package im.crisp.client.internal.bubble;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.cache.AudioPlayerManager;
import im.crisp.client.internal.model.User;
import im.crisp.client.internal.util.InputValidator;
import im.crisp.client.internal.util.Utils;

class MessageHolder extends RecyclerView.ViewHolder {

    /**
     * Item view context.
     */
    protected final Context context;

    /**
     * Message line.
     */
    private final LinearLayout lineLayout;

    /**
     * Message line avatar.
     */
    protected final AppCompatImageView avatarView;

    /**
     * Message line content.
     */
    protected final View contentView;

    /**
     * Message line status.
     */
    private final FrameLayout statusLayout;

    /**
     * Message line status error.
     */
    private final LinearLayout errorLayout;

    /**
     * Message line status read.
     */
    private final LinearLayout readLayout;

    /**
     * Whether or not message is outgoing.
     */
    private boolean outgoing;

    /**
     * Creates a new base message view holder.
     *
     * @param itemView Item view.
     */
    MessageHolder(@NonNull final View itemView) {
        super(itemView);
        // Kept for subclasses, which use it for resources and for views they create.
        context = itemView.getContext();
        lineLayout = itemView.findViewById(R.id.crisp_message_line);
        avatarView = itemView.findViewById(R.id.crisp_message_avatar);
        contentView = itemView.findViewById(R.id.crisp_message_content);
        statusLayout = itemView.findViewById(R.id.crisp_message_status);
        errorLayout = itemView.findViewById(R.id.crisp_message_status_error);
        AppCompatTextView errorText = itemView.findViewById(R.id.crisp_message_status_error_retry);
        // The retry label is passed through InputValidator.sanitize once, when the holder is
        // created.
        errorText.setText(InputValidator.sanitize(errorText.getText().toString()));
        readLayout = itemView.findViewById(R.id.crisp_message_status_read);
    }

    /**
     * The cast requires the content view's parent to be a LinearLayout. Without a top margin, the
     * content is pulled up 8dp toward the line above. Left, right and bottom margins are kept as
     * they are.
     */
    void setTopMargin(boolean hasTopMargin) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) contentView.getLayoutParams();
        int marginLeft = layoutParams.leftMargin;
        int marginTop = hasTopMargin ? 0 : (int) Utils.dpToPx(-8);
        int marginRight = layoutParams.rightMargin;
        int marginBottom = layoutParams.bottomMargin;
        layoutParams.setMargins(marginLeft, marginTop, marginRight, marginBottom);
        contentView.setLayoutParams(layoutParams);
        // Redraws the line so the new margin shows without waiting for another layout pass.
        lineLayout.invalidate();
    }

    /**
     * Set whether the message corresponding to this holder is outgoing or not.
     *
     * @param outgoing Whether the message is outgoing.
     */
    void setOutgoing(final boolean outgoing) {
        this.outgoing = outgoing;

        // Outgoing lines align to the end, incoming ones to the start; both sit at the bottom next
        // to the avatar.
        lineLayout.setGravity(
                (outgoing ? Gravity.END : Gravity.START) | Gravity.BOTTOM
        );
        // INVISIBLE rather than GONE keeps the avatar's space, so bubbles keep the same inset.
        avatarView.setVisibility(outgoing ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Load avatar image.
     *
     * @param from The message sender.
     */
    final void loadAvatar(@NonNull final User from) {
        // The avatar is requested at 32dp, converted to pixels.
        AudioPlayerManager.getInstance().loadAvatar(
                context,
                avatarView,
                (int) Utils.dpToPx(32),
                from
        );
    }

    /**
     * Show message status.
     *
     * @param failed   Whether message failed to be delivered.
     * @param retrying Whether message input is currently in retry state.
     */
    final void showStatus(final boolean failed, final boolean retrying) {
        // Never shows the read state; only the error state or nothing.
        updateStatus(false, false, failed, retrying);
    }

    /**
     * Update message status.
     *
     * @param hide     Whether message status should be hidden.
     * @param read     Whether message has been read.
     * @param failed   Whether message failed to be delivered.
     * @param retrying Whether message input is currently in retry state.
     */
    final void updateStatus(
            final boolean hide,
            final boolean read,
            final boolean failed,
            final boolean retrying
    ) {
        // Check read state.
        if (read) {
            readLayout.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.GONE);

            statusLayout.setVisibility(hide ? View.GONE : View.VISIBLE);
        } else if (failed && !retrying) {
            errorLayout.setVisibility(View.VISIBLE);

            readLayout.setVisibility(View.GONE);

            statusLayout.setVisibility(View.VISIBLE);
        } else {
            readLayout.setVisibility(View.GONE);
            errorLayout.setVisibility(View.GONE);

            statusLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Show/hide avatar if needed.
     *
     * @param visible Show or hide avatar.
     */
    void setAvatarVisible(final boolean visible) {
        // An outgoing message never shows its avatar, so setOutgoing() must be called before this.
        avatarView.setVisibility(visible && !outgoing ? View.VISIBLE : View.INVISIBLE);
    }
}
