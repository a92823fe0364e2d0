/*
 * Builds a visitor search over helpdesk articles, stamped with its creation time. It carries the
 * query text and the first of the device's preferred languages.
 */
package im.crisp.client.internal.payload;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

import im.crisp.client.internal.base.BaseEvent;
import im.crisp.client.internal.util.Utils;

public final class ArticleSearch extends BaseEvent {

    public static final String EVENT = "helpdesk:article:search";

    @SerializedName("from")
    private final String sender;

    @SerializedName("id")
    private Date createdAt;

    @SerializedName("search")
    private SearchQuery search;

    private ArticleSearch() {
        this.sender = "visitor";
        this.event = EVENT;
    }

    public ArticleSearch(@NonNull String query) {
        this();

        // The "id" field is filled with the creation time as a Date.
        this.createdAt = new Date();
        this.search = new SearchQuery(query);
    }

    private static final class SearchQuery {

        @SerializedName("query")
        private final String query;

        @SerializedName("locale")
        private final String locale;

        private SearchQuery(@Nullable String query) {
            this.query = query;
            // Utils.getLanguages supplies the ordered locales and only the first is sent. An empty
            // list leaves locale null instead of failing on get(0).
            List<String> locales = Utils.getLanguages();
            this.locale = locales.isEmpty() ? null : locales.get(0);
        }
    }

}
