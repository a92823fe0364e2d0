/*
 * Maps each picker smiley to a text code and a drawable. The picker shows getList in declaration
 * order and inserts toText into the message. When text is displayed, getSmiledString scans it for
 * every code and lays an ImageSpan of the matching drawable over each match, leaving the
 * characters themselves unchanged.
 */
package im.crisp.client.internal.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import im.crisp.client.Crisp;
import im.crisp.client.R;

import java.util.Arrays;
import java.util.List;

/**
 * The smileys of the picker. A picked smiley goes into the message as its text code, e.g.
 * ":smile:", and getSmiledString shows the codes of a text as pictures again.
 */
public enum ChatEventAdapter {
    /**
     * Declaration order is the picker order, and a new smiley needs both a unique code and a
     * drawable here.
     */
    SMILE(":smile:", R.drawable.crisp_ui_smiley_smile),
    GRIN(":grin:", R.drawable.crisp_ui_smiley_grin),
    LAUGH(":laugh:", R.drawable.crisp_ui_smiley_laugh),
    WINK(":wink:", R.drawable.crisp_ui_smiley_wink),
    BLUSH(":blush:", R.drawable.crisp_ui_smiley_blush),
    LOVE(":love:", R.drawable.crisp_ui_smiley_love),
    KISS(":kiss:", R.drawable.crisp_ui_smiley_kiss),
    COOL(":cool:", R.drawable.crisp_ui_smiley_cool),
    SURPRISED(":surprised:", R.drawable.crisp_ui_smiley_surprised),
    THINKING(":thinking:", R.drawable.crisp_ui_smiley_thinking),
    NEUTRAL(":neutral:", R.drawable.crisp_ui_smiley_neutral),
    SAD(":sad:", R.drawable.crisp_ui_smiley_sad),
    CRY(":cry:", R.drawable.crisp_ui_smiley_cry),
    ANGRY(":angry:", R.drawable.crisp_ui_smiley_angry),
    THUMBS_UP(":thumbsup:", R.drawable.crisp_ui_smiley_thumbs_up),
    HEART(":heart:", R.drawable.crisp_ui_smiley_heart);

    /**
     * Size of a smiley inside text, in dp.
     */
    private static final int SPAN_SIZE_DP = 18;

    private final String code;
    @DrawableRes
    private final int drawableResId;

    ChatEventAdapter(@NonNull String code, @DrawableRes int drawableResId) {
        this.code = code;
        this.drawableResId = drawableResId;
    }

    /**
     * All smileys, in picker order.
     */
    @NonNull
    public static List<ChatEventAdapter> getList() {
        // Arrays.asList over a fresh copy from values() gives a fixed-size list, so callers cannot
        // add or remove smileys.
        return Arrays.asList(values());
    }

    /**
     * Replaces every smiley code of the text with its picture. A null text gives an empty one;
     * without a context the text is returned unchanged.
     */
    @NonNull
    public static CharSequence getSmiledString(@Nullable String text) {
        if (text == null) {
            return "";
        }
        final Context context = Crisp.getContext();
        if (context == null) {
            return text;
        }
        // The builder keeps the original characters, and spans only change how code ranges are
        // drawn, so copying the shown text still yields the codes.
        final SpannableStringBuilder builder = new SpannableStringBuilder(text);
        // The float that dpToPx returns is truncated by the int cast.
        final int size = (int) Utils.dpToPx(SPAN_SIZE_DP);
        for (ChatEventAdapter smiley : values()) {
            // Example: in "a :smile: b :smile:" the first match is at 2 and spans 2 to 9. The next
            // search starts at 9 and finds 12, and the one after that finds none.
            int start = text.indexOf(smiley.code);
            while (start >= 0) {
                // A drawable is fetched for each match, so every span has its own instance with
                // its own bounds. A null drawable leaves that code as plain text.
                final Drawable drawable = ContextCompat.getDrawable(context, smiley.drawableResId);
                if (drawable != null) {
                    drawable.setBounds(0, 0, size, size);
                    builder.setSpan(
                            new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM),
                            start,
                            start + smiley.code.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    );
                }
                // Moving past the whole code keeps matches of the same code from overlapping.
                start = text.indexOf(smiley.code, start + smiley.code.length());
            }
        }
        return builder;
    }

    @DrawableRes
    public int getDrawableResId() {
        return drawableResId;
    }

    /**
     * The code written into the message for this smiley.
     */
    @NonNull
    public String toText() {
        return code;
    }
}
