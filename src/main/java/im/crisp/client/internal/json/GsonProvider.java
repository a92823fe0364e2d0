/*
 * Builds the one Gson configuration used for JSON, plus a copy that also writes nulls. Dates map
 * to and from epoch-millisecond numbers. Message objects go through MessageAdapter, which parses
 * the content according to the message type. The received and sent message events reuse that path
 * through readMessage, which turns a message that did not parse into a null event. Both instances
 * are built once during static initialisation and are shared by every caller.
 */
package im.crisp.client.internal.json;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import im.crisp.client.internal.content.MessageContent;
import im.crisp.client.internal.content.TextContent;
import im.crisp.client.internal.model.Message;
import im.crisp.client.internal.model.UserInfo;
import im.crisp.client.internal.model2.MessageReceivedEvent;
import im.crisp.client.internal.model2.MessageSentEvent;
import im.crisp.client.internal.model2.MessageUpdatedEvent;

import java.io.IOException;
import java.util.Date;

/**
 * The shared Gson instances. Dates are written as epoch milliseconds.
 */
public final class GsonProvider {

    /**
     * Must come before gsonWithNulls, because static fields initialise in textual order; reversed,
     * gson would still be null when the copy is derived from it.
     */
    private static final Gson gson = createGson();

    /**
     * Same adapters, but null fields are written too.
     */
    private static final Gson gsonWithNulls = gson.newBuilder().serializeNulls().create();

    private GsonProvider() {}

    @NonNull
    public static Gson getGson() {
        return gson;
    }

    @NonNull
    public static Gson getGsonWithNulls() {
        return gsonWithNulls;
    }

    private static Gson createGson() {
        return new GsonBuilder()
                .registerTypeAdapter(Date.class, new TypeAdapter<Date>() {
                    @Override
                    public void write(JsonWriter out, Date value) throws IOException {
                        // Writes milliseconds since the epoch as a JSON number; nullSafe below
                        // writes null for a null date, so this method never sees one.
                        out.value(value.getTime());
                    }

                    @Override
                    public Date read(JsonReader in) throws IOException {
                        // Expects a number of milliseconds; a value that cannot be read as a long
                        // throws here.
                        return new Date(in.nextLong());
                    }
                }.nullSafe())
                .registerTypeAdapter(Message.MessageOrigin.class, new ValueStringAdapter())
                .registerTypeAdapter(UserInfo.class, new UserDeserializer())
                .registerTypeAdapter(MessageUpdatedEvent.class, new MessageDeserializer())
                // message:received and message:sent carry the bare message object.
                .registerTypeAdapter(MessageReceivedEvent.class, (JsonDeserializer<MessageReceivedEvent>) (json, type, ctx) -> {
                    // Deserializing as Message runs through MessageAdapter, so the content is
                    // parsed by type; returning null makes the whole event parse to null.
                    final Message message = readMessage(json, ctx);
                    return message != null ? MessageReceivedEvent.fromMessage(message) : null;
                })
                .registerTypeAdapter(MessageSentEvent.class, (JsonDeserializer<MessageSentEvent>) (json, type, ctx) -> {
                    // Follows the same path as received messages, so an unknown type or unreadable
                    // content yields no event.
                    final Message message = readMessage(json, ctx);
                    return message != null ? MessageSentEvent.fromMessage(message) : null;
                })
                .registerTypeAdapterFactory(new MessageAdapter())
                .registerTypeAdapterFactory(new MessageListAdapter())
                .registerTypeAdapterFactory(new OutgoingMessageAdapter())
                .registerTypeAdapterFactory(new SettingsDefaultsAdapter())
                .create();
    }

    /**
     * Null when the message is of an unknown type or its content did not parse.
     */
    @Nullable
    private static Message readMessage(JsonElement json, JsonDeserializationContext ctx) {
        // The context belongs to the full Gson, so MessageAdapter handles this read.
        final Message message = ctx.deserialize(json, Message.class);
        // MessageAdapter still returns a message of a known type whose content failed to parse,
        // with null content; this check drops that case too.
        return message != null && message.getContent() != null ? message : null;
    }

    /**
     * Reads a message's "content" by its "type": text content is a bare string on the wire and an
     * object {"text": ...} in Gson's own output, which the cache reads back. An unknown type
     * leaves both type and content null. Writing keeps Gson's default form.
     */
    private static final class MessageAdapter implements TypeAdapterFactory {

        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // Returning null hands every other type back to Gson's remaining factories.
            if (type.getRawType() != Message.class) {
                return null;
            }
            // The delegate is the adapter Gson would use without this factory, so calling it does
            // not recurse back into this one.
            final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
            final TypeAdapter<JsonElement> elements = gson.getAdapter(JsonElement.class);

            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    // The content field is written as an object holding its runtime class's
                    // fields, the form that readContent accepts when the cache is read back.
                    delegate.write(out, value);
                }

                @Override
                public T read(JsonReader in) throws IOException {
                    // The whole value is read into a tree first, so "content" can be taken out
                    // before the default adapter runs.
                    final JsonElement json = elements.read(in);
                    if (!json.isJsonObject()) {
                        // A JSON null or non-object value goes straight to the default adapter,
                        // with no content handling.
                        return delegate.fromJsonTree(json);
                    }
                    // MessageContent is abstract, so the default adapter must not see "content".
                    final JsonElement content = json.getAsJsonObject().remove("content");
                    final T target = delegate.fromJsonTree(json);
                    // The cast holds because create returns this adapter only when the raw type is
                    // Message.
                    final Message message = (Message) target;
                    // The delegate has already set the type from the "type" key; a name with no
                    // matching constant leaves it null, so no content is read.
                    final MessageContent messageContent = readContent(gson, message.getType(), content);
                    // When this is null the message keeps null content, which readMessage and
                    // Message.fromList use to drop it.
                    if (messageContent != null) {
                        message.setContent(messageContent);
                    }
                    return target;
                }
            };
        }

        @Nullable
        private static MessageContent readContent(Gson gson, @Nullable Message.MessageType type,
                                                  @Nullable JsonElement json) {
            // No type means no content class to look up, and no "content" key means there is
            // nothing to read.
            if (type == null || json == null) {
                return null;
            }
            // On the wire, {"type":"text","content":"hi"} gives a TextContent holding "hi".
            if (type == Message.MessageType.TEXT && json.isJsonPrimitive()) {
                return new TextContent(json.getAsString());
            }
            // Any other primitive, or an array, gives null content; text content in object form
            // falls through to the lookup below.
            if (!json.isJsonObject()) {
                return null;
            }
            // TYPE_TO_CLASS holds every MessageType, so the lookup always finds a class for a
            // non-null type.
            return gson.fromJson(json, Message.MessageType.TYPE_TO_CLASS.get(type));
        }
    }
}
