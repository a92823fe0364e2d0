/*
 * Holds one form field with its label, optional hint, submitted value and unsent draft; the
 * setters let a screen keep typed text in draft and the answer in value.
 */
package im.crisp.client.internal.content;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * A field the visitor fills in. The field stays editable while its value is null.
 */
public final class FieldContent extends MessageContent {

    @SerializedName("id")
    private String id;

    @SerializedName("label")
    private String label;

    @SerializedName("hint")
    @Nullable
    private String hint;

    @SerializedName("value")
    @Nullable
    private String value;

    /**
     * Text typed but not submitted yet. It is only kept in the cache.
     */
    @Nullable
    private String draft;

    public String getLabel() {
        return label;
    }

    @Nullable
    public String getHint() {
        return hint;
    }

    @Nullable
    public String getValue() {
        return value;
    }

    public void setValue(@Nullable String value) {
        // Setting null makes the field editable again.
        this.value = value;
    }

    @Nullable
    public String getDraft() {
        return draft;
    }

    public void setDraft(@Nullable String draft) {
        this.draft = draft;
    }
}
