/*
 * Fetches the website settings document and turns it into a WebsiteSettings. The same JSON is
 * parsed twice, as WebsiteSettings and as ConnectionConfig. The socket URL from the second is
 * stored on the first, together with the configured website ID as token. Every outcome the code
 * catches, including a missing website ID, reaches a callback on the main thread.
 */
package im.crisp.client.internal.config;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import im.crisp.client.Crisp;
import im.crisp.client.internal.exception.CrispException;
import im.crisp.client.internal.json.GsonProvider;
import im.crisp.client.internal.model.ConnectionConfig;
import im.crisp.client.internal.model2.WebsiteSettings;
import im.crisp.client.internal.network.NetworkUtils;

import java.io.IOException;
import java.net.URL;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Loads the website settings over HTTP. One document holds both the settings and the socket
 * endpoint. The request runs off the main thread; both callbacks are posted to the main thread.
 */
public final class ConfigLoader {

    public interface ConfigCallback {
        void onConfigLoaded(WebsiteSettings settings);

        void onError(Throwable e);
    }

    private ConfigLoader() {}

    public static void load(@NonNull final ConfigCallback callback) {
        // The token is the website ID as configured; Crisp.configure compares it with the next one.
        final String token = Crisp.getWebsiteId();
        final String websiteId;
        try {
            // A CrispException here is reported through onError without any network call.
            websiteId = NetworkUtils.getWebsiteId();
        } catch (CrispException e) {
            Crisp.runOnMainThread(() -> callback.onError(e));
            return;
        }

        // The server is the system property when it is set, e.g. "http://127.0.0.1:8080/".
        final String baseUrl = System.getProperty(NetworkUtils.SERVER_PROPERTY, NetworkUtils.BASE_URL);
        final Request request = new Request.Builder()
                .url(baseUrl + "settings/website/" + websiteId + "/")
                .build();

        // A new client per load; the call is enqueued, so load returns before any callback runs.
        NetworkUtils.createHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Crisp.runOnMainThread(() -> callback.onError(e));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                try (ResponseBody body = response.body()) {
                    // A non-2xx status becomes an IOException so it takes the same error path as a
                    // network failure.
                    if (!response.isSuccessful() || body == null) {
                        throw new IOException("Settings request failed with HTTP " + response.code());
                    }
                    // Read once into a string, because a response body can be consumed only once
                    // and the text is parsed twice.
                    final String json = body.string();
                    final Gson gson = GsonProvider.getGson();
                    final WebsiteSettings settings = gson.fromJson(json, WebsiteSettings.class);
                    // Parsed a second time as ConnectionConfig, whose getSocketUrl supplies the
                    // socket endpoint.
                    final URL socketUrl = gson.fromJson(json, ConnectionConfig.class).getSocketUrl();
                    if (socketUrl == null) {
                        throw new IOException("Invalid socket URL in settings");
                    }
                    // The token is the website ID read when load started, not one configured while
                    // the request ran.
                    settings.setToken(token);
                    settings.setBaseUrl(socketUrl);
                    Crisp.runOnMainThread(() -> callback.onConfigLoaded(settings));
                } catch (IOException | JsonParseException e) {
                    Crisp.runOnMainThread(() -> callback.onError(e));
                }
            }
        });
    }
}
