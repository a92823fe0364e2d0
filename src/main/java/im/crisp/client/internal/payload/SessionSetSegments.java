/*
 * Outgoing event that carries segment names under "segments". Unlike SessionEvents, it keeps the
 * caller's list without copying it, so changes to that list before serialization reach the
 * payload.
 */
package im.crisp.client.internal.payload;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import im.crisp.client.internal.base.BaseEvent;

/**
 * Session segments update. The list replaces the session's segments.
 */
public final class SessionSetSegments extends BaseEvent {

    public static final String EVENT = "session:set_segments";

    @SerializedName("segments")
    private final List<String> segments;

    public SessionSetSegments(@NonNull List<String> segments) {
        super();

        this.event = EVENT;
        this.segments = segments;
    }

}
