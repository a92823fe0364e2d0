/*
 * Gson model of a helpdesk article suggestion payload: it holds the suggestion options sent back,
 * an id parsed as a Date and the list of result strings, and exposes only the results.
 */
package im.crisp.client.internal.model2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.base.ChannelPayload;

import java.util.Date;
import java.util.List;

public final class ArticleSuggestion extends ChannelPayload {

    public static final String SUGGESTED_CHANNEL = "helpdesk:article:suggested";

    @SerializedName("id")
    private Date dateId;
    @SerializedName("suggest")
    private SuggestOptions suggest;
    @SerializedName("results")
    private List<String> results;

    /**
     * Private, so instances come from Gson, which calls this no-arg constructor and so still sets
     * the channel.
     */
    private ArticleSuggestion() {
        channel = SUGGESTED_CHANNEL;
    }

    @NonNull
    public List<String> getResults() {
        return results;
    }

    @Nullable
    public String getFirstResult() {
        return results.isEmpty() ? null : results.get(0);
    }

    /**
     * Mirrors the "suggest" object of the payload: the part, locale and result limit.
     */
    private static final class SuggestOptions {

        @SerializedName("part")
        private String part;

        @SerializedName("locale")
        private String locale;

        @SerializedName("limit")
        private int limit;

    }

}
