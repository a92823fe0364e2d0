/*
 * Wraps a message the operator sent to the visitor so that it travels as a channel payload. Only
 * fromMessage builds it. The constructor sets the channel and holds the message, which getMessage
 * returns unchanged.
 */
package im.crisp.client.internal.model2;

import androidx.annotation.NonNull;

import im.crisp.client.internal.base.ChannelPayload;
import im.crisp.client.internal.model.Message;

/**
 * Payload for RECEIVED_CHANNEL. The socket payload is the message itself; GsonProvider wraps it.
 */
public final class MessageReceivedEvent extends ChannelPayload {

    public static final String RECEIVED_CHANNEL = "message:received";

    @NonNull
    private final Message message;

    /**
     * The channel is set here because the wrapped message carries no channel of its own.
     */
    private MessageReceivedEvent(@NonNull Message message) {
        channel = RECEIVED_CHANNEL;
        this.message = message;
    }

    @NonNull
    public static MessageReceivedEvent fromMessage(@NonNull Message message) {
        return new MessageReceivedEvent(message);
    }

    @NonNull
    public Message getMessage() {
        return message;
    }

}
