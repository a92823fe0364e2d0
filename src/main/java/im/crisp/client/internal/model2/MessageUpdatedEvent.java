/*
 * Pairs a message fingerprint with the content that replaces it. The public constructor takes both
 * values directly. fromMessage takes them from a full Message instead, and that message's id
 * becomes the fingerprint. getId returns the fingerprint, which identifies the cached message
 * whose content is swapped for getContent.
 */
package im.crisp.client.internal.model2;

import androidx.annotation.NonNull;

import im.crisp.client.internal.base.ChannelPayload;
import im.crisp.client.internal.content.MessageContent;
import im.crisp.client.internal.model.Message;

/**
 * Payload for UPDATED_CHANNEL: new content for a cached message. JSON is read by
 * MessageDeserializer.
 */
public final class MessageUpdatedEvent extends ChannelPayload {

    public static final String UPDATED_CHANNEL = "message:updated";

    private final long fingerprint;

    @NonNull
    private final MessageContent content;

    public MessageUpdatedEvent(long fingerprint, @NonNull MessageContent content) {
        channel = UPDATED_CHANNEL;
        this.fingerprint = fingerprint;
        this.content = content;
    }

    @NonNull
    public static MessageUpdatedEvent fromMessage(@NonNull Message message) {
        // Example: a Message whose getId is 42 gives an event with fingerprint 42 that holds that
        // message's content object.
        return new MessageUpdatedEvent(message.getId(), message.getContent());
    }

    public long getId() {
        return fingerprint;
    }

    @NonNull
    public MessageContent getContent() {
        return content;
    }

}
