package im.crisp.client.internal.bubble;

import android.content.res.Resources;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.content.PickerContent;
import im.crisp.client.internal.model.ChatPresence;
import im.crisp.client.internal.model.WidgetState;
import im.crisp.client.internal.socket.CrispBus;
import im.crisp.client.internal.util.InputValidator;
import im.crisp.client.internal.util.RoundedBackgroundDrawable;
import im.crisp.client.internal.util.ThemeColors;
import im.crisp.client.internal.util.Utils;

import java.util.List;

final class IdentityMessageHolder extends MessageHolder implements PickerOptionHolder.PickerSelectListener {

    /**
     * List spacing between items.
     */
    private static final int spacing = (int) Utils.dpToPx(8);

    /**
     * Card view.
     */
    private final CardView cardView;
    /**
     * The pick buttons.
     */
    private final LinearLayout pickLayout;
    /**
     * The picker list.
     */
    private final RecyclerView pickerList;
    /**
     * The ask layout.
     */
    private final LinearLayout askLayout;
    /**
     * The back button.
     */
    private final AppCompatImageButton backButton;
    /**
     * The ask title.
     */
    private final AppCompatTextView titleView;
    /**
     * The ask text field container.
     */
    private final LinearLayoutCompat fieldLayout;
    /**
     * The ask text field.
     */
    private final AppCompatEditText textField;
    /**
     * The submit button.
     */
    private final AppCompatButton submitButton;

    /**
     * Picker adapter.
     */
    private PickerAdapter pickerAdapter;

    /**
     * Current identity state.
     */
    enum Stage {
        PICK,
        ASK_EMAIL,
        ASK_PHONE,
    }

    /**
     * Current message identity.
     */
    private PickerContent identity;

    /**
     * Current message identity key.
     */
    private long messageKey;

    /**
     * Identify message stage.
     */
    private Stage stage;

    /**
     * Creates a new identity message view holder.
     *
     * @param itemView Item view.
     */
    IdentityMessageHolder(@NonNull final View itemView) {
        // The base constructor looks up crisp_message_content as the generic content view; the
        // same id is read again below as the card.
        super(itemView);

        // Initialize card view.
        cardView = itemView.findViewById(R.id.crisp_message_content);

        // Initialize picker view.
        pickLayout = itemView.findViewById(R.id.crisp_pick_identity_message);
        pickerList = itemView.findViewById(R.id.crisp_picker_pick_identity_message);
        // Offsets every row except the first by 8dp; see SpacingDecoration.
        pickerList.addItemDecoration(new SpacingDecoration(spacing));

        // Initialize ask view.
        askLayout = itemView.findViewById(R.id.crisp_ask_identity_message);
        backButton = itemView.findViewById(R.id.crisp_back_button_ask_identity_message);
        // Needs bind() to have run first, since returnToPicker() uses identity and pickerAdapter.
        backButton.setOnClickListener((v) -> returnToPicker());
        titleView = itemView.findViewById(R.id.crisp_title_ask_identity_message);
        fieldLayout = itemView.findViewById(R.id.crisp_field_ask_identity_message);
        textField = itemView.findViewById(R.id.crisp_text_field_ask_identity_message);
        // Every edit, including the programmatic setText calls in bind(), selectType() and
        // returnToPicker(), is written into identity and published under messageKey. Those fields
        // must therefore be set before any setText call.
        textField.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                        identity.setText(s.toString());
                        CrispBus.getInstance().updateMessageContent(messageKey, identity, false);
                    }

                    @Override
                    public void beforeTextChanged(final CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(final CharSequence s, int start, int before, int count) {
                    }
                }
        );
        textField.setOnEditorActionListener(
                (v, actionId, event) -> {
                    // Only the Done action submits; other IME actions are ignored.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        submitAnswer();
                    }
                    // Never consume the event.
                    return false;
                }
        );
        submitButton = itemView.findViewById(R.id.crisp_button_field_ask_identity_message);
        submitButton.setOnClickListener((v) -> submitAnswer());

        // Pick stage by default.
        stage = Stage.PICK;
    }

    /**
     * Apply theme colors.
     */
    private void applyThemeColors() {
        // Retrieve theme colors.
        ThemeColors.ThemeColor themeColor = ThemeColors.ThemeColor.getThemeColor();
        // Color as int.
        int colorInt = themeColor.getRegular();
        int colorIntDark = themeColor.getShade700();
        // One drawable instance is shared as the background of both the back and submit buttons.
        RoundedBackgroundDrawable colorBackground = new RoundedBackgroundDrawable(colorIntDark, 2.0F);

        // Background.
        cardView.setCardBackgroundColor(colorInt);
        fieldLayout.setBackground(
                new RoundedBackgroundDrawable (
                        context.getResources().getColor(R.color.crisp_chat_messages_field_theirs_textfield_background),
                        2.0F
                )
        );

        // Button.
        backButton.setBackgroundDrawable(colorBackground);

        // Text.
        textField.setHintTextColor(colorInt);

        // Button.
        submitButton.setBackgroundDrawable(colorBackground);
    }

    /**
     * Show ask identity information input step.
     */
    private void showInputStep() {
        pickLayout.setVisibility(View.GONE);

        // Resources.
        String title = null;
        String hint = null;
        int inputType = InputType.TYPE_CLASS_TEXT;
        Resources res = context.getResources();

        // Intent status per stage.
        WidgetState.IntentState.IdentityStatus status = WidgetState.IntentState.IdentityStatus.UNDECIDED;

        // Check stage.
        switch (stage) {
            case ASK_EMAIL:
                title = res.getString(R.string.crisp_chat_chat_message_text_identity_ask_email);
                hint = res.getString(R.string.crisp_chat_chat_message_text_identity_ask_field_email);
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;

                status = WidgetState.IntentState.IdentityStatus.EMAIL;
                break;
            case ASK_PHONE:
                title = res.getString(R.string.crisp_chat_chat_message_text_identity_ask_phone);
                hint = res.getString(R.string.crisp_chat_chat_message_text_identity_ask_field_phone);
                inputType = InputType.TYPE_CLASS_PHONE;

                status = WidgetState.IntentState.IdentityStatus.PHONE;
                break;
        }

        // Title, hint and input type are set before the ask layout is shown, so it never appears
        // with the previous stage's values.
        titleView.setText(title);
        textField.setHint(hint);
        textField.setInputType(inputType);

        askLayout.setVisibility(View.VISIBLE);

        textField.requestFocus();

        // The widget intent state follows the stage shown: EMAIL, PHONE or UNDECIDED.
        CrispBus.getInstance().setIdentityStatus(status);
    }

    /**
     * Return to the picker input step.
     */
    private void returnToPicker() {
        // Reset selected option.
        identity.setSelectedOption(null);
        // The cleared selection is published before the view switches back, so the stored message
        // no longer carries a picked option.
        CrispBus.getInstance().updateMessageContent(messageKey, identity, false);

        // Reset the stage.
        stage = Stage.PICK;

        askLayout.setVisibility(View.GONE);

        pickLayout.setVisibility(View.VISIBLE);
        pickerAdapter.refreshIdentity();

        // Clearing the field fires the TextWatcher, which stores an empty text in identity and
        // publishes it again.
        textField.setText("");

        // Notify intent state.
        CrispBus.getInstance().setIdentityStatus(WidgetState.IntentState.IdentityStatus.UNDECIDED);
    }

    /**
     * Submit user answer to IdentityMessageHolder picker question.
     */
    private void submitAnswer() {
        Editable editable = textField.getText();
        // A null Editable, or a value that fails validation, is dropped silently and leaves the
        // stage unchanged.
        if (editable != null) {
            String fieldValue = editable.toString();

            // Check stage.
            switch (stage) {
                case ASK_EMAIL:
                    if (InputValidator.isValidEmail(fieldValue)) {
                        CrispBus.getInstance().sendEmail(fieldValue);
                    }
                    break;
                case ASK_PHONE:
                    if (InputValidator.isValidPhone(fieldValue)) {
                        CrispBus.getInstance().sendPhone(fieldValue);
                    }
                    break;
            }
        }
    }

    /**
     * Bind the identity to the start layout and show it.
     *
     * @param identity Identity message.
     * @param key      Message key (for saving its updates into dispatcher).
     */
    void bind(
            @NonNull final PickerContent identity,
            final long key
    ) {
        // Assigned first because the setText call below fires the TextWatcher, which reads both
        // fields.
        this.identity = identity;
        messageKey = key;

        // Colors.
        applyThemeColors();

        // Option pick.
        List<PickerContent.PickerOption> options = identity.getOptions();
        // A new adapter on every bind, so options from a recycled holder are never reused.
        pickerAdapter = new PickerAdapter(options, this);
        pickerList.setAdapter(pickerAdapter);
        // Input picker.
        textField.setText(identity.getText());

        // A recycled holder may still show an ask step: start again from the picker.
        stage = Stage.PICK;
        askLayout.setVisibility(View.GONE);
        pickLayout.setVisibility(View.VISIBLE);

        // Only one possibility: select it automatically.
        if (options.size() == 1) {
            // A single option skips the picker and goes straight to its input step.
            onOptionPicked(options.get(0));
        } else {
            // Check if there is a selected option.
            for (PickerContent.PickerOption option : options) {
                // Only the first matching option is opened; if none matches, the picker stays
                // visible.
                if (option.isSelected()) {
                    onOptionPicked(option);
                    break;
                }
            }
        }
    }

    /**
     * Select the specified type of authentication.
     *
     * @param type Authentication type.
     */
    public void selectType(@NonNull final ChatPresence.ActionListener type) {
        // Write selected type to message.
        identity.setSelectedType(type);
        CrispBus.getInstance().updateMessageContent(messageKey, identity, false);

        // Kept so the typed text is cleared only when the type actually changes.
        Stage previous = stage;

        // Check requested type.
        switch (type) {
            case EMAIL:
                stage = Stage.ASK_EMAIL;
                break;
            case PHONE:
                stage = Stage.ASK_PHONE;
                break;
        }

        // Picking the same type again keeps what the user already typed.
        if (previous != stage) {
            textField.setText("");
        }

        // Show step.
        showInputStep();
    }

    @Override
    public void onOptionPicked(@NonNull final PickerContent.PickerOption option) {
        // Selected is written to message.
        identity.setSelectedOption(option);

        // Update user message.
        // Any other label leaves the stage unchanged, but the input step is still shown.
        CrispBus.getInstance().updateMessageContent(messageKey, identity, false);

        // Check stage.
        if (ChatPresence.ActionListener.EMAIL.getLabel().equals(option.getLabel())) {
            stage = Stage.ASK_EMAIL;
        } else if (ChatPresence.ActionListener.PHONE.getLabel().equals(option.getLabel())) {
            stage = Stage.ASK_PHONE;
        }

        // Show step.
        showInputStep();
    }

    /**
     * Spacing between items.
     */
    private static final class SpacingDecoration extends RecyclerView.ItemDecoration {

        /**
         * Spacing to apply between items.
         */
        private final int spacing;

        /**
         * Create a new Spacing Decoration.
         *
         * @param spacing Spacing to apply between items.
         */
        SpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(
                @NonNull Rect outRect,
                @NonNull View view,
                @NonNull RecyclerView parent,
                @NonNull RecyclerView.State state
        ) {
            // Only the top offset is used; for three rows the tops are 0, 8dp and 8dp, giving 16dp
            // of gaps in total.
            outRect.bottom = 0;
            // No spacing on first item.
            if (parent.getChildLayoutPosition(view) == 0) {
                outRect.top = 0;
            } else {
                outRect.top = spacing;
            }
        }
    }
}
