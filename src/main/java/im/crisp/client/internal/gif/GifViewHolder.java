/*
 * Plays one GIF in a grid cell and sends it when tapped. bind registers the holder with the shared
 * player manager under its animation and makes a tap send that animation over the bus; showGif
 * swaps in a decoded GIF and starts playback, and stop releases it. Playback runs on a
 * java.util.Timer thread that advances a frame, crops and scales it to the cell size, and posts
 * the bitmap to the main thread. Each start cancels the previous timer, so a holder runs at most
 * one.
 */
package im.crisp.client.internal.gif;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.Crisp;
import im.crisp.client.R;
import im.crisp.client.internal.cache.AudioPlayerManager;
import im.crisp.client.internal.content.AnimationContent;
import im.crisp.client.internal.socket.CrispBus;
import im.crisp.client.internal.util.CroppedBitmap;
import im.crisp.client.internal.util.GifImage;

import java.util.Timer;
import java.util.TimerTask;

final class GifViewHolder extends RecyclerView.ViewHolder implements AudioPlayerManager.AudioPlayerListener {
    private final AppCompatImageView imageView;
    /**
     * Null when no GIF is bound; startAnimation then does nothing.
     */
    private GifImage gif;
    private Timer timer;

    GifViewHolder(@NonNull final View itemView) {
        super(itemView);
        imageView = itemView.findViewById(R.id.crisp_image_gif);
    }

    private void bindGif(@NonNull GifImage gif) {
        release();
        this.gif = gif;
        startAnimation();
    }

    final void bind(@NonNull final AnimationContent animation) {
        AudioPlayerManager.getInstance().register(animation, this);

        imageView.setOnClickListener(v -> CrispBus.getInstance().sendAnimation(animation));
    }

    @Override
    public void showGif(@NonNull GifImage gif) {
        bindGif(gif);
    }

    @Override
    public void stop() {
        release();
    }

    @Override
    public final void startAnimation() {
        if (gif != null) {
            // The task keeps this GIF, as release() and a rebind change the field on another
            // thread.
            final GifImage gif = this.gif;
            float targetWidth = CroppedBitmap.CELL_WIDTH;
            float targetHeight = CroppedBitmap.CELL_HEIGHT;

            float width = gif.getWidth();
            float height = gif.getHeight();

            float scaleX = targetWidth / width;
            float scaleY = targetHeight / height;
            // Taking the larger scale makes the GIF cover the whole cell, with the overflow
            // cropped off the longer side. Example: for a 100x100 cell and a 200x100 GIF, scaleX
            // is 0.5 and scaleY is 1, so scale is 1.
            final float scale = Math.max(scaleX, scaleY);

            final Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);

            // The crop is the cell size in source pixels, centred: in that example it is 100x100
            // at offsets 50 and 0, and the matrix then scales it to the cell.
            final int cropWidth = (int) Math.floor(targetWidth / scale); // Width of the cropped region
            final int cropHeight = (int) Math.floor(targetHeight / scale); // Height of the cropped region
            final int xOffset = (int) ((width - cropWidth) / 2);
            final int yOffset = (int) ((height - cropHeight) / 2);

            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the timer thread; only the finished drawable is handed to the main
                    // thread, where views may be touched.
                    gif.nextFrame();

                    try {
                        Bitmap croppedBitmap = Bitmap.createBitmap(gif.getFrame(), xOffset, yOffset, cropWidth, cropHeight, matrix, false);
                        final CroppedBitmap drawable = new CroppedBitmap(croppedBitmap, CroppedBitmap.DEFAULT_PAINT);
                        Runnable runnable = () -> imageView.setImageDrawable(drawable);

                        Crisp.runOnMainThread(runnable);
                    } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException ignored) {
                        // The crop bounds may fall outside the current frame; skip this frame.
                    }
                }
            };

            // Cancelling first keeps one timer per holder, so a rebind or second start never
            // doubles the frame rate.
            cancelTimer();
            Timer scheduler = this.timer = new Timer();

            // The period is the average time per frame, in milliseconds, and never less than 1.
            // Example: 1000 over 20 frames draws every 50.
            scheduler.schedule(task, 0, Math.max(1, gif.getDuration() / Math.max(1, gif.getFrameCount())));
        }
    }

    @Override
    public final void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * Stops the timer and forgets the GIF, so a later startAnimation, as from the adapter, does
     * nothing until a new GIF arrives.
     */
    @Override
    public final void release() {
        cancelTimer();
        gif = null;
    }
}
