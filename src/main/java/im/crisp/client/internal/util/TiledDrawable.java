/*
 * Draws a tile repeatedly across the drawable's bounds. The tile is rendered once, in the
 * constructor, into a bitmap at its intrinsic size; a BitmapShader on one paint then fills the
 * bounds, so later changes to the tile drawable do not show.
 */
package im.crisp.client.internal.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Repeats a tile over its whole bounds. The tile is drawn once into a bitmap at its intrinsic
 * size, so vector tiles work too.
 */
public final class TiledDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public TiledDrawable(@NonNull Drawable tile, @NonNull Shader.TileMode mode) {
        // A drawable with no intrinsic size reports -1, and a bitmap cannot have a zero or
        // negative size, so each side is at least 1 pixel.
        final Bitmap bitmap = Bitmap.createBitmap(
                Math.max(tile.getIntrinsicWidth(), 1),
                Math.max(tile.getIntrinsicHeight(), 1),
                Bitmap.Config.ARGB_8888
        );
        final Canvas canvas = new Canvas(bitmap);
        tile.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        tile.draw(canvas);
        // The same mode is used on both axes, for example REPEAT or MIRROR.
        paint.setShader(new BitmapShader(bitmap, mode, mode));
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        canvas.drawRect(getBounds(), paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        // The paint is read on every draw, so invalidating is enough to show a new alpha or
        // filter.
        invalidateSelf();
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent is reported because the tile may contain transparent pixels and the alpha
        // can be changed.
        return PixelFormat.TRANSLUCENT;
    }
}
