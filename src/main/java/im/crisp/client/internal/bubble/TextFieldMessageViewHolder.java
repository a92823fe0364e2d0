/*
 * Renders a message that asks for one text field, with a label, a hint, an input and a send
 * button. bind takes the field content and a message id. A null value means the field is still
 * open, so the input is styled and wired as editable and shows any draft; a set value locks the
 * field and shows that value. Typing saves each change as a draft. Sending stores the value,
 * rebinds to the locked look and publishes the content through CrispBus under the same message id.
 */
package im.crisp.client.internal.bubble;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;

import im.crisp.client.R;
import im.crisp.client.internal.socket.CrispBus;
import im.crisp.client.internal.content.FieldContent;
import im.crisp.client.internal.util.ChatEventAdapter;
import im.crisp.client.internal.util.RoundedBackgroundDrawable;
import im.crisp.client.internal.util.ThemeColors;
import im.crisp.client.internal.util.Utils;

final class TextFieldMessageViewHolder extends MessageHolder {

    private final CardView cardView;
    private final TextView textView;
    private final LinearLayoutCompat fieldContainer;
    private final AppCompatImageView checkIcon;
    private final AppCompatEditText editText;
    private final AppCompatButton sendButton;

    /**
     * Both are set by bind and used by saveDraft and submitText to update the same message.
     */
    private FieldContent fieldMessage;
    private long messageId;

    TextFieldMessageViewHolder(@NonNull View itemView) {
        super(itemView);
        cardView = itemView.findViewById(R.id.crisp_message_content);
        textView = itemView.findViewById(R.id.crisp_text_message);
        fieldContainer = itemView.findViewById(R.id.crisp_field_message);
        checkIcon = itemView.findViewById(R.id.crisp_check_field_message);
        editText = itemView.findViewById(R.id.crisp_text_field_message);
        sendButton = itemView.findViewById(R.id.crisp_button_field_message);
    }

    /**
     * Open fields get a filled rounded box and a visible send button; locked ones get the disabled
     * border, a check icon and bold text in the bubble foreground color.
     */
    private void applyStyle(boolean isInputEnabled) {
        final Resources resources = super.context.getResources();
        final ThemeColors.ThemeColor color = ThemeColors.ThemeColor.getThemeColor();
        final int regular = color.getRegular();
        cardView.setCardBackgroundColor(regular);
        editText.setHintTextColor(regular);
        sendButton.setBackgroundDrawable(new RoundedBackgroundDrawable(color.getShade700(),
                Utils.dpToPx(2)));
        fieldContainer.setBackground(
                isInputEnabled ?
                        new RoundedBackgroundDrawable(resources.getColor(R.color.crisp_chat_messages_field_theirs_textfield_background),
                                Utils.dpToPx(2)) :
                        ResourcesCompat.getDrawable(resources, R.drawable.crisp_field_border_disabled, null)
        );
        checkIcon.setVisibility(isInputEnabled ? View.GONE : View.VISIBLE);
        editText.setTextColor(isInputEnabled ?
                resources.getColor(R.color.crisp_primarytext_regular) :
                resources.getColor(R.color.crisp_chat_bubble_theirs_foreground));
        editText.setTypeface(Typeface.create(editText.getTypeface(), isInputEnabled ? Typeface.NORMAL : Typeface.BOLD));
        sendButton.setVisibility(isInputEnabled ? View.VISIBLE : View.GONE);
    }

    private void configureInput(boolean isInputEnabled) {
        editText.setEnabled(isInputEnabled);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit stores the whole current text as the draft, reading it from the view
                // rather than from the callback argument.
                final Editable text = editText.getText();
                if (text == null) return;
                saveDraft(text.toString());
            }
        });

        // Only the Done action submits. Returning false leaves the event unconsumed, so the
        // keyboard's default handling still runs. A null listener on a locked field drops any
        // earlier one.
        editText.setOnEditorActionListener(isInputEnabled ? (v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                final Editable text = editText.getText();
                if (text == null) return false;
                submitText(text.toString());
            }
            return false;
        } : null);
        sendButton.setEnabled(isInputEnabled);
        // Like the editor listener, this is cleared when the field is locked, so a recycled holder
        // cannot submit through the button.
        sendButton.setOnClickListener(isInputEnabled ? v -> {
            final Editable text = editText.getText();
            if (text == null) return;
            submitText(text.toString());
        } : null);
    }

    private void saveDraft(@NonNull String draft) {
        fieldMessage.setDraft(draft);
        // Drafts go through the bus with a third argument of false, unlike submitText, which uses
        // the two-argument form.
        CrispBus.getInstance().updateMessageContent(messageId, fieldMessage, false);
    }

    private void submitText(@NonNull String text) {
        // The value is set before the rebind, so bind sees it as non-null and switches the view to
        // the locked style.
        fieldMessage.setValue(text);
        bind(fieldMessage, messageId);
        CrispBus.getInstance().updateMessageContent(messageId, fieldMessage);
    }

    void bind(@NonNull final FieldContent fieldContent, long msgId) {
        this.fieldMessage = fieldContent;
        this.messageId = msgId;
        textView.setText(ChatEventAdapter.getSmiledString(fieldContent.getLabel()));
        editText.setHint(fieldContent.getHint());

        String value = fieldContent.getValue();
        String draft = fieldContent.getDraft();
        // A submitted value wins over the draft; with neither, the text is set to null, which
        // TextView shows as an empty field.
        editText.setText(value != null ? value : draft);

        boolean isInputEnabled = value == null;
        applyStyle(isInputEnabled);
        configureInput(isInputEnabled);
    }

}
