/*
 * Wraps a JSON object of session data in the event that sets it on the session.
 */
package im.crisp.client.internal.payload;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.base.BaseEvent;

public final class SessionSetData extends BaseEvent {

    public static final String EVENT = "session:set_data";

    @SerializedName("data")
    private final JsonObject data;

    public SessionSetData(@NonNull JsonObject data) {
        super();

        this.event = EVENT;
        // Stored by reference, so any change to the object before serialization appears in the
        // payload.
        this.data = data;
    }

}
