/*
 * On write, reshapes a serialized MESSAGE-type StorageSyncUpdate so that each text message in its
 * "data" array carries its text as a plain string under "content" instead of an object. Reading
 * leaves the target untouched. The read and write overrides cast to the concrete type and forward
 * to these helpers.
 */
package im.crisp.client.internal.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import im.crisp.client.internal.model.Message;
import im.crisp.client.internal.payload.StorageSyncUpdate;

public final class MessageListAdapter extends JsonAdapter {

    MessageListAdapter() {
        super(StorageSyncUpdate.class);
    }

    protected void flattenTextContent(StorageSyncUpdate src, JsonElement json) {
        // Sync updates of any other storage type are written exactly as Gson produced them.
        if (src.getType() == StorageSyncUpdate.StorageType.MESSAGE) {
            final JsonObject root = json.getAsJsonObject();
            final JsonArray list = root.getAsJsonArray("data");
            // The loop edits each element object in place without adding or removing array
            // entries, so the cached size stays valid.
            final int size = list.size();
            for (int i = 0; i < size; i++) {
                final JsonObject messageJson = list.get(i).getAsJsonObject();
                final JsonElement type = messageJson.get("type");
                // Example: {"type": <TEXT key>, "content": {"text": "hi"}} becomes {"type": <TEXT
                // key>, "content": "hi"}; entries of other types keep their content object.
                if (type.getAsString().equals(Message.MessageType.TEXT.getKey())) {
                    // transfer text message content field to top level, overwriting the object
                    final JsonElement text = messageJson.get("content").getAsJsonObject().get("text");
                    // addProperty replaces the existing "content" member, so the nested object is
                    // dropped.
                    messageJson.addProperty("content", text.getAsString());
                }
            }
        }
    }

    protected void readMessages(JsonElement json, StorageSyncUpdate target) {
        // no-op
    }

    @Override
    protected void read(JsonElement json, Object target) {
        this.readMessages(json, (StorageSyncUpdate) target);
    }

    @Override
    protected void write(Object src, JsonElement json) {
        this.flattenTextContent((StorageSyncUpdate) src, json);
    }
}
