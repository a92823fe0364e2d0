/*
 * Holds the state a client receives on joining a chat session: identifiers, visitor identity,
 * session data, operator availability, the stored chat snapshot and the synced conversation. The
 * identity setters, the contact checks and initializeStorageState all act on the WidgetState
 * inside storage. Several of them look up the website settings from CacheStore, so their answers
 * follow whatever settings are cached at call time. mergeProperties folds typed key/value maps
 * into the session data and returns just what it added, and Java serialization is replaced by a
 * single JSON string written by writeObject and copied back field by field in readObject.
 */
package im.crisp.client.internal.model2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import im.crisp.client.data.Company;
import im.crisp.client.internal.base.ChannelPayload;
import im.crisp.client.internal.cache.CacheStore;
import im.crisp.client.internal.json.GsonProvider;
import im.crisp.client.internal.model.Message;
import im.crisp.client.internal.model.ChatPresence.ActionListener;
import im.crisp.client.internal.model.ChatSnapshot;
import im.crisp.client.internal.model.Conversation;
import im.crisp.client.internal.model.ResponseMetrics;
import im.crisp.client.internal.model.SessionContext;
import im.crisp.client.internal.model.SessionStatus;
import im.crisp.client.internal.model.User;
import im.crisp.client.internal.model.WidgetState;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class JoinedSession extends ChannelPayload implements Serializable {

    public static final String SESSION_CHANNEL = "session:joined";

    @SerializedName("session_id")
    private String sessionId;
    @SerializedName("session_hash")
    private String sessionHash;
    @SerializedName("last_active")
    private Date lastActive;
    @SerializedName("initiated")
    private boolean initiated;
    @SerializedName("socket")
    private boolean socket;
    /**
     * Nickname, email, avatarUrl, company and phone have no SerializedName, so Gson maps them by
     * their Java field names.
     */
    @Nullable
    private String nickname;
    @Nullable
    private String email;
    @Nullable
    private URL avatarUrl;
    @Nullable
    private Company company;
    @Nullable
    private String phone;
    @SerializedName("segments")
    private List<String> segments;
    /**
     * Free-form session data that mergeProperties creates on first use and then updates in place.
     */
    @SerializedName("data")
    private JsonObject data;
    @SerializedName("users_available")
    private boolean usersAvailable;
    /**
     * usersAvailable and lastAvailable start from the payload and can be overwritten through their
     * setters.
     */
    @SerializedName("last_available")
    private Date lastAvailable;
    @SerializedName("response_metrics")
    private ResponseMetrics responseMetrics;
    /**
     * Kept apart from activeOperators, so this class does not keep the count and the list in step.
     */
    @SerializedName("count_operators")
    private int operatorCount;
    @SerializedName("active_operators")
    private List<User> activeOperators;
    @Nullable
    @SerializedName("status")
    private SessionStatus status;
    /**
     * Every storage accessor and identity setter dereferences this without a null check, so it
     * must be present before they are called.
     */
    @NonNull
    @SerializedName("storage")
    private ChatSnapshot storage;
    @SerializedName("sync")
    private Conversation sync;
    @SerializedName("buster")
    private long buster;
    @SerializedName("context")
    private SessionContext context;

    /**
     * Public no-arg constructor, also used by Gson in readObject, which gives every instance the
     * session channel.
     */
    public JoinedSession() {
        channel = SESSION_CHANNEL;
    }

    /**
     * Setting the avatar or company leaves the widget state untouched, unlike the nickname, email
     * and phone setters.
     */
    public void setAvatarUrl(@Nullable URL avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setCompany(@Nullable Company company) {
        this.company = company;
    }

    /**
     * Like setEmail, this also marks the identity provided: a phone is contact enough.
     */
    public void setPhone(@Nullable String phone) {
        this.phone = phone;

        // storage is dereferenced here, so with no storage this throws NullPointerException after
        // phone has already been set.
        WidgetState state = getStorageState();
        state.markIdentityProvided();
    }

    /**
     * Besides storing the nickname, this marks the identity provided. It needs storage to be
     * set.
     */
    public void setNickname(@Nullable String nickname) {
        this.nickname = nickname;

        WidgetState state = getStorageState();
        state.markIdentityProvided();
    }

    /**
     * Like setNickname, this also marks the identity provided.
     */
    public void setEmail(@Nullable String email) {
        this.email = email;

        WidgetState state = getStorageState();
        state.markIdentityProvided();
    }

    /**
     * True only when availability is enabled in the cached settings and the widget state shows a
     * reply warning, an invalid email or a required identity; when getSettings returns null it is
     * false.
     */
    private boolean isContactPending() {
        WebsiteSettings websiteSettings = CacheStore.peekInstance().getSettings();
        WidgetState state = storage.getState();
        return websiteSettings != null && websiteSettings.settings.isAvailabilityEnabled() &&
                (state.isWarnReply() || state.isEmailInvalid() || state.isIdentityRequired());
    }

    @NonNull
    public final WidgetState getStorageState() {
        return storage.getState();
    }

    /**
     * Initializes the widget state from the website settings, unless it is already initialized.
     *
     * @return whether the state was initialized by this call
     */
    public final boolean initializeStorageState() {
        // A state that is already initialized is left as it is, so a later change in the settings
        // has no effect here.
        if (storage.getState().isInitialized()) {
            return false;
        } else {
            WebsiteSettings websiteSettings = CacheStore.peekInstance().getSettings();
            // isOnline follows the availability flag in the settings, not the separate online
            // field of WebsiteSettings.
            final boolean isOnline = websiteSettings != null && websiteSettings.settings.isAvailabilityEnabled();
            // With no cached settings there are no contact methods, and isOnline is false, which
            // leads to PROVIDED_OR_NOT_REQUIRED.
            EnumSet<ActionListener> contactMethods = websiteSettings != null ? websiteSettings.settings.getContactMethods() : EnumSet.noneOf(ActionListener.class);
            ActionListener[] methods = new ActionListener[contactMethods.size()];
            // EnumSet iterates in declaration order, so methods[0] is the earliest-declared method
            // in the set.
            contactMethods.toArray(methods);
            int methodCount = methods.length;
            WidgetState.IntentState.IdentityStatus provided;
            if (isOnline && methodCount != 0) {
                // With two contact methods, the identity kind stays undecided
                if (methodCount == 2) {
                    provided = WidgetState.IntentState.IdentityStatus.UNDECIDED;
                } else {
                    // Any count other than 2 uses only the first method: PHONE gives PHONE,
                    // anything else gives EMAIL.
                    provided = methods[0] == ActionListener.PHONE
                            ? WidgetState.IntentState.IdentityStatus.PHONE
                            : WidgetState.IntentState.IdentityStatus.EMAIL;
                }
            } else {
                // Offline, or no contact methods configured.
                provided = WidgetState.IntentState.IdentityStatus.PROVIDED_OR_NOT_REQUIRED;
            }
            // Stores the availability flag together with the chosen identity status; for example,
            // online with the single method PHONE gives (true, PHONE), and offline with any
            // methods gives (false, PROVIDED_OR_NOT_REQUIRED).
            storage.getState().initialize(isOnline, provided);
            return true;
        }
    }

    public final boolean isWarnReplyShown() {
        return storage.getState().isWarnReply();
    }

    public final boolean isEmailInvalidShown() {
        return storage.getState().isEmailInvalid();
    }

    /**
     * Records on the widget state that the invalid-email notice is shown, which isContactPending
     * then counts.
     */
    public final void showEmailInvalid() {
        storage.getState().showEmailInvalid();
    }

    public final boolean isIdentityRequired() {
        return storage.getState().isIdentityRequired();
    }

    public final boolean isReplyLocked() {
        // Needs the reply forced and isContactPending as well. The settings are looked up from
        // the cache on each call.
        WebsiteSettings websiteSettings = CacheStore.peekInstance().getSettings();
        return websiteSettings != null && websiteSettings.settings.isReplyForced() && isContactPending();
    }

    /**
     * The JSON is written as a String object, which has no length limit, unlike writeUTF's 65535
     * bytes.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        Gson gson = GsonProvider.getGson();
        String payload = gson.toJson(this);
        out.writeObject(payload);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        Gson gson = GsonProvider.getGson();
        // The stream holds the one String written by writeObject; Gson builds a temporary
        // JoinedSession from it, and its fields are copied onto this instance.
        String payload = (String) in.readObject();
        JoinedSession session = gson.fromJson(payload, JoinedSession.class);
        // channel is transient, so it is not in the stream and must be restored here.
        this.channel = SESSION_CHANNEL;
        this.sessionId = session.sessionId;
        this.sessionHash = session.sessionHash;
        this.lastActive = session.lastActive;
        this.initiated = session.initiated;
        this.socket = session.socket;
        this.nickname = session.nickname;
        this.email = session.email;
        this.phone = session.phone;
        this.avatarUrl = session.avatarUrl;
        this.company = session.company;
        this.segments = session.segments;
        this.data = session.data;
        this.usersAvailable = session.usersAvailable;
        this.lastAvailable = session.lastAvailable;
        this.responseMetrics = session.responseMetrics;
        this.operatorCount = session.operatorCount;
        this.activeOperators = session.activeOperators;
        this.status = session.status;
        this.storage = session.storage;
        this.sync = session.sync;
        this.context = session.context;
        this.buster = session.buster;
        // extra is inherited rather than declared in this class, and it is copied the same way.
        this.extra = session.extra;
    }

    /**
     * Writes each entry into data and into a new diffs object, in the order bool, int, string, and
     * returns diffs. addProperty replaces an existing key, so a key in both boolProperties and
     * stringProperties ends up as the string in both; for example, bool {a: true} with string {a:
     * "x"} gives data.a = "x" and diffs {"a":"x"}.
     */
    public final JsonObject mergeProperties(@Nullable HashMap<String, Boolean> boolProperties,
                                            @Nullable HashMap<String, Integer> intProperties,
                                            @Nullable HashMap<String, String> stringProperties) {
        // Preflight
        if (data == null) {
            // Lets merging start on a session whose JSON had no data object.
            data = new JsonObject();
        }
        // diffs is new on every call, so it lists only this call's entries, while data keeps
        // everything merged so far.
        JsonObject diffs = new JsonObject();
        // Session data
        if (boolProperties != null) {
            for (Map.Entry<String, Boolean> entry : boolProperties.entrySet()) {
                String key = entry.getKey();
                // Unboxing here throws NullPointerException for a null map value, and the int loop
                // does the same.
                boolean value = entry.getValue();
                data.addProperty(key, value);
                diffs.addProperty(key, value);
            }
        }
        if (intProperties != null) {
            for (Map.Entry<String, Integer> entry : intProperties.entrySet()) {
                String key = entry.getKey();
                int value = entry.getValue();

                data.addProperty(key, value);
                diffs.addProperty(key, value);
            }
        }
        if (stringProperties != null) {
            for (Map.Entry<String, String> entry : stringProperties.entrySet()) {
                String key = entry.getKey();
                // addProperty stores a null String value as JSON null.
                String value = entry.getValue();
                data.addProperty(key, value);
                diffs.addProperty(key, value);
            }
        }
        return diffs;
    }

    public final void setSegments(@NonNull List<String> segments) {
        this.segments = segments;
    }

    /**
     * Messages kept in the storage snapshot, as opposed to getSyncedMessages, which reads the sync
     * conversation.
     */
    public final List<Message> getStoredMessages() {
        return storage.getMessages();
    }

    public final List<Message> getSyncedMessages() {
        return sync.getMessages();
    }

    public final long getBuster() {
        return buster;
    }

    public final String getPhone() {
        return phone;
    }

    public final List<User> getActiveOperators() {
        return activeOperators;
    }

    public Date getLastAvailable() {
        return lastAvailable;
    }

    public void setLastAvailable(Date lastAvailable) {
        this.lastAvailable = lastAvailable;
    }

    public final ResponseMetrics getResponseMetrics() {
        return responseMetrics;
    }

    public final String getSessionHash() {
        return sessionHash;
    }

    public final String getSessionId() {
        return sessionId;
    }

    public final SessionStatus getStatus() {
        return status;
    }

    public final boolean isUsersAvailable() {
        return usersAvailable;
    }

    public final void setUsersAvailable(boolean usersAvailable) {
        this.usersAvailable = usersAvailable;
    }

}
