package im.crisp.client.internal.bubble;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import im.crisp.client.Crisp;
import im.crisp.client.R;
import im.crisp.client.internal.content.AnimationContent;
import im.crisp.client.internal.cache.AudioPlayerManager;
import im.crisp.client.internal.util.CroppedBitmap;
import im.crisp.client.internal.util.GifImage;
import im.crisp.client.internal.util.Utils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows an animated image by cropping each frame to the CroppedBitmap size on a Timer. It rebinds
 * when AudioPlayerManager reports a new GifImage and stops on stop().
 */
final class ImageMessageViewHolder extends MessageHolder implements AudioPlayerManager.AudioPlayerListener {

    public static final int MARGIN_SMALL = (int) Utils.dpToPx(6);
    public static final int MARGIN_LARGE = (int) Utils.dpToPx(7);

    private final AppCompatImageView imageView;

    private GifImage gif;
    private Timer timer;

    ImageMessageViewHolder(@NonNull View itemView) {
        super(itemView);
        imageView = itemView.findViewById(R.id.crisp_image_message);
    }

    private void bind(@NonNull final GifImage gif) {
        // The previous timer is cancelled before the new gif is stored, so an old animation
        // never draws into this view after a rebind.
        release();
        this.gif = gif;
        startAnimation();
    }

    @Override
    public void release() {
        cancelTimer();
        this.gif = null;
    }

    @Override
    void setTopMargin(final boolean hasTopMargin) {
        // The cast assumes the content view sits in a LinearLayout. Only the top margin changes;
        // the other margins are kept.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) super.contentView.getLayoutParams();
        params.setMargins(
                params.leftMargin,
                hasTopMargin ? MARGIN_LARGE : 0,
                params.rightMargin,
                params.bottomMargin
        );
        super.contentView.setLayoutParams(params);
    }

    final void attachListener(@NonNull final AnimationContent animationContent) {
        AudioPlayerManager.getInstance().register(animationContent, this);
    }

    @Override
    public void showGif(final @NonNull GifImage gifImage) {
        bind(gifImage);
    }

    @Override
    public void stop() {
        release();
    }

    public final void startAnimation() {
        if (this.gif == null) return;
        // The task keeps this image, as release() and a rebind change the field on another thread.
        final GifImage gif = this.gif;
        float targetWidth = CroppedBitmap.BUBBLE_WIDTH;
        float targetHeight = CroppedBitmap.BUBBLE_HEIGHT;
        int imageWidth = this.gif.getWidth();
        int imageHeight = this.gif.getHeight();
        // Scale the frames so they cover the target size, then crop them around the center
        final float scale = Math.max(targetWidth / imageWidth, targetHeight / imageHeight);
        final Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // This is the source region that maps onto the target after scaling. With a 200x100 target
        // and a 400x100 image, scale = max(0.5, 1.0) = 1.0, so 200x100 is sampled from startX =
        // 100, startY = 0.
        final int sampledWidth = (int) Math.floor(targetWidth / scale);
        final int sampledHeight = (int) Math.floor(targetHeight / scale);
        final int startX = (imageWidth - sampledWidth) / 2;
        final int startY = (imageHeight - sampledHeight) / 2;
        final TimerTask renderGif = new TimerTask() {
            @Override
            public void run() {
                // The frame is advanced before it is read, so every tick shows the next frame.
                gif.nextFrame();
                try {
                    Bitmap frame = gif.getFrame();
                    final CroppedBitmap drawable = new CroppedBitmap(
                            Bitmap.createBitmap(
                                    frame,
                                    startX,
                                    startY,
                                    sampledWidth,
                                    sampledHeight,
                                    matrix,
                                    false
                            ),
                            CroppedBitmap.DEFAULT_PAINT
                    );
                    // TimerTask runs on the Timer's background thread, so the view is only touched
                    // on the main thread.
                    Crisp.runOnMainThread(() -> imageView.setImageDrawable(drawable));
                } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
                    // Frames that cannot be cropped are skipped
                }
            }
        };
        // Only one timer may render into this view; a second start replaces the first.
        cancelTimer();
        Timer newTimer = new Timer();
        this.timer = newTimer;
        // The period is the total duration split evenly across frames. For example, 1000 over 10
        // frames gives 100 between frames, and never less than 1. The first frame is drawn
        // immediately.
        timer.schedule(renderGif, 0, Math.max(1, gif.getDuration() / Math.max(1, gif.getFrameCount())));
    }

    /**
     * cancel stops future runs, purge drops the cancelled task, and clearing the field makes
     * repeated calls harmless.
     */
    public final void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

}
