/*
 * Website-wide settings payload: public Gson-mapped fields such as channels, operators and the
 * ChatPresence settings that JoinedSession reads, plus a token and base URL that callers set. Java
 * serialization is replaced by one JSON string, written with writeUTF and parsed back in
 * readObject. Gson maps token and baseUrl under their field names, so they travel along with the
 * payload fields.
 */
package im.crisp.client.internal.model2;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.base.ChannelPayload;
import im.crisp.client.internal.json.GsonProvider;
import im.crisp.client.internal.model.ChatPresence;
import im.crisp.client.internal.model.ContactChannels;
import im.crisp.client.internal.model.User;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.List;

public final class WebsiteSettings extends ChannelPayload {

    /**
     * Both constants hold the same text; the constructor uses SETTINGS_NAME for the channel.
     */
    public static final String SETTINGS_KEY = "settings";
    public static final String SETTINGS_NAME = "settings";

    @SerializedName("channels")
    public ContactChannels channels;

    @SerializedName("domain")
    public String domain;
    @SerializedName("mailer")
    public String mailer;
    @SerializedName("online")
    public boolean online;
    @SerializedName("operators")
    public List<User> operators;
    /**
     * Read by JoinedSession for availability, reply forcing and contact methods.
     */
    @SerializedName("settings")
    public ChatPresence settings;
    @SerializedName("trial")
    public boolean trial;
    @SerializedName("website")
    public String website;

    @NonNull
    private String token;
    @NonNull
    private URL baseUrl;

    public WebsiteSettings() {
        channel = SETTINGS_NAME;
    }

    @NonNull
    public final String getToken() {
        return token;
    }

    public final void setToken(@NonNull String token) {
        this.token = token;
    }

    @NonNull
    public final URL getBaseUrl() {
        return baseUrl;
    }

    public final void setBaseUrl(@NonNull URL baseUrl) {
        this.baseUrl = baseUrl;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        Gson gson = GsonProvider.getGson();
        String payload = gson.toJson(this);
        // writeUTF writes the JSON as length-prefixed modified UTF-8, so readObject must read it
        // back with readUTF.
        out.writeUTF(payload);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        Gson gson = GsonProvider.getGson();
        String payload = in.readUTF();
        // Gson builds a temporary instance through the public constructor, and each field is then
        // copied onto this one.
        WebsiteSettings websiteSettings = gson.fromJson(payload, WebsiteSettings.class);
        // channel is transient and absent from the JSON, so it is restored from the constant.
        this.channel = SETTINGS_NAME;
        this.channels = websiteSettings.channels;
        this.domain = websiteSettings.domain;
        this.mailer = websiteSettings.mailer;
        this.online = websiteSettings.online;
        this.operators = websiteSettings.operators;
        this.settings = websiteSettings.settings;
        this.trial = websiteSettings.trial;
        this.website = websiteSettings.website;
        this.token = websiteSettings.token;
        this.baseUrl = websiteSettings.baseUrl;
    }

}
