/*
 * Wraps one non-null message text; the value is fixed at construction and getText returns it
 * unchanged.
 */
package im.crisp.client.internal.content;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * Text content. Gson writes it as {"text": ...}; on the wire it is a bare string.
 */
public final class TextContent extends MessageContent {

    @SerializedName("text")
    @NonNull
    private final String text;

    public TextContent(@NonNull String text) {
        this.text = text;
    }

    @NonNull
    public String getText() {
        return text;
    }
}
