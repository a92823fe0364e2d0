/*
 * Describes a link shown in chat, with its URL, title, optional preview image and optional local
 * icon. open chooses between showing the helpdesk in the app, when the URL is the bare helpdesk
 * root from the cached settings, and launching a browsable ACTION_VIEW intent. Java serialization
 * writes title, website and url as objects, the preview as a Gson JSON string and the icon id as
 * an int, and readObject reads them back in that same order.
 */
package im.crisp.client.internal.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.R;
import im.crisp.client.internal.cache.CacheStore;
import im.crisp.client.internal.model2.WebsiteSettings;
import im.crisp.client.internal.json.GsonProvider;
import im.crisp.client.internal.socket.CrispBus;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

public final class Website implements Serializable {

    @SerializedName("title")
    private String title;

    @SerializedName("website")
    private String website;

    @SerializedName("url")
    private URL url;

    @SerializedName("preview")
    @Nullable
    private Preview preview;

    @DrawableRes
    private transient int iconRes;

    private Website(@NonNull URL url, @NonNull String title) {
        this.iconRes = 0;
        this.url = url;
        this.title = title;
    }

    private Website(@NonNull URL url, @NonNull String title, @DrawableRes int iconRes) {
        this(url, title);
        this.iconRes = iconRes;
    }

    /**
     * Titles the link with the helpdesk welcome string and gives it the helpdesk icon. Returns
     * null when the Uri text is not a valid java.net.URL, for example when its scheme is one URL
     * does not know.
     */
    public static Website fromUri(@NonNull Context context, @NonNull Uri uri) {
        try {
            final URL uriUrl = new URL(uri.toString());
            return new Website(
                uriUrl,
                context.getResources().getString(R.string.crisp_chat_chat_welcome_helpdesk),
                R.drawable.crisp_channel_helpdesk
            );
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void writeObject(ObjectOutputStream outputStream)
        throws IOException {
        outputStream.writeObject(title);
        outputStream.writeObject(website);
        outputStream.writeObject(url);
        // A null preview is written as the JSON text "null", which fromJson reads back as null.
        outputStream.writeUTF(
            GsonProvider.getGson().toJson(preview)
        );
        outputStream.writeInt(iconRes);
    }

    private void readObject(ObjectInputStream inputStream)
        throws IOException, ClassNotFoundException {
        // Reads must mirror writeObject's order exactly; reordering either method breaks every
        // stored Website.
        title = (String) inputStream.readObject();
        website = (String) inputStream.readObject();
        url = (URL) inputStream.readObject();
        preview = GsonProvider
            .getGson()
            .fromJson(inputStream.readUTF(), Preview.class);
        iconRes = inputStream.readInt();
    }

    public String getTitle() {
        return title;
    }

    public boolean hasPreview() {
        // A preview without an image counts as no preview, so getImage returns null for it.
        return preview != null && preview.image != null;
    }

    @Nullable
    public URL getImage() {
        return hasPreview() ? preview.image : null;
    }

    public boolean isTrustedHost() {
        // Matches the lowercased host exactly against the list, so an unlisted subdomain of a
        // listed host returns false.
        return Website.trustedHosts.contains(url.getHost().toLowerCase());
    }

    public boolean isWebsiteUrl() {
        final CacheStore cacheStore = CacheStore.peekInstance();
        final WebsiteSettings settings = cacheStore.getSettings();
        if (settings == null) {
            return false;
        }
        // Only the helpdesk Uri is used here, so the openInBrowser flag passed in does not affect
        // the result.
        final ContactChannels.ChannelLink helpdeskChannel = settings.channels.findHelpdeskChannel(false);
        if (helpdeskChannel == null) {
            return false;
        }
        final Uri helpdeskUri = helpdeskChannel.getUri();
        if (helpdeskUri == null) {
            return false;
        }
        try {
            final URL helpdeskUrl = new URL(helpdeskUri.toString());
            if (!url.getHost().equals(helpdeskUrl.getHost())) {
                return false;
            }
            return url.getPath().isEmpty();
        } catch (MalformedURLException ignored) {}
        return false;
    }

    public URL getUrl() {
        return url;
    }

    public boolean hasIcon() {
        return iconRes != 0;
    }

    @DrawableRes
    public int getIconRes() {
        return iconRes;
    }

    public void open(@NonNull Context context) {
        if (url == null) {
            return;
        }
        // The helpdesk root opens the helpdesk in the app instead of a browser.
        if (isWebsiteUrl()) {
            CrispBus.getInstance().openHelpdesk();
            return;
        }
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()));
        // CATEGORY_BROWSABLE limits matches to activities that declare they can be opened from web
        // links.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    private static final List<String> trustedHosts = Arrays.asList(
        "youtube.com",
        "www.youtube.com",
        "dailymotion.com",
        "www.dailymotion.com"
    );

    private static final class Preview {

        @SerializedName("image")
        private URL image;

        @SerializedName("embed")
        @Nullable
        private URL embed;

        @SerializedName("excerpt")
        @Nullable
        private String excerpt;

        private Preview() {}
    }
}
