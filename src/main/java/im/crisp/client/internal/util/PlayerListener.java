/*
 * Turns ExoPlayer playback-state and playing-state events into PlayerCallback calls posted through
 * Crisp.runOnMainThread, and starts or stops the AudioPlayer's progress ticks on its shared timer.
 * The callback is fetched from AudioPlayer's weak reference on every event, so once it is gone the
 * callback calls are skipped and, in onIsPlayingChanged, no ticks are scheduled.
 */
package im.crisp.client.internal.util;

import com.google.android.exoplayer2.Player;

import im.crisp.client.Crisp;

class PlayerListener implements Player.Listener {
    
    final AudioPlayer audioPlayer;
    
    PlayerListener(AudioPlayer player) {
        this.audioPlayer = player;
    }
    
    @Override
    public void onPlaybackStateChanged(int playbackState) {
        AudioPlayer.PlayerCallback callback = audioPlayer.getCallback();
        switch (playbackState) {
            case Player.STATE_IDLE:
                if (callback != null) {
                    Crisp.runOnMainThread(callback::onIdle);
                }
                break;
            case Player.STATE_BUFFERING:
                if (callback != null) {
                    Crisp.runOnMainThread(callback::onBuffering);
                }
                break;
            case Player.STATE_READY:
                if (callback != null) {
                    Crisp.runOnMainThread(callback::onReady);
                }
                break;
            case Player.STATE_ENDED:
                if (audioPlayer.progressTask != null) {
                    audioPlayer.progressTask.cancel();
                }
                // Pausing clears play-when-ready, so seeking back to the default position leaves
                // the track ready but not playing; a later play call for the same item resumes
                // from there.
                audioPlayer.player.pause();
                audioPlayer.player.seekToDefaultPosition();
                if (callback != null) {
                    Crisp.runOnMainThread(callback::onEnded);
                }
                break;
        }
    }
    
    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        AudioPlayer.PlayerCallback callback = audioPlayer.getCallback();
        if (callback != null) {
            Crisp.runOnMainThread(() -> callback.onIsPlayingChanged(isPlaying));
            if (isPlaying) {
                if (audioPlayer.progressTask != null) {
                    audioPlayer.progressTask = null;
                }
                // Each playing period gets a fresh task tied to the current callback, because a
                // cancelled TimerTask cannot be scheduled again.
                audioPlayer.progressTask = new ProgressTask(this, callback);
                // Starts at once and repeats every PROGRESS_INTERVAL_MS.
                audioPlayer.timer.schedule(audioPlayer.progressTask, 0, AudioPlayer.PROGRESS_INTERVAL_MS);
            } else {
                // Cancelling only stops this task's future ticks; the shared timer keeps running
                // for the next task.
                if (audioPlayer.progressTask != null) {
                    audioPlayer.progressTask.cancel();
                }
            }
        }
    }
    
}
