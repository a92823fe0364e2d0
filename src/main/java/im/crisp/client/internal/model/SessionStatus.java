/*
 * Gson model of a session status, filled from JSON into a state and the date that state took
 * effect. Callers check getState for null before comparing it with DEAD, the only state mapped.
 */
package im.crisp.client.internal.model;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Status of the session and the date it was set.
 */
public final class SessionStatus {

    /**
     * Null for a state not listed in State.
     */
    @SerializedName("state")
    @Nullable
    private State state;

    @SerializedName("date")
    private Date date;

    @Nullable
    public State getState() {
        return state;
    }

    public Date getDate() {
        return date;
    }

    public enum State {
        /**
         * The JSON value "dead" maps to this constant, and each new state needs its own constant
         * and SerializedName.
         */
        @SerializedName("dead")
        DEAD
    }

}
