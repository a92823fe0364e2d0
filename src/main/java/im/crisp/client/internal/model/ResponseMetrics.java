/*
 * Holds the operators' last response time, which Gson reads from the "last_response" JSON field.
 */
package im.crisp.client.internal.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Response metrics of the website operators.
 */
public final class ResponseMetrics {

    @SerializedName("last_response")
    private Date lastResponse;

    public Date getLastResponseDate() {
        return lastResponse;
    }

}
