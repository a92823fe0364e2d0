/*
 * Shows a fixed error alert and reports the user's choice to an optional Listener: the positive
 * button calls onPositive, while the negative button or a cancel calls onNegative. Every button
 * path also dismisses the dialog.
 */
package im.crisp.client.internal.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import im.crisp.client.R;

public final class ErrorDialogFragment extends DialogFragment {

    /**
     * Null when the system recreates the fragment through the public no-arg constructor, because
     * the listener is not saved in any state. In that case the buttons only dismiss the dialog.
     */
    @Nullable
    private final Listener listener;

    /**
     * The system uses this constructor to recreate the fragment; callers use newInstance to attach
     * a listener.
     */
    public ErrorDialogFragment() {
        this(null);
    }

    private ErrorDialogFragment(@Nullable Listener listener) {
        this.listener = listener;
    }

    @NonNull
    public static ErrorDialogFragment newInstance(@NonNull Listener listener) {
        return new ErrorDialogFragment(listener);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.crisp_title_dialog_error)
                .setMessage(R.string.crisp_message_dialog_error)
                .setPositiveButton(R.string.crisp_positive_dialog_error, (dialog, which) -> {
                    if (listener != null) {
                        listener.onPositive();
                    }
                    dismiss();
                })
                .setNegativeButton(R.string.crisp_negative_dialog_error, (dialog, which) -> {
                    if (listener != null) {
                        listener.onNegative();
                    }
                    dismiss();
                })
                .setOnCancelListener(dialog -> {
                    if (listener != null) {
                        listener.onNegative();
                    }
                    dismiss();
                })
                .create();
    }

    /**
     * A back press or an outside touch cancels the dialog and reports it to the listener as a
     * negative choice.
     */
    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        if (listener != null) {
            listener.onNegative();
        }
    }


    public interface Listener {
        void onPositive();

        void onNegative();
    }

}
