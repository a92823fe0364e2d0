/*
 * Shows a typing indicator in the chat list: three dots that bounce one after another inside a
 * card. It builds on MessageHolder but keeps the avatar hidden whatever the base class sets. Each
 * startAnimation call tints the card with the current theme color and starts three endlessly
 * repeating animators.
 */
package im.crisp.client.internal.bubble;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;

import im.crisp.client.R;
import im.crisp.client.internal.util.ThemeColors;

final class ComposingViewHolder extends MessageHolder {

    private final View firstDot;
    private final View secondDot;
    private final View thirdDot;
    private final CardView contentCard;

    ComposingViewHolder(@NonNull View view) {
        super(view);

        contentCard = view.findViewById(R.id.crisp_message_content);

        firstDot = view.findViewById(R.id.crisp_compose_dot_1);
        secondDot = view.findViewById(R.id.crisp_compose_dot_2);
        thirdDot = view.findViewById(R.id.crisp_compose_dot_3);
    }

    /**
     * Reads the theme color at call time, so a theme change shows up the next time startAnimation
     * runs.
     */
    private void applyThemeBackground() {
        ThemeColors.ThemeColor themeColor = ThemeColors.ThemeColor.getThemeColor();
        contentCard.setCardBackgroundColor(themeColor.getRegular());
    }

    @Override
    void setOutgoing(boolean outgoing) {
        super.setOutgoing(outgoing);
        // Must run after the super call so it overrides whatever avatar visibility the base sets;
        // INVISIBLE rather than GONE keeps the avatar's layout space.
        avatarView.setVisibility(View.INVISIBLE);
    }

    @Override
    void setAvatarVisible(boolean visible) {
        super.setAvatarVisible(visible);
        // Same ordering rule as setOutgoing: hiding after super keeps the avatar hidden.
        avatarView.setVisibility(View.INVISIBLE);
    }

    public final void startAnimation() {
        applyThemeBackground();

        // Over a 1500 ms cycle the dot rests until 750 ms, rises 5 px by 1125 ms and is back at 0
        // by 1500 ms.
        PropertyValuesHolder animatorValue = PropertyValuesHolder.ofKeyframe(
                "translationY",
                Keyframe.ofFloat(0f, 0f),
                Keyframe.ofFloat(0.5f, 0f),
                Keyframe.ofFloat(0.75f, -5f),
                Keyframe.ofFloat(1f, 0f)
        );

        // The one keyframe holder is shared by all three animators, and each animator targets a
        // different dot.
        ObjectAnimator firstDotAnimator = ObjectAnimator.ofPropertyValuesHolder(firstDot, animatorValue);
        firstDotAnimator.setDuration(1500);
        firstDotAnimator.setRepeatCount(ObjectAnimator.INFINITE);

        ObjectAnimator secondDotAnimator = ObjectAnimator.ofPropertyValuesHolder(secondDot, animatorValue);
        secondDotAnimator.setDuration(1500);
        // Start delays of 0, 250 and 500 ms apply only before the first run; with equal durations
        // the dots stay that far apart on every repeat.
        secondDotAnimator.setStartDelay(250);
        secondDotAnimator.setRepeatCount(ObjectAnimator.INFINITE);

        ObjectAnimator thirdDotAnimator = ObjectAnimator.ofPropertyValuesHolder(thirdDot, animatorValue);
        thirdDotAnimator.setDuration(1500);
        thirdDotAnimator.setStartDelay(500);
        thirdDotAnimator.setRepeatCount(ObjectAnimator.INFINITE);

        firstDotAnimator.start();
        secondDotAnimator.start();
        thirdDotAnimator.start();
    }
}
