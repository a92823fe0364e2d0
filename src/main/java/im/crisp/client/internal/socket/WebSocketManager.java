/*
 * Keeps one socket.io connection to the chat backend, built from loaded website settings, and fans
 * its events out to weakly held listeners. The static getInstance loads settings through
 * ConfigLoader, caches them in CacheStore, and only then builds the shared manager. Callers that
 * arrive while a load is in flight are queued and all get the same result. Adding the first
 * listener connects and arms a 15 s init timeout. On connect the manager joins a cached session or
 * requests a new one, and a created session is then joined. session:joined cancels the timeout,
 * starts the heartbeat and sends actions queued while offline. Removing the last listener
 * disconnects.
 */
package im.crisp.client.internal.socket;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.internal.base.BaseEvent;
import im.crisp.client.internal.base.ChannelPayload;
import im.crisp.client.internal.base.JsonModel;
import im.crisp.client.internal.exception.CrispException;
import im.crisp.client.internal.exception.InvalidEmailException;
import im.crisp.client.internal.exception.RetryableException;
import im.crisp.client.internal.payload.HeartbeatAction;
import im.crisp.client.internal.payload.SessionJoin;
import im.crisp.client.internal.payload.SessionRequest;
import im.crisp.client.internal.config.ConfigLoader;
import im.crisp.client.internal.model2.AnimationListedEvent;
import im.crisp.client.internal.model2.ArticleModel;
import im.crisp.client.internal.model2.ArticleSuggestion;
import im.crisp.client.internal.model2.JoinedSession;
import im.crisp.client.internal.model2.MessageAcknowledgeEvent;
import im.crisp.client.internal.model2.MessageComposeEvent;
import im.crisp.client.internal.model2.MessageReceivedEvent;
import im.crisp.client.internal.model2.MessageSentEvent;
import im.crisp.client.internal.model2.MessageUpdatedEvent;
import im.crisp.client.internal.model2.SessionCreatedEvent;
import im.crisp.client.internal.model2.SessionErrorEvent;
import im.crisp.client.internal.model2.StorageSyncEvent;
import im.crisp.client.internal.model2.UploadInfo;
import im.crisp.client.internal.model2.UsersAvailableEvent;
import im.crisp.client.internal.model2.WebsiteSettings;
import im.crisp.client.internal.cache.CacheStore;
import im.crisp.client.internal.util.WeakRef;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Web socket connection implementation.
 */
public final class WebSocketManager {

    /**
     * Defines app-wide WS manager tag.
     */
    private static final String TAG = "CrispSocket";
    /**
     * Defines (in ms) initial delay of reconnection attempt.
     */
    private static final long RECONNECT_DELAY_MS = 10000;
    /**
     * Defines (in ms) maximum delay of reconnection attempt.
     */
    private static final long RECONNECT_DELAY_MAX_MS = 30000;
    /**
     * Defines (in ms) socket connection timeout.
     */
    private static final long CONNECT_TIMEOUT_MS = 15000;

    /**
     * Defines the default application <b>heartbeat</b> in ms.
     */
    public static final int HEARTBEAT_INTERVAL_MS = 210000;
    public static final int MAX_IDLE_MS = 300000;

    /**
     * Defines (in ms) initialization retries timeout interval.
     */
    private static final long CHAT_INIT_TIMEOUT_MS = 15000;

    /**
     * The shared manager. It stays null until a settings load succeeds and is replaced on a forced
     * reload. isConnected reads it directly.
     */
    private static WebSocketManager instance = null;
    /**
     * Callers waiting for the settings load in flight, or null while none is.
     */
    private static ArrayList<WebSocketManager.ConnectCallback> loadCallbacks = null;
    /**
     * The settings this manager was built from. Each newly added listener receives them through
     * onAction before anything else.
     */
    private final WebsiteSettings config;
    /**
     * Built once, in the constructor. A forced reload builds a new manager rather than
     * reconnecting this socket.
     */
    private final Socket socket;
    /**
     * Listeners are held weakly, so a caller must keep its own strong reference or it will be
     * pruned. Entries whose referent was collected are removed only at the next notify. The list
     * is copied on write, as socket and timer threads notify while the app thread adds and removes.
     */
    private final CopyOnWriteArrayList<WeakRef<WebSocketManager.SocketListener>> listeners = new CopyOnWriteArrayList<>();
    /**
     * While timeoutTask is non-null, the init window is open. handleErrorEvent and handleException
     * both test this to decide whether an error should become a reconnect.
     */
    private final Timer timeoutTimer = new Timer();
    private TimerTask timeoutTask;
    /**
     * Runs on its own Timer thread, separate from the init timeout, so each schedule can be
     * cancelled without touching the other.
     */
    private final Timer heartbeatTimer = new Timer();
    private TimerTask heartbeatTask;

    /**
     * Read each time a new session is requested, on connect or after invalid_session. Setting it
     * before the first listener is added lets the first request carry it.
     */
    private String websiteToken;
    /**
     * The last joined session, kept only if CacheStore saved it. It is cleared on disconnect and
     * on invalid_session, and replayed to newly added listeners.
     */
    private JoinedSession session;
    /**
     * Actions sent while the socket was down, in call order. They are drained only when a session
     * is joined, not on plain connect.
     */
    private ArrayList<BaseEvent> pendingActions = new ArrayList<>();

    /**
     * Obtains the socket connection interface, creating it if needed.
     *
     * @param callback Callback to be used on success / error.
     */
    public static void getInstance(@Nullable WebSocketManager.ConnectCallback callback) {
        // Same as a non-forced call: if an instance exists and no load is in flight, the callback
        // is answered at once.
        getInstance(false, callback);
    }

    /**
     * Obtains the socket connection interface, creating it if needed.
     *
     * @param force This flag will forcibly reload website settings and
     *              reconnect.
     */
    public static void getInstance(boolean force) {
        // With force false and no callback, this only starts a settings load when no instance
        // exists yet.
        getInstance(force, null);
    }

    /**
     * Obtains the socket connection interface, creating it if needed.
     *
     * @param force     This flag will forcibly reload website settings and
     *                  reconnect.
     * @param callback  Callback to be used on success / error.
     */
    public static void getInstance(boolean force, @Nullable WebSocketManager.ConnectCallback callback) {
        // A non-null list marks a load in flight. The force flag is ignored in this branch, so a
        // forced reload asked for during a load does not start a second one.
        if (loadCallbacks != null) {
            // One settings load at a time: a caller that comes while one is in flight waits for
            // it and is handed the same instance.
            if (callback != null) {
                loadCallbacks.add(callback);
            }
        } else if (instance == null || force) {
            // On a forced reload the old socket is closed and instance is nulled before settings
            // load. Until the new instance is created, isConnected returns false.
            if (instance != null) {
                instance.disconnect();
                instance = null;
            }
            // The callback below captures this local list. The waiters are therefore still reached
            // after the static field is reset to null.
            final ArrayList<WebSocketManager.ConnectCallback> callbacks = new ArrayList<>();
            loadCallbacks = callbacks;
            if (callback != null) {
                callbacks.add(callback);
            }

            ConfigLoader.load(new ConfigLoader.ConfigCallback() {
                @Override
                public void onConfigLoaded(WebsiteSettings settings) {
                    // Cleared before any waiter runs, so a getInstance call made from inside a
                    // waiter's callback does not join this finished load.
                    loadCallbacks = null;
                    // instance is assigned only after the settings are cached. If saveSettings
                    // returns false, no new instance is created and the callers get an error.
                    if (CacheStore.peekInstance().saveSettings(settings)) {
                        try {
                            // The constructor can throw URISyntaxException from IO.socket. In that
                            // case instance stays null and every waiter gets onError.
                            instance = new WebSocketManager(settings);
                            // Waiters are answered in the order they called getInstance, all with
                            // the same manager.
                            for (WebSocketManager.ConnectCallback waiting : callbacks) {
                                waiting.onReady(instance);
                            }
                        } catch (URISyntaxException e) {
                            for (WebSocketManager.ConnectCallback waiting : callbacks) {
                                waiting.onError(e);
                            }
                        }
                    } else {
                        for (WebSocketManager.ConnectCallback waiting : callbacks) {
                            waiting.onError(new CrispException("The website settings could not be cached."));
                        }
                    }
                }

                @Override
                public void onError(Throwable e) {
                    loadCallbacks = null;
                    for (WebSocketManager.ConnectCallback waiting : callbacks) {
                        waiting.onError(e);
                    }
                }
            });

        } else if (callback != null) {
            // Nothing to load, so the callback runs synchronously on the caller's thread.
            callback.onReady(instance);
        }
    }

    /**
     * Builds the socket but does not connect. Connecting starts when addListener sees its first
     * listener.
     */
    private WebSocketManager(@NonNull WebsiteSettings settings) throws URISyntaxException {
        this.init();
        this.config = settings;

        URL baseUrl = this.config.getBaseUrl();
        String socketHost = baseUrl.getProtocol() + "://" + baseUrl.getAuthority();
        String socketPath = baseUrl.getPath();

        IO.Options socketOptions = new IO.Options();
        // Reconnection waits start at 10 s and grow up to the 30 s cap. timeout is the 15 s limit
        // on each connection attempt.
        socketOptions.reconnectionDelay = RECONNECT_DELAY_MS;
        socketOptions.reconnectionDelayMax = RECONNECT_DELAY_MAX_MS;
        socketOptions.timeout = CONNECT_TIMEOUT_MS;
        // Only the websocket transport is offered, with no polling fallback.
        socketOptions.transports = new String[]{"websocket"};
        socketOptions.path = socketPath;

        this.socket = IO.socket(socketHost, socketOptions);
        // Handlers are attached before any connect call, so the first connect event is not missed.
        this.registerSocketListeners();
    }

    /**
     *
     * @return true if socket is cached and connected
     */
    public static boolean isConnected() {
        // This is false while no instance exists, including during a forced reload, and once the
        // last listener has left: the socket itself closes later, on socket.io's own thread.
        return instance != null && !instance.listeners.isEmpty() && instance.isSocketConnected();
    }

    /**
     * The list is copied and cleared before sending. If the socket drops mid-flush, sendAction
     * queues the rest into the emptied list rather than the one being iterated.
     */
    private void flushPendingActions() {
        // Perform pending actions pile-up.
        ArrayList<BaseEvent> actions = new ArrayList<>(this.pendingActions);
        this.pendingActions.clear();

        for (BaseEvent action : actions) {
            this.sendAction(action);
        }
    }

    /**
     * The timeout is armed before connecting, so a connect that never completes leads to a retry
     * after 15 s.
     */
    private void connect() {
        this.startInitTimeout();

        Log.d(TAG, "Connecting…");
        this.socket.connect();
    }

    /**
     * Cancelling the timeout first stops a pending retry from firing after an explicit disconnect.
     */
    private void disconnect() {
        Log.d(TAG, "Disconnecting…");

        this.cancelInitTimeout();
        this.socket.disconnect();
    }

    /**
     * The null check keeps one timeout alive across repeated connect calls instead of stacking
     * them. Only cancelInitTimeout resets the field.
     */
    private void startInitTimeout() {
        if (this.timeoutTask == null) {
            Log.d(TAG, "Starting chat initialization timeout of " + (CHAT_INIT_TIMEOUT_MS / 1000) + " seconds.");

            // Retry to establish connection, and both session creation and session join.
            this.timeoutTask = new TimerTask() {
                @Override
                public void run() {
                    Log.i(TAG, "Chat initialization timeout has been exceeded.");

                    // Disconnect to dispose previous connection attempts.
                    WebSocketManager.this.disconnect();
                    // disconnect has already nulled timeoutTask, so handleException takes its else
                    // branch. Listeners receive this RetryableException, whose action calls
                    // connect.
                    WebSocketManager.this.handleException(new RetryableException(WebSocketManager.this::connect));
                }
            };
            // One-shot task: it fires once, 15000 ms after scheduling, unless cancelled first.
            this.timeoutTimer.schedule(this.timeoutTask, CHAT_INIT_TIMEOUT_MS);
        }
    }

    private void cancelInitTimeout() {
        if (this.timeoutTask != null) {
            Log.d(TAG, "Clearing chat initialization timeout.");

            // Cancel timeout to avoid unnecessary retries.
            this.timeoutTask.cancel();
            this.timeoutTask = null;
        }
    }

    private void startHeartbeat() {
        // Guarded so that several joins on one connection keep a single repeating task.
        if (this.heartbeatTask == null) {
            Log.d(TAG, "Scheduling heartbeat timer…");

            this.heartbeatTask = new TimerTask() {
                @Override
                public void run() {
                    WebSocketManager.this.sendAction(new HeartbeatAction());
                }
            };
            // The first heartbeat goes 210 s after the join, then every 210 s. If the socket is
            // down when it fires, sendAction queues it.
            this.heartbeatTimer.schedule(this.heartbeatTask, HEARTBEAT_INTERVAL_MS, HEARTBEAT_INTERVAL_MS);
        }
    }

    private void stopHeartbeat() {
        if (this.heartbeatTask != null) {
            Log.d(TAG, "Invalidating heartbeat timer…");

            this.heartbeatTask.cancel();
            this.heartbeatTask = null;
        }
    }

    private void onSocketConnect() {
        Log.d(TAG, "Connected to WebSocket.");
        // Listeners hear onConnected before the session join or request is sent.
        this.notifyConnected();

        BaseEvent action;

        Log.d(TAG, "SESSION CACHE - WEBSOCKET CONNECT");
        // A cached session takes priority: its id is rejoined instead of creating a new session.
        JoinedSession session = CacheStore.peekInstance().getSession();
        String sessionId = session != null ? session.getSessionId() : null;

        if (sessionId != null) {
            // Restore session.
            Log.d(TAG, "Found saved session.");
            action = new SessionJoin(sessionId);
        } else {
            // Create new session.
            action = new SessionRequest(this.websiteToken);
        }

        // If the socket dropped again in between, sendAction queues this and it waits for a later
        // join.
        this.sendAction(action);
    }

    private void onSocketDisconnect() {
        Log.i(TAG, "Disconnected from WebSocket.");

        // Dropping the session stops a dead connection's session from being replayed to new
        // listeners. The init timeout is left as it is.
        this.session = null;
        this.stopHeartbeat();
        this.notifyDisconnected();
    }

    /**
     * args[0], as a string, selects the case. With no args the error is only logged.
     */
    private void handleErrorEvent(@Nullable String event, Object... args) {
        this.logErrorArgs(event, args);
        String errorType;

        // Catch error type if available.
        if (args.length > 0) {
            errorType = String.valueOf(args[0]);

            switch (errorType) {

                case "invalid_session": {
                    // If clearSession returns false, nothing is sent and the in-memory session is
                    // kept.
                    if (CacheStore.peekInstance().clearSession()) {
                        // Reset session and create it again.
                        this.session = null;
                        this.sendAction(new SessionRequest(this.websiteToken));
                    }

                    break;
                }

                case "email:invalid_format": {
                    this.notifyError(new InvalidEmailException(errorType));
                    break;
                }

                default: {
                    // Retry to establish connection, and both session creation and session join.
                    if (this.timeoutTask != null) {
                        // Disconnect to dispose previous connection attempts.
                        this.disconnect();
                        this.handleException(new RetryableException(this::connect));
                    }

                    break;
                }

            }

        }
    }

    /**
     * With the init window open, the given exception is logged but listeners get a
     * RetryableException that reconnects instead. Outside the window they get the original
     * exception.
     */
    private void handleException(Throwable exception) {
        this.logException(exception);

        if (this.timeoutTask != null) {
            this.disconnect();
            this.notifyError(new RetryableException(this::connect));
        } else {
            this.notifyError(exception);
        }
    }

    private void dispatchAction(@NonNull ChannelPayload result) {
        String actionError = result.getError();
        String actionName;

        if (actionError != null) {
            actionName = result.getChannel();
            // The channel becomes the event name and the error string the sole arg. Example: error
            // "invalid_session" on any channel lands in the invalid_session case.
            handleErrorEvent(actionName, actionError);
        } else {
            actionName = result.getChannel();

            // Channels not listed are dropped. Each cast assumes the channel matches the class the
            // socket handler parsed into.
            switch (actionName) {

                case "message:received": {
                    this.onMessageReceived((MessageReceivedEvent) result);
                    break;
                }
                case "message:sent": {
                    this.onMessageSent((MessageSentEvent) result);
                    break;
                }
                case "message:compose:received": {
                    this.onMessageComposeReceived((MessageComposeEvent) result);
                    break;
                }
                case "message:acknowledge:read:send": {
                    this.onMessageAcknowledged((MessageAcknowledgeEvent) result);
                    break;
                }
                case "message:updated": {
                    this.onMessageUpdated((MessageUpdatedEvent) result);
                    break;
                }
                case "storage:sync:update": {
                    this.onStorageUpdated((StorageSyncEvent) result);
                    break;
                }
                case "session:created": {
                    this.onSessionCreated((SessionCreatedEvent) result);
                    break;
                }
                case "session:joined": {
                    this.onSessionJoined((JoinedSession) result);
                    break;
                }
                case "website:users:available": {
                    this.onUsersAvailable((UsersAvailableEvent) result);
                    break;
                }
                case "bucket:url:upload:generated": {
                    this.onBucketUrlGenerated((UploadInfo) result);
                    break;
                }
                case "media:animation:listed": {
                    this.onAnimationListed((AnimationListedEvent) result);
                    break;
                }
                case "helpdesk:article:searched": {
                    this.onArticleSearched((ArticleModel) result);
                    break;
                }
                case "helpdesk:article:suggested": {
                    this.onArticleSuggested((ArticleSuggestion) result);
                    break;
                }

            }
        }
    }

    /**
     * A new session is joined at once; initialization only completes on session:joined.
     */
    private void onSessionCreated(@NonNull SessionCreatedEvent event) {
        this.logReceivedAction(event);

        String sessionId = event.getSessionId();
        // Automatically join existing session.
        this.sendAction(new SessionJoin(sessionId));
    }

    /**
     * Order matters. The timeout is cancelled first, so later errors no longer reconnect. Queued
     * actions are flushed last, after listeners have the session.
     */
    private void onSessionJoined(@NonNull JoinedSession event) {
        // Since chat is initialized, timeout can be safely canceled.
        this.cancelInitTimeout();

        // Cache joined session.
        if (CacheStore.peekInstance().saveSession(event)) {
            this.session = event;
        }

        this.startHeartbeat();
        this.logReceivedAction(event);
        this.notifyAction(event);

        this.flushPendingActions();
    }

    private void onUsersAvailable(@NonNull UsersAvailableEvent event) {
        this.logReceivedAction(event);
        this.notifyAction(event);
    }

    /**
     * Only logged; storage sync events are not forwarded to listeners.
     */
    private void onStorageUpdated(@NonNull StorageSyncEvent event) {
        this.logReceivedAction(event);
    }

    private void onMessageAcknowledged(@NonNull MessageAcknowledgeEvent event) {
        this.logReceivedAction(event);
        this.notifyAction(event);
    }

    private void onMessageReceived(@NonNull MessageReceivedEvent event) {
        this.logReceivedAction(event);
        this.notifyAction(event);
    }

    private void onMessageComposeReceived(@NonNull MessageComposeEvent event) {
        this.logReceivedAction(event);
        this.notifyAction(event);
    }

    private void onMessageSent(@NonNull MessageSentEvent event) {
        this.logReceivedAction(event);
        this.notifyAction(event);
    }

    private void onMessageUpdated(@NonNull MessageUpdatedEvent event) {
        this.logReceivedAction(event);
        this.notifyAction(event);
    }

    private void onBucketUrlGenerated(@NonNull UploadInfo event) {
        this.logReceivedAction(event);
        this.notifyAction(event);
    }

    private void onAnimationListed(@NonNull AnimationListedEvent event) {
        this.logReceivedAction(event);
        this.notifyAction(event);
    }

    private void onArticleSearched(@NonNull ArticleModel event) {
        this.logReceivedAction(event);
        this.notifyAction(event);
    }

    private void onArticleSuggested(@NonNull ArticleSuggestion event) {
        this.logReceivedAction(event);
        this.notifyAction(event);
    }

    private void registerSocketListeners() {
        // Each data handler casts its first argument to JSONObject, parses it with
        // JsonModel.tryFromJson, and dispatches only a non-null result.
        this.socket
                // Connection events
                .on("connect", args -> this.onSocketConnect())
                .on("connect_error", args -> this.handleErrorEvent("connect_error", args))
                .on("disconnect", args -> this.onSocketDisconnect())
                // Data events
                .on("session:created", args -> {
                    if (args.length > 0) {
                        // The first argument is cast to JSONObject. A null result from tryFromJson
                        // is skipped, so nothing is dispatched.
                        SessionCreatedEvent event = JsonModel.tryFromJson((JSONObject) args[0], SessionCreatedEvent.class);

                        if (event != null) {
                            this.dispatchAction(event);
                        }
                    }
                })
                .on("session:joined", args -> {
                    if (args.length > 0) {
                        JoinedSession event = JsonModel.tryFromJson((JSONObject) args[0], JoinedSession.class);

                        if (event != null) {
                            this.dispatchAction(event);
                        }
                    }
                })
                .on("session:error", args -> {
                    if (args.length > 0) {
                        SessionErrorEvent event = JsonModel.tryFromJson((JSONObject) args[0], SessionErrorEvent.class);

                        if (event != null) {
                            this.dispatchAction(event);
                        }
                    }
                })
                .on("website:users:available", args -> {
                    // This channel carries a bare Boolean rather than JSON, so it is wrapped
                    // directly. Any other type is ignored.
                    if (args.length > 0 && args[0] instanceof Boolean) {
                        this.dispatchAction(new UsersAvailableEvent((boolean) args[0]));
                    }
                })
                .on("storage:sync:update", args -> {
                    if (args.length > 0) {
                        StorageSyncEvent event = JsonModel.tryFromJson((JSONObject) args[0], StorageSyncEvent.class);

                        if (event != null) {
                            this.dispatchAction(event);
                        }
                    }
                })
                .on("message:compose:received", args -> {
                    if (args.length > 0) {
                        MessageComposeEvent event = JsonModel.tryFromJson((JSONObject) args[0], MessageComposeEvent.class);

                        if (event != null) {
                            this.dispatchAction(event);
                        }
                    }
                })
                .on("message:sent", args -> {
                    if (args.length > 0) {
                        MessageSentEvent event = JsonModel.tryFromJson((JSONObject) args[0], MessageSentEvent.class);

                        if (event != null) {
                            this.dispatchAction(event);
                        }
                    }
                })
                .on("message:updated", args -> {
                    if (args.length > 0) {
                        MessageUpdatedEvent event = JsonModel.tryFromJson((JSONObject) args[0], MessageUpdatedEvent.class);

                        if (event != null) {
                            this.dispatchAction(event);
                        }
                    }
                })
                .on("message:acknowledge:read:send", args -> {
                    if (args.length > 0) {
                        MessageAcknowledgeEvent event = JsonModel.tryFromJson((JSONObject) args[0], MessageAcknowledgeEvent.class);

                        if (event != null) {
                            this.dispatchAction(event);
                        }
                    }
                })
                .on("message:received", args -> {
                    if (args.length > 0) {
                        MessageReceivedEvent event = JsonModel.tryFromJson((JSONObject) args[0], MessageReceivedEvent.class);

                        if (event != null) {
                            this.dispatchAction(event);
                        }
                    }
                })
                .on("bucket:url:upload:generated", args -> {
                    if (args.length > 0) {
                        UploadInfo event = JsonModel.tryFromJson((JSONObject) args[0], UploadInfo.class);

                        if (event != null) {
                            this.dispatchAction(event);
                        }
                    }
                })
                .on("media:animation:listed", args -> {
                    if (args.length > 0) {
                        AnimationListedEvent event = JsonModel.tryFromJson((JSONObject) args[0], AnimationListedEvent.class);

                        if (event != null) {
                            this.dispatchAction(event);
                        }
                    }
                })
                .on("helpdesk:article:searched", args -> {
                    if (args.length > 0) {
                        ArticleModel event = JsonModel.tryFromJson((JSONObject) args[0], ArticleModel.class);

                        if (event != null) {
                            this.dispatchAction(event);
                        }
                    }
                })
                .on("helpdesk:article:suggested", args -> {
                    if (args.length > 0) {
                        ArticleSuggestion event = JsonModel.tryFromJson((JSONObject) args[0], ArticleSuggestion.class);

                        if (event != null) {
                            this.dispatchAction(event);
                        }
                    }
                });
    }

    private void init() {
    }

    /**
     * Stale references are pruned first, so the loop below only walks listeners whose referent was
     * alive at pruning.
     */
    private void notifyConnected() {
        this.removeStaleListeners();

        for (WeakReference<WebSocketManager.SocketListener> ref : this.listeners) {
            ref.get().onConnected();
        }
    }

    /**
     * Runs on every socket disconnect, including ones socket.io follows with its own reconnection
     * attempts.
     */
    private void notifyDisconnected() {
        this.removeStaleListeners();

        for (WeakReference<SocketListener> ref : this.listeners) {
            ref.get().onDisconnected();
        }
    }

    /**
     * Listeners are called in the order they were added, on the thread that delivered the event.
     */
    private void notifyAction(ChannelPayload result) {
        this.removeStaleListeners();
        for (WeakReference<SocketListener> ref : this.listeners) {
            ref.get().onAction(result);
        }
    }

    private void notifyError(Throwable exception) {
        this.removeStaleListeners();
        for (WeakReference<SocketListener> ref : this.listeners) {
            ref.get().onError(exception);
        }
    }

    /**
     * A reference is stale once its listener has been garbage collected and get returns null.
     */
    private void removeStaleListeners() {
        Iterator<WeakRef<WebSocketManager.SocketListener>> it = this.listeners.iterator();

        while (it.hasNext()) {
            WeakRef<WebSocketManager.SocketListener> listener = it.next();

            if (listener.get() == null) {
                // The list's iterator walks a snapshot and cannot remove, so the list does.
                this.listeners.remove(listener);
            }
        }
    }

    private void logReceivedAction(ChannelPayload payload) {
        Log.d(TAG, "Received action " + payload.getChannel());
    }

    private void logSentAction(BaseEvent action) {
        Log.d(TAG, "Sending action " + action.getName());
    }

    private void logException(Throwable e) {
        Log.e(TAG, e.toString());
    }

    /**
     * Example: args ("a", "b") give "Args: [\n\ta,\n\tb\n]". No args give "Args: [\n\n]".
     */
    private void logErrorArgs(String event, Object... args) {
        StringBuilder argsBuilder = new StringBuilder("Args: [\n");
        int i = 0;
        int n = args.length;
        for (Object arg : args) {
            argsBuilder.append('\t').append(arg);
            if (++i < n) {
                argsBuilder.append(",\n");
            }
        }
        argsBuilder.append("\n]");

        Log.e(TAG, "A websocket error occured.\nName: " + event + "\n" + argsBuilder.toString());
    }

    // ~ Socket methods

    /**
     * Define the website token to be used for connecting to websockets API.
     *
     * @param websiteToken Website token.
     */
    public void setWebsiteToken(@Nullable String websiteToken) {
        // Only affects session requests sent after this call. A session already joined is kept.
        this.websiteToken = websiteToken;
    }

    /**
     * @return <b>true</b> if socket is connected, <b>false</b> otherwise.
     */
    public boolean isSocketConnected() {
        // True only while socket.io reports an open connection. A connected socket may not yet
        // have a joined session.
        return this.socket != null && this.socket.connected();
    }

    /**
     * Adds a <code>listener</code> for on action event.
     *
     * @param listener Socket callback.
     */
    public void addListener(@NonNull WebSocketManager.SocketListener listener) {
        // A fresh wrapper is made on each call. Duplicate detection depends on how the list's
        // contains compares these wrappers.
        WeakRef<WebSocketManager.SocketListener> weakRef = new WeakRef<>(listener);

        // Check for duplicate to avoid multiple registration of a single listener.
        if (!this.listeners.contains(weakRef)) {
            // Inserting new listener reference.
            this.listeners.add(weakRef);

            int n = this.listeners.size();
            Log.d(TAG, "Adding listener. Number of listeners is " + n + '.');

            // If website settings already loaded.
            if (this.config != null) {
                // Replaying settings and session lets a late listener catch up without waiting for
                // new events.
                listener.onAction(this.config);
            }
            // If session is already joined.
            if (this.session != null) {
                listener.onAction(this.session);
            }

            // Init connection with backend on first listener set.
            if (n == 1) {
                this.connect();
            } else if (this.isSocketConnected()) {
                listener.onConnected();
            }
        }
    }

    /**
     * Removes a <code>listener</code> from the pool.
     *
     * @param listener Listener holding a socket callback.
     */
    public void removeListener(@NonNull WebSocketManager.SocketListener listener) {
        WeakRef<WebSocketManager.SocketListener> ref = new WeakRef<>(listener);
        // Removing a listener that was never added changes nothing. An empty list still leads to
        // disconnect.
        this.listeners.remove(ref);

        Log.d(TAG, "Removing listener. Number of listeners is " + this.listeners.size() + '.');
        if (this.listeners.isEmpty()) {
            // The socket closes but the manager and its queue stay. A later first listener
            // reconnects the same socket.
            this.disconnect();
        }
    }

    /**
     * Sends an action event along with data to socket server.<br>
     * If socket is <b>not connected</b>, this action will be queued.
     *
     * @param action Instance of {@link BaseEvent} to be sent to server.
     */
    public void sendAction(BaseEvent action) {
        // Without a connection the action is queued. With a connection it is emitted at once, even
        // before a session is joined.
        if (this.isSocketConnected()) {
            String event = action.getName();
            JSONObject data = action.toJsonObject();

            this.logSentAction(action);
            this.socket.emit(event, data);
        } else {
            this.pendingActions.add(action);
        }
    }

    /**
     * Defines callback to be used on successful socket connection retrieval.
     */
    public interface ConnectCallback {
        /**
         * Called once per getInstance request, either with the ready manager or with the failure.
         */
        void onReady(@NonNull WebSocketManager manager);
        void onError(@NonNull Throwable e);
    }

    /**
     * Defines callback to be used on socket state changes.
     */
    public interface SocketListener {
        /**
         * Receives the replayed settings and session as well as every forwarded event, including
         * session:joined.
         */
        void onAction(@NonNull ChannelPayload result);
        void onError(@NonNull Throwable e);
        /**
         * Called from the socket's connect event, or directly by addListener when the socket is
         * already connected.
         */
        void onConnected();
        void onDisconnected();
    }

}
