/*
 * Carries helpdesk article search results. Gson calls the private constructor, which sets the
 * channel, and then fills results with ArticleItem objects read from the "results" array. Each
 * item holds a title and a url that callers read through getters.
 */
package im.crisp.client.internal.model2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.base.ChannelPayload;

import java.util.List;

/**
 * Payload for SEARCHED_CHANNEL, built only by JSON parsing: the helpdesk articles found for a
 * search.
 */
public final class ArticleModel extends ChannelPayload {

    /**
     * Name of the channel, copied into the inherited field by the constructor.
     */
    public static final String SEARCHED_CHANNEL = "helpdesk:article:searched";

    @SerializedName("results")
    private List<ArticleItem> results;

    /**
     * channel is transient, so Gson cannot fill it. It is set here instead.
     */
    private ArticleModel() {
        channel = SEARCHED_CHANNEL;
    }

    @NonNull
    public List<ArticleItem> getResults() {
        return results;
    }

    /**
     * One entry of the results array. It declares no constructor, so Gson builds it with the
     * implicit one and fills both fields by name.
     */
    public static final class ArticleItem {

        @SerializedName("title")
        private String title;

        @SerializedName("url")
        private String url;

        public String getTitle() {
            return title;
        }

        /**
         * An item whose JSON has no "url" field keeps this null.
         */
        @Nullable
        public String getUrl() {
            return url;
        }
    }

}
