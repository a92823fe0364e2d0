/*
 * On write, reshapes a serialized outgoing MessageSend so that a TEXT message sends its text
 * directly as the "content" string. Reading is a no-op. The untyped read and write overrides cast
 * and forward to the typed helpers.
 */
package im.crisp.client.internal.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import im.crisp.client.internal.content.TextContent;
import im.crisp.client.internal.model.Message;
import im.crisp.client.internal.payload.MessageSend;

public final class OutgoingMessageAdapter extends JsonAdapter {

    OutgoingMessageAdapter() {
        super(MessageSend.class);
    }

    protected void writeContent(MessageSend src, JsonElement json) {
        final Message.MessageType type = src.getType();
        if (type == Message.MessageType.TEXT) {
            // Text messages go out with "content" as a plain string, replacing the object Gson
            // wrote; other types keep the default form.
            final JsonObject object = json.getAsJsonObject();
            // A TEXT type requires content to be a TextContent; any other content class fails the
            // cast here.
            object.add("content", new JsonPrimitive(((TextContent) src.getContent()).getText()));
        }
    }

    protected void readContent(JsonElement json, MessageSend target) {
        // no-op
    }

    @Override
    protected void read(JsonElement json, Object target) {
        this.readContent(json, (MessageSend) target);
    }

    @Override
    protected void write(Object src, JsonElement json) {
        this.writeContent((MessageSend) src, json);
    }
}
