/*
 * Models a picker whose options are either parsed from JSON or built from a set of contact
 * methods. Selection is a flag on each option, and both selection setters rewrite every flag in
 * one pass.
 */
package im.crisp.client.internal.content;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.model.ChatPresence;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A question with options, at most one of them selected. For the identity picker, text holds what
 * the visitor types instead of a question.
 */
public final class PickerContent extends MessageContent {

    @SerializedName("id")
    @Nullable
    private String id;

    @SerializedName("text")
    @Nullable
    private String text;

    @SerializedName("options")
    private List<PickerOption> options;

    /**
     * One option per contact method, labelled with the method's label.
     */
    public PickerContent(@NonNull Set<ChatPresence.ActionListener> methods) {
        // Filled in the set's iteration order, so the options follow whatever order the set gives.
        this.options = new ArrayList<>(methods.size());
        for (ChatPresence.ActionListener method : methods) {
            options.add(new PickerOption(method.name().toLowerCase(Locale.ROOT), method.getLabel()));
        }
    }

    @Nullable
    public String getText() {
        return text;
    }

    public void setText(@Nullable String text) {
        this.text = text;
    }

    /**
     * The list itself, not a copy: options are selected by instance.
     */
    @NonNull
    public List<PickerOption> getOptions() {
        return options;
    }

    /**
     * Selects this option and unselects the others. Null unselects all.
     */
    public void setSelectedOption(@Nullable PickerOption option) {
        for (PickerOption current : options) {
            // Compared by identity, so an equal-looking option from another list selects nothing
            // here.
            current.selected = current == option;
        }
    }

    /**
     * Selects the option labelled with the method's label, and unselects the others.
     */
    public void setSelectedType(@NonNull ChatPresence.ActionListener method) {
        for (PickerOption current : options) {
            // Matched by label, so every option whose label equals the method's label ends up
            // selected.
            current.selected = method.getLabel().equals(current.label);
        }
    }

    public static final class PickerOption implements Serializable {

        /**
         * For options built from contact methods this is the lower-case constant name.
         */
        @SerializedName("value")
        private String value;

        @SerializedName("label")
        private String label;

        @SerializedName("selected")
        private boolean selected;

        /**
         * Private, so outside JSON parsing options come only from the contact-method constructor.
         */
        private PickerOption(String value, String label) {
            this.value = value;
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        public boolean isSelected() {
            return selected;
        }
    }
}
