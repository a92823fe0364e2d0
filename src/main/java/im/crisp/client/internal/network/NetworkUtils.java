/*
 * Resolves the configured website id into the token that callers put into request paths. Builds
 * the OkHttp client that refuses requests while offline, and checks and watches device
 * connectivity. getWebsiteId caches its parsed result and reparses only when Crisp reports a
 * different raw id. Connectivity changes arrive through a single registered ConnectivityManager
 * callback, which fans out to the listeners added here; the listener list and its notification
 * loops share the class lock.
 */
package im.crisp.client.internal.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.Crisp;
import im.crisp.client.internal.exception.CrispException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Collection of utility methods used for network resources
 * management.
 *
 */
public final class NetworkUtils {

  public interface ConnectivityListener {
    void onAvailable();

    void onLost();
  }

  public static final String SERVER_PROPERTY = "im.crisp.client.server";

  public final static String BASE_URL = "https://crisp.chat/";
  private static String websiteId;
  private static String lastWebsiteId;
  private static ConnectivityManager.NetworkCallback networkCallback;

  private static final ArrayList<ConnectivityListener> listeners = new ArrayList<>();

  /**
   * Throws CrispException when the raw id can't form a URL or URI.
   */
  public static String getWebsiteId() throws CrispException {
    String id = Crisp.getWebsiteId();
    if (websiteId == null || !id.equals(lastWebsiteId)) {
      try {
        URL url = new URL(BASE_URL + id);
        // The multi-argument URI constructor percent-encodes characters that are illegal in a
        // path, so id "my site" yields path "/my%20site". Splitting that on "/" gives "" and
        // "my%20site", and the last token is kept. An id "a/b" would resolve to "b", and anything
        // after "?" or "#" is parsed off before the path is read.
        final String path = new URI(
              url.getProtocol(),
              url.getHost(),
              url.getPath(),
              null
        ).toURL().getPath();
        String[] tokens = path.split("/");
        websiteId = tokens[tokens.length - 1];
        lastWebsiteId = id;
      } catch (MalformedURLException | URISyntaxException e) {
        throw new CrispException("Invalid WebsiteID", e);
      }
    }
    return websiteId;
  }

  public static OkHttpClient createHttpClient() {
    return new OkHttpClient.Builder()
          .addNetworkInterceptor(chain -> {
            if (isNetworkAvailable()) {
              Request request = chain.request();
              return chain.proceed(request);
            } else {
              throw new IOException("No network connectivity");
            }
          })
          .build();
  }

  public static boolean isNetworkAvailable() {
    return isNetworkAvailable(null);
  }

  @SuppressWarnings("deprecation")
  public static boolean isNetworkAvailable(@Nullable Context context) {
    Context ctx = context != null ? context : Crisp.getContext();
    // With no context passed and none from Crisp, connectivity is reported as absent.
    if (ctx == null) return false;
    ConnectivityManager cm = (ConnectivityManager) ctx
          .getSystemService(Context.CONNECTIVITY_SERVICE);
    boolean result = false;
    // Check if active network transport is cellular, Wi-Fi or Ethernet
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      Network network = cm.getActiveNetwork();
      NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
      // Null capabilities leave the result false, and so does a network that has none of the three
      // transports.
      if (capabilities != null) {
        boolean hasCellular = capabilities
              .hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
        boolean hasWiFi = capabilities
              .hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        boolean hasEthernet = capabilities
              .hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
        result = hasCellular || hasWiFi || hasEthernet;
      }
    } else {
      NetworkInfo networkInfo = cm.getActiveNetworkInfo();
      // Before API 29 the deprecated NetworkInfo is used, and a connection that is still being set
      // up already counts as available.
      result = networkInfo != null && networkInfo.isConnectedOrConnecting();
    }
    return result;
  }

  public static synchronized boolean addListener(ConnectivityListener listener) {
    // Membership uses equals, so adding the same listener twice returns false and keeps one entry.
    if (listeners.contains(listener)) return false;
    return listeners.add(listener);
  }

  public static synchronized boolean removeListener(ConnectivityListener listener) {
    if (!listeners.contains(listener)) return false;
    return listeners.remove(listener);
  }

  public static void registerNetworkCallback(@NonNull Context context) {
    // Only one callback is registered at a time. Repeated calls do nothing until
    // unregisterNetworkCallback clears it.
    if (networkCallback == null) {
      networkCallback = new ConnectivityManager.NetworkCallback() {
        /**
         * {@inheritDoc}
         * Called when the framework connects and has declared a new network ready for use.
         */
        @Override
        public void onAvailable(@NonNull Network network) {
          NetworkUtils.notifyAvailable();
        }

        @Override
        public void onLost(@NonNull Network network) {
          NetworkUtils.notifyLost();
        }
      };
      ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      cm.registerNetworkCallback(new NetworkRequest.Builder().build(), networkCallback);
    }
  }

  public static void unregisterNetworkCallback(@NonNull Context context) {
    if (networkCallback != null) {
      ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      cm.unregisterNetworkCallback(networkCallback);
      // Cleared so a later registerNetworkCallback installs a fresh callback.
      networkCallback = null;
    }
  }

  private static synchronized void notifyAvailable() {
    // Holds the same class lock as addListener and removeListener, so another thread can't change
    // the list during the loop.
    for (ConnectivityListener listener :listeners) listener.onAvailable();
  }

  private static synchronized void notifyLost() {
    for (ConnectivityListener listener : listeners) listener.onLost();
  }

}
