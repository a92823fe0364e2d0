/*
 * Shows a chat bubble with text and, optionally, a link preview made of a clickable title row and
 * a preview image. setOutgoing picks colors for the user's own or received messages. bindPreview
 * shows or clears each preview part. With no website it resets every preview view, so nothing from
 * an earlier bind remains.
 */
package im.crisp.client.internal.bubble;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.core.widget.ImageViewCompat;

import im.crisp.client.R;
import im.crisp.client.internal.model.Website;
import im.crisp.client.internal.util.ChatEventAdapter;
import im.crisp.client.internal.util.RoundedBackgroundDrawable;
import im.crisp.client.internal.util.ThemeColors;
import im.crisp.client.internal.util.UrlImageView;
import im.crisp.client.internal.util.Utils;

final class RichMessageViewHolder extends MessageHolder {

    private final CardView contentCard;
    private final TextView messageText;
    private final FrameLayout imagePreviewContainer;
    private final UrlImageView imagePreview;
    private final AppCompatImageView playIcon;
    private final LinearLayout titleContainer;
    private final AppCompatImageView titleIcon;
    private final AppCompatTextView titleText;

    RichMessageViewHolder(@NonNull View view) {
        super(view);

        contentCard = view.findViewById(R.id.crisp_message_content);
        messageText = view.findViewById(R.id.crisp_text_message);

        imagePreviewContainer = view.findViewById(R.id.crisp_image_preview_message);
        FrameLayout placeholder = view.findViewById(R.id.crisp_background_image_preview_message_placeholder);
        // The image view is created in code with the holder's context and added to fill the
        // placeholder frame.
        imagePreview = new UrlImageView(context);
        placeholder.addView(
                imagePreview,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        playIcon = view.findViewById(R.id.crisp_play_image_preview_message);

        titleContainer = view.findViewById(R.id.crisp_title_preview_message);
        titleIcon = view.findViewById(R.id.crisp_icon_title_preview_message);
        titleText = view.findViewById(R.id.crisp_text_title_preview_message);
    }

    @Override
    void setOutgoing(boolean outgoing) {
        super.setOutgoing(outgoing);

        // Outgoing bubbles get elevation 4 and incoming ones lie flat.
        contentCard.setCardElevation(
                outgoing ? 4 : 0
        );

        Resources resources = context.getResources();

        // Get the bubble background color
        ThemeColors.ThemeColor themeColor = ThemeColors.ThemeColor.getThemeColor();
        // These two colors are used with swapped roles below, depending on direction.
        int bubbleBackgroundDark = themeColor.getShade900();
        int bubbleBackgroundLight = resources.getColor(R.color.crisp_preview_background);

        // Outgoing bubbles use a fixed resource color, while incoming ones follow the theme.
        contentCard.setCardBackgroundColor(
                outgoing
                        ? resources.getColor(R.color.crisp_chat_bubble_mine_background)
                        : themeColor.getRegular()
        );

        // Set the base styling
        int textColor = outgoing
                ? resources.getColor(R.color.crisp_chat_bubble_mine_foreground)
                : resources.getColor(R.color.crisp_chat_bubble_theirs_foreground);
        messageText.setTextColor(textColor);
        // Links take the body text color instead of a separate link color.
        messageText.setLinkTextColor(textColor);

        // Set the url preview styling
        titleContainer.setBackground(
                new RoundedBackgroundDrawable(
                        outgoing ? bubbleBackgroundDark : bubbleBackgroundLight,
                        RoundedBackgroundDrawable.DEFAULT_CORNERS
                )
        );
        // The colors are crossed against the title background. Outgoing gets a dark background
        // with a light icon and text, and incoming the reverse, so the title always contrasts with
        // its own background.
        int urlPreviewColor = outgoing ? bubbleBackgroundLight : bubbleBackgroundDark;
        // A single empty state set matches every view state, so the tint holds whether the view is
        // pressed, enabled or not.
        ImageViewCompat.setImageTintList(titleIcon, new ColorStateList(
                new int[][] {new int[0]},
                new int[] {urlPreviewColor}));
        titleText.setTextColor(urlPreviewColor);
    }

    void setMessageText(@NonNull String message) {
        // The raw message is passed through getSmiledString, and that result is what gets
        // displayed.
        messageText.setText(ChatEventAdapter.getSmiledString(message));
    }

    void bindPreview(@Nullable Website website) {
        // Every preview view is hidden and emptied and its click listener removed, and the minimum
        // width returns to 0. This way no link or image from an earlier binding stays.
        if (website == null) {
            titleContainer.setOnClickListener(null);
            titleContainer.setVisibility(View.GONE);
            titleIcon.setImageDrawable(null);
            titleIcon.setVisibility(View.GONE);
            titleText.setText(null);
            imagePreviewContainer.setOnClickListener(null);
            imagePreviewContainer.setVisibility(View.GONE);
            imagePreview.setImageDrawable(null);
            playIcon.setVisibility(View.GONE);
            messageText.setMinWidth(0);
        } else {
            // Styling for found url

            // url icon
            if (website.hasIcon()) {
                titleIcon.setImageResource(website.getIconRes());
                titleIcon.setVisibility(View.VISIBLE);
            } else {
                // Clearing the drawable keeps an icon from an earlier binding from showing.
                titleIcon.setImageDrawable(null);
                titleIcon.setVisibility(View.GONE);
            }

            // url title
            titleText.setText(website.getTitle());
            // The lambda captures this website, so a tap opens the link that is currently bound.
            titleContainer.setOnClickListener(v -> website.open(context));
            titleContainer.setVisibility(View.VISIBLE);

            // url preview image
            if (website.hasPreview()) {
                imagePreview.setImageURL(website.getImage());
                // The preview image shows for any website with a preview, but the play icon
                // appears only when isTrustedHost returns true.
                playIcon.setVisibility(website.isTrustedHost() ? View.VISIBLE : View.GONE);
                imagePreviewContainer.setOnClickListener(v -> website.open(context));
                imagePreviewContainer.setVisibility(View.VISIBLE);
            } else {
                imagePreviewContainer.setOnClickListener(null);
                imagePreviewContainer.setVisibility(View.GONE);
                imagePreview.setImageDrawable(null);
                playIcon.setVisibility(View.GONE);
            }

            // message min width to match with the preview
            messageText.setMinWidth((int) Utils.dpToPx(180));
        }
    }
}
