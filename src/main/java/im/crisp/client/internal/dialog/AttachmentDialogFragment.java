package im.crisp.client.internal.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import im.crisp.client.R;

/**
 * Class representing a modal bottom sheet to choose the attachment type: Photo or File.
 * */
public class AttachmentDialogFragment extends BottomSheetDialogFragment {

    /**
     * The request key under which the result is posted to the parent fragment manager.
     * */
    public static final String REQUEST_KEY = "im.crisp.client.internal.ui.fragment.dialog.AttachmentDialogFragment.ATTACHMENT_REQUEST_CODE";

    /**
     * The key of the result value in the result {@link Bundle}.
     * */
    public static final String RESULT_KEY = "im.crisp.client.internal.ui.fragment.dialog.AttachmentDialogFragment.RESULT_EXTRA";

    /**
     * A representation of the canceled result of the {@link AttachmentDialogFragment}.
     * */
    public static final int RESULT_CANCELED = Activity.RESULT_CANCELED;

    /**
     * A representation of the photo result of the {@link AttachmentDialogFragment}.
     * */
    public static final int RESULT_PHOTO = Activity.RESULT_OK;

    /**
     * A representation of the file result of the {@link AttachmentDialogFragment}.
     * */
    public static final int RESULT_FILE = -2;


    /**
     * Use this factory method to create an instance of this fragment.
     *
     * @return A new instance of fragment {@link AttachmentDialogFragment}.
     */
    public static AttachmentDialogFragment newInstance() {
        return new AttachmentDialogFragment();
    }

    /**
     * Posts the choice on the parent fragment manager under REQUEST_KEY, so a receiver has to
     * register on that same manager with that key. A second post under the key before delivery
     * replaces the first.
     */
    private void sendResult(int attachmentType) {
        Bundle data = new Bundle();
        data.putInt(RESULT_KEY, attachmentType);
        getParentFragmentManager().setFragmentResult(REQUEST_KEY, data);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.crisp_fragment_dialog_attachment, container, false);

        // The buttons close with dismiss() rather than cancel, so onCancel does not run and a
        // button tap posts only its own result.
        root.findViewById(R.id.crisp_button_attachment_photo).setOnClickListener(v -> {
            sendResult(RESULT_PHOTO);
            dismiss();
        });

        root.findViewById(R.id.crisp_button_attachment_file).setOnClickListener(v -> {
            sendResult(RESULT_FILE);
            dismiss();
        });

        return root;
    }

    /**
     * Runs on back press or a touch outside the sheet. The receiver gets RESULT_CANCELED (0),
     * which stays distinct from photo (-1) and file (-2).
     */
    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        sendResult(RESULT_CANCELED);
    }

}
