/*
 * Turns a message-update JSON object into a MessageUpdatedEvent. It finds the cached message with
 * the same "fingerprint" and parses "content" by that cached message's type, not by anything in
 * the payload. Text content must be a bare JSON string. Every other type is handed to the Gson
 * context with the class that TYPE_TO_CLASS maps it to.
 */
package im.crisp.client.internal.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import im.crisp.client.internal.cache.CacheStore;
import im.crisp.client.internal.content.MessageContent;
import im.crisp.client.internal.content.TextContent;
import im.crisp.client.internal.model.Message;
import im.crisp.client.internal.model2.MessageUpdatedEvent;

import java.lang.reflect.Type;

public final class MessageDeserializer implements JsonDeserializer<MessageUpdatedEvent> {

    @Override
    public MessageUpdatedEvent deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext ctx)
    throws JsonParseException {

        try {
            final JsonObject object = json.getAsJsonObject();

            final long fingerprint = object.getAsJsonPrimitive("fingerprint").getAsLong();

            // An update for a fingerprint that is not in the cache is rejected; the
            // IllegalArgumentException is rewrapped below as a JsonParseException.
            final Message message = CacheStore.peekInstance().getMessage(fingerprint);
            if (message == null)
                throw new IllegalArgumentException("message with fingerprint " + fingerprint + "not found");

            final Message.MessageType type = message.getType();
            // A cached type with no mapped content class cannot be parsed, so it fails here rather
            // than yielding an event.
            final Class<? extends MessageContent> clazz = Message.MessageType.TYPE_TO_CLASS.get(type);
            if (clazz == null) {
                throw new JsonParseException(
                    "type field: expected one of [text, file, animation, audio, picker, field] found " + type
                );
            }

            final JsonElement jsonContent = object.get("content");
            MessageContent content = null;
            if (type == Message.MessageType.TEXT) {
                // For a TEXT message whose content is not a string, such as an object, content
                // stays null and the method returns null instead of throwing.
                if (jsonContent.isJsonPrimitive() && jsonContent.getAsJsonPrimitive().isString()) {
                    final String text = jsonContent.getAsString();
                    content = new TextContent(text);
                }
            }
            else {
                content = ctx.deserialize(jsonContent.getAsJsonObject(), clazz);
            }
            if (content == null)
                return null;

            return new MessageUpdatedEvent(fingerprint, content);
        }
        catch (JsonParseException | IllegalArgumentException e) {
            // Both failure kinds leave as JsonParseException, so a parse error from the context
            // arrives wrapped inside a second one.
            throw new JsonParseException(e);
        }
    }
}
