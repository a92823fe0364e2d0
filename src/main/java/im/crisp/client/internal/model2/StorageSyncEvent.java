/*
 * Marks a storage sync update. It adds no fields, and its private constructor only fixes the
 * channel for the Gson-built instance.
 */
package im.crisp.client.internal.model2;

import im.crisp.client.internal.base.ChannelPayload;

/**
 * Payload for SYNC_CHANNEL, built only by JSON parsing. Its content is not read.
 */
public final class StorageSyncEvent extends ChannelPayload {

    public static final String SYNC_CHANNEL = "storage:sync:update";

    /**
     * channel is transient, so Gson cannot fill it. It is set here instead.
     */
    private StorageSyncEvent() {
        channel = SYNC_CHANNEL;
    }

}
