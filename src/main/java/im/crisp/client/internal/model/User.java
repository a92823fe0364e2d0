/*
 * Represents the sender shown on a message, built either from a UserInfo or as a default that
 * carries the website name and the placeholder id. The avatar is resolved once at construction: an
 * explicit URL wins, then the operator avatar for the user id, then the website avatar. Java
 * serialization goes through Gson, writing the whole object as one JSON string and copying the
 * fields back on read.
 */
package im.crisp.client.internal.model;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.cache.CacheStore;
import im.crisp.client.internal.image.AvatarLoader;
import im.crisp.client.internal.json.GsonProvider;
import im.crisp.client.internal.model2.WebsiteSettings;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Date;

public final class User implements Serializable {

    /**
     * Marks a user with no real id; isPlaceholder, User.fromSender and UserInfo's factory methods
     * compare against it.
     */
    static final String PLACEHOLDER = "¯\\_(ツ)_/¯";

    @SerializedName("user_id")
    public String userId;

    @SerializedName("avatar")
    @Nullable
    private URL avatar;

    @SerializedName("nickname")
    public String nickname;

    @SerializedName("timestamp")
    public Date timestamp;

    private User(@Nullable URL avatar, String nickname, Date timestamp, String userId) {
        // userId must be assigned before resolveAvatar runs, because resolveAvatar reads the field
        // to choose the operator avatar.
        this.userId = userId;
        this.avatar = resolveAvatar(avatar);
        this.nickname = nickname;
        this.timestamp = timestamp;
    }

    public static User createDefault() {
        final CacheStore globalCache = CacheStore.peekInstance();
        final WebsiteSettings settings = globalCache.getSettings();

        // Long.MIN_VALUE gives the earliest possible Date, so the default user compares earlier
        // than any real timestamp. The fixed fallback nickname is used only when no website
        // settings are cached.
        return new User(
            AvatarLoader.getWebsiteAvatarUrl(),
            settings != null ? settings.website : "John Doe",
            new Date(Long.MIN_VALUE),
            PLACEHOLDER
        );
    }

    public static User fromSender(@Nullable UserInfo userInfo) {
        if (userInfo == null) {
            return createDefault();
        }

        URL avatar = userInfo.getAvatar();
        final String userId = userInfo.getUserId();

        // When a real operator's userId is present, the constructor falls back to that operator's
        // avatar. Without one, or with the placeholder id, the website avatar is used.
        if (avatar == null && (userId == null || PLACEHOLDER.equals(userId))) {
            avatar = AvatarLoader.getWebsiteAvatarUrl();
        }

        return new User(
            avatar,
            userInfo.getNickname(),
            new Date(),
            userId != null ? userId : PLACEHOLDER
        );
    }

    private URL resolveAvatar(final URL url) {
        if (url != null) {
            return url;
        }
        return userId != null ? AvatarLoader.getOperatorAvatarUrl(userId) : AvatarLoader.getWebsiteAvatarUrl();
    }

    private void writeObject(ObjectOutputStream outputStream)
        throws IOException {
        // writeUTF encodes the JSON as modified UTF-8 and rejects encodings longer than 65535
        // bytes with UTFDataFormatException.
        outputStream.writeUTF(GsonProvider.getGson().toJson(this));
    }

    private void readObject(ObjectInputStream inputStream) throws IOException, ClassNotFoundException {
        // Gson builds a separate User, and its fields are copied into this instance because
        // readObject must fill the object being deserialized.
        final User user = GsonProvider
            .getGson()
            .fromJson(inputStream.readUTF(), User.class);

        avatar = user.avatar;
        nickname = user.nickname;
        timestamp = user.timestamp;
        userId = user.userId;
    }

    public final boolean isPlaceholder() {
        return userId == null || userId.equals(PLACEHOLDER);
    }

    /**
     * Only the first two words count: "ada mary lovelace" gives "AM". A missing, empty or blank
     * nickname yields "?".
     */
    public final String getInitials() {
        // Trimming first and splitting on runs of spaces makes "  ada   mary " give "AM". A blank
        // nickname trims to "", which splits to one empty string and is caught by the isEmpty
        // check.
        final String[] names = this.nickname != null ? this.nickname.trim().split(" +") : new String[0];
        if (names.length == 0 || names[0].isEmpty()) {
            return "?";
        }

        final char firstLetter = names[0].toUpperCase().charAt(0);
        if (names.length == 1) {
            return String.valueOf(firstLetter);
        }

        final char lastLetter = names[1].toUpperCase().charAt(0);
        return String.valueOf(new char[] { firstLetter, lastLetter });
    }

    public final String getFirstName() {
        // Splits on single spaces without trimming: a null or all-space nickname gives "?", an
        // empty nickname gives "", and " Ada" gives "" because the first piece is empty.
        String[] names = this.nickname != null ? this.nickname.split(" ") : new String[0];
        if (names.length == 0) {
            return "?";
        }
        return names[0];
    }
}
