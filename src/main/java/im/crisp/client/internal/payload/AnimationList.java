/*
 * Builds a visitor request for a page of media animations that match a search text. The event
 * name, the sender and the page number are fixed; only the query varies.
 */
package im.crisp.client.internal.payload;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

import im.crisp.client.internal.base.BaseEvent;

public final class AnimationList extends BaseEvent {

    public static final String EVENT = "media:animation:list";

    @SerializedName("from")
    private final String sender;

    @SerializedName("id")
    private Date createdAt;

    @SerializedName("list")
    private ListQuery list;

    private AnimationList() {
        this.sender = "visitor";
        this.event = EVENT;
    }

    public AnimationList(@NonNull String query) {
        this();

        // The "id" field carries the creation time as a Date rather than a numeric identifier.
        this.createdAt = new Date();
        // An empty query is replaced by null, so an empty string and no query are sent the same
        // way.
        this.list = new ListQuery(query.length() > 0 ? query : null);
    }

    private static final class ListQuery {

        @SerializedName("query")
        private String query;

        @SerializedName("page")
        private final int page;

        private ListQuery(@Nullable String query) {
            // The page is always 1, so only the first page of results can be requested.
            this.page = 1;
            this.query = query;
        }
    }

}
