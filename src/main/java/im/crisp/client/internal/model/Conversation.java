/*
 * Holds a conversation read from JSON, with its messages and a compose draft; getMessages converts
 * the messages through Message.fromList and gives an empty list when the key is absent.
 */
package im.crisp.client.internal.model;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

public final class Conversation {

    @SerializedName("messages")
    @Nullable
    private List<Message> messages;

    @SerializedName("compose")
    private Compose.Draft compose;

    public Conversation() {}

    public final List<Message> getMessages() {
        return this.messages != null ? Message.fromList(this.messages) : Collections.emptyList();
    }
}
