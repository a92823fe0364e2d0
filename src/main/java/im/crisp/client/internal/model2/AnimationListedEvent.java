/*
 * Carries the animations the server returns for a search. Gson creates the object through the
 * private no-argument constructor, which fixes the channel, and then fills results from the
 * "results" array. getAnimations hands that list out and never returns null.
 */
package im.crisp.client.internal.model2;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.base.ChannelPayload;
import im.crisp.client.internal.content.AnimationContent;

import java.util.Collections;
import java.util.List;

/**
 * Payload for LISTED_CHANNEL, built only by JSON parsing: the animations found for a search.
 */
public final class AnimationListedEvent extends ChannelPayload {

    /**
     * Name of the channel this payload belongs to; the constructor copies it into the inherited
     * channel.
     */
    public static final String LISTED_CHANNEL = "media:animation:listed";

    @SerializedName("results")
    private List<AnimationContent> results;

    /**
     * channel is transient, so Gson cannot fill it. It is set here instead.
     */
    private AnimationListedEvent() {
        channel = LISTED_CHANNEL;
    }

    /**
     * A payload without "results" gives an empty list.
     */
    @NonNull
    public List<AnimationContent> getAnimations() {
        return results != null ? results : Collections.emptyList();
    }

}
