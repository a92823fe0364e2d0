/*
 * Turns contact channel values received as JSON into ChannelLink objects, each of which can build
 * a Uri or launch an Android intent for its channel. getChannels collects the configured channels
 * in a fixed order, while the status channel is only reached through getStatusChannel. The email
 * channel ignores its stored value and addresses mail to a session-specific address built from the
 * cached session hash and the website mailer domain. The helpdesk opens either inside the app
 * through CrispBus or in a browser, depending on the link's openInBrowser flag.
 */
package im.crisp.client.internal.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.Crisp;
import im.crisp.client.internal.cache.CacheStore;
import im.crisp.client.internal.model2.JoinedSession;
import im.crisp.client.internal.model2.WebsiteSettings;
import im.crisp.client.internal.socket.CrispBus;

import java.util.ArrayList;

public final class ContactChannels {

    /**
     * Each field holds the raw value of one channel; null means the channel is not configured and
     * getChannels leaves it out.
     */
    @SerializedName("email")
    private String email;

    @SerializedName("phone")
    private String phone;

    @SerializedName("twitter")
    private String twitter;

    @SerializedName("messenger")
    private String messenger;

    @SerializedName("telegram")
    private String telegram;

    @SerializedName("status")
    private String status;

    @SerializedName("helpdesk")
    private String helpdesk;

    public ArrayList<ChannelLink> getChannels() {
        // The result is ordered helpdesk, email, phone, messenger, telegram, twitter, which
        // differs from the ChannelType declaration order; status never appears here.
        final ArrayList<ChannelLink> channels = new ArrayList<>(6);
        if (helpdesk != null) {
            // Helpdesk links from this list have openInBrowser false, so open() shows the helpdesk
            // in the app instead of starting a browser.
            channels.add(new ChannelLink(ChannelType.HELPDESK, helpdesk, false));
        }
        if (email != null) {
            channels.add(new ChannelLink(ChannelType.EMAIL, email));
        }
        if (phone != null) {
            channels.add(new ChannelLink(ChannelType.PHONE, phone));
        }
        if (messenger != null) {
            channels.add(new ChannelLink(ChannelType.MESSENGER, messenger));
        }
        if (telegram != null) {
            channels.add(new ChannelLink(ChannelType.TELEGRAM, telegram));
        }
        if (twitter != null) {
            channels.add(new ChannelLink(ChannelType.TWITTER, twitter));
        }
        return channels;
    }

    public boolean hasHelpdesk() {
        return helpdesk != null;
    }

    @Nullable
    public ChannelLink getHelpdeskChannel() {
        return findHelpdeskChannel(false);
    }

    /**
     * forceExternalBrowser becomes the link's openInBrowser flag: false makes open() call
     * openHelpdesk on CrispBus, true makes it launch the https URL in a browser. Returns null when
     * no helpdesk value is configured.
     */
    @Nullable
    public ChannelLink findHelpdeskChannel(boolean forceExternalBrowser) {
        return hasHelpdesk() ? new ChannelLink(ChannelType.HELPDESK, helpdesk, forceExternalBrowser) : null;
    }

    /**
     * Always returns a link, even when status is null; getUri then returns null and open() does
     * nothing.
     */
    public ChannelLink getStatusChannel() {
        return new ChannelLink(ChannelType.STATUS, status);
    }

    /**
     * value is the lowercase key that getDrawableRes uses to build drawable resource names.
     */
    public enum ChannelType {
        HELPDESK("helpdesk"),
        EMAIL("email"),
        PHONE("phone"),
        TWITTER("twitter"),
        MESSENGER("messenger"),
        TELEGRAM("telegram"),
        STATUS("status");

        public String value;

        ChannelType(String value) {
            this.value = value;
        }
    }

    public static final class ChannelLink {

        private final ChannelType type;
        private final String      value;
        /**
         * Only the HELPDESK case of open() reads this flag; the two-argument constructor sets it
         * to true.
         */
        private final boolean     openInBrowser;

        private ChannelLink(ChannelType type, String value) {
            this.type = type;
            this.value = value;
            this.openInBrowser = true;
        }

        private ChannelLink(ChannelType type, String value, boolean openInBrowser) {
            this.type = type;
            this.value = value;
            this.openInBrowser = openInBrowser;
        }

        public ChannelType getType() {
            return type;
        }

        @DrawableRes
        public int getDrawableRes() {
            // Looks up a drawable named "crisp_channel_" plus the type value, for example
            // "crisp_channel_telegram". getIdentifier gives 0 when no such resource exists, and 0
            // is also returned for STATUS or when no app context is available.
            final Context appContext = Crisp.getContext();
            if (appContext != null && type != ChannelType.STATUS) {
                return appContext
                    .getResources()
                    .getIdentifier(
                        "crisp_channel_" + type.value,
                        "drawable",
                        appContext.getPackageName()
                    );
            }
            return 0;
        }

        @Nullable
        public final Uri getUri() {
            if (value == null) {
                return null;
            }
            String url = null;
            switch (type) {
                case HELPDESK:
                case STATUS:
                    url = "https://" + value;
                    break;
                case EMAIL: {
                    final CacheStore cacheStore = CacheStore.peekInstance();
                    final JoinedSession session = cacheStore.getSession();
                    final WebsiteSettings settings = cacheStore.getSettings();
                    // Without a cached session or settings the switch breaks with url still null,
                    // so the method returns null.
                    if (session == null || settings == null) {
                        break;
                    }
                    // The address has the form "s.<session hash>.i@<mailer>"; the email field's
                    // own value plays no part in it.
                    final String sessionToken = "s." + session.getSessionHash() + ".i";
                    final String email = sessionToken + "@" + settings.mailer;
                    url = "mailto:" + email;
                    break;
                }
                case PHONE:
                    url = "tel:" + value;
                    break;
                case MESSENGER:
                    url = "https://m.me/" + value;
                    break;
                case TELEGRAM:
                    url = "https://telegram.me/" + value;
                    break;
                case TWITTER:
                    url = "https://twitter.com/" + value;
                    break;
            }
            return url != null ? Uri.parse(url) : null;
        }

        public final void open(@NonNull Context context) {
            if (value == null) {
                return;
            }
            String url = null;
            switch (type) {
                case HELPDESK:
                    // With openInBrowser true this case falls through to STATUS and opens the https
                    // URL. Do not add a break here.
                    if (!openInBrowser) {
                        CrispBus.getInstance().openHelpdesk();
                        return;
                    }
                case STATUS:
                    url = "https://" + value;
                    break;
                case EMAIL: {
                    final CacheStore cacheStore = CacheStore.peekInstance();
                    final JoinedSession session = cacheStore.getSession();
                    final WebsiteSettings settings = cacheStore.getSettings();
                    if (session == null || settings == null) {
                        return;
                    }
                    final String sessionToken = "s." + session.getSessionHash() + ".i";
                    final String email = sessionToken + "@" + settings.mailer;
                    // ACTION_SENDTO with bare "mailto:" data limits matching apps to email
                    // clients, and the recipient goes in EXTRA_EMAIL rather than in the URI.
                    final Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse("mailto:"));
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
                    // resolveActivity returns null when no app handles the intent; skipping
                    // startActivity then avoids ActivityNotFoundException.
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(intent);
                    }
                    return;
                }
                case PHONE: {
                    url = "tel:" + value;
                    // ACTION_DIAL opens the dialer with the number filled in and does not place
                    // the call.
                    final Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(url));
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(intent);
                    }
                    return;
                }
                case MESSENGER:
                    url = "https://m.me/" + value;
                    break;
                case TELEGRAM:
                    url = "https://telegram.me/" + value;
                    break;
                case TWITTER:
                    url = "https://twitter.com/" + value;
                    break;
            }
            // Reached by STATUS, HELPDESK in the browser, MESSENGER, TELEGRAM and TWITTER.
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            }
        }
    }
}
