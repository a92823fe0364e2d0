/*
 * Binds one cell of the operator strip, whose layout holds both an avatar image and a count text;
 * each bind shows one and hides the other, so a recycled cell can switch between the two roles.
 */
package im.crisp.client.internal.channel;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.cache.AudioPlayerManager;
import im.crisp.client.internal.model.User;
import im.crisp.client.internal.util.RoundedBackgroundDrawable;
import im.crisp.client.internal.util.ThemeColors;
import im.crisp.client.internal.util.Utils;

final class OperatorViewHolder extends RecyclerView.ViewHolder {
    private final Context context;
    private final AppCompatImageView avatar;
    private final AppCompatTextView moreText;

    OperatorViewHolder(final @NonNull View itemView) {
        super(itemView);

        context = itemView.getContext();
        avatar = itemView.findViewById(R.id.crisp_image_operator);
        moreText = itemView.findViewById(R.id.crisp_text_more);
    }

    void bindOperator(final @NonNull User operator) {
        moreText.setVisibility(View.GONE);
        avatar.setVisibility(View.VISIBLE);

        // The avatar is loaded at 32dp converted to pixels, with the context, view and operator
        // passed to the shared loader.
        int size = (int) Utils.dpToPx(32);
        AudioPlayerManager.getInstance().loadAvatar(context, avatar, size, operator);
    }

    void bindMore(final int operators) {
        avatar.setVisibility(View.GONE);
        moreText.setVisibility(View.VISIBLE);

        // Shows the total number of operators followed by a plus sign, such as 5+, on a rounded
        // background in the theme's accent shade.
        moreText.setText(operators + "+");

        final Drawable bg = new RoundedBackgroundDrawable(ThemeColors.ThemeColor.getThemeColor().getShade600(), 32);
        moreText.setBackgroundDrawable(bg);
    }
}
