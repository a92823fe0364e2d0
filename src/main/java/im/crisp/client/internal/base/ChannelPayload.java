/*
 * Lets every incoming payload report a server error: Gson fills extra from the "error" key, and
 * getError returns it, null when absent.
 */
package im.crisp.client.internal.base;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * Base for incoming socket payloads. The channel is set by each subclass; an "error" key in the
 * payload is kept in extra.
 */
public abstract class ChannelPayload extends JsonModel {

    @SerializedName("error")
    @Nullable
    protected String extra;

    @Nullable
    public final String getError() {
        return extra;
    }

}
