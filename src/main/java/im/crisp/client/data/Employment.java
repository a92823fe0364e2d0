/*
 * Pairs a nullable job title and role, which Gson writes as "title" and "role" inside the object
 * Company nests under "employment".
 */
package im.crisp.client.data;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * Job of the end-user in their company.
 */
public final class Employment {

    @SerializedName("title")
    @Nullable
    private String title;

    @SerializedName("role")
    @Nullable
    private String role;

    /**
     * @param title The job title, e.g. "CTO".
     * @param role  The job role, e.g. "Software Engineer".
     */
    public Employment(@Nullable String title, @Nullable String role) {
        this.title = title;
        this.role = role;
    }

}
