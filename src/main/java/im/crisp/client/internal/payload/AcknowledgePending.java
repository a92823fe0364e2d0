/*
 * Builds the outgoing event that marks one chat message as pending. It carries that message's id
 * as the sole fingerprint and a fixed chat origin string.
 */
package im.crisp.client.internal.payload;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

import im.crisp.client.internal.base.BaseEvent;
import im.crisp.client.internal.model.Message;
import im.crisp.client.internal.model.Message.MessageOrigin;

public final class AcknowledgePending extends BaseEvent {

    public static final String EVENT = "message:acknowledge:pending";

    @SerializedName("origin")
    private final String origin = MessageOrigin.Origin.CHAT.getValue();

    @SerializedName("fingerprints")
    private final List<Long> fingerprints;

    public AcknowledgePending(Message message) {
        super();

        this.event = EVENT;
        // The message id is used as the fingerprint. singletonList yields an immutable one-element
        // list, so one event covers exactly one message.
        this.fingerprints = Collections.singletonList(message.getId());
    }

}
