/*
 * A solid rectangle with the same rounded radius on all four corners, set up once in the
 * constructor from one colour and one pixel radius.
 */
package im.crisp.client.internal.util;

import android.graphics.drawable.GradientDrawable;

import androidx.annotation.ColorInt;

/**
 * A rectangle filled with one colour and rounded corners. Being a GradientDrawable, it follows the
 * background tint list set on its view.
 */
public final class RoundedBackgroundDrawable extends GradientDrawable {

    /**
     * 2dp in pixels, computed once when the class loads, using the density at that moment.
     */
    public static final float DEFAULT_CORNERS = Utils.dpToPx(2);

    /**
     * @param color  Fill colour.
     * @param radius Corner radius in pixels.
     */
    public RoundedBackgroundDrawable(@ColorInt int color, float radius) {
        super();
        setShape(RECTANGLE);
        setColor(color);
        // A radius of 0 gives square corners.
        setCornerRadius(radius);
    }
}
