/*
 * Outgoing edit of a message already sent. The constructor sets the event name, keeps the
 * fingerprint and turns the content into the form the server expects.
 */
package im.crisp.client.internal.payload;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.base.BaseEvent;
import im.crisp.client.internal.content.MessageContent;
import im.crisp.client.internal.content.TextContent;

/**
 * New content for a message already sent. It has the shape of the message:updated answer.
 */
public final class MessageUpdate extends BaseEvent {

    public static final String EVENT = "message:update";

    @SerializedName("fingerprint")
    private final long fingerprint;

    /**
     * Text goes out as a plain string, as in message:send; other contents as objects.
     */
    @SerializedName("content")
    private final Object content;

    public MessageUpdate(long fingerprint, @NonNull MessageContent content) {
        super();

        this.event = EVENT;
        this.fingerprint = fingerprint;
        // Example: a TextContent whose text is "hi" goes out as content "hi", while any other
        // MessageContent is kept and serialized as its own object.
        this.content = content instanceof TextContent ? ((TextContent) content).getText() : content;
    }

}
