/*
 * Maps a MessageOrigin to and from a bare JSON string holding its value, with no wrapper object in
 * either direction.
 */
package im.crisp.client.internal.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import im.crisp.client.internal.model.Message;

import java.lang.reflect.Type;

public class ValueStringAdapter implements JsonSerializer<Message.MessageOrigin>, JsonDeserializer<Message.MessageOrigin> {

    @Override
    public Message.MessageOrigin deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
    throws JsonParseException {
        // Gson's getAsString also accepts a JSON number, turning 5 into "5", but throws for an
        // object or array.
        final String value = json.getAsString();
        return new Message.MessageOrigin(value);
    }

    @Override
    public JsonElement serialize(Message.MessageOrigin src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src.getValue());
    }
}
