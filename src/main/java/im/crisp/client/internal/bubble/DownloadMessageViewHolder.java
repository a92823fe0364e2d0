/*
 * Renders a message bubble with text and a download button. setOutgoing picks the bubble, text and
 * button colors for mine or theirs. bind fills the text and wires the button to the content's
 * download call, using this holder's context.
 */
package im.crisp.client.internal.bubble;

import android.content.res.Resources;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;

import im.crisp.client.R;
import im.crisp.client.internal.content.DownloadMessageContent;
import im.crisp.client.internal.util.RoundedBackgroundDrawable;
import im.crisp.client.internal.util.ThemeColors;

final class DownloadMessageViewHolder extends MessageHolder {

    private final CardView cardView;
    private final AppCompatTextView textView;
    private final AppCompatTextView downloadText;

    DownloadMessageViewHolder(@NonNull View itemView) {
        super(itemView);
        cardView = itemView.findViewById(R.id.crisp_message_content);
        textView = itemView.findViewById(R.id.crisp_text_message);
        downloadText = itemView.findViewById(R.id.crisp_download_message);
    }

    @Override
    void setOutgoing(boolean isOutgoing) {
        super.setOutgoing(isOutgoing);

        // Outgoing cards are raised; incoming ones lie flat.
        cardView.setCardElevation(isOutgoing ? 4f : 0f);

        final Resources resources = super.context.getResources();
        final ThemeColors.ThemeColor color = ThemeColors.ThemeColor.getThemeColor();
        final int textColor = color.getShade900();
        final int textFieldColor = resources.getColor(R.color.crisp_theme_black_regular);

        final int backgroundColor = resources.getColor(R.color.crisp_preview_background);
        cardView.setCardBackgroundColor(isOutgoing ?
                resources.getColor(R.color.crisp_chat_bubble_mine_background) : color.getRegular());
        textView.setTextColor(isOutgoing ?
                resources.getColor(R.color.crisp_chat_bubble_mine_foreground) :
                resources.getColor(R.color.crisp_chat_bubble_theirs_foreground));
        // The button's fill and text colors swap by direction: outgoing uses the black fill with
        // preview-background text, and incoming uses the preview-background fill with the theme's
        // shade 900 text.
        downloadText.setBackgroundDrawable(new RoundedBackgroundDrawable(isOutgoing ? textFieldColor :
                backgroundColor, RoundedBackgroundDrawable.DEFAULT_CORNERS));
        downloadText.setTextColor(isOutgoing ? backgroundColor : textColor);
    }

    void bind(@NonNull final DownloadMessageContent content) {
        textView.setText(content.getText());
        // Each bind replaces the click listener, so a recycled holder downloads the content it was
        // last bound to.
        downloadText.setOnClickListener(v -> content.download(super.context));
    }

}
