/*
 * Lets a subclass adjust one class's JSON around Gson's default mapping. On read, the whole value
 * is parsed into a tree, the default adapter binds it, and read() receives both. On write, the
 * default tree is built, passed to write() for edits, and then emitted. A subclass passes its
 * class to the constructor and implements the two hooks.
 */
package im.crisp.client.internal.json;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Adapter factory for exactly one class. Gson's default adapter does the work; read() then sees
 * the parsed object with its JSON tree, and write() may change the tree before it is written.
 */
abstract class JsonAdapter implements TypeAdapterFactory {

    @NonNull
    private final Class<?> clazz;

    JsonAdapter(@NonNull Class<?> clazz) {
        this.clazz = clazz;
    }

    /**
     * Called only with a non-null target, after the default fields are set, and with the same tree
     * the target was built from.
     */
    protected abstract void read(JsonElement json, Object target);

    /**
     * Called only with a non-null value; any change made to the tree here is what gets written.
     */
    protected abstract void write(Object src, JsonElement json);

    @Override
    public final <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // Only an exact class match is taken; subclasses of clazz keep their default adapter.
        if (type.getRawType() != clazz) {
            return null;
        }
        final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
        final TypeAdapter<JsonElement> elements = gson.getAdapter(JsonElement.class);

        return new TypeAdapter<T>() {
            @Override
            public void write(JsonWriter out, T value) throws IOException {
                final JsonElement json = delegate.toJsonTree(value);
                // A null value skips the hook and is written as the delegate's null tree.
                if (value != null) {
                    JsonAdapter.this.write(value, json);
                }
                elements.write(out, json);
            }

            @Override
            public T read(JsonReader in) throws IOException {
                final JsonElement json = elements.read(in);
                final T target = delegate.fromJsonTree(json);
                if (target != null) {
                    JsonAdapter.this.read(json, target);
                }
                return target;
            }
        };
    }
}
