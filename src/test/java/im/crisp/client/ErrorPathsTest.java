/*
 * Covers failure paths and serialization rules: a cached session the back end has forgotten,
 * messages of an unknown type, the Gson, wire and sent forms of text messages, Java serialization
 * of cached models, and small utilities given absent values. The lifecycle tests close the chat
 * and wait for the socket to close before building a new activity into the shared `chat` field.
 * The pure tests call GsonProvider's Gson and the model classes directly. roundTrip writes an
 * object through ObjectOutputStream and reads it back.
 */
package im.crisp.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import im.crisp.client.internal.cache.CacheStore;
import im.crisp.client.internal.content.TextContent;
import im.crisp.client.internal.json.GsonProvider;
import im.crisp.client.internal.model.ContactChannels;
import im.crisp.client.internal.model.Message;
import im.crisp.client.internal.model.User;
import im.crisp.client.internal.model.UserInfo;
import im.crisp.client.internal.model2.JoinedSession;
import im.crisp.client.internal.model2.WebsiteSettings;
import im.crisp.client.internal.payload.StorageSyncUpdate;
import im.crisp.client.internal.socket.WebSocketManager;
import im.crisp.client.internal.util.Utils;
import im.crisp.client.internal.util.WeakRef;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;


/** Error paths and wire rules the jobs rest on: a session the back end forgot, messages to skip, JSON and cached forms. */
public class ErrorPathsTest extends ChatTestCase {

    /**
     * After the back end forgets the cached session, the next open first asks for it, then ends up
     * joined to a new one.
     */
    @Test
    public void aCachedSessionTheBackEndForgotIsReplacedByANewOne() {
        final String forgotten = joinChat();
        closeChat();
        backend.forgetSession(forgotten);

        // A new activity is set up directly, and awaitJoined gives whichever session it ends up
        // in.
        chat = Robolectric.buildActivity(ChatActivity.class).setup();
        final String renewed = awaitJoined();
        assertNotEquals(forgotten, renewed);
        assertTrue(backend.isJoined(renewed));
        final List<JsonObject> joins = backend.getReceived("session:join");
        // The second-to-last join request carried the forgotten id, which shows the client tried
        // the cached session before getting a new one.
        assertEquals(forgotten, joins.get(joins.size() - 2).get("session_id").getAsString());
    }

    @Test
    public void messagesOfAnUnknownTypeAreSkippedOnJoinAndLive() {
        final String sessionId = joinChat();
        closeChat();
        // Waits until the back end sees that the session left, so the next two messages arrive
        // while away and can only come with the join.
        waitUntil("the chat to leave", () -> !backend.isJoined(sessionId));
        backend.sendMessage(sessionId, "unknown", new JsonPrimitive("Unknown while away"));
        backend.sendText(sessionId, "Text while away");
        chat = Robolectric.buildActivity(ChatActivity.class).setup();
        // The same session is resumed, so the messages sent while away come with the join.
        assertEquals(sessionId, awaitJoined());

        backend.sendMessage(sessionId, "unknown", new JsonPrimitive("Unknown live"));
        backend.sendText(sessionId, "Text live");
        // Each unknown message was sent before its text, and the absence checks run only once both
        // texts show.
        waitUntil("both texts", () -> shows(chatView(), "Text while away") && shows(chatView(), "Text live"));
        assertFalse(shows(chatView(), "Unknown while away"));
        assertFalse(shows(chatView(), "Unknown live"));
    }

    @Test
    public void messagesKeepTheirTextInGsonsFormTheWireFormAndTheSentForm() throws Exception {
        final Gson gson = GsonProvider.getGson();
        // Gson's own form, {"text": ...}, which the storage update flattens, reads back
        final JsonObject written = gson.toJsonTree(Message.of(new TextContent("Cached"))).getAsJsonObject();
        assertEquals("Cached", written.getAsJsonObject("content").get("text").getAsString());
        assertEquals("Cached", ((TextContent) gson.fromJson(written, Message.class).getContent()).getText());
        final JsonObject sync = gson.toJsonTree(StorageSyncUpdate.fromMessage(Message.of(new TextContent("Synced")))).getAsJsonObject();
        assertEquals("Synced", sync.getAsJsonArray("data").get(0).getAsJsonObject().get("content").getAsString());
        // The wire form, a bare string
        written.addProperty("content", "Bare");
        // The same tree with content set to a bare string still reads as TextContent, so the
        // adapter accepts both shapes.
        assertEquals("Bare", ((TextContent) gson.fromJson(written, Message.class).getContent()).getText());

        // message:send as the chat sends it: bare text, a fingerprint from its time, a signature
        final String sessionId = joinChat();
        ((EditText) chatView().findViewById(R.id.crisp_edittext_compose)).setText("Signed");
        final View withAttachment = chatView().findViewById(R.id.crisp_button_send_attachment);
        (withAttachment.isShown() ? withAttachment : chatView().findViewById(R.id.crisp_button_send_noattachment)).performClick();
        // 10 s leaves room for the join and the send in a single wait.
        assertTrue(backend.await(() -> !backend.getMessages(sessionId).isEmpty(), 10000));
        // Only one message was sent in this session, so the first stored one is it.
        final long fingerprint = backend.getMessages(sessionId).get(0).get("fingerprint").getAsLong();
        final JsonObject send = backend.getReceived("message:send").stream()
                .filter(sent -> sent.get("fingerprint").getAsLong() == fingerprint).findFirst().get();
        assertEquals("Signed", send.get("content").getAsString());
        // Shifting the fingerprint right by six bits gives the send's timestamp: a timestamp of
        // 1000 allows fingerprints from 64000 to 64063.
        assertEquals(send.get("timestamp").getAsLong(), fingerprint >> 6);
        // The signature must be the fixed prefix and a colon followed by exactly 64 lowercase hex
        // digits.
        assertTrue(send.get("signature").getAsString().matches("crisp-sdk-android:[0-9a-f]{64}"));
    }

    @Test
    public void cachedAndWireFormsKeepLongSessionsAndSkipAbsentValues() throws Exception {
        final Gson gson = GsonProvider.getGson();
        // A long conversation's session is cached whole, past writeUTF's 65535 bytes
        final JoinedSession session = gson.fromJson("{\"session_id\":\"long\",\"data\":{\"notes\":\"" + "n".repeat(70000) + "\"}}", JoinedSession.class);
        // Comparing the Gson output of the original and of the round-tripped copy shows that the
        // 70000-character note came back whole.
        assertEquals(gson.toJson(session), gson.toJson(roundTrip(session)));
        final WebsiteSettings settings = gson.fromJson("{\"website\":\"Acme\"}", WebsiteSettings.class);
        // No "settings" key gives the defaults
        assertNotNull(settings.settings);
        // The base URL is set after parsing, and it must survive Java serialization as well.
        settings.setBaseUrl(new URL("http://127.0.0.1/"));
        assertEquals(settings.getBaseUrl(), roundTrip(settings).getBaseUrl());
        // A JSON null or an object where a sender's string belongs counts as absent
        final UserInfo sender = gson.fromJson("{\"nickname\":null,\"user_id\":\"op\",\"type\":{}}", UserInfo.class);
        assertEquals("op", sender.getUserId());
        assertNull(sender.getNickname());
    }

    @Test
    public void initialsEmailLinksAndWeakListenersHoldWithMissingValues() {
        // A null or empty nickname gives a question mark; extra spaces are ignored and the first
        // letters of two words are upper-cased.
        assertEquals("?", User.fromSender(new UserInfo(null, "op")).getInitials());
        assertEquals("?", User.fromSender(new UserInfo("", "op")).getInitials());
        assertEquals("AL", User.fromSender(new UserInfo(" ada  lovelace", "op")).getInitials());
        // The email link needs a session and settings; without them there is none
        CacheStore.getInstance(context);
        assertNull(GsonProvider.getGson().fromJson("{\"email\":\"x\"}", ContactChannels.class).getChannels().get(0).getUri());
        // A listener collected while still listed can be looked up and removed
        final WeakRef<Object> collected = new WeakRef<>(new Object());
        final List<WeakRef<Object>> listeners = new ArrayList<>(Collections.singletonList(collected));
        collected.clear();
        assertTrue(new HashSet<>(listeners).contains(collected));
        assertTrue(listeners.remove(collected));
        // formatNow must begin with today's year, month and day, followed by a dash.
        assertTrue(Utils.formatNow().startsWith(new SimpleDateFormat("yyyy-MM-dd-").format(new Date())));
    }

    @SuppressWarnings("unchecked")
    private static <T> T roundTrip(T object) throws Exception {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            return (T) in.readObject();
        }
    }

    /**
     * Drives the activity to destroyed and waits for the socket to close, so the next activity
     * opens a new connection.
     */
    private void closeChat() {
        chat.pause().stop().destroy();
        waitUntil("the socket to close", () -> !WebSocketManager.isConnected());
    }
}
