/*
 * Shows one picker option as a checkbox row, styled by whether the picker is answered. Unanswered
 * options are enabled, unchecked and centered on the normal background, and report a pick to the
 * listener when checked. Answered options are disabled with no listener, show their own selected
 * state, and use the normal background only when selected. Their text aligns to the start with
 * padding mirrored for right-to-left layouts.
 */
package im.crisp.client.internal.bubble;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.content.PickerContent;
import im.crisp.client.internal.util.ChatEventAdapter;
import im.crisp.client.internal.util.RoundedBackgroundDrawable;
import im.crisp.client.internal.util.Utils;

public class PickerOptionHolder
        extends RecyclerView.ViewHolder {
    /**
     * Kept only to look up colors for each bind.
     */
    private final Context context;
    private final AppCompatCheckBox checkBox;
    private final PickerSelectListener listener;

    /**
     * Pixel sizes converted from dp once at class load: 8dp for the small values and 16dp for the
     * large ones.
     */
    private static final int smallPadding;
    private static final int largePadding;
    private static final int smallPaddingEnd;
    private static final int largePaddingEnd;

    static {
        smallPadding = (int) Utils.dpToPx(8);
        largePadding = (int) Utils.dpToPx(16);
        smallPaddingEnd = (int) Utils.dpToPx(8);
        largePaddingEnd = (int) Utils.dpToPx(16);
    }

    @SuppressWarnings("WeakerAccess")
    PickerOptionHolder(@NonNull View itemView, PickerSelectListener listener) {
        super(itemView);
        this.context = itemView.getContext();
        // The row's root view must be an AppCompatCheckBox, otherwise this cast throws
        // ClassCastException.
        this.checkBox = (AppCompatCheckBox) itemView;
        this.listener = listener;
    }

    public final void bind(@NonNull final PickerContent.PickerOption option, boolean answered) {
        this.checkBox.setText(ChatEventAdapter.getSmiledString(option.getLabel()));

        Resources resources = this.context.getResources();
        int enable = resources.getColor(R.color.crisp_chat_messages_picker_theirs_button_normal_background);
        int disabled = resources.getColor(R.color.crisp_chat_messages_picker_theirs_button_disabled_background);
        if (!answered) {
            this.checkBox.setBackgroundDrawable(
                    new RoundedBackgroundDrawable(
                            enable,
                            Utils.dpToPx(2))
            );
            this.checkBox.setGravity(Gravity.CENTER_HORIZONTAL);
            this.checkBox.setPadding(largePadding, smallPadding, largePadding, smallPadding);
            // Set before the setChecked(false) below; if a recycled checkbox was checked, that
            // call fires with isChecked false, which the check ignores, so no pick is reported.
            this.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    this.listener.onOptionPicked(option);
                }
            });
            this.checkBox.setChecked(false);
            this.checkBox.setEnabled(true);
        } else {
            this.checkBox.setEnabled(false);
            // Removed before setChecked so that showing the selected state on a recycled row does
            // not report a pick through an old listener.
            this.checkBox.setOnCheckedChangeListener(null);
            boolean isOptionSelected = option.isSelected();
            this.checkBox.setChecked(isOptionSelected);
            this.checkBox.setBackgroundDrawable(
                    new RoundedBackgroundDrawable(
                            isOptionSelected ? enable : disabled,
                            Utils.dpToPx(2))
            );
            // Answered rows align to the start so each option reads as a list line rather than a
            // centered button.
            this.checkBox.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            final boolean isRtl = Utils.isRtl();
            // The start side gets the small padding and the end side the large one: left 8dp and
            // right 16dp in left-to-right layouts, and the reverse in right-to-left ones.
            this.checkBox.setPadding(
                    isRtl ? largePaddingEnd : smallPaddingEnd,
                    smallPadding,
                    isRtl ? smallPaddingEnd : largePaddingEnd,
                    smallPadding
            );
        }
    }

    /**
     * Implemented by PickerAdapter itself in picker mode and supplied by the caller in identity
     * mode.
     */
    public interface PickerSelectListener {
        void onOptionPicked(PickerContent.PickerOption option);
    }
}
