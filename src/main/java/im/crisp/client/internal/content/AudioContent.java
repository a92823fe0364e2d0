/*
 * Holds an audio message's URL, MIME type and duration as Gson fills them from "url", "type" and
 * "duration"; duration stays 0 when its key is missing.
 */
package im.crisp.client.internal.content;

import com.google.gson.annotations.SerializedName;

import java.net.URL;

/**
 * An audio recording, built only by JSON parsing.
 */
public final class AudioContent extends MessageContent {

    @SerializedName("url")
    private URL url;

    /**
     * MIME type, e.g. "audio/mpeg".
     */
    @SerializedName("type")
    private String type;

    @SerializedName("duration")
    private int duration;

    public URL getUrl() {
        return url;
    }

    /**
     * Duration in seconds.
     */
    public int getDuration() {
        return duration;
    }
}
