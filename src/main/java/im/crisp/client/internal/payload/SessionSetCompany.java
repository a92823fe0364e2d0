/*
 * Outgoing event that sets the session's company. The Company object is kept as given and
 * serialized under "company".
 */
package im.crisp.client.internal.payload;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.data.Company;
import im.crisp.client.internal.base.BaseEvent;

/**
 * Session company update.
 */
public final class SessionSetCompany extends BaseEvent {

    public static final String EVENT = "session:set_company";

    @SerializedName("company")
    private final Company company;

    public SessionSetCompany(@NonNull Company company) {
        super();

        this.event = EVENT;
        this.company = company;
    }

}
