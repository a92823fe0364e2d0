package im.crisp.client.internal.util;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Audio player singleton
 * Used to plays only one audio record at a time
 */
public final class AudioPlayer {
    
    /**
     * Single shared player. It is rebuilt by getInstance once release() has cleared its ExoPlayer.
     */
    private static AudioPlayer instance;
    ExoPlayer player;
    private WeakReference<PlayerCallback> callbackRef;
    static final int PROGRESS_INTERVAL_MS = 200;
    final Timer timer = new Timer();
    TimerTask progressTask;
    private final Player.Listener listener;
    private MediaItem currentItem;
    
    @NonNull
    public static AudioPlayer getInstance(@NonNull Context context) {
        // release() keeps the instance but nulls its player, so a null player means a new
        // AudioPlayer is built. The new one has no callback or current item.
        if (instance == null || instance.player == null) {
            instance = new AudioPlayer(context);
        }
        return instance;
    }
    
    /**
     * Stops the progress ticks and their timer, detaches the listener and frees the ExoPlayer.
     * Setting player to null makes the next getInstance build a fresh one.
     */
    public static void release() {
        if (instance != null) {
            if (instance.progressTask != null) {
                instance.progressTask.cancel();
            }
            instance.timer.cancel();
            if (instance.player != null) {
                instance.player.removeListener(instance.listener);
                instance.player.release();
                instance.player = null;
            }
        }
    }
    
    /**
     * The listener is created first so it can be attached as soon as the player exists.
     */
    private AudioPlayer(@NonNull Context context) {
        listener = new PlayerListener(this);
        player = new ExoPlayer.Builder(context).build();
        player.addListener(listener);
    }
    
    /**
     * Get PlayerCallback instance
     *
     * @return Instance of {@link PlayerCallback}
     */
    @Nullable
    final PlayerCallback getCallback() {
        // The callback is held weakly, so this returns null once it has been collected. Every
        // caller must null-check it.
        return callbackRef != null ? callbackRef.get() : null;
    }
    
    /**
     * Playing the current URI again only resumes. The callback is not replaced and the position is
     * kept. A new URI resets the player and takes over the callback.
     */
    public void play(@NonNull Uri audioUri, @NonNull PlayerCallback callback) {
        if (MediaItem.fromUri(audioUri).equals(currentItem)) {
            player.play();
        } else {
            // The previous item is stopped and cleared first, so only one record ever plays at a
            // time.
            player.stop();
            player.clearMediaItems();
            callbackRef = new WeakReference<>(callback);
            MediaItem item = MediaItem.fromUri(audioUri);
            currentItem = item;
            player.setMediaItem(item);
            // Setting playWhenReady before prepare() makes playback start by itself once the
            // player reaches READY.
            player.setPlayWhenReady(true);
            player.prepare();
        }
    }
    
    /**
     * A URI that is not the current item is ignored, so one record's view cannot pause another.
     */
    public void pause(@NonNull Uri audioUri) {
        if (MediaItem.fromUri(audioUri).equals(currentItem)) {
            player.pause();
        }
    }
    
    /**
     * Callback interface for AudioPlayer status
     */
    public interface PlayerCallback {
        /**
         * Called when the player is idle
         */
        void onIdle();
        
        /**
         * Called in case of player buffering
         */
        void onBuffering();
        
        /**
         * Called as soon as the audio is ready to be played
         */
        void onReady();
        
        /**
         * Called whenever the current audio is played or not
         *
         * @param isPlaying true - is playing
         */
        void onIsPlayingChanged(boolean isPlaying);
        
        /**
         * Called as soon as audio progress is changed, is called every {@link AudioPlayer#PROGRESS_INTERVAL_MS}
         *
         * @param progress progress value in milliseconds
         */
        void onProgress(long progress);
        
        /**
         * Called as soon as the audio finishes playing
         */
        void onEnded();
    }
}
