/*
 * Renders an audio message bubble with a play toggle, a progress bar and a time label, and takes
 * playback events from the shared AudioPlayer. bind stores the URI and the duration in seconds,
 * then resets the display. Checking the box asks the player to play that URI with this holder as
 * callback, and unchecking asks it to pause. The player then drives the button's enabled and
 * checked state and the progress through the callback methods, while setOutgoing picks colors for
 * mine or theirs.
 */
package im.crisp.client.internal.bubble;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import im.crisp.client.R;
import im.crisp.client.internal.content.AudioContent;
import im.crisp.client.internal.util.AudioPlayer;
import im.crisp.client.internal.util.InputValidator;
import im.crisp.client.internal.util.ThemeColors;

final class AudioMessageViewHolder extends MessageHolder implements AudioPlayer.PlayerCallback {

    private final CardView card;
    private final LinearProgressIndicator progressIndicator;
    private final AppCompatCheckBox playButton;
    private final View cursor;
    private final AppCompatTextView timeText;

    /**
     * Set by bind and read by the checkbox listener; it is null until the first bind.
     */
    private Uri audioUri;
    /**
     * Length in seconds, shown by updateProgress when nothing is playing.
     */
    private int duration;

    AudioMessageViewHolder(@NonNull View itemView) {
        super(itemView);
        card = itemView.findViewById(R.id.crisp_message_content);
        progressIndicator = itemView.findViewById(R.id.crisp_audio_progress);
        playButton = itemView.findViewById(R.id.crisp_audio_control);
        cursor = itemView.findViewById(R.id.crisp_audio_cursor);
        timeText = itemView.findViewById(R.id.crisp_audio_time);
        setupListeners();
    }

    private void setupListeners() {
        playButton.setOnCheckedChangeListener((CompoundButton compoundButton, boolean isChecked) -> {
            if (isChecked) {
                AudioPlayer.getInstance(super.context).play(audioUri, this);
            } else {
                AudioPlayer.getInstance(super.context).pause(audioUri);
            }
        });
    }

    /** @param position Milliseconds from the start point of the audio file */
    private void updateProgress(final long position) {
        // The flag sorts the position: -1 is the idle marker and gives 0, anything below -1 gives
        // -1, and any other value gives 1.
        int flag = position < -1 ? -1 : position == -1 ?
                0 : 1;
        // With a real position the label counts elapsed seconds; when idle it shows the total
        // duration instead.
        long seconds = flag != 0 ? position / 1000 :
                this.duration;
        // Percent is the position over the duration in milliseconds, so 15000 ms of a 30 s clip
        // gives 15000*100/30000 = 50; a zero duration shows a full bar and the idle case an empty
        // one.
        int progress = flag != 0 ? this.duration > 0 ?
                (int) (position * 100 / (this.duration * 1000)) : 100 : 0;
        timeText.setText(InputValidator.formatSeconds(seconds));
        // The animated overload of setProgress only exists from API 24.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            progressIndicator.setProgress(progress, true);
        } else {
            progressIndicator.setProgress(progress);
        }
    }

    @Override
    void setOutgoing(final boolean outgoing) {
        super.setOutgoing(outgoing);

        card.setCardElevation(outgoing ? 4f : 0f);

        final Resources resource = super.context.getResources();
        final ThemeColors.ThemeColor color = ThemeColors.ThemeColor.getThemeColor();
        final int backgroundColor = outgoing ?
                resource.getColor(R.color.crisp_chat_messages_audio_mine_background) :
                color.getRegular();
        final int foreground = outgoing ?
                resource.getColor(R.color.crisp_chat_messages_audio_mine_foreground) :
                resource.getColor(R.color.crisp_chat_messages_audio_theirs_foreground);
        // The empty state set matches every state, so it must stay last because the first match
        // wins: enabled gets the full foreground, and disabled, during buffering or after the end,
        // gets it at 25% alpha.
        final int[][] states = new int[][]{
                new int[]{android.R.attr.state_enabled},
                new int[]{}
        };
        final int[] colors = new int[]{
                foreground,
                ThemeColors.ThemeColor.addAlpha(foreground, .25f)
        };
        final ColorStateList checkboxColorStates = new ColorStateList(states, colors);

        card.setCardBackgroundColor(backgroundColor);
        CompoundButtonCompat.setButtonTintList(playButton, checkboxColorStates);
        cursor.setBackgroundColor(foreground);
        timeText.setTextColor(foreground);
        progressIndicator.setIndicatorColor(
                outgoing ? resource.getColor(R.color.crisp_secondarytext_regular) : color.getShade600()
        );
    }

    void bind(@NonNull final AudioContent audioContent) {
        audioUri = Uri.parse(audioContent.getUrl().toString());
        duration = audioContent.getDuration();
        playButton.setEnabled(true);
        // Idle marker: shows the full duration and an empty bar.
        updateProgress(-1);
    }

    @Override
    public void onBuffering() {
        playButton.setEnabled(false);
    }

    @Override
    public void onReady() {
        playButton.setEnabled(true);
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        // Setting the checked state fires the listener from setupListeners when the state changes,
        // which sends a play or pause call back to the player.
        playButton.setChecked(isPlaying);
    }

    @Override
    public void onProgress(long position) {
        updateProgress(position);
    }

    @Override
    public void onEnded() {
        // The button stays disabled until the next bind or onReady.
        playButton.setEnabled(false);
        onIdle();
    }

    @Override
    public void onIdle() {
        // Reset the control and the progress display
        playButton.setChecked(false);
        updateProgress(-1);
    }

}
