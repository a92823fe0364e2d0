/*
 * Outgoing event whose only content is the session:heartbeat name, set in the constructor.
 */
package im.crisp.client.internal.payload;

import im.crisp.client.internal.base.BaseEvent;

/**
 * Keeps the session alive. It carries no data.
 */
public final class HeartbeatAction extends BaseEvent {

    public static final String EVENT = "session:heartbeat";

    public HeartbeatAction() {
        super();

        this.event = EVENT;
    }

}
