/*
 * Tells which visitor messages the operator has read, as a list of message fingerprints taken from
 * the "fingerprints" array. Gson builds the object through the private constructor, which fixes
 * the channel.
 */
package im.crisp.client.internal.model2;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.base.ChannelPayload;

import java.util.Collections;
import java.util.List;

/**
 * Payload for READ_CHANNEL, built only by JSON parsing: the operator has read the messages with
 * these fingerprints.
 */
public final class MessageAcknowledgeEvent extends ChannelPayload {

    public static final String READ_CHANNEL = "message:acknowledge:read:send";

    @SerializedName("fingerprints")
    private List<Long> fingerprints;

    /**
     * channel is transient, so Gson cannot fill it. It is set here instead.
     */
    private MessageAcknowledgeEvent() {
        channel = READ_CHANNEL;
    }

    @NonNull
    public List<Long> getFingerprints() {
        // A payload with no "fingerprints" gives an immutable empty list, so callers can loop
        // without a null check but must not add to it.
        return fingerprints != null ? fingerprints : Collections.emptyList();
    }

}
