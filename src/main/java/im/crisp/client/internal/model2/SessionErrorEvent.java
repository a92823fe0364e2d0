/*
 * Marks a session error. It adds no fields, and its private constructor only fixes the channel so
 * that Gson-built instances carry it.
 */
package im.crisp.client.internal.model2;

import im.crisp.client.internal.base.ChannelPayload;

/**
 * Payload for ERROR_CHANNEL, built only by JSON parsing. Only its inherited "error" is read.
 */
public final class SessionErrorEvent extends ChannelPayload {

    public static final String ERROR_CHANNEL = "session:error";

    /**
     * channel is transient, so Gson cannot fill it. It is set here instead.
     */
    private SessionErrorEvent() {
        channel = ERROR_CHANNEL;
    }

}
