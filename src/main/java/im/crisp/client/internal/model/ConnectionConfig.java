/*
 * Reads connection settings from JSON: whether the socket is enabled, a buster id, and nested
 * socket endpoint strings. getSocketUrl takes the client endpoint, rewrites a leading ws or wss
 * scheme to https, and parses the result as a URL, returning null when parsing fails.
 */
package im.crisp.client.internal.model;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ConnectionConfig {

    private static final String SECURE_SCHEME = "https";

    @SerializedName("socket")
    private boolean socketEnabled;

    @SerializedName("buster")
    private long busterId;

    @SerializedName("endpoints")
    private EndpointsBundle endpoints;

    private static final class EndpointsBundle {

        @SerializedName("socket")
        private SocketEndpoints socket;

        private EndpointsBundle() {}

        private static final class SocketEndpoints {

            @SerializedName("stream")
            private String stream;

            @SerializedName("client")
            private String client;

            private SocketEndpoints() {}
        }
    }

    /**
     * Group 1 captures "ws" or "wss" only at the very start of the string and only when "://"
     * follows it.
     */
    private static final Pattern WEBSOCKET_PATTERN = Pattern.compile("(^ws{1,2})://");

    public ConnectionConfig() {}

    public final boolean isSocketEnabled() {
        return socketEnabled;
    }

    public final long getBusterId() {
        return busterId;
    }

    @Nullable
    public final URL getSocketUrl() {
        String endpoint = endpoints.socket.client;
        final Matcher matcher = WEBSOCKET_PATTERN.matcher(endpoint);

        if (matcher.find()) {
            final int start = matcher.start(1);
            final int end = matcher.end(1);

            if (start > -1 && end > -1 && endpoint.length() > end) {
                endpoint = endpoint.substring(end);
                endpoint = ConnectionConfig.SECURE_SCHEME + endpoint;
            }
        }

        try {
            return new URL(endpoint);
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
