/*
 * Builds one session event for Gson. The name and colour are fixed at construction, while the
 * setters add typed entries to a JsonObject serialized under "data". The name goes out under the
 * key "text", not "name".
 */
package im.crisp.client.data;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/**
 * Event pushed to the current chat session: a name, a colour and optional data. Setting a key
 * again overwrites its earlier value.
 */
public final class SessionEvent {

    @SerializedName("text")
    @NonNull
    private final String name;

    @SerializedName("color")
    @NonNull
    private final Color color;

    /**
     * Created empty, so an event with no setter calls still sends an empty object, not null.
     */
    @SerializedName("data")
    @NonNull
    private final JsonObject data = new JsonObject();

    /**
     * @param name  The event name.
     * @param color The colour the event is shown with.
     */
    public SessionEvent(@NonNull String name, @NonNull Color color) {
        this.name = name;
        this.color = color;
    }

    public void setInt(@NonNull String key, int value) {
        // addProperty replaces any earlier value for the key whatever its type: setInt("a", 1)
        // then setString("a", "x") leaves "a" as "x".
        data.addProperty(key, value);
    }

    public void setBool(@NonNull String key, boolean value) {
        data.addProperty(key, value);
    }

    public void setString(@NonNull String key, @NonNull String value) {
        data.addProperty(key, value);
    }

    /**
     * The serialized names are lowercase: RED goes out as "red".
     */
    public enum Color {
        @SerializedName("black")
        BLACK,

        @SerializedName("blue")
        BLUE,

        @SerializedName("brown")
        BROWN,

        @SerializedName("green")
        GREEN,

        @SerializedName("grey")
        GREY,

        @SerializedName("orange")
        ORANGE,

        @SerializedName("pink")
        PINK,

        @SerializedName("purple")
        PURPLE,

        @SerializedName("red")
        RED,

        @SerializedName("yellow")
        YELLOW
    }

}
