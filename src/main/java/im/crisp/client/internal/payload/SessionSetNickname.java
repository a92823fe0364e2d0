/*
 * Outgoing event that sets the session nickname. The constructor stores the string unchanged and
 * serializes it under "nickname".
 */
package im.crisp.client.internal.payload;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.base.BaseEvent;

/**
 * Session nickname update.
 */
public final class SessionSetNickname extends BaseEvent {

    public static final String EVENT = "session:set_nickname";

    @SerializedName("nickname")
    private final String nickname;

    public SessionSetNickname(@NonNull String nickname) {
        super();

        this.event = EVENT;
        this.nickname = nickname;
    }

}
