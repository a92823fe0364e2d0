/*
 * Wraps the echo of a visitor's message so that it travels as a channel payload. Only fromMessage
 * builds it, through the private constructor that fixes the channel. getMessage returns the same
 * Message object that was passed in.
 */
package im.crisp.client.internal.model2;

import androidx.annotation.NonNull;

import im.crisp.client.internal.base.ChannelPayload;
import im.crisp.client.internal.model.Message;

/**
 * Payload for SENT_CHANNEL: the server's echo of a message the visitor sent. The socket payload is
 * the message itself; GsonProvider wraps it.
 */
public final class MessageSentEvent extends ChannelPayload {

    public static final String SENT_CHANNEL = "message:sent";

    @NonNull
    private final Message message;

    /**
     * The channel is set here because the wrapped message carries no channel of its own.
     */
    private MessageSentEvent(@NonNull Message message) {
        channel = SENT_CHANNEL;
        this.message = message;
    }

    @NonNull
    public static MessageSentEvent fromMessage(@NonNull Message message) {
        return new MessageSentEvent(message);
    }

    @NonNull
    public Message getMessage() {
        return message;
    }

}
