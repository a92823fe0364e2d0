/*
 * Exercises the message list of the chat activity against the back end: visitor sends show at once
 * and get stored, operator messages are acknowledged, and read marks, typing rows, compose
 * previews, edits and the failure-and-resend path all appear. The fixed screen size matters
 * because row and typingRow only see laid-out children. Checks find rows by their text or by a
 * marker view, and read the back end's records through backend.await together with getMessages,
 * getAcks, getComposes and getReceived. awaitStored bridges the two sides by returning the
 * fingerprint the back end stored for a visitor text.
 */
package im.crisp.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import im.crisp.client.internal.cache.CacheStore;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

import standin.ChatStandIn;

/** The conversation on the chat screen: send, receive, acknowledge, typing, edit, retry. */
@Config(qualifiers = "w411dp-h891dp")
public class ConversationTest extends ChatTestCase {

    /** The stand-in's operator avatars are solid images of this colour (website avatars are blue). */
    private static final int OPERATOR_AVATAR_COLOUR = 0xFFF5A623;

    /**
     * The test treats the cleared input as the sign that the send was confirmed; after that the
     * pending queue must be empty and no error mark may show.
     */
    @Test
    public void typedMessageShowsAtOnceReachesTheBackEndAndIsConfirmed() throws Exception {
        final String sessionId = joinChat();
        final EditText input = chatView().findViewById(R.id.crisp_edittext_compose);
        input.setText("Hello there");
        sendButton().performClick();
        waitUntil("the message to show", () -> row("Hello there") != null);

        awaitStored(sessionId, "Hello there");
        waitUntil("the send to be confirmed", () -> input.getText().length() == 0);
        assertTrue(CacheStore.peekInstance().getPendingMessages().isEmpty());
        assertEquals(View.GONE, row("Hello there").findViewById(R.id.crisp_message_status_error).getVisibility());
    }

    @Test
    public void operatorMessageShowsWithAvatarAndIsAcknowledgedDeliveredAndRead() throws Exception {
        final String sessionId = joinChat();
        final long fingerprint = backend.sendText(sessionId, "How can I help?");
        // The drawable's centre pixel is compared as well, because its colour tells the operator
        // image apart from the blue website avatar.
        waitUntil("the operator's message and avatar to show", () -> {
            final View row = row("How can I help?");
            final ImageView avatar = row != null ? row.findViewById(R.id.crisp_message_avatar) : null;
            return avatar != null && avatar.getVisibility() == View.VISIBLE && avatar.getDrawable() != null
                    && centreColour(avatar) == OPERATOR_AVATAR_COLOUR;
        });
        // The fingerprint returned by sendText is what both the delivered and the read ack lists
        // must contain.
        assertTrue("delivered and read acks", backend.await(() -> backend.getAcks(sessionId, ChatStandIn.ACK_DELIVERED).contains(fingerprint)
                && backend.getAcks(sessionId, ChatStandIn.ACK_READ).contains(fingerprint), 5000));
    }

    /**
     * The visitor's row must show a read mark only after the back end marks that message read.
     */
    @Test
    public void operatorReadMarkShowsOnTheVisitorsMessage() throws Exception {
        final String sessionId = joinChat();
        send("Are you there?");
        final long fingerprint = awaitStored(sessionId, "Are you there?");
        // This view is used once for the GONE check; the wait below looks the row up again on
        // every poll.
        final View read = row("Are you there?").findViewById(R.id.crisp_message_status_read);
        assertEquals(View.GONE, read.getVisibility());

        backend.markRead(sessionId, fingerprint);
        waitUntil("the read mark", () -> {
            final View row = row("Are you there?");
            return row != null && row.findViewById(R.id.crisp_message_status_read).isShown();
        });
    }

    /**
     * The typing row is found by its compose dot, and it must leave the list once typing stops.
     */
    @Test
    public void operatorTypingShowsATypingRowUntilItStops() {
        final String sessionId = joinChat();
        backend.startTyping(sessionId);
        waitUntil("the typing row", () -> typingRow() != null);
        backend.stopTyping(sessionId);
        waitUntil("the typing row to go", () -> typingRow() == null);
    }

    /**
     * Turns on message previews before joining, then types in pieces to check that start and stop
     * compose events are sent.
     */
    @Test
    public void typingSendsAComposePreview() throws Exception {
        backend.allowWebsite(WEBSITE, "Acme").getAsJsonObject("settings").addProperty("message_preview_enabled", true);
        final String sessionId = joinChat();
        final EditText input = chatView().findViewById(R.id.crisp_edittext_compose);
        input.setText("hi");
        // Only a start event whose excerpt is hi is required; events for the appended text are not
        // checked.
        input.getText().append(' ');
        input.getText().append("there");
        assertTrue("a start preview", backend.await(() -> hasCompose(sessionId, "start", "hi"), 5000));
        // Clearing the field should send a stop event with no excerpt, which hasCompose reads as
        // empty.
        input.setText("");
        assertTrue("a stop preview", backend.await(() -> hasCompose(sessionId, "stop", ""), 5000));
    }

    @Test
    public void unconfirmedMessageFailsAndATapResendsIt() throws Exception {
        final String sessionId = joinChat();
        // While ignored, the send is still recorded (the count of two below relies on that) but
        // gets no reply, so the message stays pending.
        backend.setIgnored("message:send", true);
        try {
            send("Anyone?");
            // The sweep runs every 5 s and fails a message older than 30 s
            waitLong("the message to fail", () -> errorShown("Anyone?"));
        } finally {
            // Turning this off in finally keeps later sends answered even if the wait fails.
            backend.setIgnored("message:send", false);
        }
        // A tap on the failed row sends it again.
        row("Anyone?").performClick();
        final long fingerprint = awaitStored(sessionId, "Anyone?");
        // The ignored send and the resend carry the same fingerprint
        assertEquals(2, backend.getReceived("message:send").stream()
                .filter(send -> send.get("fingerprint").getAsLong() == fingerprint).count());
        waitUntil("the error mark to go", () -> row("Anyone?") != null && !errorShown("Anyone?"));
        assertTrue(CacheStore.peekInstance().getPendingMessages().isEmpty());
    }

    @Test
    public void operatorEditReplacesTheMessage() {
        final String sessionId = joinChat();
        // sendText returns the fingerprint that editMessage uses to target the same message.
        final long fingerprint = backend.sendText(sessionId, "Open at 9");
        waitUntil("the message", () -> row("Open at 9") != null);
        backend.editMessage(sessionId, fingerprint, "Open at 10");
        // The new text must show and no row may keep the old one, so the edit replaced the message
        // rather than adding one.
        waitUntil("the edit", () -> row("Open at 10") != null && row("Open at 9") == null);
    }

    /**
     * Types, sends, and waits for the row, so callers can look it up right away.
     */
    private void send(String text) {
        final EditText input = chatView().findViewById(R.id.crisp_edittext_compose);
        input.setText(text);
        sendButton().performClick();
        waitUntil("the message to show", () -> row(text) != null);
    }

    /** The send button the compose bar shows (which one depends on attachments being enabled). */
    private View sendButton() {
        // Whichever variant isShown is used, and the assertion fails the test if neither one is
        // visible.
        final View withAttachment = chatView().findViewById(R.id.crisp_button_send_attachment);
        final View send = withAttachment.isShown() ? withAttachment : chatView().findViewById(R.id.crisp_button_send_noattachment);
        assertTrue("a send button shows", send.isShown());
        return send;
    }

    private static int centreColour(ImageView view) {
        // The cast needs the avatar's drawable to be a RoundedBitmapDrawable; any other type
        // throws ClassCastException.
        final Bitmap bitmap = ((RoundedBitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** Waits until the back end stored the visitor's text, and gives its fingerprint. */
    private static long awaitStored(String sessionId, String text) throws InterruptedException {
        // A one-element array lets the lambda pass the fingerprint out, since captured locals must
        // be effectively final.
        final long[] fingerprint = {0};
        assertTrue("the back end to get " + text, backend.await(() -> {
            for (JsonObject message : backend.getMessages(sessionId)) {
                // Only visitor messages count, so an operator message with the same text cannot
                // match.
                if ("visitor".equals(message.get("from").getAsString()) && text.equals(message.get("content").getAsString())) {
                    fingerprint[0] = message.get("fingerprint").getAsLong();
                    return true;
                }
            }
            return false;
        }, 5000));
        // Reached only when await succeeded, so the value was set by the matching message.
        return fingerprint[0];
    }

    private static boolean hasCompose(String sessionId, String type, String excerpt) {
        for (JsonObject compose : backend.getComposes(sessionId)) {
            // A missing or JSON null excerpt counts as empty, which is how the stop check matches.
            final String sent = compose.has("excerpt") && !compose.get("excerpt").isJsonNull() ? compose.get("excerpt").getAsString() : "";
            if (type.equals(compose.get("type").getAsString()) && excerpt.equals(sent)) {
                return true;
            }
        }
        return false;
    }

    private RecyclerView list() {
        return chatView().findViewById(R.id.crisp_fragment_messages);
    }

    /** The laid out row showing this text, or null. */
    private View row(String text) {
        // Only laid-out children are searched, so a row scrolled off screen reads as null.
        final RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            final TextView body = list.getChildAt(i).findViewById(R.id.crisp_text_message);
            if (body != null && text.equals(body.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private View typingRow() {
        final RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            // A row counts as the typing row when it contains the first compose dot view.
            if (list.getChildAt(i).findViewById(R.id.crisp_compose_dot_1) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private boolean errorShown(String text) {
        final View row = row(text);
        return row != null && row.findViewById(R.id.crisp_message_status_error).isShown();
    }

    /** waitUntil for up to three of its timeouts. */
    private static void waitLong(String what, BooleanSupplier condition) {
        // Catches the first two timeouts and rethrows the third, so the wait lasts up to three of
        // waitUntil's timeouts, enough room for the 30 s failure rule plus a 5 s sweep.
        for (int i = 0; ; i++) {
            try {
                waitUntil(what, condition);
                return;
            } catch (AssertionError e) {
                if (i == 2) {
                    throw e;
                }
            }
        }
    }
}
