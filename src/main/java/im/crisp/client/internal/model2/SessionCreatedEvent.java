/*
 * Delivers the id of a newly created session from the "session_id" field. Gson builds it through
 * the private constructor, which fixes the channel. getSessionId returns null if the field was
 * absent.
 */
package im.crisp.client.internal.model2;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.base.ChannelPayload;

/**
 * Payload for CREATED_CHANNEL, built only by JSON parsing: the id of the new session.
 */
public final class SessionCreatedEvent extends ChannelPayload {

    public static final String CREATED_CHANNEL = "session:created";

    @SerializedName("session_id")
    private String sessionId;

    /**
     * channel is transient, so Gson cannot fill it. It is set here instead.
     */
    private SessionCreatedEvent() {
        channel = CREATED_CHANNEL;
    }

    public String getSessionId() {
        return sessionId;
    }

}
