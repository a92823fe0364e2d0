/*
 * Routes traffic between the chat UI and a WebSocket connection through one lazily created shared
 * bus. Most outgoing calls first change the cached session or messages in CacheStore and return a
 * boolean for that step. They then send a payload once WebSocketManager hands back a ready socket.
 * Incoming payloads arrive through onAction and are switched on their channel string in
 * dispatchSocketEvent, which updates the cache, may reply with acknowledgements or storage syncs,
 * and notifies every live listener. Sent messages that are not yet confirmed stay pending, and a
 * Timer sweep reports those older than 30 seconds as failed. The socket connection is requested
 * when the first listener is registered.
 */
package im.crisp.client.internal.socket;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

import im.crisp.client.Crisp;
import im.crisp.client.data.Company;
import im.crisp.client.data.SessionEvent;
import im.crisp.client.internal.base.ChannelPayload;
import im.crisp.client.internal.cache.AudioPlayerManager;
import im.crisp.client.internal.cache.CacheStore;
import im.crisp.client.internal.content.AnimationContent;
import im.crisp.client.internal.content.DownloadMessageContent;
import im.crisp.client.internal.content.MessageContent;
import im.crisp.client.internal.exception.InvalidEmailException;
import im.crisp.client.internal.exception.RetryableException;
import im.crisp.client.internal.model.ChatPresence;
import im.crisp.client.internal.model.Message;
import im.crisp.client.internal.model.WidgetState;
import im.crisp.client.internal.model2.AnimationListedEvent;
import im.crisp.client.internal.model2.ArticleModel;
import im.crisp.client.internal.model2.ArticleSuggestion;
import im.crisp.client.internal.model2.JoinedSession;
import im.crisp.client.internal.model2.MessageAcknowledgeEvent;
import im.crisp.client.internal.model2.MessageComposeEvent;
import im.crisp.client.internal.model2.MessageReceivedEvent;
import im.crisp.client.internal.model2.MessageSentEvent;
import im.crisp.client.internal.model2.MessageUpdatedEvent;
import im.crisp.client.internal.model2.UploadInfo;
import im.crisp.client.internal.model2.UsersAvailableEvent;
import im.crisp.client.internal.model2.WebsiteSettings;
import im.crisp.client.internal.payload.AcknowledgeDelivered;
import im.crisp.client.internal.payload.AcknowledgePending;
import im.crisp.client.internal.payload.AcknowledgeRead;
import im.crisp.client.internal.payload.AnimationList;
import im.crisp.client.internal.payload.ArticleSearch;
import im.crisp.client.internal.payload.ArticleSuggest;
import im.crisp.client.internal.payload.ComposeMessage;
import im.crisp.client.internal.payload.FileUpload;
import im.crisp.client.internal.payload.MessageSend;
import im.crisp.client.internal.payload.MessageUpdate;
import im.crisp.client.internal.payload.SessionEvents;
import im.crisp.client.internal.payload.SessionSetCompany;
import im.crisp.client.internal.payload.SessionSetData;
import im.crisp.client.internal.payload.SessionSetEmail;
import im.crisp.client.internal.payload.SessionSetNickname;
import im.crisp.client.internal.payload.SessionSetPhone;
import im.crisp.client.internal.payload.SessionSetSegments;
import im.crisp.client.internal.payload.SessionSetUrl;
import im.crisp.client.internal.payload.StorageSyncUpdate;
import im.crisp.client.internal.util.ChatEventAdapter;
import im.crisp.client.internal.util.Utils;
import im.crisp.client.internal.util.WeakRef;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * WebSocketManager calls back into the bus through the SocketListener methods onAction, onError,
 * onConnected and onDisconnected once connect has registered it.
 */
public final class CrispBus implements WebSocketManager.SocketListener {
    private static final String TAG = "CrispBus";

    /**
     * Period of the stale-message sweep. The first run also waits this long, so a pending message
     * is first checked about 5 seconds after the sweep is scheduled.
     */
    private static final int SWEEP_INTERVAL_MS = 5000;
    /**
     * Age, measured from the message's own date, past which a pending message counts as failed.
     * The test is strictly greater: a message dated at 0 ms is kept by a sweep at 30000 ms and
     * failed by the one at 35000 ms.
     */
    private static final int STALE_THRESHOLD_MS = 30000; // 30 * 1000

    /**
     * Set on the first getInstance call and kept for the life of the process; nothing in this
     * class clears it.
     */
    private static CrispBus instance;

    /**
     * Receiver for every broadcast the bus makes. Each method is called from a matching notify
     * helper on whatever thread triggered it: a socket callback, the sweep timer, or a UI call
     * such as openGallery.
     */
    public interface BusListener {
        // Connection status
        void onConnected();

        void onDisconnected();

        // Session
        void onSettings(@NonNull WebsiteSettings settings);

        void onSessionJoined(@NonNull JoinedSession joinedSession);

        void onCloseGallery();

        void onOpenHelpdesk();

        // Messages
        void onMessageSent(@NonNull Message message);

        void onMessageChanged(@NonNull Message message);

        void onMessageDeleted(@NonNull Message message);

        void onMessageAdded(@NonNull Message message);

        void onMessageUpdated(@NonNull Message message);

        void onMessagesAcknowledged(@NonNull List<Long> list);

        void onMessageFailed(@NonNull Message message);

        void onOpenGallery(@NonNull DownloadMessageContent download);

        void onAnimationContent(AnimationContent animation);

        // Events

        void onToggleMediaSelection(boolean isOpen);

        void onAvailabilityType(ChatPresence.ActionListener type);

        void onSmileyPicked(ChatEventAdapter smiley);

        // Errors
        void onError(@NonNull Throwable error);

        // Extra
        void onUploadInfo(@NonNull UploadInfo info);

        void onAnimationsListed(@NonNull AnimationListedEvent animations);

        void onArticleSuggested(@NonNull ArticleSuggestion articles);

        void onArticleSearched(@NonNull ArticleModel model);
    }

    /**
     * Copied on write: the socket and timer threads notify while the UI thread adds and removes.
     */
    private final CopyOnWriteArrayList<WeakRef<BusListener>> listeners = new CopyOnWriteArrayList<>();

    /**
     * Fetched once when the bus is built. The sweep, the pending-list checks after a release and
     * the typing indicator use this field, while most other methods call CacheStore.peekInstance()
     * again on each call.
     */
    private final CacheStore store = CacheStore.peekInstance();

    /**
     * A java.util.Timer runs all its tasks on one background thread, which is where sweepTask
     * executes.
     */
    private final Timer timer = new Timer();

    /**
     * Non-null exactly while a sweep is scheduled, so scheduleSweep can tell one is already
     * running and never stacks a second.
     */
    private TimerTask sweepTask;

    /**
     * Returns the shared bus, creating it on first use; every later call returns the same object.
     */
    @NonNull
    public static CrispBus getInstance() {
        if (instance == null)
            instance = new CrispBus();
        return instance;
    }

    /**
     * Starts the periodic sweep unless one is already scheduled. It is requested by sendMessage,
     * resendMessage and updateMessageContent when sending, so pending outgoing messages keep being
     * checked for age.
     */
    private void scheduleSweep() {
        if (sweepTask == null) {
            sweepTask = new TimerTask() {
                @Override
                public void run() {
                    // One timestamp per run, so every pending message in the snapshot is aged
                    // against the same instant.
                    Date now = new Date();
                    // Iterates over a copy of the pending list, taken under the store's lock, so
                    // releaseMessage can change the store's pending messages while the loop runs.
                    ArrayList<Message> events;
                    synchronized (store) {
                        events = new ArrayList<>(store.getPendingMessages());
                    }
                    for (Message message : events) {
                        // Age in milliseconds: a message dated 31000 ms before now gives 31000 >
                        // 30000 and is released with false as the second argument, unlike the true
                        // passed when the server confirms a send.
                        if (now.getTime() - message.getDate().getTime() > STALE_THRESHOLD_MS) {
                            Message stale = store.releaseMessage(message, false);
                            // This runs on the Timer's background thread, so onMessageFailed
                            // reaches listeners from that thread, not from the thread that sent
                            // the message. A message already released elsewhere gives null.
                            if (stale != null) notifyMessageFailed(stale);
                        }
                    }
                }
            };
            // Timer.schedule with a period is fixed-delay: each later run is timed from when the
            // previous run actually started, so a late run pushes the following ones back rather
            // than causing catch-up runs.
            timer.schedule(sweepTask, SWEEP_INTERVAL_MS, SWEEP_INTERVAL_MS);
        }
    }

    /**
     * Stops the sweep once nothing is pending. The field is cleared because a cancelled TimerTask
     * cannot be scheduled again, so the next scheduleSweep must build a new one.
     */
    private void cancelSweep() {
        if (sweepTask != null) {
            sweepTask.cancel();
            sweepTask = null;
        }
    }

    /**
     * Asks WebSocketManager for a socket and registers the bus as its listener. On failure,
     * listeners receive a RetryableException whose action calls connect again, so any retry is
     * left to whoever handles onError.
     */
    private void connect() {
        WebSocketManager.getInstance(new WebSocketManager.ConnectCallback() {
            @Override
            public void onReady(@NonNull WebSocketManager webSocket) {
                webSocket.addListener(CrispBus.this);
            }

            @Override
            public void onError(@NonNull Throwable error) {
                CrispBus.this.onError(new RetryableException(() -> CrispBus.this.connect()));
            }
        });
    }

    // Callbacks

    private void pruneListeners() {
        // Drops entries whose listener has been garbage collected, so the notify loop that follows
        // sees only references that were live when pruning ran.
        final Iterator<WeakRef<BusListener>> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            final WeakRef<BusListener> ref = iterator.next();
            if (ref.get() == null) {
                // The list's iterator walks a snapshot and cannot remove, so the list does.
                listeners.remove(ref);
            }
        }
    }

    /**
     * Each notify helper follows this pattern: prune dead references, then call the listener
     * method on every remaining entry in registration order, over the snapshot of the list that
     * the loop starts with.
     */
    private void notifyConnected() {
        pruneListeners();
        for (WeakReference<BusListener> listener : listeners) {
            listener.get().onConnected();
        }
    }

    /**
     * Forwarded from onDisconnected. The sweep is not stopped here, so pending messages can still
     * time out while the socket is down.
     */
    private void notifyDisconnected() {
        pruneListeners();
        for (WeakReference<BusListener> listener : listeners) {
            listener.get().onDisconnected();
        }
    }

    /**
     * Only the settings channel in dispatchSocketEvent triggers this.
     */
    private void notifySettings(WebsiteSettings websiteSettings) {
        pruneListeners();
        for (WeakReference<BusListener> listener : listeners) {
            listener.get().onSettings(websiteSettings);
        }
    }

    /**
     * Sent after anything that changes the session as listeners see it: joining, an availability
     * update, the first outgoing message, a new email or phone, and an invalid-email alert.
     */
    private void notifySessionJoined(JoinedSession joinedSession) {
        pruneListeners();
        for (WeakReference<BusListener> listener : listeners) {
            listener.get().onSessionJoined(joinedSession);
        }
    }

    private void notifyOpenHelpdesk() {
        pruneListeners();
        for (WeakReference<BusListener> listener : listeners) {
            listener.get().onOpenHelpdesk();
        }
    }

    /**
     * Called right after a send or resend action is queued on the socket, and when a stored
     * outgoing message is replayed on join. A server confirmation follows later as
     * notifyMessageUpdated.
     */
    private void notifyMessageSent(Message message) {
        pruneListeners();
        for (WeakReference<BusListener> listener : listeners) {
            listener.get().onMessageSent(message);
        }
    }

    /**
     * Reached only from the sweep, with the message the cache released as stale.
     */
    private void notifyMessageFailed(Message message) {
        pruneListeners();
        for (WeakReference<BusListener> listener : listeners) {
            listener.get().onMessageFailed(message);
        }
    }

    /**
     * Used after releaseMessage returns the confirmed form of a pending message, from message:sent
     * or from a message:updated whose id is pending.
     */
    private void notifyMessageUpdated(Message message) {
        pruneListeners();
        for (WeakReference<BusListener> listener : listeners) {
            listener.get().onMessageUpdated(message);
        }
    }

    /**
     * The list holds the ids that were passed to markMessagesRead, not only the ones whose state
     * changed.
     */
    private void notifyMessagesAcknowledged(List<Long> acknowledges) {
        pruneListeners();
        for (WeakReference<BusListener> listener : listeners) {
            listener.get().onMessagesAcknowledged(acknowledges);
        }
    }

    /**
     * Called for messages newly stored in the cache: received messages, the placeholder, identity
     * prompts and the typing indicator.
     */
    private void notifyMessageAdded(Message message) {
        pruneListeners();
        for (WeakReference<BusListener> listener : listeners) {
            listener.get().onMessageAdded(message);
        }
    }

    /**
     * Used when a message already in the cache changes in place, or when refreshMessage asks for a
     * redraw without any cache change.
     */
    private void notifyMessageChanged(Message message) {
        pruneListeners();
        for (WeakReference<BusListener> listener : listeners) {
            listener.get().onMessageChanged(message);
        }
    }

    /**
     * Fires after the identity prompt or the typing indicator has been removed from the cache,
     * carrying the removed object.
     */
    private void notifyMessageDeleted(Message message) {
        pruneListeners();
        for (WeakReference<BusListener> listener : listeners) {
            listener.get().onMessageDeleted(message);
        }
    }

    /**
     * Only the bucket:url:upload:generated channel triggers this.
     */
    private void notifyUpload(UploadInfo uploadInfo) {
        pruneListeners();
        for (WeakReference<BusListener> listener : listeners) {
            listener.get().onUploadInfo(uploadInfo);
        }
    }

    /**
     * Receives every socket or connection error except the invalid-email case that onError handles
     * itself.
     */
    private void notifyError(Throwable e) {
        pruneListeners();
        for (WeakReference<BusListener> listener : listeners) {
            listener.get().onError(e);
        }
    }

    /**
     * Tells listeners which contact type to ask the visitor for; fed by selectIdentityType and by
     * showIdentityPrompt when a prompt already exists.
     */
    private void notifyAvailabilityType(ChatPresence.ActionListener event) {
        pruneListeners();
        for (WeakReference<BusListener> listener : listeners) {
            listener.get().onAvailabilityType(event);
        }
    }

    private void notifyToggleMediaSelection(boolean isOpen) {
        pruneListeners();
        for (WeakReference<BusListener> listener : listeners) {
            listener.get().onToggleMediaSelection(isOpen);
        }
    }

    private void notifySmileyPicked(ChatEventAdapter smiley) {
        pruneListeners();
        for (WeakReference<BusListener> listener : listeners) {
            listener.get().onSmileyPicked(smiley);
        }
    }

    private void notifyAnimationContent(AnimationContent content) {
        pruneListeners();
        for (WeakReference<BusListener> listener : listeners) {
            listener.get().onAnimationContent(content);
        }
    }

    private void notifyOpenGallery(@NonNull DownloadMessageContent content) {
        pruneListeners();
        for (WeakReference<BusListener> listener : listeners) {
            listener.get().onOpenGallery(content);
        }
    }

    private void notifyArticleSuggested(ArticleSuggestion model) {
        pruneListeners();
        for (WeakReference<BusListener> listener : listeners) {
            listener.get().onArticleSuggested(model);
        }
    }

    private void notifyArticleSearched(ArticleModel model) {
        pruneListeners();
        for (WeakReference<BusListener> listener : listeners) {
            listener.get().onArticleSearched(model);
        }
    }

    private void notifyAnimationsListed(AnimationListedEvent animations) {
        pruneListeners();
        for (WeakReference<BusListener> listener : listeners) {
            listener.get().onAnimationsListed(animations);
        }
    }

    private void notifyCloseGallery() {
        pruneListeners();
        for (WeakReference<BusListener> listener : listeners) {
            listener.get().onCloseGallery();
        }
    }

    /**
     * Pure broadcast: nothing is cached or sent over the socket. The same holds for pickSmiley,
     * toggleMediaSelection, selectIdentityType, openGallery and closeGallery.
     */
    public void openHelpdesk() {
        notifyOpenHelpdesk();
    }

    // Channel Handlers

    public void sendComposing(@Nullable final String composingMessage, final boolean isComposing) {
        // Maps the flag to START or STOP; the draft text may be null. If no socket can be
        // obtained, the empty onError means nothing is sent and no listener hears of it. Most
        // senders below share this silent callback.
        WebSocketManager.getInstance(new WebSocketManager.ConnectCallback() {
            @Override
            public void onReady(@NonNull WebSocketManager webSocket) {
                ComposeMessage.ComposeType type = isComposing
                        ? ComposeMessage.ComposeType.START
                        : ComposeMessage.ComposeType.STOP;
                webSocket.sendAction(new ComposeMessage(composingMessage, type));
            }

            @Override
            public void onError(@NonNull Throwable error) {
            }
        });
    }

    /**
     * Returns true once the message is cached against a live session. The socket send happens in a
     * callback, so the result says nothing about delivery. False means there is no session or the
     * cache did not accept the message.
     */
    public boolean sendMessage(@NonNull final Message message) {
        final CacheStore cache = CacheStore.peekInstance();
        // True when the visitor had written nothing before this send. It is read before
        // addMessage so the new message cannot affect it.
        final boolean isFirstMessage = !cache.hasOutgoingMessages();
        final JoinedSession session = cache.getSession();
        // Check if session is present
        if (session != null) {
            if (cache.addMessage(message)) {
                // The object sent and announced is whatever the cache holds under that id, not
                // necessarily the argument.
                final Message pending = cache.getMessage(message.getId());
                // Scheduling before the socket is requested means that if the socket callback
                // fails, the message stays pending and the sweep can later report it through
                // onMessageFailed.
                scheduleSweep();
                WebSocketManager.getInstance(new WebSocketManager.ConnectCallback() {
                    @Override
                    public void onReady(@NonNull WebSocketManager webSocket) {
                        // The session id comes from the session read before the callback, not from
                        // the cache at send time.
                        webSocket.sendAction(MessageSend.fromMessage(pending, session.getSessionId()));
                        notifyMessageSent(pending);

                        // When this is the first message and it initializes the session's widget
                        // state, listeners get the session again, its storage state is synced, and
                        // an identity prompt is added if the cache accepts it.
                        if (isFirstMessage && session.initializeStorageState()) {
                            notifySessionJoined(session);
                            webSocket.sendAction(StorageSyncUpdate.fromState(session.getStorageState()));
                            Message prompt = Message.createIdentityPrompt(new Date());
                            // createIdentityPrompt can return null, in which case no prompt
                            // appears even though the storage state was already synced.
                            if (prompt != null && cache.addMessage(prompt))
                                notifyMessageAdded(prompt);
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable error) {
                    }
                });
                return true;
            }
        }
        return false;
    }

    /**
     * Convenience form that treats the change as an edit to send to the server.
     */
    public boolean updateMessageContent(final long messageId, final MessageContent content) {
        return updateMessageContent(messageId, content, true);
    }

    /**
     * Replaces a cached message's content only when the new content has exactly the same class as
     * the old one; a subclass or a different content type yields false with no change. With
     * forSend, the message is also marked edited and redated, the sweep is started, and a
     * MessageUpdate carrying just the id and new content is sent. Without it, the change stays in
     * the cache and no listener is called.
     */
    public boolean updateMessageContent(final long messageId, final MessageContent content, final boolean forSend) {
        final CacheStore cache = CacheStore.peekInstance();
        final Message message = cache.getMessage(messageId);
        if (message != null && message.getContent().getClass().equals(content.getClass())) {
            message.setContent(content);
            if (forSend) {
                message.setEdited(true);
                // If the edited message is pending, the sweep measures its age from this new date,
                // so the edit restarts its 30 second window.
                message.setDate(new Date());
            }
            if (cache.updateMessage(message, false, forSend)) {
                if (forSend) {
                    scheduleSweep();
                    WebSocketManager.getInstance(new WebSocketManager.ConnectCallback() {
                        @Override
                        public void onReady(@NonNull WebSocketManager webSocket) {
                            webSocket.sendAction(new MessageUpdate(messageId, content));
                        }

                        @Override
                        public void onError(@NonNull Throwable error) {
                        }
                    });
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Only asks listeners to redraw the message; the cache is untouched and the result is always
     * true.
     */
    public boolean refreshMessage(@NonNull final Message message) {
        notifyMessageChanged(message);
        return true;
    }

    /**
     * Already-read messages return true at once with no cache or socket work. Otherwise the cache
     * is marked first; messages with special ids stay local, while others get a read
     * acknowledgement followed by a storage sync for that message.
     */
    public boolean markMessageRead(@NonNull final Message message) {
        if (message.isRead()) {
            return true;
        }
        if (CacheStore.peekInstance().markMessagesRead(Collections.singletonList(message.getId()))) {
            if (!Utils.isSpecialId(message)) {
                WebSocketManager.getInstance(new WebSocketManager.ConnectCallback() {
                    @Override
                    public void onReady(@NonNull WebSocketManager webSocket) {
                        webSocket.sendAction(new AcknowledgeRead(message));
                        webSocket.sendAction(StorageSyncUpdate.fromMessage(message));
                    }

                    @Override
                    public void onError(@NonNull Throwable error) {
                    }
                });
            }
            return true;
        }
        return false;
    }

    /**
     * Redates the message and marks it edited before checking for a session, so those fields
     * change on the argument even when false is returned. Unlike sendMessage, the sweep is started
     * inside the socket callback, only once a socket is ready.
     */
    public boolean resendMessage(@NonNull final Message message) {
        final CacheStore cache = CacheStore.peekInstance();
        final JoinedSession session = cache.getSession();
        message.setEdited(true);
        message.setDate(new Date());
        if (session != null && cache.updateMessage(message, false, true)) {
            WebSocketManager.getInstance(new WebSocketManager.ConnectCallback() {
                @Override
                public void onReady(@NonNull WebSocketManager webSocket) {
                    scheduleSweep();
                    webSocket.sendAction(MessageSend.fromMessage(message, session.getSessionId()));
                    notifyMessageSent(message);
                }

                @Override
                public void onError(@NonNull Throwable error) {
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Each typed setter wraps one name and value in a one-entry map and passes null for the other
     * two kinds, so sendAttributes alone does the merging and sending.
     */
    public boolean setBoolAttribute(@NonNull String name, boolean value) {
        HashMap<String, Boolean> attr = new HashMap<>(1);
        attr.put(name, value);
        return sendAttributes(attr, null, null);
    }

    public boolean setIntAttribute(@NonNull String name, int value) {
        HashMap<String, Integer> attr = new HashMap<>(1);
        attr.put(name, value);
        return sendAttributes(null, attr, null);
    }

    public boolean setStringAttribute(@NonNull String name, String value) {
        HashMap<String, String> attr = new HashMap<>(1);
        attr.put(name, value);
        return sendAttributes(null, null, attr);
    }

    /**
     * Passes the three maps, any of which may be null, to mergeProperties, and sends the
     * JsonObject it returns. Nothing is sent unless the session is saved first; false comes back
     * when there is no session or the save fails.
     */
    public boolean sendAttributes(@Nullable HashMap<String, Boolean> bAttr, @Nullable HashMap<String, Integer> nAttr, @Nullable HashMap<String, String> sAttr) {
        final CacheStore cache = CacheStore.peekInstance();
        final JoinedSession session = cache.getSession();
        if (session != null) {
            final JsonObject data = session.mergeProperties(bAttr, nAttr, sAttr);
            if (cache.saveSession(session)) {
                WebSocketManager.getInstance(new WebSocketManager.ConnectCallback() {
                    @Override
                    public void onReady(@NonNull WebSocketManager webSocket) {
                        webSocket.sendAction(new SessionSetData(data));
                    }

                    @Override
                    public void onError(@NonNull Throwable error) {
                    }
                });
                return true;
            }
        }
        return false;
    }

    /**
     * Same save-then-send pattern as sendAttributes: the session is updated and saved first, and
     * the segment list is sent as given only when the save succeeds.
     */
    public boolean sendSegments(@NonNull List<String> segments) {
        final CacheStore cache = CacheStore.peekInstance();
        final JoinedSession session = cache.getSession();
        if (session != null) {
            session.setSegments(segments);
            if (cache.saveSession(session)) {
                WebSocketManager.getInstance(new WebSocketManager.ConnectCallback() {
                    @Override
                    public void onReady(@NonNull WebSocketManager webSocket) {
                        webSocket.sendAction(new SessionSetSegments(segments));
                    }

                    @Override
                    public void onError(@NonNull Throwable error) {
                    }
                });
                return true;
            }
        }
        return false;
    }

    /**
     * No session or cache check: the events are sent as they are whenever a socket is available,
     * and the caller learns nothing about whether that happened.
     */
    public void sendEvents(final List<SessionEvent> events) {
        WebSocketManager.getInstance(new WebSocketManager.ConnectCallback() {
            @Override
            public void onReady(@NonNull WebSocketManager webSocket) {
                webSocket.sendAction(new SessionEvents(events));
            }

            @Override
            public void onError(@NonNull Throwable error) {
            }
        });
    }

    /**
     * Stores the URL on the session through setAvatarUrl, then sends it as SessionSetUrl,
     * following the same save-then-send pattern.
     */
    public boolean sendUrl(@NonNull final URL url) {
        final CacheStore cache = CacheStore.peekInstance();
        final JoinedSession session = cache.getSession();
        if (session != null) {
            session.setAvatarUrl(url);
            if (cache.saveSession(session)) {
                WebSocketManager.getInstance(new WebSocketManager.ConnectCallback() {
                    @Override
                    public void onReady(@NonNull WebSocketManager webSocket) {
                        webSocket.sendAction(new SessionSetUrl(url));
                    }

                    @Override
                    public void onError(@NonNull Throwable error) {
                    }
                });
                return true;
            }
        }
        return false;
    }

    /**
     * Company and nickname follow the save-then-send pattern of sendUrl, each with its own payload
     * type.
     */
    public boolean sendCompany(@NonNull final Company company) {
        final CacheStore cache = CacheStore.peekInstance();
        final JoinedSession session = cache.getSession();
        if (session != null) {
            session.setCompany(company);
            if (cache.saveSession(session)) {
                WebSocketManager.getInstance(new WebSocketManager.ConnectCallback() {
                    @Override
                    public void onReady(@NonNull WebSocketManager webSocket) {
                        webSocket.sendAction(new SessionSetCompany(company));
                    }

                    @Override
                    public void onError(@NonNull Throwable error) {
                    }
                });
                return true;
            }
        }
        return false;
    }

    public boolean sendNickname(@NonNull final String nickname) {
        final CacheStore cache = CacheStore.peekInstance();
        final JoinedSession session = cache.getSession();
        if (session != null) {
            session.setNickname(nickname);
            if (cache.saveSession(session)) {
                WebSocketManager.getInstance(new WebSocketManager.ConnectCallback() {
                    @Override
                    public void onReady(@NonNull WebSocketManager webSocket) {
                        webSocket.sendAction(new SessionSetNickname(nickname));
                    }

                    @Override
                    public void onError(@NonNull Throwable error) {
                    }
                });
                return true;
            }
        }
        return false;
    }

    public boolean sendEmail(@NonNull final String email) {
        final CacheStore cache = CacheStore.peekInstance();
        final JoinedSession session = cache.getSession();
        // The message with id -10002 is looked up before the session changes. When present, it
        // must be removed for the call to succeed, and it is then reported through
        // onMessageDeleted.
        final Message prompt = cache.getMessage(Utils.IDENTITY_PROMPT_ID);
        if (session != null) {
            session.setEmail(email);
            // Short-circuit order matters: the prompt is removed only after the session saved. If
            // the save succeeds but removal fails, the session keeps the new email yet false is
            // returned and nothing is announced or sent.
            if (cache.saveSession(session) && (prompt == null || cache.removeMessage(Utils.IDENTITY_PROMPT_ID))) {
                notifySessionJoined(session);
                if (prompt != null) {
                    notifyMessageDeleted(prompt);
                }
                WebSocketManager.getInstance(new WebSocketManager.ConnectCallback() {
                    @Override
                    public void onReady(@NonNull WebSocketManager webSocket) {
                        webSocket.sendAction(new SessionSetEmail(email));
                        // The storage state is sent after the email so the server's copy of the
                        // widget state matches the session just saved.
                        webSocket.sendAction(StorageSyncUpdate.fromState(session.getStorageState()));
                    }

                    @Override
                    public void onError(@NonNull Throwable error) {
                    }
                });
                return true;
            }
        }
        return false;
    }

    /**
     * Mirrors sendEmail step for step, with the phone number and a SessionSetPhone payload.
     */
    public boolean sendPhone(@NonNull final String phone) {
        final CacheStore cache = CacheStore.peekInstance();
        final JoinedSession session = cache.getSession();
        final Message prompt = cache.getMessage(Utils.IDENTITY_PROMPT_ID);
        if (session != null) {
            session.setPhone(phone);
            if (cache.saveSession(session) && (prompt == null || cache.removeMessage(Utils.IDENTITY_PROMPT_ID))) {
                notifySessionJoined(session);
                if (prompt != null) {
                    notifyMessageDeleted(prompt);
                }
                WebSocketManager.getInstance(new WebSocketManager.ConnectCallback() {
                    @Override
                    public void onReady(@NonNull WebSocketManager webSocket) {
                        webSocket.sendAction(new SessionSetPhone(phone));
                        webSocket.sendAction(StorageSyncUpdate.fromState(session.getStorageState()));
                    }

                    @Override
                    public void onError(@NonNull Throwable error) {
                    }
                });
                return true;
            }
        }
        return false;
    }

    //// New state

    public void pickSmiley(ChatEventAdapter smiley) {
        notifySmileyPicked(smiley);
    }

    public void toggleMediaSelection(boolean isOpen) {
        notifyToggleMediaSelection(isOpen);
    }

    public void selectIdentityType(ChatPresence.ActionListener type) {
        notifyAvailabilityType(type);
    }

    /**
     * Changes the identity status on the session's widget state object and sends that state as a
     * storage sync. No saveSession call is made here, and nothing happens without a session.
     */
    public void setIdentityStatus(@NonNull WidgetState.IntentState.IdentityStatus alert) {
        final CacheStore cache = CacheStore.peekInstance();
        final JoinedSession session = cache.getSession();
        if (session != null) {
            final WidgetState state = session.getStorageState();
            state.setIdentityStatus(alert);
            WebSocketManager.getInstance(new WebSocketManager.ConnectCallback() {
                @Override
                public void onReady(@NonNull WebSocketManager webSocket) {
                    webSocket.sendAction(StorageSyncUpdate.fromState(state));
                }

                @Override
                public void onError(@NonNull Throwable error) {
                }
            });
        }
    }

    public void showIdentityPrompt() {
        final CacheStore cache = CacheStore.peekInstance();
        final JoinedSession session = cache.getSession();
        if (session != null) {
            // Without the identity prompt, one is created with createIdentityPrompt(date, true) and
            // its state is synced. When it already exists, listeners are told which contact type
            // to ask for instead.
            if (!cache.containsMessageId(Utils.IDENTITY_PROMPT_ID)) {
                final Message prompt = Message.createIdentityPrompt(new Date(), true);
                // The storage sync is sent only when the prompt was both created and accepted by
                // the cache.
                if (prompt != null && cache.addMessage(prompt)) {
                    notifyMessageAdded(prompt);
                    WebSocketManager.getInstance(new WebSocketManager.ConnectCallback() {
                        @Override
                        public void onReady(@NonNull WebSocketManager webSocket) {
                            webSocket.sendAction(StorageSyncUpdate.fromState(session.getStorageState()));
                        }

                        @Override
                        public void onError(@NonNull Throwable error) {
                        }
                    });
                }
            } else {
                WebsiteSettings settings = cache.getSettings();
                if (settings != null) {
                    // Email wins over phone when both are enabled; with neither, or with no cached
                    // settings, no listener is called.
                    EnumSet<ChatPresence.ActionListener> contactMethods = settings.settings.getContactMethods();
                    if (contactMethods.contains(ChatPresence.ActionListener.EMAIL))
                        notifyAvailabilityType(ChatPresence.ActionListener.EMAIL);
                    else if (contactMethods.contains(ChatPresence.ActionListener.PHONE))
                        notifyAvailabilityType(ChatPresence.ActionListener.PHONE);
                }
            }
        }
    }

    /**
     * Always sends the search; a suggestion request is added only for queries of two or more
     * characters, so "a" produces one action and "ab" produces two.
     */
    public void searchArticles(@NonNull final String query) {
        final ArticleSearch article = new ArticleSearch(query);

        WebSocketManager.getInstance(new WebSocketManager.ConnectCallback() {
            @Override
            public void onReady(@NonNull WebSocketManager webSocket) {
                webSocket.sendAction(article);

                if (query.length() > 1) {
                    webSocket.sendAction(new ArticleSuggest(query));
                }
            }

            @Override
            public void onError(@NonNull Throwable error) {
            }
        });
    }

    /**
     * Audio playback is stopped before the request, even if no socket can then be obtained.
     */
    public void searchAnimations(@NonNull final String query) {
        AudioPlayerManager.getInstance().stop();
        final AnimationList list = new AnimationList(query);
        WebSocketManager.getInstance(new WebSocketManager.ConnectCallback() {
            @Override
            public void onReady(@NonNull WebSocketManager webSocket) {
                webSocket.sendAction(list);
            }

            @Override
            public void onError(@NonNull Throwable error) {
            }
        });
    }

    /**
     * Listeners get the animation before it is sent, whatever sendMessage returns, including false
     * when there is no session.
     */
    public boolean sendAnimation(AnimationContent content) {
        notifyAnimationContent(content);
        return sendMessage(Message.of(content));
    }

    /**
     * The upload must first be registered with the cache; the same FileUpload object is then sent
     * as the socket action.
     */
    public boolean sendFileUpload(@NonNull final FileUpload upload) {
        final CacheStore cache = CacheStore.peekInstance();
        if (cache.startUpload(upload)) {
            WebSocketManager.getInstance(new WebSocketManager.ConnectCallback() {
                @Override
                public void onReady(@NonNull WebSocketManager webSocket) {
                    webSocket.sendAction(upload);
                }

                @Override
                public void onError(@NonNull Throwable error) {
                }
            });
            return true;
        }
        return false;
    }

    public void openGallery(@NonNull DownloadMessageContent content) {
        notifyOpenGallery(content);
    }

    public void closeGallery() {
        notifyCloseGallery();
    }

    // Socket Handlers

    @Override
    public void onAction(@NonNull ChannelPayload payload) {
        // Live socket traffic passes sync as false, so acknowledgements and storage syncs are sent
        // back wherever the handlers call for them.
        dispatchSocketEvent(payload, false);
    }

    /**
     * Processes a channel payload as if it was received from the socket.
     *
     * @param payload The channel payload to process
     * @param sync    When set to true, no acknowledgement or storage update is sent back for this payload
     */
    public void dispatchSocketEvent(@NonNull ChannelPayload payload, boolean sync) {
        // Channels not listed fall through the switch and are ignored. Each case casts the payload
        // to the type it expects, so a payload under the wrong channel would throw
        // ClassCastException. The session:joined case calls this method again with sync true to
        // replay stored history.
        final CacheStore cache = CacheStore.peekInstance();
        switch (payload.getChannel()) {
            case "session:joined": {
                Crisp.applyPendingUserData();
                // The placeholder is replaced in place only when the cache is non-empty and
                // already holds id -10001. In every other case it is added, so a session join
                // leaves exactly one placeholder dated Utils.minDate.
                if (!cache.getMessages().isEmpty() && cache.containsMessageId(Utils.WELCOME_ID)) {
                    final Message placeholder = Message.createPlaceholder(Utils.minDate);
                    if (placeholder != null && cache.updateMessage(placeholder, false, false)) {
                        notifyMessageChanged(placeholder);
                    }
                } else {
                    final Message placeholder = Message.createPlaceholder(Utils.minDate);
                    if (placeholder != null && cache.addMessage(placeholder)) {
                        notifyMessageAdded(placeholder);
                    }
                }

                JoinedSession session = (JoinedSession) payload;
                final List<Message> messages = session.getStoredMessages();
                final ArrayList<Long> acknowledges = new ArrayList<>(messages.size());
                // Stored history is replayed with sync true: ids already cached become updates,
                // outgoing ones become sent events, the rest received events. Read ids are
                // gathered on the way, so stored ids 5 (read) and 6 (unread) give acknowledges
                // [5].
                for (Message message : messages) {
                    if (cache.containsMessageId(message.getId())) {
                        dispatchSocketEvent(MessageUpdatedEvent.fromMessage(message), true);
                    } else if (message.isOutgoing()) {
                        dispatchSocketEvent(MessageSentEvent.fromMessage(message), true);
                    } else {
                        dispatchSocketEvent(MessageReceivedEvent.fromMessage(message), true);
                    }
                    if (message.isRead())
                        acknowledges.add(message.getId());
                }

                // Listeners hear about the acknowledgements only if the cache reports a change.
                if (cache.markMessagesRead(acknowledges))
                    notifyMessagesAcknowledged(acknowledges);

                // Synced messages go through onAction, with sync false, so unlike stored history
                // they trigger acknowledgements and storage syncs. Outgoing ones here are treated
                // as received or updated, never as sent.
                for (Message message : session.getSyncedMessages()) {
                    if (cache.containsMessageId(message.getId())) {
                        onAction(MessageUpdatedEvent.fromMessage(message));
                    } else {
                        onAction(MessageReceivedEvent.fromMessage(message));
                    }
                }

                // Add or update the identity prompt
                if (cache.hasOutgoingMessages()) {
                    final Message prompt = Message.createIdentityPrompt(new Date());
                    if (prompt != null) {
                        // Read before any cache change, so an existing prompt is updated and a
                        // missing one added; if the cache step fails on either branch, listeners
                        // are not told.
                        boolean isUpdated = cache.containsMessageId(Utils.IDENTITY_PROMPT_ID);
                        if (isUpdated && cache.updateMessage(prompt, false, false)) {
                            notifyMessageChanged(prompt);
                        } else if (!isUpdated && cache.addMessage(prompt)) {
                            notifyMessageAdded(prompt);
                        }
                    } else {
                        final Message existingPrompt = cache.getMessage(Utils.IDENTITY_PROMPT_ID);
                        if (existingPrompt != null && cache.removeMessage(Utils.IDENTITY_PROMPT_ID)) {
                            notifyMessageDeleted(existingPrompt);
                        }
                    }
                }

                // Announced last, after the placeholder, history and prompt changes, so listeners
                // get the session once its messages are already in place.
                notifySessionJoined(session);
                break;
            }

            case "website:users:available": {
                // The cached session, not the payload, gets the availability flag and the current
                // time, then is saved; listeners hear only if the save succeeds.
                JoinedSession session = cache.getSession();
                if (session != null) {
                    session.setUsersAvailable(((UsersAvailableEvent) payload).isAvailable());
                    session.setLastAvailable(new Date());
                    if (cache.saveSession(session)) {
                        notifySessionJoined(session);
                    }
                }
                break;
            }

            // Settings are forwarded as received; this handler does not store them.
            case "settings": {
                notifySettings((WebsiteSettings) payload);
                break;
            }

            case "message:sent": {
                Message message = ((MessageSentEvent) payload).getMessage();
                // During sync the message comes from history and may not be cached yet, so it is
                // added and the cached copy is used and announced as sent; live events skip this
                // and go straight to release.
                if (sync && cache.addMessage(message)) {
                    message = cache.getMessage(message.getId());
                    notifyMessageSent(message);
                }

                // Releasing with true marks a server confirmation; null means the message was not
                // pending, so no update or sync follows.
                Message sent = cache.releaseMessage(message, true);
                if (sent != null) {
                    notifyMessageUpdated(sent);

                    if (!sync) {
                        // Synchronize event with outgoing payload
                        WebSocketManager.getInstance(new WebSocketManager.ConnectCallback() {
                            @Override
                            public void onReady(@NonNull WebSocketManager webSocket) {
                                webSocket.sendAction(StorageSyncUpdate.fromMessage(sent));
                            }

                            @Override
                            public void onError(@NonNull Throwable error) {
                            }
                        });
                    }
                }
                // Once the last pending message is released, the sweep stops until the next send
                // schedules it again.
                if (store.getPendingMessages().isEmpty())
                    cancelSweep();
                break;
            }

            case "message:received": {
                final Message message = ((MessageReceivedEvent) payload).getMessage();
                // Messages with special ids get neither the pending nor the delivered
                // acknowledgement.
                final boolean isSpecial = Utils.isSpecialId(message);

                // The pending acknowledgement goes out before the cache step, so it is sent even
                // when addMessage rejects the message.
                if (!isSpecial && !sync) {
                    WebSocketManager.getInstance(new WebSocketManager.ConnectCallback() {
                        @Override
                        public void onReady(@NonNull WebSocketManager webSocket) {
                            webSocket.sendAction(new AcknowledgePending(message));
                        }

                        @Override
                        public void onError(@NonNull Throwable error) {
                        }
                    });
                }

                if (cache.addMessage(message)) {
                    notifyMessageAdded(message);

                    if (!isSpecial && !sync) {
                        // Make acknowledge of messages delivered
                        WebSocketManager.getInstance(new WebSocketManager.ConnectCallback() {
                            @Override
                            public void onReady(@NonNull WebSocketManager webSocket) {
                                webSocket.sendAction(new AcknowledgeDelivered(message));
                            }

                            @Override
                            public void onError(@NonNull Throwable error) {
                            }
                        });
                    }

                    // The storage sync is sent for special ids too, as long as the event is live
                    // and the message was added.
                    if (!sync) {
                        WebSocketManager.getInstance(new WebSocketManager.ConnectCallback() {
                            @Override
                            public void onReady(@NonNull WebSocketManager webSocket) {
                                webSocket.sendAction(StorageSyncUpdate.fromMessage(message));
                            }

                            @Override
                            public void onError(@NonNull Throwable error) {
                            }
                        });
                    }
                }
                break;
            }

            case "message:compose:received": {
                switch (((MessageComposeEvent) payload).getComposeType()) {
                    case START:
                        // Compose START adds the message with id -10003 only if it is absent, so
                        // repeated START events show one entry. STOP removes it and reports it
                        // through onMessageDeleted.
                        if (!store.containsMessageId(Utils.TYPING_ID)) {
                            Message composing = Message.createTyping();
                            if (store.addMessage(composing)) {
                                notifyMessageAdded(composing);
                            }
                        }
                        break;

                    // A STOP with no typing entry in the store does nothing.
                    case STOP:
                        final Message typing = store.getMessage(Utils.TYPING_ID);
                        if (typing != null && store.removeMessage(Utils.TYPING_ID)) {
                            notifyMessageDeleted(typing);
                        }
                        break;
                }
                break;
            }

            case "message:updated": {
                final MessageUpdatedEvent event = (MessageUpdatedEvent) payload;
                // The event's id serves both to find the cached message and to test the pending
                // set.
                final long fingerprint = event.getId();
                final Message message = cache.getMessage(fingerprint);

                // Ignore updates for unknown messages
                if (message == null) {
                    break;
                }

                // An update for a pending id is taken as the server's confirmation: the message is
                // released and the event's content is not applied. During sync it is still
                // released, but no acknowledgement or sync is sent.
                if (cache.containsPendingId(fingerprint)) {
                    final Message replaced = cache.releaseMessage(message, true);
                    if (replaced != null) {
                        if (!sync) {
                            WebSocketManager.getInstance(new WebSocketManager.ConnectCallback() {
                                @Override
                                public void onReady(@NonNull WebSocketManager webSocket) {
                                    webSocket.sendAction(new AcknowledgeDelivered(replaced));
                                    webSocket.sendAction(StorageSyncUpdate.fromMessage(replaced));
                                }

                                @Override
                                public void onError(@NonNull Throwable error) {
                                }
                            });
                        }
                        notifyMessageUpdated(replaced);
                    }
                    if (store.getPendingMessages().isEmpty())
                        cancelSweep();
                    break;
                }

                final MessageContent content = event.getContent();
                // Content classes map to message types through CLASS_TO_TYPE; a class missing from
                // the map gives null.
                final Message.MessageType eventType = Message.MessageType.CLASS_TO_TYPE.get(content.getClass());
                // Drop updated event if not same message type as local
                if (eventType != message.getType())
                    break;

                // Replace content and update local message
                message.setContent(content);
                // The delivered acknowledgement and storage sync go out only after the cache
                // accepts the new content, in the same order as the pending branch.
                if (cache.updateMessage(message, false, false)) {
                    if (!sync) {
                        WebSocketManager.getInstance(new WebSocketManager.ConnectCallback() {
                            @Override
                            public void onReady(@NonNull WebSocketManager webSocket) {
                                webSocket.sendAction(new AcknowledgeDelivered(message));
                                webSocket.sendAction(StorageSyncUpdate.fromMessage(message));
                            }

                            @Override
                            public void onError(@NonNull Throwable error) {
                            }
                        });
                    }
                    notifyMessageChanged(message);
                }
                break;
            }

            case "message:acknowledge:read:send": {
                final MessageAcknowledgeEvent event = (MessageAcknowledgeEvent) payload;
                final List<Long> acknowledges = event.getFingerprints();
                // Listeners and storage sync run only when markMessagesRead succeeds. A
                // storage update is sent only if some of the ids resolve to cached messages.
                if (cache.markMessagesRead(acknowledges)) {
                    notifyMessagesAcknowledged(acknowledges);
                    // Synchronize acknowledge with outgoing payload
                    final List<Message> messages = cache.getMessagesByIds(acknowledges);
                    if (!messages.isEmpty()) {
                        WebSocketManager.getInstance(new WebSocketManager.ConnectCallback() {
                            @Override
                            public void onReady(@NonNull WebSocketManager webSocket) {
                                webSocket.sendAction(StorageSyncUpdate.fromMessages(messages));
                            }

                            @Override
                            public void onError(@NonNull Throwable error) {
                            }
                        });
                    }
                }
                break;
            }

            // This channel and the helpdesk and animation channels below are cast to their model
            // types and forwarded without touching the cache.
            case "bucket:url:upload:generated": {
                notifyUpload((UploadInfo) payload);
                break;
            }

            case "helpdesk:article:suggested": {
                notifyArticleSuggested((ArticleSuggestion) payload);
                break;
            }

            case "helpdesk:article:searched": {
                notifyArticleSearched((ArticleModel) payload);
                break;
            }

            case "media:animation:listed": {
                notifyAnimationsListed((AnimationListedEvent) payload);
                break;
            }
        }
    }

    @Override
    public void onError(@NonNull Throwable error) {
        // An invalid email format error is not passed to listeners. The session's email-invalid
        // alert is shown, saved, re-announced and synced instead. Every other error, including the
        // RetryableException from connect(), reaches the listeners.
        if (error instanceof InvalidEmailException && "email:invalid_format".equals(error.getMessage())) {
            final CacheStore cache = CacheStore.peekInstance();
            final JoinedSession session = cache.getSession();
            if (session != null) {
                session.showEmailInvalid();
                // Only a successful save is announced and synced; with no session the
                // invalid-email error has no visible effect.
                if (cache.saveSession(session)) {
                    notifySessionJoined(session);
                    WebSocketManager.getInstance(new WebSocketManager.ConnectCallback() {
                        @Override public void onReady(@NonNull WebSocketManager webSocket) {
                            webSocket.sendAction(StorageSyncUpdate.fromState(session.getStorageState()));
                        }
                        @Override public void onError(@NonNull Throwable error) {}
                    });
                }
            }
        } else {
            notifyError(error);
        }
    }

    @Override
    public void onConnected() {
        // Connection state is forwarded to listeners unchanged.
        notifyConnected();
    }

    @Override
    public void onDisconnected() {
        notifyDisconnected();
    }

    // Accessors

    public void addListener(@NonNull BusListener listener) {
        // A new wrapper is built on each call, so the duplicate check relies on WeakRef's equals.
        // Listeners are held weakly: the caller must keep its own strong reference, or the
        // listener is pruned after garbage collection.
        WeakRef<BusListener> ref = new WeakRef<>(listener);
        if (!listeners.contains(ref)) {
            listeners.add(ref);
            int count = listeners.size();
            Log.d(TAG, "Adding listener. Number of listeners is " + count + '.');
            // Connecting when the count reaches one means a list that emptied and refilled
            // connects again; later additions reuse the existing connection.
            if (count == 1) {
                connect();
            }
        }
    }

    public void removeListener(@NonNull BusListener listener) {
        // Removal likewise relies on WeakRef equality to match the wrapper built at registration.
        WeakRef<BusListener> ref = new WeakRef<>(listener);
        listeners.remove(ref);
        Log.d(TAG, "Removing listener. Number of listeners is " + listeners.size() + '.');
        // When the list empties, the bus only detaches itself from the socket's listeners and
        // makes no other call on the socket; the next addListener calls connect again.
        if (listeners.isEmpty()) {
            WebSocketManager.getInstance(new WebSocketManager.ConnectCallback() {
                @Override
                public void onReady(@NonNull WebSocketManager webSocket) {
                    webSocket.removeListener(CrispBus.this);
                }

                @Override
                public void onError(@NonNull Throwable error) {
                }
            });
        }
    }

}
