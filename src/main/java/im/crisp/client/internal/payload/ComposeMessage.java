/*
 * Builds the typing-indicator event sent while the visitor composes. It carries the current text
 * excerpt and whether composing started or stopped.
 */
package im.crisp.client.internal.payload;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.base.BaseEvent;

public class ComposeMessage extends BaseEvent {

    public static final String EVENT = "message:compose:send";

    @SerializedName("excerpt")
    private String excerpt;

    @SerializedName("type")
    private ComposeType type;

    public ComposeMessage(@Nullable String message, ComposeType type) {
        super();

        this.event = EVENT;
        // A null message becomes "", so excerpt is never null in the payload.
        if (message == null) message = "";
        this.excerpt = message;
        this.type = type;
    }

    public enum ComposeType {
        /**
         * Gson writes these constants as "start" and "stop" through the annotations.
         */
        @SerializedName("start")
        START,

        @SerializedName("stop")
        STOP
    }

}
