/*
 * Says whether website operators are available. The caller turns the socket's boolean into this
 * payload with the public constructor, which also fixes the channel.
 */
package im.crisp.client.internal.model2;

import im.crisp.client.internal.base.ChannelPayload;

/**
 * Payload for AVAILABLE_CHANNEL. The socket sends a bare boolean, so this is built directly, not
 * parsed.
 */
public final class UsersAvailableEvent extends ChannelPayload {

    public static final String AVAILABLE_CHANNEL = "website:users:available";

    private final boolean available;

    public UsersAvailableEvent(boolean available) {
        channel = AVAILABLE_CHANNEL;
        this.available = available;
    }

    /**
     * True exactly when the boolean passed to the constructor was true.
     */
    public boolean isAvailable() {
        return available;
    }

}
