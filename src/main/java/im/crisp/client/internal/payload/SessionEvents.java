/*
 * Outgoing event that carries a batch of SessionEvent entries in its "events" array. The
 * constructor builds it once, and it never changes afterwards.
 */
package im.crisp.client.internal.payload;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import im.crisp.client.data.SessionEvent;
import im.crisp.client.internal.base.BaseEvent;

/**
 * Session events push. The list is copied, because the caller may clear its own before this is
 * sent.
 */
public final class SessionEvents extends BaseEvent {

    public static final String EVENT = "session:set_events";

    @SerializedName("events")
    private final List<SessionEvent> events;

    public SessionEvents(@NonNull List<SessionEvent> events) {
        super();

        this.event = EVENT;
        // An empty list still yields an event, with an empty array.
        this.events = new ArrayList<>(events);
    }

}
