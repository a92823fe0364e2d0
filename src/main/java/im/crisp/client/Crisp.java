package im.crisp.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.data.Company;
import im.crisp.client.data.SessionEvent;
import im.crisp.client.internal.cache.AudioPlayerManager;
import im.crisp.client.internal.cache.CacheStore;
import im.crisp.client.internal.model2.WebsiteSettings;
import im.crisp.client.internal.util.AudioPlayer;
import im.crisp.client.internal.util.InputValidator;
import im.crisp.client.internal.socket.CrispBus;
import im.crisp.client.internal.socket.WebSocketManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * This is a static entry point. Website, token and reset requests made while the socket is
 * connected are held as pending values until applyPendingConfiguration. Session and user setters
 * buffer values while disconnected, and applyPendingUserData replays them.
 */
public final class Crisp {

    public static final boolean VERBOSE_ENABLED = false;
    public static final boolean DEBUG_ENABLED = false;
    public static final boolean TRACE_ENABLED = false;

    public static final String TAG = "Crisp";

    private static String websiteId = null;
    private static Context appContext = null;
    private static String pendingWebsiteId = null;
    private static String pendingTokenId = null;
    private static boolean pendingSessionReset = false;

    private static final HashMap<String, Boolean> sessionBools = new HashMap<>();
    private static final HashMap<String, Integer> sessionInts = new HashMap<>();
    private static final HashMap<String, String> sessionStrings = new HashMap<>();
    private static final ArrayList<SessionEvent> sessionEvents = new ArrayList<>();
    private static String sessionSegment = null;
    private static String userAvatarUrl = null;
    private static Company userCompany = null;
    private static String userEmail = null;
    private static String userNickname = null;
    private static String userPhone = null;

    /**
     * Configure the Crisp SDK with the given website ID (mandatory).
     *
     * @param websiteId The website ID.
     */
    public static void configure(@NonNull Context context, @NonNull String websiteId) {
        // The application context is stored so that a static field never holds an Activity.
        appContext = context.getApplicationContext();
        CacheStore cacheStore = CacheStore.getInstance(appContext);
        AudioPlayerManager.getInstance(appContext);

        // Switching website is deferred while connected. Only the last requested ID is kept.
        if (WebSocketManager.isConnected()) {
            pendingWebsiteId = websiteId;
            return;
        }
        // After a process restart websiteId is null, so the cached settings token serves as the
        // previous ID. If that token equals the argument, newWebsiteConfigured is false and the
        // session survives.
        if (Crisp.websiteId == null) {
            WebsiteSettings websiteSettings = cacheStore.getSettings();
            Crisp.websiteId = websiteSettings != null ? websiteSettings.getToken() : null;
        }
        boolean newWebsiteConfigured = Crisp.websiteId == null || !Crisp.websiteId.equals(websiteId);
        Crisp.websiteId = websiteId;
        WebSocketManager.getInstance(newWebsiteConfigured);
        // A token buffered before any website ID existed is applied now.
        if (pendingTokenId != null) {
            setTokenID(pendingTokenId);
            pendingTokenId = null;
        }
        if (newWebsiteConfigured) {
            resetChatSession(appContext);
            // The reset just performed covers any reset requested earlier.
            pendingSessionReset = false;
        }
    }

    /**
     * Set the Token ID associated with the current end-user.
     *
     * @param tokenId (Optional) The Token ID value as defined by your system.
     */
    public static void setTokenID(@Nullable String tokenId) {
        // The token is deferred while connected or before configure. A later call replaces an
        // earlier one, and null is accepted.
        if (WebSocketManager.isConnected() || websiteId == null) {
            pendingTokenId = tokenId;
            return;
        }
        WebSocketManager.getInstance(new WebSocketManager.ConnectCallback() {
            @Override
            public void onReady(@NonNull WebSocketManager manager) {
                manager.setWebsiteToken(tokenId);
            }

            @Override
            public void onError(@NonNull Throwable error) {
            }

        });
    }

    /**
     * Flush the current session cache.
     *
     * @param context Android context
     */
    public static void resetChatSession(@NonNull Context context) {
        // The reset is deferred while connected, and applyPendingConfiguration performs it later.
        if (WebSocketManager.isConnected()) {
            pendingSessionReset = true;
            return;
        }
        CacheStore.getInstance(context).clearSession();
        AudioPlayerManager.getInstance(context).clearAll();
        userAvatarUrl = null;
        userCompany = null;
        userEmail = null;
        userNickname = null;
        userPhone = null;
        sessionBools.clear();
        sessionInts.clear();
        sessionStrings.clear();
        sessionEvents.clear();
        sessionSegment = null;
    }

    /**
     * Add a meta data bool to current chat session.
     *
     * @param key   The key to use for the given information.
     * @param value The boolean value.
     */
    public static void setSessionBool(@NonNull String key, boolean value) {
        // While disconnected the value is buffered, and a repeated key overwrites the earlier
        // value.
        if (!WebSocketManager.isConnected()) {
            sessionBools.put(key, value);
            return;
        }
        CrispBus.getInstance().setBoolAttribute(key, value);
    }

    /**
     * Add a meta data int to current chat session.
     *
     * @param key   The key to use for the given information.
     * @param value The integer value.
     */
    public static void setSessionInt(@NonNull String key, int value) {
        if (!WebSocketManager.isConnected()) {
            sessionInts.put(key, value);
            return;
        }
        CrispBus.getInstance().setIntAttribute(key, value);
    }

    /**
     * Add a meta data string to current chat session.
     *
     * @param key   The key to use for the given information.
     * @param value The string value.
     */
    public static void setSessionString(@NonNull String key, @NonNull String value) {
        if (!WebSocketManager.isConnected()) {
            sessionStrings.put(key, value);
            return;
        }
        CrispBus.getInstance().setStringAttribute(key, value);
    }

    /**
     * Add a segment to current chat session.
     *
     * @param segment The string value.
     */
    public static void setSessionSegment(@NonNull String segment) {
        // Only one segment is buffered, so a later call replaces the earlier one.
        if (!WebSocketManager.isConnected()) {
            sessionSegment = segment;
            return;
        }
        ArrayList<String> sessionSegments = new ArrayList<>(Collections.singleton(segment));
        boolean success = CrispBus.getInstance().sendSegments(sessionSegments);
        // The buffered segment is cleared only when the send succeeds.
        if (success) {
            sessionSegment = null;
        }
    }

    /**
     * Push an event to current chat session.
     *
     * @param event The event to push.
     */
    public static void pushSessionEvent(@NonNull SessionEvent event) {
        if (!WebSocketManager.isConnected()) {
            sessionEvents.add(event);
            return;
        }
        CrispBus.getInstance().sendEvents(new ArrayList<>(Collections.singleton(event)));
    }

    /**
     * Set an URL of an avatar image for the end-user.
     *
     * @param avatarUrl The image URL (HTTP URL as String).
     * @return false if the URL is not valid.
     */
    public static boolean setUserAvatar(@NonNull String avatarUrl) {
        // An unparsable URL is rejected in both states, and nothing is buffered.
        final URL avatarUrlAsURL = InputValidator.parseUrl(avatarUrl);
        if (avatarUrlAsURL == null) {
            return false;
        }
        if (!WebSocketManager.isConnected()) {
            userAvatarUrl = avatarUrl;
        } else {
            boolean success = CrispBus.getInstance().sendUrl(avatarUrlAsURL);
            // The buffer is cleared only on success. Otherwise it keeps its previous value, which
            // is the value being replayed when the call comes from applyPendingUserData.
            if (success) {
                userAvatarUrl = null;
            }
        }
        return true;
    }

    /**
     * Set a company information to the end-user (via Company object).
     *
     * @param company The user's company information.
     *                Is reset when resetChatSession(Context) is called.
     */
    public static void setUserCompany(@NonNull Company company) {
        if (!WebSocketManager.isConnected()) {
            userCompany = company;
            return;
        }
        boolean success = CrispBus.getInstance().sendCompany(company);
        if (success) {
            userCompany = null;
        }
    }

    /**
     * Set an email of what will be the end-user's email address.
     *
     * @param email The user's email address.
     *              Is reset when resetChatSession(Context) is called.
     * @return false if the email is not valid.
     */
    public static boolean setUserEmail(@NonNull String email) {
        if (!InputValidator.isValidEmail(email)) {
            return false;
        }
        if (!WebSocketManager.isConnected()) {
            userEmail = email;
        } else {
            boolean success = CrispBus.getInstance().sendEmail(email);
            if (success) {
                userEmail = null;
            }
        }
        return true;
    }

    /**
     * Set a nickname of what will be the end-user's name.
     *
     * @param nickname The user's nickname.
     *                 Is reset when resetChatSession(Context) is called.
     */
    public static void setUserNickname(@NonNull String nickname) {
        if (!WebSocketManager.isConnected()) {
            userNickname = nickname;
            return;
        }
        boolean success = CrispBus.getInstance().sendNickname(nickname);
        if (success) {
            userNickname = null;
        }
    }

    /**
     * Set a phone of what will be the end-user's phone number.
     *
     * @param phone The user's phone number.
     * @return false if the phone number is not valid.
     */
    public static boolean setUserPhone(@NonNull String phone) {
        if (!InputValidator.isValidPhone(phone)) {
            return false;
        }
        if (!WebSocketManager.isConnected()) {
            userPhone = phone;
        } else {
            boolean success = CrispBus.getInstance().sendPhone(phone);
            if (success) {
                userPhone = null;
            }
        }
        return true;
    }

    public static @Nullable String getWebsiteId() {
        return websiteId;
    }

    public static @Nullable Context getContext() {
        return appContext;
    }

    private static void flushSessionMaps() {
        CrispBus bus = CrispBus.getInstance();

        // All three maps are sent together and cleared only on success, so a failed send is
        // retried on the next applyPendingUserData.
        boolean success = bus.sendAttributes(sessionBools, sessionInts, sessionStrings);
        if (success) {
            // Only clear when successfully sent
            sessionBools.clear();
            sessionInts.clear();
            sessionStrings.clear();
        }
    }

    private static void flushSessionEvents() {
        CrispBus bus = CrispBus.getInstance();

        // Events are dropped whatever sendEvents reports, unlike the attribute maps.
        bus.sendEvents(sessionEvents);
        // Always clear the events list
        sessionEvents.clear();
    }

    /**
     * Buffered values are replayed through the public setters. If the socket is still
     * disconnected, each setter simply buffers the same value again. Email and phone are validated
     * again on the way.
     */
    public static void applyPendingUserData() {
        // For the user data, we need to only emit it if some of fields were set
        // And for the avatar, we only emit it if it's valid URL
        final String userAvatarUrl = Crisp.userAvatarUrl;
        if (userAvatarUrl != null) {
            setUserAvatar(userAvatarUrl);
        }
        final Company userCompany = Crisp.userCompany;
        if (userCompany != null) {
            setUserCompany(userCompany);
        }
        final String userEmail = Crisp.userEmail;
        if (userEmail != null) {
            setUserEmail(userEmail);
        }

        final String userNickname = Crisp.userNickname;
        if (userNickname != null) {
            setUserNickname(userNickname);
        }
        final String userPhone = Crisp.userPhone;
        if (userPhone != null) {
            setUserPhone(userPhone);
        }

        if (!sessionBools.isEmpty() || !sessionInts.isEmpty() || !sessionStrings.isEmpty()) {
            flushSessionMaps();
        }
        if (!sessionEvents.isEmpty()) {
            flushSessionEvents();
        }
        final String sessionSegment = Crisp.sessionSegment;
        if (sessionSegment != null) {
            setSessionSegment(sessionSegment);
        }
    }

    static void applyPendingConfiguration() {
        // The audio player is released before any reconfiguration, which may clear the audio
        // cache.
        AudioPlayer.release();

        // The website change comes first. configure may itself apply pendingTokenId and reset the
        // session, which clears pendingSessionReset, so the later steps handle only what remains.
        if (pendingWebsiteId != null) {
            // appContext is non-null here because pendingWebsiteId is only set after configure has
            // assigned it.
            configure(appContext, pendingWebsiteId);
            pendingWebsiteId = null;
        }
        if (pendingTokenId != null) {
            setTokenID(pendingTokenId);
            pendingTokenId = null;
        }
        if (pendingSessionReset) {
            resetChatSession(appContext);
            pendingSessionReset = false;
        }
    }

    public static void runOnMainThread(Runnable runnable) {
        // The runnable is always posted, so it runs later even when the caller is already on the
        // main thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

}
