/*
 * Builds image-server URLs and downloads website and operator avatars at a fixed pixel size,
 * decoding the response bytes into a Bitmap. The website avatar needs a joined session from the
 * CacheStore, and the session's buster value goes into the query. Operator avatars put the current
 * time there instead. Downloads run asynchronously through one lazily created Retrofit service,
 * and results come back through AvatarCallback: HTTP errors, transport failures and bodies that
 * can't be decoded are each wrapped in ImageException.
 */
package im.crisp.client.internal.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.internal.cache.CacheStore;
import im.crisp.client.internal.exception.CrispException;
import im.crisp.client.internal.exception.ImageException;
import im.crisp.client.internal.exception.SessionException;
import im.crisp.client.internal.model2.JoinedSession;
import im.crisp.client.internal.network.NetworkUtils;
import im.crisp.client.internal.util.Utils;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.internal.EverythingIsNonNull;

/**
 * Thin wrapper for loading website and operator avatars.
 *
 */
public final class AvatarLoader {

  /**
   * Uses the same system property that NetworkUtils defines. Retrofit's baseUrl rejects a value
   * that doesn't end in "/", and the URL builders below append paths directly after it.
   */
  private static final String IMAGE_BASE_URL = System.getProperty(NetworkUtils.SERVER_PROPERTY, "https://image.crisp.chat/");

  private static AvatarService service;

  /**
   * Created on first use and then reused. The OkHttp client from NetworkUtils fails requests with
   * an IOException while the device reports no connectivity, and that failure arrives in onFailure
   * below.
   */
  @NonNull
  private static AvatarService getService() {
    if (service == null) {
      Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(IMAGE_BASE_URL)
            .client(NetworkUtils.createHttpClient())
            .build();
      service = retrofit.create(AvatarService.class);
    }
    return service;
  }

  private static final String TAG = "CrispImageREST";
  /**
   * 42 dp is converted to pixels once, at class load, and the int cast drops any fraction. The
   * same value goes into both the URLs and the service calls.
   */
  private static final int AVATAR_SIZE = (int) Utils.dpToPx(42);

  public interface AvatarCallback {
    void onLoaded(@NonNull Bitmap bitmap);

    void onError(@NonNull Throwable err);
  }

  @Nullable
  public static URL getWebsiteAvatarUrl() {
    JoinedSession session = CacheStore.peekInstance().getSession();
    if (session == null) return null;
    try {
        return new URL(IMAGE_BASE_URL + "avatar/website/" + NetworkUtils.getWebsiteId() +
              "/" + AVATAR_SIZE + "/" + "?" + session.getBuster());
    } catch (MalformedURLException | CrispException e) {
      e.printStackTrace();
      return null;
    }
  }

  @Nullable
  public static URL getOperatorAvatarUrl(String operatorId) {
    try {
        // The millisecond timestamp changes the query on each call, so successive URLs differ.
        return new URL(IMAGE_BASE_URL + "avatar/operator/" + operatorId +
              "/" + AVATAR_SIZE + "/" + "?" + new Date().getTime());
    } catch (MalformedURLException e) {
      e.printStackTrace();
      return null;
    }
  }

  public static void loadWebsiteAvatar(@NonNull AvatarCallback callback) {
    JoinedSession session = CacheStore.peekInstance().getSession();
    // Without a session there is no buster, so no request is made and the callback gets
    // "no_session" synchronously.
    if (session == null) {
      callback.onError(new SessionException("no_session"));
      return;
    }
    try {
      Call<ResponseBody> call = getService().getWebsiteAvatar(
            NetworkUtils.getWebsiteId(),
            AVATAR_SIZE,
            session.getBuster()
      );
      call.enqueue(new Callback<ResponseBody>() {
        @EverythingIsNonNull
        public void onResponse(Call<ResponseBody> asyncCall, Response<ResponseBody> response) {
          if (!response.isSuccessful()) {
            callback.onError(new ImageException(response.code()));
            return;
          }
          ResponseBody body = response.body();
          if (body != null) {
            InputStream stream = body.byteStream();
            // decodeStream returns null when the bytes aren't an image Android can decode, and
            // that becomes a "decoding_image" error.
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            if (bitmap != null) {
              callback.onLoaded(bitmap);
            } else {
              callback.onError(new ImageException("decoding_image"));
            }
          }
        }
        @EverythingIsNonNull
        public void onFailure(Call<ResponseBody> asyncCall, Throwable err) {
          callback.onError(new ImageException(err));
        }
      });
    } catch (CrispException e) {
      callback.onError(e);
    }
  }

  public static void loadOperatorAvatar(@NonNull AvatarCallback callback, String operatorId) {
    // Needs no session or website id, so unlike the website avatar there is no early error path.
    Call<ResponseBody> call = getService().getOperatorAvatar(
          operatorId,
          AVATAR_SIZE,
          new Date().getTime()
    );
    call.enqueue(new Callback<ResponseBody>() {
      @EverythingIsNonNull
      public void onResponse(Call<ResponseBody> asyncCall, Response<ResponseBody> response) {
        if (!response.isSuccessful()) {
          callback.onError(new ImageException(response.code()));
          return;
        }
        ResponseBody body = response.body();
        if (body != null) {
          InputStream stream = body.byteStream();
          Bitmap bitmap = BitmapFactory.decodeStream(stream);
          if (bitmap != null) {
            callback.onLoaded(bitmap);
          } else {
            callback.onError(new ImageException("decoding_image"));
          }
        }
      }
      @EverythingIsNonNull
      public void onFailure(Call<ResponseBody> asyncCall, Throwable err) {
        callback.onError(new ImageException(err));
      }
    });
  }

}
