/*
 * Holds an animation's URL and MIME type as Gson fills them; AudioPlayerManager.register keys its
 * GIF download and cache by the URL getUrl returns.
 */
package im.crisp.client.internal.content;

import com.google.gson.annotations.SerializedName;

import java.net.URL;

/**
 * An animated image, e.g. a GIF, built only by JSON parsing.
 */
public final class AnimationContent extends MessageContent {

    @SerializedName("url")
    private URL url;

    /**
     * MIME type, e.g. "image/gif".
     */
    @SerializedName("type")
    private String type;

    public URL getUrl() {
        return url;
    }
}
