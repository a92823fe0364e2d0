/*
 * Reports an operator's typing state. Gson builds it through the private constructor, which fixes
 * the channel, and reads "type" into the ComposeMessage.ComposeType that getComposeType returns.
 */
package im.crisp.client.internal.model2;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.base.ChannelPayload;
import im.crisp.client.internal.payload.ComposeMessage;

/**
 * Payload for COMPOSE_CHANNEL, built only by JSON parsing: the operator starts or stops typing.
 */
public final class MessageComposeEvent extends ChannelPayload {

    public static final String COMPOSE_CHANNEL = "message:compose:received";

    @SerializedName("type")
    private ComposeMessage.ComposeType type;

    /**
     * channel is transient, so Gson cannot fill it. It is set here instead.
     */
    private MessageComposeEvent() {
        channel = COMPOSE_CHANNEL;
    }

    /**
     * Null when the JSON has no "type", or has a value the enum does not map, since Gson leaves
     * unknown enum values null.
     */
    public ComposeMessage.ComposeType getComposeType() {
        return type;
    }

}
