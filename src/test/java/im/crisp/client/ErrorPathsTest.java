package im.crisp.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import im.crisp.client.internal.content.TextContent;
import im.crisp.client.internal.json.GsonProvider;
import im.crisp.client.internal.model.Message;
import im.crisp.client.internal.payload.StorageSyncUpdate;
import im.crisp.client.internal.socket.WebSocketManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;


/** Error paths and wire rules the jobs rest on: a session the back end forgot, messages to skip, JSON forms. */
public class ErrorPathsTest extends ChatTestCase {

    @Test
    public void aCachedSessionTheBackEndForgotIsReplacedByANewOne() {
        final String forgotten = joinChat();
        closeChat();
        backend.forgetSession(forgotten);

        chat = Robolectric.buildActivity(ChatActivity.class).setup();
        final String renewed = awaitJoined();
        assertNotEquals(forgotten, renewed);
        assertTrue(backend.isJoined(renewed));
        final List<JsonObject> joins = backend.getReceived("session:join");
        assertEquals(forgotten, joins.get(joins.size() - 2).get("session_id").getAsString());
    }

    @Test
    public void messagesOfAnUnknownTypeAreSkippedOnJoinAndLive() {
        final String sessionId = joinChat();
        closeChat();
        waitUntil("the chat to leave", () -> !backend.isJoined(sessionId));
        backend.sendMessage(sessionId, "unknown", new JsonPrimitive("Unknown while away"));
        backend.sendText(sessionId, "Text while away");
        chat = Robolectric.buildActivity(ChatActivity.class).setup();
        assertEquals(sessionId, awaitJoined());

        backend.sendMessage(sessionId, "unknown", new JsonPrimitive("Unknown live"));
        backend.sendText(sessionId, "Text live");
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
        assertEquals("Bare", ((TextContent) gson.fromJson(written, Message.class).getContent()).getText());

        // message:send as the chat sends it: bare text, a fingerprint from its time, a signature
        final String sessionId = joinChat();
        ((EditText) chatView().findViewById(R.id.crisp_edittext_compose)).setText("Signed");
        final View withAttachment = chatView().findViewById(R.id.crisp_button_send_attachment);
        (withAttachment.isShown() ? withAttachment : chatView().findViewById(R.id.crisp_button_send_noattachment)).performClick();
        assertTrue(backend.await(() -> !backend.getMessages(sessionId).isEmpty(), 10000));
        final long fingerprint = backend.getMessages(sessionId).get(0).get("fingerprint").getAsLong();
        final JsonObject send = backend.getReceived("message:send").stream()
                .filter(sent -> sent.get("fingerprint").getAsLong() == fingerprint).findFirst().get();
        assertEquals("Signed", send.get("content").getAsString());
        assertEquals(send.get("timestamp").getAsLong(), fingerprint >> 6);
        assertTrue(send.get("signature").getAsString().matches("crisp-sdk-android:[0-9a-f]{64}"));
    }

    private void closeChat() {
        chat.pause().stop().destroy();
        waitUntil("the socket to close", () -> !WebSocketManager.isConnected());
    }
}
