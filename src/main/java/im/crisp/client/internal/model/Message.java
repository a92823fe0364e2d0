/*
 * Models one chat message, whether parsed from the server or created locally, along with the
 * display state the message list needs. Static factories build the visitor's outgoing message and
 * three local messages (welcome, identity prompt and typing); the welcome and identity prompt read
 * the cached settings and session to choose their text or options. Gson fills the server fields,
 * and MessageAdapter then sets the content according to the type. Sending, failure and grouping
 * flags are set by callers after creation or parsing. Two messages are equal when their ids are.
 */
package im.crisp.client.internal.model;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.Crisp;
import im.crisp.client.R;
import im.crisp.client.internal.cache.CacheStore;
import im.crisp.client.internal.content.AnimationContent;
import im.crisp.client.internal.content.AudioContent;
import im.crisp.client.internal.content.DownloadMessageContent;
import im.crisp.client.internal.content.FieldContent;
import im.crisp.client.internal.content.MessageContent;
import im.crisp.client.internal.content.PickerContent;
import im.crisp.client.internal.content.TextContent;
import im.crisp.client.internal.model.ChatPresence.ActionListener;
import im.crisp.client.internal.model2.JoinedSession;
import im.crisp.client.internal.model2.WebsiteSettings;
import im.crisp.client.internal.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A chat message. The cache stores it with default Java serialization, local state included, so
 * every field holds a Serializable value.
 */
public final class Message implements Serializable {

    /**
     * Compared against "from": any other value, or null, counts as incoming.
     */
    private static final String FROM_VISITOR = "visitor";

    /**
     * The message id. The special local messages use the negative ids of Utils.
     */
    @SerializedName("fingerprint")
    private long fingerprint;

    /**
     * Null for a type this client does not know; such a message has no content either.
     */
    @SerializedName("type")
    @Nullable
    private MessageType type;

    /**
     * Filled by MessageAdapter after the default read, because "content" is removed from the JSON
     * before Gson binds the other fields.
     */
    @SerializedName("content")
    @Nullable
    private MessageContent content;

    /**
     * "visitor" or "operator".
     */
    @SerializedName("from")
    @Nullable
    private String from;

    @SerializedName("origin")
    @Nullable
    private MessageOrigin origin;

    @SerializedName("timestamp")
    @NonNull
    private Date timestamp;

    /**
     * hasSender checks this user's id to tell a real operator from the placeholder user.
     */
    @SerializedName("user")
    @Nullable
    private UserInfo user;

    /**
     * Read or delivered.
     */
    @SerializedName("read")
    private boolean read;

    @SerializedName("edited")
    private boolean edited;

    /**
     * Link previews. The first one is shown under a text message.
     */
    @SerializedName("preview")
    @Nullable
    private List<Website> preview;

    /**
     * Time of the last send attempt. Null until set, meaning the timestamp.
     */
    @Nullable
    private Date date;

    /**
     * True from creation by of() until a caller clears it.
     */
    private boolean sending;

    /**
     * Set by callers independently of sending; the two flags are not linked here.
     */
    private boolean failed;

    private boolean marked;

    private boolean first;

    /**
     * Starts true, so a message not yet grouped counts as the last of its run.
     */
    private boolean last = true;

    /**
     * Gson runs this constructor, so last starts true for parsed messages too.
     */
    private Message() {}

    private Message(long fingerprint, @NonNull MessageContent content, @NonNull Date timestamp,
                    @Nullable UserInfo user) {
        // Locally built messages come through here; read, edited and the local flags keep their
        // defaults.
        this.fingerprint = fingerprint;
        // The lookup uses the exact runtime class, so a content subclass not listed in MessageType
        // leaves type null.
        this.type = MessageType.CLASS_TO_TYPE.get(content.getClass());
        this.content = content;
        // Every locally built message gets the chat origin.
        this.origin = new MessageOrigin(MessageOrigin.Origin.CHAT);
        this.timestamp = timestamp;
        this.user = user;
    }

    /**
     * A new message from the visitor, dated now and sending until the server echoes it.
     */
    @NonNull
    public static Message of(@NonNull MessageContent content) {
        // One Date serves as both the id seed and the timestamp, so the two agree.
        final Date now = new Date();
        // The id is derived from the date, and user is null, so the visitor's message carries no
        // user info.
        final Message message = new Message(Utils.createUniqueId(now), content, now, null);
        message.from = FROM_VISITOR;
        message.sending = true;
        return message;
    }

    /**
     * The typing indicator (id -10003). Dated Utils.maxDate, so it always comes last.
     */
    @NonNull
    public static Message createTyping() {
        // Empty text, so the type resolves to TEXT through CLASS_TO_TYPE.
        return new Message(Utils.TYPING_ID, new TextContent(""), Utils.maxDate, null);
    }

    /**
     * The welcome message (id -10001): the website's theme text, as in the chat header, with the
     * helpdesk as its link when the website has one. Null without a context or cached settings.
     */
    @Nullable
    public static Message createPlaceholder(@NonNull Date date) {
        final Context context = Crisp.getContext();
        final WebsiteSettings settings = CacheStore.peekInstance().getSettings();
        // Both are checked before any resource lookup, which needs the context.
        if (context == null || settings == null) {
            return null;
        }
        // For example, themeText "dark" looks up crisp_theme_text_dark_chat; 0 means no such
        // string exists, so the default text is used.
        final int textId = Utils.getStringResId("crisp_theme_text_" + settings.settings.themeText + "_chat");
        final String text = context.getString(textId != 0 ? textId : R.string.crisp_theme_text_default_chat);
        final Message message = new Message(Utils.WELCOME_ID, new TextContent(text), date, UserInfo.createSystem());

        // The message gets no preview when channels are absent, when there is no helpdesk channel,
        // or when Website.fromUri returns null.
        final ContactChannels.ChannelLink helpdesk = settings.channels != null ? settings.channels.getHelpdeskChannel() : null;
        if (helpdesk != null) {
            final Website website = Website.fromUri(context, helpdesk.getUri());
            if (website != null) {
                // singletonList is Serializable, as the class requires of its fields, and
                // getPreview returns this one website.
                message.preview = Collections.singletonList(website);
            }
        }
        return message;
    }

    @Nullable
    public static Message createIdentityPrompt(@NonNull Date date) {
        // Without force, a prompt is made only when the session says identity is required.
        return createIdentityPrompt(date, false);
    }

    /**
     * The identity prompt (id -10002): a picker with one option per contact method to ask for.
     * Null without a session, when the session needs no identity and force is false, or when there
     * is no contact method to offer.
     */
    @Nullable
    public static Message createIdentityPrompt(@NonNull Date date, boolean force) {
        final CacheStore cache = CacheStore.peekInstance();
        final JoinedSession session = cache.getSession();
        // force skips only the identity-required check; a missing session still gives null.
        if (session == null || (!force && !session.isIdentityRequired())) {
            return null;
        }

        final EnumSet<ActionListener> methods;
        // An identity status of EMAIL or PHONE narrows the prompt to that one method; any other
        // status offers the website's contact methods.
        switch (session.getStorageState().getIdentityStatus()) {
            case EMAIL:
                methods = EnumSet.of(ActionListener.EMAIL);
                break;
            case PHONE:
                methods = EnumSet.of(ActionListener.PHONE);
                break;
            default: {
                final WebsiteSettings settings = cache.getSettings();
                // getContactMethods never returns null, so methods is always set.
                methods = settings != null ? settings.settings.getContactMethods() : EnumSet.noneOf(ActionListener.class);
                break;
            }
        }
        // For example, a status other than email or phone, with settings asking for no method,
        // gives an empty set and no prompt.
        if (methods.isEmpty()) {
            return null;
        }
        // The set iterates in declaration order, EMAIL before PHONE.
        return new Message(Utils.IDENTITY_PROMPT_ID, new PickerContent(methods), date, UserInfo.createSystem());
    }

    /**
     * A new list without the messages whose type or content could not be read.
     */
    @NonNull
    public static List<Message> fromList(@NonNull List<Message> messages) {
        // Sized to the input, which bounds what is kept; the input list itself is not changed.
        final ArrayList<Message> list = new ArrayList<>(messages.size());
        for (Message message : messages) {
            // Null entries are skipped as well.
            if (message != null && message.content != null) {
                list.add(message);
            }
        }
        return list;
    }

    public long getId() {
        return fingerprint;
    }

    public MessageType getType() {
        return type;
    }

    public MessageContent getContent() {
        return content;
    }

    /**
     * MessageAdapter calls this only with non-null content.
     */
    public void setContent(@NonNull MessageContent content) {
        this.content = content;
    }

    @Nullable
    public MessageOrigin getOrigin() {
        return origin;
    }

    @NonNull
    public Date getTimestamp() {
        return timestamp;
    }

    @NonNull
    public Date getDate() {
        // Until setDate is called, the timestamp stands in for the time of the last send attempt.
        return date != null ? date : timestamp;
    }

    public void setDate(@NonNull Date date) {
        this.date = date;
    }

    @Nullable
    public UserInfo getUserInfo() {
        return user;
    }

    /**
     * Sent by the visitor.
     */
    public boolean isOutgoing() {
        // Compared from the constant's side, so a null from simply counts as not outgoing.
        return FROM_VISITOR.equals(from);
    }

    /**
     * Received from a real operator.
     */
    public boolean hasSender() {
        // For example, an incoming message with no user, no user id, or the User.PLACEHOLDER id
        // counts as anonymous rather than as having a sender.
        return !isOutgoing() && user != null && user.getUserId() != null && !User.PLACEHOLDER.equals(user.getUserId());
    }

    /**
     * Received from the website itself, or a local message.
     */
    public boolean isAnonymous() {
        // Exactly one of isOutgoing, hasSender and isAnonymous holds for any message.
        return !isOutgoing() && !hasSender();
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public void setEdited(boolean edited) {
        this.edited = edited;
    }

    public boolean isMarked() {
        return marked;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    /**
     * Whether the message is being sent and not yet confirmed or given up.
     */
    public boolean isSending() {
        return sending;
    }

    public void setSending(boolean sending) {
        this.sending = sending;
    }

    public boolean isFailed() {
        return failed;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    /**
     * Only the last message of a run from one sender shows the avatar.
     */
    public boolean isLastInGroup() {
        return last;
    }

    public void setLast(boolean last) {
        this.last = last;
    }

    public boolean isFirstInGroup() {
        return first;
    }

    public void setFirst(boolean first) {
        this.first = first;
    }

    @Nullable
    public Website getPreview() {
        // Later previews are ignored; a null or empty list both give null.
        return preview != null && !preview.isEmpty() ? preview.get(0) : null;
    }

    /**
     * Whether the content is an image file, which the gallery shows.
     */
    public boolean hasDownloadContent() {
        // instanceof also rejects null content, and a file that is not an image is not counted.
        return content instanceof DownloadMessageContent && ((DownloadMessageContent) content).isImage();
    }

    /**
     * Messages are equal when their ids are, so a copy read back from the cache equals the
     * original.
     */
    @Override
    public boolean equals(Object o) {
        // Only the id is compared, so local state such as sending or read does not affect
        // equality.
        return this == o || (o instanceof Message && ((Message) o).fingerprint == fingerprint);
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int the same way Long.hashCode does, consistent with equals;
        // for example, the welcome id -10001 hashes to 10000.
        return (int) (fingerprint ^ (fingerprint >>> 32));
    }

    /**
     * Origin of a message. On the wire it is a bare string holding its value.
     */
    public static final class MessageOrigin implements Serializable {

        @NonNull
        private final String value;

        /**
         * Takes any string, so an origin with no Origin constant can still be held.
         */
        public MessageOrigin(@NonNull String value) {
            this.value = value;
        }

        public MessageOrigin(@NonNull Origin origin) {
            this(origin.getValue());
        }

        @NonNull
        public String getValue() {
            return value;
        }

        public enum Origin {
            CHAT("chat");

            @NonNull
            private final String value;

            Origin(@NonNull String value) {
                this.value = value;
            }

            @NonNull
            public String getValue() {
                return value;
            }
        }
    }

    /**
     * Message types with their content classes. Each serialized name must equal its key.
     */
    public enum MessageType {
        @SerializedName("text")
        TEXT("text", TextContent.class),

        @SerializedName("file")
        FILE("file", DownloadMessageContent.class),

        @SerializedName("animation")
        ANIMATION("animation", AnimationContent.class),

        @SerializedName("audio")
        AUDIO("audio", AudioContent.class),

        @SerializedName("picker")
        PICKER("picker", PickerContent.class),

        @SerializedName("field")
        FIELD("field", FieldContent.class);

        /**
         * Filled once in the static block; CLASS_TO_TYPE gives the type of a content object, and
         * TYPE_TO_CLASS gives the class MessageAdapter parses content into.
         */
        public static final Map<Class<? extends MessageContent>, MessageType> CLASS_TO_TYPE = new HashMap<>();
        public static final Map<MessageType, Class<? extends MessageContent>> TYPE_TO_CLASS = new EnumMap<>(MessageType.class);

        static {
            for (MessageType type : values()) {
                // Each content class appears once; a class shared by two types would keep only the
                // later type in CLASS_TO_TYPE.
                CLASS_TO_TYPE.put(type.contentClass, type);
                TYPE_TO_CLASS.put(type, type.contentClass);
            }
        }

        @NonNull
        private final String key;

        @NonNull
        private final Class<? extends MessageContent> contentClass;

        MessageType(@NonNull String key, @NonNull Class<? extends MessageContent> contentClass) {
            this.key = key;
            this.contentClass = contentClass;
        }

        /**
         * The same string as the serialized name, for example "file" for FILE.
         */
        @NonNull
        public String getKey() {
            return key;
        }
    }

}
