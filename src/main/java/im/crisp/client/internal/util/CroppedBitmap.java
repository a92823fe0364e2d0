/*
 * Draws a prepared bitmap stretched to whatever bounds it is given, using its own copy of a paint.
 * The public constants give the pixel targets for bubble and picker-cell frames, and DEFAULT_PAINT
 * is a filtering paint ready to pass in. Alpha and color filter changes go to the private paint
 * and trigger a redraw through invalidateSelf.
 */
package im.crisp.client.internal.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Shows one animation frame that its caller has already scaled and cropped. The intrinsic size is
 * the bitmap's, so a wrap_content view takes the frame's size.
 */
public final class CroppedBitmap extends Drawable {

    /**
     * Target size of an animation in a chat bubble, in pixels (200x150dp at the density seen when
     * the class loads).
     */
    public static final float BUBBLE_WIDTH = Utils.dpToPx(200);
    public static final float BUBBLE_HEIGHT = Utils.dpToPx(150);

    /**
     * Target size of a cell of the GIF picker, in pixels (70x56dp).
     */
    public static final float CELL_WIDTH = Utils.dpToPx(70);
    public static final float CELL_HEIGHT = Utils.dpToPx(56);

    /**
     * Filters the bitmap when it is drawn at another size.
     */
    public static final Paint DEFAULT_PAINT = new Paint(Paint.FILTER_BITMAP_FLAG);

    private final Bitmap bitmap;
    private final Paint paint;

    /**
     * The paint is copied, so setAlpha or setColorFilter on one drawable leaves the shared constant
     * alone.
     */
    public CroppedBitmap(@NonNull Bitmap bitmap, @NonNull Paint paint) {
        this.bitmap = bitmap;
        this.paint = new Paint(paint);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // A null source rectangle takes the whole bitmap and scales it into the current bounds,
        // filtered when the paint has FILTER_BITMAP_FLAG.
        canvas.drawBitmap(bitmap, null, getBounds(), paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        // invalidateSelf asks the host to redraw, so the new alpha shows.
        invalidateSelf();
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Always TRANSLUCENT, whatever the bitmap's pixels are, so nothing drawn behind it is
        // skipped as hidden.
        return PixelFormat.TRANSLUCENT;
    }
}
