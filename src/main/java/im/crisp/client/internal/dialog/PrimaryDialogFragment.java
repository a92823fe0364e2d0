/*
 * Shows a dialog that cannot be cancelled, with the layout crisp_ui_dialog_primary as its body.
 * onCreate turns cancelling off before the dialog exists, and onCreateDialog then builds it with
 * the AppCompat builder. A fragment restored from saved state removes itself at once and never
 * shows again.
 */
package im.crisp.client.internal.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import im.crisp.client.R;

/**
 * Blocking "connecting" dialog, shown while the chat waits for its session. It cannot be
 * cancelled; the chat dismisses it once a session is joined.
 */
public final class PrimaryDialogFragment extends DialogFragment {

    /**
     * The public no-arg constructor lets the framework recreate the fragment.
     */
    public PrimaryDialogFragment() {
    }

    @NonNull
    public static PrimaryDialogFragment newInstance() {
        // No arguments bundle is set, so whether the fragment is being restored depends only on
        // savedInstanceState in onCreate.
        return new PrimaryDialogFragment();
    }

    /**
     * An instance restored after a recreation dismisses itself: the recreated chat shows a new one
     * under the same tag, and only that one would be dismissed on join.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the dialog is built, so back presses and taps outside the dialog leave it
        // showing.
        setCancelable(false);
        if (savedInstanceState != null) {
            // Commits the removal even if the host's state has already been saved.
            dismissAllowingStateLoss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setView(R.layout.crisp_ui_dialog_primary)
                .create();
    }
}
