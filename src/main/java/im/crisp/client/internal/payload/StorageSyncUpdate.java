/*
 * Builds a storage sync update that carries either a list of messages or the widget state. Each
 * update is tagged with its storage type and a ray built by Utils.buildRequestId. The constructor
 * is private, so updates come from the three static factories, and each factory fixes the type
 * that matches its data.
 */
package im.crisp.client.internal.payload;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

import im.crisp.client.internal.base.BaseEvent;
import im.crisp.client.internal.model.Message;
import im.crisp.client.internal.model.WidgetState;
import im.crisp.client.internal.util.Utils;

public final class StorageSyncUpdate extends BaseEvent {

    public static final String EVENT = "storage:sync:update";

    /**
     * TYPE_KEY and DATA_KEY equal the serialized names of the type and data fields below.
     */
    public static final String TYPE_KEY = "type";

    public static final String DATA_KEY = "data";

    public enum StorageType {
        /**
         * Each constant holds its wire name twice: the annotation for Gson, and value for
         * getValue.
         */
        @SerializedName("message")
        MESSAGE("message"),

        @SerializedName("state")
        STATE("state");

        private final String value;

        StorageType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    @SerializedName("ray")
    private final String ray;

    @SerializedName("type")
    private StorageType type;

    /**
     * Declared as Object so one field can hold a List<Message> or a WidgetState. Gson serializes
     * it by its runtime class.
     */
    @SerializedName("data")
    private final Object data;

    private StorageSyncUpdate(@NonNull StorageType type, @NonNull Object data) {
        super();

        this.event = EVENT;
        this.type = type;
        // The ray is built from the storage type passed in.
        this.ray = Utils.buildRequestId(type);
        this.data = data;
    }

    public static StorageSyncUpdate fromMessage(@NonNull Message message) {
        // A single message is wrapped in a one-element list, so MESSAGE data is always a list.
        return fromMessages(Collections.singletonList(message));
    }

    public static StorageSyncUpdate fromMessages(@NonNull List<Message> messages) {
        return new StorageSyncUpdate(StorageType.MESSAGE, messages);
    }

    public static StorageSyncUpdate fromState(@NonNull WidgetState state) {
        return new StorageSyncUpdate(StorageType.STATE, state);
    }

    public StorageType getType() {
        return type;
    }

}
