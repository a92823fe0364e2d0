/*
 * Outgoing session:set_avatar event. It holds a java.net.URL that Gson writes as its string form
 * under "avatar", with no check on what the URL points to.
 */
package im.crisp.client.internal.payload;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.net.URL;

import im.crisp.client.internal.base.BaseEvent;

/**
 * Session avatar update: the URL is the end-user's avatar image.
 */
public final class SessionSetUrl extends BaseEvent {

    public static final String EVENT = "session:set_avatar";

    @SerializedName("avatar")
    private final URL avatarUrl;

    public SessionSetUrl(@NonNull URL avatarUrl) {
        super();

        this.event = EVENT;
        this.avatarUrl = avatarUrl;
    }

}
