/*
 * Binds a picker message: it sets the card color from the current theme and shows the prompt text
 * through getSmiledString. Each bind puts a new PickerAdapter for the message's options into the
 * nested options list. A spacing decoration, added once in the constructor, puts a gap between
 * options.
 */
package im.crisp.client.internal.bubble;

import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.content.PickerContent;
import im.crisp.client.internal.util.ChatEventAdapter;
import im.crisp.client.internal.util.ThemeColors;
import im.crisp.client.internal.util.Utils;

/**
 * Holder for a single picker message.
 */
final class PickerMessageViewHolder extends MessageHolder {

    private final CardView card;
    private final TextView text;
    private final RecyclerView optionsList;

    private PickerAdapter optionsAdapter;

    /**
     * Spacing between picker options, in pixels.
     */
    private static final int optionSpacing = (int) Utils.dpToPx(8);

    @SuppressWarnings("WeakerAccess")
    PickerMessageViewHolder(@NonNull View itemView) {
        super(itemView);
        this.card = itemView.findViewById(R.id.crisp_message_content);
        this.text = itemView.findViewById(R.id.crisp_text_message);
        this.optionsList = itemView.findViewById(R.id.crisp_picker_message);
        // Added once per holder, not per bind, so rebinding a recycled holder does not stack
        // spacing.
        this.optionsList.addItemDecoration(new OptionSpacingDecoration(PickerMessageViewHolder.optionSpacing));
    }

    private void applyTheme() {
        this.card.setCardBackgroundColor(ThemeColors.ThemeColor.getThemeColor().getRegular());
    }

    /**
     * A new adapter per bind means a recycled holder keeps nothing from the previous message; the
     * answered state comes from the content's selected options.
     */
    final void bind(@NonNull PickerContent content, long messageId) {
        applyTheme();
        this.text.setText(ChatEventAdapter.getSmiledString(content.getText()));
        this.optionsAdapter = new PickerAdapter(content, messageId);
        this.optionsList.setAdapter(this.optionsAdapter);
    }

    /**
     * Only the top of non-first items gets spacing, so gaps appear between options and not around
     * them; three options get two gaps of optionSpacing pixels.
     */
    private static final class OptionSpacingDecoration extends RecyclerView.ItemDecoration {
        private final int spacing;

        OptionSpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect,
                                   @NonNull View view,
                                   @NonNull RecyclerView parent,
                                   @NonNull RecyclerView.State state) {
            // Bottom is reset on every call because the Rect may carry values from an earlier use.
            outRect.bottom = 0;
            if (parent.getChildLayoutPosition(view) == 0) {
                outRect.top = 0;
                return;
            }
            outRect.top = this.spacing;
        }
    }

}
