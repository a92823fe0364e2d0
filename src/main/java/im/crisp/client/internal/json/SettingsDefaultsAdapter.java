package im.crisp.client.internal.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import im.crisp.client.internal.model.ChatPresence;
import im.crisp.client.internal.model2.WebsiteSettings;

/**
 * Only deserialization changes anything; writing settings keeps Gson's default output.
 */
public final class SettingsDefaultsAdapter extends JsonAdapter {

    SettingsDefaultsAdapter() {
        super(WebsiteSettings.class);
    }

    protected void writeSettings(WebsiteSettings src, JsonElement json) {
        // no-op
    }

    protected void readSettings(JsonElement json, WebsiteSettings target) {
        final JsonObject root = !json.isJsonObject() ? null : json.getAsJsonObject();
        if (root == null) {
            return;
        }

        final JsonElement settings = root.get("settings");
        // No "settings" key, a JSON null or an empty object under it replaces the target's settings
        // with the default chat presence; a populated object stays as Gson parsed it.
        if (settings == null || settings.isJsonNull() || (settings.isJsonObject() && settings.getAsJsonObject().size() == 0)) {
            target.settings = ChatPresence.createDefault();
        }
    }

    @Override
    protected void read(JsonElement json, Object target) {
        this.readSettings(json, (WebsiteSettings) target);
    }

    @Override
    protected void write(Object src, JsonElement json) {
        this.writeSettings((WebsiteSettings) src, json);
    }
}
