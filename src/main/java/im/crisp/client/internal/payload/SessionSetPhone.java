/*
 * Outgoing event that sets the session phone. The constructor stores the string unchanged, with no
 * format check, under "phone".
 */
package im.crisp.client.internal.payload;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.base.BaseEvent;

/**
 * Session phone update.
 */
public final class SessionSetPhone extends BaseEvent {

    public static final String EVENT = "session:set_phone";

    @SerializedName("phone")
    private final String phone;

    public SessionSetPhone(@NonNull String phone) {
        super();

        this.event = EVENT;
        this.phone = phone;
    }

}
