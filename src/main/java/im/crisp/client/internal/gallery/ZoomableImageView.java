package im.crisp.client.internal.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.internal.util.UrlImageView;
import im.crisp.client.internal.util.Utils;

import java.lang.ref.WeakReference;

/**
 * Shows a bitmap pre-scaled into a new copy and placed by a translate-only image matrix. Pinch
 * zoom is enabled only when the image is shrunk to fit, and panning only once zooming has begun.
 */
public final class ZoomableImageView extends UrlImageView {

    private static final int MODE_WIDTH = 0;
    private static final int MODE_HEIGHT = 1;

    /**
     * Height kept clear for the toolbar; fitting and vertical centring use the view height minus
     * this.
     */
    private static final int TOOLBAR_HEIGHT_PX = (int) Utils.dpToPx(72);

    public interface Listener {
        void onZoomStarted(@NonNull ZoomableImageView imageView);
        void onPositionChanged(int position, int bottom);
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The first scale gesture marks the view as zoomed, which also turns on pan handling
            // in the touch listener.
            if (!zoomed) {
                notifyZoomStarted();
            }
            // scale is relative to the source bitmap, so the gesture factor multiplies it; the
            // result is clamped to [minScale, maxScale].
            float scaleFactor = scale * detector.getScaleFactor();
            scaleFactor = Math.max(minScale, Math.min(scaleFactor, maxScale));
            applyZoom(scaleFactor, detector.getFocusX(), detector.getFocusY());
            return true;
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            panBy(distanceX, distanceY);
            return true;
        }
    }

    // cap the maximum size of the pixel buffer when scaling the source bitmap
    private static final long MAX_BITMAP_BYTES = 64000000L;

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    private WeakReference<Listener> listener;
    private Bitmap bitmap;
    private int position;

    private int viewWidth, bitmapWidth;
    private int viewHeight, bitmapHeight;
    private int availableHeight;

    private int fitMode;
    private float fitScale;
    private float minScale;
    private float maxScale;

    private float scale;
    private float offsetX;
    private float offsetY;

    private boolean zoomed;

    public ZoomableImageView(Context context) {
        super(context);
    }

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZoomableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Computes the initial fit-to-screen scale based on view and bitmap dimensions.
     * The zoom bounds are only computed when the image does not fit.
     */
    private void updateFitScale() {
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        availableHeight = viewHeight - TOOLBAR_HEIGHT_PX;
        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();
        // calculate scale to fit the image in the available area
        fitScale = Math.min((float) viewWidth / bitmapWidth, (float) availableHeight / bitmapHeight);
        // Zoom bounds and fitMode are only set when the image is shrunk to fit. Example: a
        // 2000x1200 bitmap in a 1000x2000 view gives minScale = min(0.5, (2000 - toolbar) / 1200)
        // = 0.5 (width mode) and maxScale = max(2.0, 0.6) = 2.0. Both fit the same area as
        // fitScale, below the toolbar.
        if (fitScale < 1.0f) {
            float widthScale = (float) viewWidth / bitmapWidth;
            float heightScale = (float) availableHeight / bitmapHeight;
            minScale = Math.min(widthScale, heightScale);
            fitMode = (minScale == widthScale) ? MODE_WIDTH : MODE_HEIGHT;
            maxScale = Math.max((float) bitmapWidth / viewWidth, (float) bitmapHeight / viewHeight);
        }
    }

    private void notifyZoomStarted() {
        zoomed = true;
        updateTouchListener();
        // setListener must have been called first. The reference is weak and may be cleared, so
        // the target is checked.
        final Listener zoomListener = listener.get();
        if (zoomListener != null) {
            zoomListener.onZoomStarted(this);
        }
    }

    /**
     * Applies the given zoom level, centering it around the gesture focus point.
     *
     * @param newScale the new scale to apply
     * @param focusX gesture focus point X
     * @param focusY gesture focus point Y
     */
    private void applyZoom(float newScale, float focusX, float focusY) {
        // Each zoom step builds a new scaled copy of the source bitmap, so the image matrix only
        // ever translates.
        Matrix matrix = new Matrix();
        matrix.setScale(newScale, newScale);
        // The 64,000,000-byte cap equals 4000x4000 pixels at 4 bytes each. A larger copy is not
        // made, and scale and offsets stay unchanged for that step.
        // protect against a possible OutOfMemory error, before allocating
        if ((long) (bitmapWidth * newScale) * (long) (bitmapHeight * newScale) * 4 < MAX_BITMAP_BYTES) {
            final Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, false);
            setImageBitmap(scaledBitmap);
            // Keeps the point under the gesture focus fixed, since its distance from the image
            // origin grows by newScale/scale. Example: 100px at scale 0.5 becomes 200px at 1.0, so
            // the offset moves by -100.
            final int focusOffsetX = (int) (focusX - offsetX);
            final int focusOffsetY = (int) (focusY - offsetY);
            float newOffsetX = offsetX - ((int) (focusOffsetX / scale * newScale) - focusOffsetX);
            float newOffsetY = offsetY - ((int) (focusOffsetY / scale * newScale) - focusOffsetY);
            // measure the actual size of scaled bitmap for pan bounds
            final int scaledBitmapWidth = (int) (bitmapWidth * newScale);
            final int scaledBitmapHeight = (int) (bitmapHeight * newScale);
            // Only the axis that set minScale is bounded while zooming; the other axis is not
            // clamped here.
            switch (fitMode) {
                case MODE_WIDTH: {
                    // stop panning when edge is visible
                    if (newOffsetX < viewWidth - scaledBitmapWidth) {
                        newOffsetX = viewWidth - scaledBitmapWidth;
                    }
                    else if (newOffsetX > 0) {
                        newOffsetX = 0;
                    }
                    break;
                }
                case MODE_HEIGHT: {
                    // stop panning when edge is visible
                    if (newOffsetY < viewHeight - scaledBitmapHeight) {
                        newOffsetY = viewHeight - scaledBitmapHeight;
                    }
                    else if (newOffsetY > 0) {
                        newOffsetY = 0;
                    }
                    break;
                }
            }
            final Matrix translation = new Matrix();
            translation.setTranslate(newOffsetX, newOffsetY);
            setImageMatrix(translation);
            // State is stored only after a successful step, so the next focus ratio uses the scale
            // actually shown.
            scale = newScale;
            offsetX = newOffsetX;
            offsetY = newOffsetY;
        }
    }

    /**
     * Pans the image with panning bounds enabled.
     *
     * @param distanceX the horizontal pan distance
     * @param distanceY the vertical pan distance
     */
    private void panBy(float distanceX, float distanceY) {
        // if the image is larger than the view horizontally, allow panning
        // update offset based on drag distance
        float newOffsetX = offsetX - distanceX;
        float newOffsetY = offsetY - distanceY;
        // measure the actual size of scaled bitmap for pan bounds
        final int scaledBitmapWidth = (int) (bitmapWidth * scale);
        final int scaledBitmapHeight = (int) (bitmapHeight * scale);
        // If the image is wider than the view, offsetX stays in [viewWidth - scaledWidth, 0] so no
        // gap shows. If narrower, it stays in [0, viewWidth - scaledWidth] so the image is fully
        // visible. Example: a 1500px image in a 1000px view gives [-500, 0].
        if (scaledBitmapWidth >= viewWidth) {
            if (newOffsetX >= 0) {
                newOffsetX = 0;
            }
            else if (newOffsetX < viewWidth - scaledBitmapWidth) {
                newOffsetX = viewWidth - scaledBitmapWidth;
            }
        }
        else {
            if (newOffsetX <= 0) {
                newOffsetX = 0;
            }
            else if (newOffsetX > viewWidth - scaledBitmapWidth) {
                newOffsetX = viewWidth - scaledBitmapWidth;
            }
        }

        // if the image is larger than the view vertically, allow panning
        if (scaledBitmapHeight >= viewHeight) {
            // Vertical bounds use the full view height, not the height above the toolbar.
            if (newOffsetY >= 0) {
                newOffsetY = 0;
            }
            else if (newOffsetY < viewHeight - scaledBitmapHeight) {
                newOffsetY = viewHeight - scaledBitmapHeight;
            }
        }
        else {
            if (newOffsetY <= 0) {
                newOffsetY = 0;
            }
            else if (newOffsetY > viewHeight - scaledBitmapHeight) {
                newOffsetY = viewHeight - scaledBitmapHeight;
            }
        }

        // apply matrix and update offsets
        final Matrix translation = new Matrix();
        translation.setTranslate(newOffsetX, newOffsetY);
        setImageMatrix(translation);
        offsetX = newOffsetX;
        offsetY = newOffsetY;
    }

    /**
     * Notifies the listener about the current position.
     */
    private void dispatchPosition() {
        final Listener zoomListener = this.listener.get();
        if (zoomListener != null) {
            // Bottom edge of the fitted image in the available area: its centred top margin plus
            // its height. Example: available 1800, bitmap 1200 tall, fitScale 0.5 gives 600 and
            // (1800-600)/2+600 = 1200.
            float imageHeight = bitmapHeight * fitScale;
            int imageBottom = (int) ((availableHeight - imageHeight) / 2f + imageHeight);
            zoomListener.onPositionChanged(position, imageBottom);
        }
    }

    private void initGestureDetectors(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    /**
     * Configures a single touch listener to handle either zoom or pan input,
     * based on whether the current {@code fitScale} requires it.
     */
    private void updateTouchListener() {
        // Images that fit get no touch listener. Otherwise the scale detector sees every event,
        // and the pan detector only after zooming has begun.
        if (fitScale < 1.0f) {
            setOnTouchListener((v, event) -> {
                boolean handled = scaleDetector.onTouchEvent(event);
                if (zoomed) {
                    handled |= gestureDetector.onTouchEvent(event);
                }
                return handled;
            });
        }
        else {
            setOnTouchListener(null);
        }
    }

    @Override
    protected void init(Context context) {
        // start with ScaleType.MATRIX, so that we can manually scale and translate the bitmap
        setScaleType(ScaleType.MATRIX);
        initGestureDetectors(context);
    }

    public final void setPosition(int position) {
        this.position = position;
    }

    /**
     * Must be called before setBitmap, which dispatches the position through this reference; the
     * caller keeps the listener alive.
     */
    public final void setListener(@Nullable Listener listener) {
        this.listener = new WeakReference<>(listener);
    }

    /**
     * Sets the bitmap and computes its fit scale based on the view size.
     * If the image is smaller than the view, scaling is disabled.
     */
    @Override
    public void setBitmap(@NonNull Bitmap bitmap) {
        // Order matters: sizes and fitScale must be computed before the reset and position
        // dispatch read them. The current measured size is used, so the view should already be
        // measured.
        this.bitmap = bitmap;
        updateFitScale();
        resetToFit();
        dispatchPosition();
    }

    /**
     * Resets scale and translation to fit the image within the view bounds.
     */
    public final void resetToFit() {
        // Clearing zoomed before updating the touch listener turns panning off until the next
        // pinch.
        zoomed = false;
        updateTouchListener();
        scale = fitScale;
        final Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(scale, scale);
        setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, scaleMatrix, false));
        // center horizontally
        offsetX = (viewWidth - bitmapWidth * scale) / 2.0f;
        // center vertically
        offsetY = (availableHeight - bitmapHeight * scale) / 2.0f;
        // set matrix to position the image
        final Matrix matrix = new Matrix();
        // Centred horizontally in the view and vertically in the area above the toolbar.
        matrix.setTranslate(offsetX, offsetY);
        setImageMatrix(matrix);
        loaded = true;
    }
}
