/*
 * Styles one contact-channel button as a 30dp square with a start margin, a white rounded
 * background and theme-accent colours that change while pressed. bind sets the icon, calls
 * applyLayout, builds two-state tint lists and wires the tap to open the channel with the given
 * activity. The help-desk button also gets a small end gap and the inverse colours of the others.
 */
package im.crisp.client.internal.channel;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.view.ViewCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.model.ContactChannels.ChannelLink;
import im.crisp.client.internal.model.ContactChannels.ChannelType;
import im.crisp.client.internal.util.RoundedBackgroundDrawable;
import im.crisp.client.internal.util.ThemeColors;
import im.crisp.client.internal.util.Utils;

final class ChannelViewHolder extends RecyclerView.ViewHolder {
    private static final int MARGIN_DP = 6;
    private static final int PADDING_DP = 4;
    private final static int ICON_SIZE_DP = 30;

    private final AppCompatImageButton button;

    private final Context context;

    ChannelViewHolder(@NonNull final View itemView) {
        super(itemView);
        this.context = itemView.getContext();
        this.button = itemView.findViewById(R.id.crisp_image_channel);
    }

    /**
     * The end-side gap is applied as a layout margin, not view padding, and each size is converted
     * from dp to pixels and truncated to int.
     */
    private void applyLayout(final boolean hasPadding) {
        final int size = (int) Utils.dpToPx(ICON_SIZE_DP);
        final int margin = (int) Utils.dpToPx(MARGIN_DP);
        final int padding = (int) Utils.dpToPx(hasPadding ? PADDING_DP : 0);

        final RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(size, size);
        // In right-to-left layouts the start side is on the right, so the two margins swap places.
        if (Utils.isRtl()) {
            // Inverse padding direction
            layoutParams.setMargins(padding, 0, margin, 0);
        } else {
            layoutParams.setMargins(margin, 0, padding, 0);
        }
        button.setLayoutParams(layoutParams);
    }

    void bind(@NonNull final Activity activity, @NonNull final ChannelLink channelLink) {
        final int drawableRes = channelLink.getDrawableRes();

        if (drawableRes != 0) {
            button.setImageResource(drawableRes);
        }

        applyLayout(channelLink.getType() == ChannelType.HELPDESK);

        // Colors

        int backgroundColor = context.getResources().getColor(R.color.crisp_white_regular);
        int accentColor = ThemeColors.ThemeColor.getThemeColor().getShade600();

        // ColorStateList takes the first state set that matches, so the pressed entry comes first
        // and the empty set after it catches every other state.
        final int[][] states = new int[2][];
        {
            states[0] = new int[]{android.R.attr.state_pressed};
            states[1] = new int[]{};
        }

        // A white rounded shape that the background tint list set below recolours by state.
        button.setBackgroundDrawable(new RoundedBackgroundDrawable(backgroundColor, 30));

        int[] iconColors;
        int[] backgroundColors;
        // Example: a help-desk button is white with an accent icon at rest and accent with a white
        // icon while pressed; other channels are accent with a white icon at rest and white with
        // an accent icon while pressed.
        if (channelLink.getType() == ChannelType.HELPDESK) {
            iconColors = new int[]{backgroundColor, accentColor};
            backgroundColors = new int[]{accentColor, backgroundColor};
        } else {
            iconColors = new int[]{accentColor, backgroundColor};
            backgroundColors = new int[]{backgroundColor, accentColor};
        }
        final ColorStateList imageColor = new ColorStateList(states, iconColors);
        ImageViewCompat.setImageTintList(button, imageColor);
        final ColorStateList backgroundTint = new ColorStateList(states, backgroundColors);
        ViewCompat.setBackgroundTintList(button, backgroundTint);

        // Events:

        button.setOnClickListener(tapView -> channelLink.open(activity));
    }
}
