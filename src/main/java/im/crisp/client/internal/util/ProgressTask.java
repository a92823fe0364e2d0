/*
 * Timer task that reports the playback position through the callback on each tick; the position is
 * read only when the lambda handed to Crisp.runOnMainThread runs, not when the timer fires.
 */
package im.crisp.client.internal.util;

import im.crisp.client.Crisp;

import java.util.TimerTask;

class ProgressTask extends TimerTask {
    
    final PlayerListener listener;
    final AudioPlayer.PlayerCallback callback;
    
    ProgressTask(PlayerListener listener, AudioPlayer.PlayerCallback callback) {
        this.listener = listener;
        this.callback = callback;
    }
    
    @Override
    public void run() {
        Crisp.runOnMainThread(() -> callback.onProgress(
                listener.audioPlayer.player.getCurrentPosition()));
    }
}
