/*
 * Streams the bytes behind a content URI to a URL as one HTTP PUT on a background thread, then
 * reports the outcome to a listener. doInBackground returns either the server's status code or one
 * of the local status constants. onPostExecute maps exactly 200 to onSuccess and anything else,
 * including other 2xx codes, to onError. The context and listener are held weakly, so the task
 * doesn't keep them alive.
 */
package im.crisp.client.internal.network;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import im.crisp.client.internal.util.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads the content of a local URI to a remote URL with an HTTP PUT request.
 */
public class ImageUploadTask extends AsyncTask<Void, Void, Integer> {
  public static final int HTTP_OK = 200;
  public static final int HTTP_NOT_FOUND = 404;
  /**
   * Returned for any IOException or IllegalStateException during the upload. STATUS_NO_STREAM
   * below is returned when the context has already been collected.
   */
  public static final int STATUS_IO_ERROR = 512;
  public static final int STATUS_NO_STREAM = 452;

  public interface UploadListener {
    void onSuccess();

    void onError(int errCode);
  }

  private final WeakReference<Context> contextRef;
  private final Uri uri;
  private final URL url;
  private final String contentType;
  private final int contentLength;
  private final WeakReference<UploadListener> listenerRef;

  public ImageUploadTask(
        @NonNull Context context,
        @NonNull Uri uri,
        @NonNull URL url,
        @NonNull String contentType,
        int contentLength,
        @NonNull UploadListener listener
  ) {
    this.contextRef = new WeakReference<>(context);
    this.uri = uri;
    this.url = url;
    this.contentType = contentType;
    this.contentLength = contentLength;
    this.listenerRef = new WeakReference<>(listener);
  }

  @Override
  protected Integer doInBackground(Void... avoid) {
    Context context = this.contextRef.get();
    if (context == null) return STATUS_NO_STREAM;
    final int bufferSize = 1024 * 1024;
    InputStream inputStream = null;
    HttpURLConnection con = null;
    OutputStream os = null;
    try {
      inputStream = context.getContentResolver().openInputStream(uri);
      // The resolver can return null as well as throw FileNotFoundException. Both map to
      // HTTP_NOT_FOUND, before any connection is opened.
      if (inputStream == null) return HTTP_NOT_FOUND;
      con = (HttpURLConnection) this.url.openConnection();
      con.setDoOutput(true);
      con.setUseCaches(false);
      con.setRequestMethod("PUT");
      con.setRequestProperty("Connection", "Keep-Alive");
      con.setRequestProperty("Content-Disposition", "attachment");
      con.setRequestProperty("Content-Length", Integer.toString(this.contentLength));
      con.setRequestProperty("Content-Type", this.contentType);
      con.setRequestProperty("User-Agent", Utils.getUserAgent());
      os = con.getOutputStream();
      int read;
      // Chunks of up to 1024 * 1024 = 1,048,576 bytes, whatever the stream reports as available.
      // A read into a non-empty buffer blocks until data comes, so the loop ends at the stream's end.
      byte[] buffer = new byte[bufferSize];
      while ((read = inputStream.read(buffer, 0, buffer.length)) > 0) {
        os.write(buffer, 0, read);
      }
      os.flush();
      // Reading the status code completes the request, and the code is returned as is. A 404 from
      // the server and a missing file therefore look the same to the listener.
      return con.getResponseCode();
    } catch (FileNotFoundException notFoundEx) {
      return HTTP_NOT_FOUND;
    } catch (IOException | IllegalStateException ioEx) {
      return STATUS_IO_ERROR;
    } finally {
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (IOException ioEx) {
          ioEx.printStackTrace();
        }
      }
      if (os != null) {
        try {
          os.close();
        } catch (IOException ioEx) {
          ioEx.printStackTrace();
        }
      }
      if (con != null) con.disconnect();
    }
  }

  @Override
  protected void onPostExecute(Integer status) {
    // If the listener was collected during the upload, the result is dropped.
    UploadListener listener = this.listenerRef != null ? this.listenerRef.get() : null;
    if (listener != null) {
      if (status == HTTP_OK) listener.onSuccess();
      else listener.onError(status);
    }
  }

}
