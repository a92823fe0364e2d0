package im.crisp.client.internal.bubble;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import im.crisp.client.R;
import im.crisp.client.internal.util.UrlImageView;
import im.crisp.client.internal.util.Utils;

import java.net.URL;

final class ImageMessageHolder extends MessageHolder {

    /**
     * Max image width (fixed to 180dp).
     */
    public static final int MAX_WIDTH = (int) Utils.dpToPx(180);

    /**
     * Max image height (fixed to 100dp).
     */
    public static final int MAX_HEIGHT = (int) Utils.dpToPx(100);

    /**
     * Small margin (6dp).
     */
    public static final int MARGIN_SMALL = (int) Utils.dpToPx(6);

    /**
     * Top margin when grouped (7dp).
     */
    public static final int MARGIN_GROUPED = (int) Utils.dpToPx(7);

    /**
     * Image view.
     */
    private UrlImageView imageView;

    /**
     * Creates a new image message view holder.
     *
     * @param itemView Item view.
     */
    ImageMessageHolder(@NonNull final View itemView) {
        // The base constructor resolves crisp_message_content, the same frame the image is added
        // to below.
        super(itemView);

        FrameLayout frameLayout = itemView.findViewById(R.id.crisp_message_content);

        // Created in code and sized MATCH_PARENT, so the image fills the content frame.
        imageView = new UrlImageView(context);
        frameLayout.addView(
                imageView,
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
        );
    }

    @Override
    void setTopMargin(boolean hasTopMargin) {
        // Replaces the base rule: grouped images get a 7dp top margin, otherwise 0, instead of 0
        // or -8dp. The cast requires the content view's parent to be a LinearLayout.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) contentView.getLayoutParams();
        int marginLeft = layoutParams.leftMargin;
        int marginTop = hasTopMargin ? MARGIN_GROUPED : 0;
        int marginRight = layoutParams.rightMargin;
        int marginBottom = layoutParams.bottomMargin;
        layoutParams.setMargins(marginLeft, marginTop, marginRight, marginBottom);
        contentView.setLayoutParams(layoutParams);
    }

    /**
     * Set the image to display.
     *
     * @param imageUrl Image URL to display.
     */
    void setImageUrl(@NonNull final URL imageUrl) {
        imageView.setImageURL(imageUrl);
    }
}
