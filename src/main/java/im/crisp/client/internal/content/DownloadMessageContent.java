/*
 * Describes a file message and can start its download. isImage decides from the MIME type alone,
 * getText and getFileName both return the name, and download hands the URL to the system
 * DownloadManager. equals and hashCode use the same three values, with the URL as text, so equal
 * contents hash alike and work as map or set keys.
 */
package im.crisp.client.internal.content;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.net.URL;
import java.util.Objects;

/**
 * A file. Contents are equal when type, name and URL are, so a copy equals the cached item.
 */
public final class DownloadMessageContent extends MessageContent {

    /**
     * MIME type, e.g. "image/png".
     */
    @SerializedName("type")
    private String type;

    @SerializedName("name")
    private String name;

    @SerializedName("url")
    private URL url;

    public DownloadMessageContent(String type, String name, URL url) {
        this.type = type;
        this.name = name;
        this.url = url;
    }

    public URL getUrl() {
        return url;
    }

    public boolean isImage() {
        // Case-sensitive prefix test: "image/png" is an image, while "Image/PNG" and a null type
        // are not.
        return type != null && type.startsWith("image/");
    }

    public String getText() {
        return name;
    }

    public String getFileName() {
        return name;
    }

    /**
     * Hands the file to the DownloadManager, which saves it to the public Downloads directory.
     */
    public void download(@NonNull Context context) {
        final DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // Expects a non-null URL and name, as both are used here without checks.
        final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url.toString()))
                .setTitle(name)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                // Only the last path segment of the name is kept, so the file stays in Downloads.
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, new File(name).getName());
        // enqueue returns at once; the DownloadManager does the transfer and shows a notification
        // during it and after it completes.
        downloadManager.enqueue(request);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DownloadMessageContent)) return false;
        final DownloadMessageContent other = (DownloadMessageContent) o;
        // URLs are compared as text, because URL.equals resolves host names.
        return Objects.equals(type, other.type)
                && Objects.equals(name, other.name)
                && Objects.equals(String.valueOf(url), String.valueOf(other.url));
    }

    @Override
    public int hashCode() {
        // Hashes the same URL text that equals compares; a null URL becomes "null" in both.
        return Objects.hash(type, name, String.valueOf(url));
    }
}
