/*
 * Builds the event that joins a chat session under a given session id. It bundles the client's
 * locales, timezone offset, user agent and idle expiry with fixed storage and sync flags.
 */
package im.crisp.client.internal.payload;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

import im.crisp.client.internal.base.BaseEvent;
import im.crisp.client.internal.socket.WebSocketManager;
import im.crisp.client.internal.util.Utils;

public final class SessionJoin extends BaseEvent {

    public static final String EVENT = "session:join";

    @SerializedName("session_id")
    private final String sessionId;

    /**
     * Uses WebSocketManager.MAX_IDLE_MS as the expiry value.
     */
    @SerializedName("expire")
    private final int expire = WebSocketManager.MAX_IDLE_MS;

    /**
     * Field initializers run during construction. Languages, timezone and user agent are therefore
     * captured when the event is created, not when it is sent.
     */
    @SerializedName("locales")
    private final List<String> locales = Utils.getLanguages();

    /**
     * Always sent as an empty list.
     */
    @SerializedName("capabilities")
    private final List<String> capabilities = Collections.emptyList();

    @SerializedName("storage")
    private final boolean storage = true;

    @SerializedName("sync")
    private final boolean sync = true;

    @SerializedName("timezone")
    private final int timezone = Utils.getTimezoneOffsetMinutes();

    @SerializedName("useragent")
    private final String userAgent = Utils.getUserAgent();

    public SessionJoin(String sessionId) {
        super();

        this.event = EVENT;
        this.sessionId = sessionId;
    }

}
