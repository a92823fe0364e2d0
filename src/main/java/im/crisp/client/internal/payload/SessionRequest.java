/*
 * Outgoing request to create a session. Every field except the token is filled when the object is
 * built, from the Crisp website id and the device's languages, timezone offset and user agent. The
 * request therefore reflects these settings as they were at construction, not at send time.
 */
package im.crisp.client.internal.payload;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import im.crisp.client.Crisp;
import im.crisp.client.internal.base.BaseEvent;
import im.crisp.client.internal.util.Utils;

/**
 * Asks the server to create a session for the website. The answer is session:created.
 */
public final class SessionRequest extends BaseEvent {

    public static final String EVENT = "session:create";

    /**
     * Java runs these field initializers right after super() and before the constructor body, so
     * all of them are set before event and tokenId.
     */
    @SerializedName("website_id")
    private final String websiteId = Crisp.getWebsiteId();

    /**
     * Null, and so left out, when no token was set.
     */
    @SerializedName("token_id")
    @Nullable
    private final String tokenId;

    @SerializedName("locales")
    private final List<String> locales = Utils.getLanguages();

    @SerializedName("timezone")
    private final int timezone = Utils.getTimezoneOffsetMinutes();

    @SerializedName("useragent")
    private final String userAgent = Utils.getUserAgent();

    public SessionRequest(@Nullable String tokenId) {
        super();

        this.event = EVENT;
        this.tokenId = tokenId;
    }

}
