/*
 * Backs a list of picker options in one of two modes. In PICKER_MESSAGE mode the options come from
 * a PickerContent, and the adapter listens to its own holders. A pick records the selection in the
 * content, marks the list answered, redraws every option and sends the updated content for the
 * message id through CrispBus. In IDENTITY_MESSAGE mode the option list and click listener come
 * from the caller, answered stays false, and picks go to that listener instead of this adapter.
 */
package im.crisp.client.internal.bubble;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.content.PickerContent;
import im.crisp.client.internal.socket.CrispBus;

import java.util.Collections;
import java.util.List;

public class PickerAdapter
        extends RecyclerView.Adapter<PickerOptionHolder>
        implements PickerOptionHolder.PickerSelectListener {
    private final PickerMode mode;
    private final PickerOptionHolder.PickerSelectListener listener;

    // Only used when in PICKER_MESSAGE mode
    private final long messageId;
    private PickerContent picker;
    /**
     * True once any option is selected; holders then render every option read-only.
     */
    private boolean answered;

    // Only used when in IDENTITY_MESSAGE mode
    private final List<PickerContent.PickerOption> options;

    enum PickerMode {
        PICKER_MESSAGE,
        IDENTITY_MESSAGE
    }

    /**
     * answered is derived by scanning for an option already selected. For example, options [A,
     * B(selected)] give true, so both render disabled with B checked.
     */
    public PickerAdapter(PickerContent pickerContent, long messageId) {
        this.mode = PickerMode.PICKER_MESSAGE;
        // Holders receive this listener, so picks in this mode come back to onOptionPicked below.
        this.listener = this;

        this.messageId = messageId;
        this.picker = pickerContent;
        this.answered = false;
        for (PickerContent.PickerOption option : pickerContent.getOptions()) {
            if (option.isSelected()) {
                this.answered = true;
                break;
            }
        }

        // Unused
        this.options = Collections.emptyList();
    }

    /**
     * answered is never set in this mode, so identity options always render clickable.
     */
    public PickerAdapter(List<PickerContent.PickerOption> options,
                         PickerOptionHolder.PickerSelectListener listener) {
        this.mode = PickerMode.IDENTITY_MESSAGE;
        this.listener = listener;

        this.options = options;

        // Unused
        this.messageId = -1L;
        this.picker = null;
        this.answered = false;
    }

    @NonNull
    @Override
    public PickerOptionHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View rowView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.crisp_row_message_content_picker, parent, false);
        // Holders get the mode's listener, which is the caller's listener in identity mode.
        return new PickerOptionHolder(rowView, this.listener);
    }

    @Override
    public void onBindViewHolder(@NonNull PickerOptionHolder holder, int position) {
        switch (this.mode) {
            case PICKER_MESSAGE:
                holder.bind(this.picker.getOptions().get(position), this.answered);
                break;
            case IDENTITY_MESSAGE:
                holder.bind(this.options.get(position), this.answered);
                break;
        }
    }

    @Override
    public int getItemCount() {
        switch (this.mode) {
            case PICKER_MESSAGE:
                return this.picker.getOptions().size();
            case IDENTITY_MESSAGE:
                return this.options.size();
            default:
                return 0;
        }
    }

    /**
     * Only reached in PICKER_MESSAGE mode, where holders were given this adapter as listener. The
     * selection and answered flag are set before notifying, so the redraw already shows every
     * option disabled. The update is then sent for the stored message id.
     */
    @Override
    public void onOptionPicked(PickerContent.PickerOption option) {
        this.picker.setSelectedOption(option);
        this.answered = true;
        notifyDataSetChanged();
        CrispBus.getInstance()
                .updateMessageContent(this.messageId, this.picker);
    }


    /**
     * Does nothing in picker mode, where redraws follow picks.
     */
    public final void refreshIdentity() {
        if (this.mode == PickerMode.IDENTITY_MESSAGE) {
            notifyDataSetChanged();
        }
    }

}
