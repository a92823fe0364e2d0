/*
 * Holds the website's chat options as Gson parses them from the JSON keys named in the
 * annotations. Most options are public fields read directly. Availability, forced identify and the
 * contact methods are read through getters, and getContactMethods never returns null.
 * createDefault supplies values for when no settings are known.
 */
package im.crisp.client.internal.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.EnumSet;

/**
 * Chat settings of the website, the "settings" object of the website settings.
 */
public final class ChatPresence {

    /**
     * With themeText set to "default", the header string name becomes
     * crisp_theme_text_default_chat.
     */
    private static final String DEFAULT = "default";

    /**
     * Header pattern: "default" or the name of a tile drawable.
     */
    @SerializedName("tile")
    public String tile;

    /**
     * Names the header text: "x" stands for the string crisp_theme_text_x_chat.
     */
    @SerializedName("theme_text")
    public String themeText;

    /**
     * A theme colour name in lower case. Absent or unknown means the default colour.
     */
    @SerializedName("theme_color")
    @Nullable
    public String themeColor;

    /**
     * Like the flags below, this stays false when the key is missing from the JSON.
     */
    @SerializedName("show_metrics")
    public boolean showMetrics;

    @SerializedName("dead_banner_enabled")
    public boolean deadBannerEnabled;

    @SerializedName("message_preview_enabled")
    public boolean messagePreviewEnabled;

    @SerializedName("attachments_enabled")
    public boolean attachmentsEnabled;

    @SerializedName("availability_enabled")
    private boolean availabilityEnabled;

    /**
     * The visitor must leave a contact before writing on.
     */
    @SerializedName("force_identify")
    private boolean forceIdentify;

    /**
     * Gson builds this from an array of the serialized names, so ["phone","email"] gives {EMAIL,
     * PHONE}; it stays null when the key is absent.
     */
    @SerializedName("contact_methods")
    @Nullable
    private EnumSet<ActionListener> contactMethods;

    /**
     * Everything off, no contact method asked for, and the default tile and theme text.
     */
    @NonNull
    public static ChatPresence createDefault() {
        // themeColor and contactMethods stay null; getContactMethods turns a null contactMethods
        // into an empty set.
        final ChatPresence presence = new ChatPresence();
        presence.tile = DEFAULT;
        presence.themeText = DEFAULT;
        return presence;
    }

    /**
     * Whether the website asks visitors for a contact.
     */
    public boolean isAvailabilityEnabled() {
        return availabilityEnabled;
    }

    public boolean isReplyForced() {
        return forceIdentify;
    }

    /**
     * The contact methods asked for, in declaration order.
     */
    @NonNull
    public EnumSet<ActionListener> getContactMethods() {
        // The fallback is a new empty set on every call, so changes to it are lost, while the
        // stored set is returned as it is.
        return contactMethods != null ? contactMethods : EnumSet.noneOf(ActionListener.class);
    }

    /**
     * A contact method. The label is also the text of the option that picks it.
     */
    public enum ActionListener {
        /**
         * The serialized name is the wire value; the label is separate and plays no part in
         * parsing.
         */
        @SerializedName("email")
        EMAIL("Email"),

        @SerializedName("phone")
        PHONE("Phone");

        @NonNull
        private final String label;

        ActionListener(@NonNull String label) {
            this.label = label;
        }

        @NonNull
        public String getLabel() {
            return label;
        }
    }

}
