/*
 * Builds a visitor request for helpdesk article suggestions from a partial text, stamped with its
 * creation time. It also sends the first of the device's preferred languages.
 */
package im.crisp.client.internal.payload;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

import im.crisp.client.internal.base.BaseEvent;
import im.crisp.client.internal.util.Utils;

public final class ArticleSuggest extends BaseEvent {

    public static final String EVENT = "helpdesk:article:suggest";

    @SerializedName("from")
    private final String sender;

    @SerializedName("id")
    private Date createdAt;

    @SerializedName("suggest")
    private SuggestQuery suggest;

    private ArticleSuggest() {
        this.sender = "visitor";
        this.event = EVENT;
    }

    public ArticleSuggest(@NonNull String part) {
        this();

        // The "id" field is set to the creation time as a Date.
        this.createdAt = new Date();
        this.suggest = new SuggestQuery(part);
    }

    private static final class SuggestQuery {

        @SerializedName("part")
        private final String part;

        @SerializedName("locale")
        private final String locale;

        private SuggestQuery(@Nullable String part) {
            this.part = part;
            // Only the first entry of Utils.getLanguages is sent. An empty list gives a null
            // locale instead of an out-of-range get(0).
            List<String> locales = Utils.getLanguages();
            this.locale = locales.isEmpty() ? null : locales.get(0);
        }
    }

}
