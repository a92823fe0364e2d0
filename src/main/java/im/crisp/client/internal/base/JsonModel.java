/*
 * Base for models that move between org.json JSONObject values and Java objects through the Gson
 * instances from GsonProvider. The static fromJson and tryFromJson methods go from JSONObject to
 * text to a typed object. toJsonObject and toJsonObjectWithNulls go the other way, from object to
 * text to JSONObject, and return null when the text cannot be parsed again.
 */
package im.crisp.client.internal.base;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import im.crisp.client.internal.json.GsonProvider;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonModel implements Serializable {

    /**
     * Transient, so Java serialization skips it; subclasses set it in their constructors and set
     * it again in their readObject.
     */
    @NonNull
    protected transient String channel;

    @Nullable
    public static <T> T fromJson(JSONObject json, Class<T> clazz) {
        // Goes through the JSON text, so a null json throws NullPointerException at toString.
        return GsonProvider.getGson().fromJson(json.toString(), clazz);
    }

    @Nullable
    public static <T> T tryFromJson(JSONObject json, Class<T> clazz) {
        // Same as fromJson, but a payload that fails to parse gives null instead of throwing.
        try {
            return fromJson(json, clazz);
        } catch (JsonParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    @NonNull
    public final String getChannel() {
        return channel;
    }

    @Nullable
    public JSONObject toJsonObject() {
        try {
            Gson gson = GsonProvider.getGson();
            String payload = gson.toJson(this);
            return new JSONObject(payload);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Nullable
    public JSONObject toJsonObjectWithNulls() {
        try {
            // Same as toJsonObject, but built with GsonProvider's Gson that also writes null fields.
            Gson gson = GsonProvider.getGsonWithNulls();
            String payload = gson.toJson(this);
            return new JSONObject(payload);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

}
