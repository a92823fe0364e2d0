/*
 * Holds a chat snapshot read from JSON: the message list under the key "message" and the widget
 * state under "state". getMessages passes stored messages through Message.fromList, or gives an
 * empty list when none were read.
 */
package im.crisp.client.internal.model;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

public final class ChatSnapshot {

    @SerializedName("message")
    private List<Message> messages;

    @SerializedName("state")
    @NonNull
    private WidgetState state;

    public ChatSnapshot() {}

    @NonNull
    public WidgetState getState() {
        return state;
    }

    @NonNull
    public final List<Message> getMessages() {
        // Collections.emptyList is immutable, so callers must not add to the list returned when
        // the key was missing.
        return messages != null ? Message.fromList(messages) : Collections.emptyList();
    }
}
