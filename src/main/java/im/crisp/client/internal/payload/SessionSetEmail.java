/*
 * Outgoing event that sets the session email. The constructor stores the string as given, with no
 * format check on this side, under "email".
 */
package im.crisp.client.internal.payload;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.base.BaseEvent;

/**
 * Session email update. The server answers a badly formed email with session:error
 * "email:invalid_format".
 */
public final class SessionSetEmail extends BaseEvent {

    public static final String EVENT = "session:set_email";

    @SerializedName("email")
    private final String email;

    public SessionSetEmail(@NonNull String email) {
        super();

        this.event = EVENT;
        this.email = email;
    }

}
