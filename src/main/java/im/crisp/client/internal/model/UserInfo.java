/*
 * Holds a sender identity as received in JSON: avatar, nickname, user id and type. The constructor
 * sets only nickname and user id, so avatar and type come from JSON alone. createSystem and
 * createWebsite both build placeholder-id identities named after the cached website, and differ
 * only in the fallback nickname used when no settings are cached.
 */
package im.crisp.client.internal.model;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.cache.CacheStore;
import im.crisp.client.internal.model2.WebsiteSettings;

import java.io.Serializable;
import java.net.URL;

public final class UserInfo implements Serializable {

    @SerializedName("avatar")
    @Nullable
    private URL avatar;

    @SerializedName("nickname")
    @Nullable
    private String nickname;

    @SerializedName("user_id")
    @Nullable
    private String userId;

    @SerializedName("type")
    @Nullable
    private String type;

    public UserInfo(@Nullable String nickname, @Nullable String userId) {
        this.nickname = nickname;
        this.userId = userId;
    }

    public static UserInfo createSystem() {
        final WebsiteSettings settings = CacheStore.peekInstance().getSettings();
        if (settings != null) {
            // With the placeholder id and no avatar, User.fromSender gives this sender the website
            // avatar.
            return new UserInfo(settings.website, User.PLACEHOLDER);
        }
        return new UserInfo("system", User.PLACEHOLDER);
    }

    public static UserInfo createWebsite() {
        final WebsiteSettings settings = CacheStore.peekInstance().getSettings();
        if (settings != null) {
            return new UserInfo(settings.website, User.PLACEHOLDER);
        }
        return new UserInfo("website", User.PLACEHOLDER);
    }

    @Nullable
    public final String getUserId() {
        return userId;
    }

    @Nullable
    public final URL getAvatar() {
        return avatar;
    }

    @Nullable
    public final String getNickname() {
        return nickname;
    }
}
