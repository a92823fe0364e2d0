/*
 * End-to-end checks that the public Crisp calls for profile, session data, token and reset reach
 * the back end's session, both when made before the chat screen exists and while it is open. Each
 * test drives ChatActivity through Robolectric, then polls the shared backend for what it
 * received. closeChat() holds socket.io's event thread so that the screen is destroyed before the
 * socket closes, and the reset tests open the screen again to compare session ids.
 */
package im.crisp.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;

import im.crisp.client.data.Company;
import im.crisp.client.data.Employment;
import im.crisp.client.data.Geolocation;
import im.crisp.client.data.SessionEvent;
import im.crisp.client.internal.dialog.DebugDialogFragment;
import im.crisp.client.internal.socket.WebSocketManager;

import io.socket.thread.EventThread;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class AppCallsTest extends ChatTestCase {

    @Test
    public void callsMadeBeforeTheChatOpensReachTheSessionOnceItJoins() throws Exception {
        // The library is configured but no screen is open, so every call that follows is made
        // before any session exists.
        configure();
        setProfileAndSessionData();
        // The calls were made before this screen existed, so they can only reach the session once
        // the chat has joined.
        chat = Robolectric.buildActivity(ChatActivity.class).setup();
        assertProfileAndSessionData(awaitJoined());
    }

    @Test
    public void callsMadeWhileTheChatIsOpenReachTheSessionAtOnce() throws Exception {
        String sessionId = joinChat();
        setProfileAndSessionData();
        assertProfileAndSessionData(sessionId);
    }

    @Test
    public void invalidEmailPhoneOrAvatarIsRefusedAndNotSent() throws Exception {
        String sessionId = joinChat();
        // Each value must be refused: the email has no dot after the "@", the phone has only 5
        // digits, and the avatar URL is not http(s).
        assertFalse(Crisp.setUserEmail("ada@acme"));
        assertFalse(Crisp.setUserPhone("12345"));
        assertFalse(Crisp.setUserAvatar("ftp://acme.test/ada.png"));
        Crisp.setUserNickname("Ada");

        // The valid nickname is awaited first, so the null checks below are made only after an
        // update from the app has reached the session.
        assertTrue(backend.await(() -> "Ada".equals(backend.getNickname(sessionId)), 10000));
        assertNull(backend.getEmail(sessionId));
        assertNull(backend.getPhone(sessionId));
        assertNull(backend.getAvatar(sessionId));
    }

    @Test
    public void theTokenTiesTheVisitorToTheAppsUserAcrossResets() {
        String anonymous = joinChat();
        closeChat();
        // The token is set after the anonymous session, and the reset is what makes the next open
        // create a session for it.
        Crisp.setTokenID("user-42");
        Crisp.resetChatSession(context);
        String tied = reopenChat();
        assertNotEquals(anonymous, tied);
        List<JsonObject> creates = backend.getReceived("session:create");
        // Only the newest session:create message is checked, since earlier ones belong to the
        // anonymous session.
        assertEquals("user-42", creates.get(creates.size() - 1).get("token_id").getAsString());

        closeChat();
        Crisp.resetChatSession(context);
        // A second reset with the same token must lead back to the same session rather than to a
        // new one.
        assertEquals(tied, reopenChat());
    }

    @Test
    public void aResetMadeWhileTheChatIsOpenGivesANewSessionAfterClose() {
        String first = joinChat();
        backend.sendText(first, "Before the reset");
        waitUntil("the message", () -> shows(chatView(), "Before the reset"));
        // The reset is requested while the screen is still open.
        Crisp.resetChatSession(context);
        // A rotation recreates the screen: the reset waits for the chat to close
        chat.recreate();
        // The session survives the recreated screen, so the reset has not taken effect yet.
        assertEquals(first, awaitJoined());
        waitUntil("the message again", () -> shows(chatView(), "Before the reset"));
        closeChat();
        // Once the chat has been closed, the pending reset applies: the next open gets a new
        // session with none of the old messages.
        assertNotEquals(first, reopenChat());
        assertFalse(shows(chatView(), "Before the reset"));
    }

    @Test
    public void aTokenSetBeforeConfigureIsInTheNewSession() {
        // The token is stored before any website is configured, and it must still be sent with the
        // first session:create.
        Crisp.setTokenID("user-1");
        Crisp.configure(context, WEBSITE);
        chat = Robolectric.buildActivity(ChatActivity.class).setup();
        awaitJoined();
        List<JsonObject> creates = backend.getReceived("session:create");
        assertEquals("user-1", creates.get(creates.size() - 1).get("token_id").getAsString());
    }

    @Test
    public void theDebugDialogSetsTheNickname() throws Exception {
        String sessionId = joinChat();
        View fab = chatView().findViewById(R.id.crisp_fab_debug);
        // The button is hidden in this build, but performClick still runs its click listener.
        assertEquals(View.GONE, fab.getVisibility());
        fab.performClick();
        waitUntil("the debug dialog", () -> debugDialog() != null);

        // debugDialog() returns only a dialog whose view exists, so requireView cannot fail here.
        View dialog = debugDialog().requireView();
        ((EditText) dialog.findViewById(R.id.crisp_text_nickname)).setText("Debug Ada");
        dialog.findViewById(R.id.crisp_button_nickname_set).performClick();
        assertTrue(backend.await(() -> "Debug Ada".equals(backend.getNickname(sessionId)), 10000));
    }

    private static void setProfileAndSessionData() throws Exception {
        assertTrue(Crisp.setUserEmail("ada@acme.test"));
        assertTrue(Crisp.setUserPhone("+33 6 12 34 56 78"));
        Crisp.setUserNickname("Ada");
        assertTrue(Crisp.setUserAvatar("https://acme.test/ada.png"));
        Crisp.setUserCompany(new Company("Acme", new URL("https://acme.test/"), "Anvils",
                new Employment("CTO", "Engineer"), new Geolocation("Paris", "FR")));
        // These three keys are what the size check of 3 in assertProfileAndSessionData expects.
        Crisp.setSessionBool("vip", true);
        Crisp.setSessionInt("orders", 3);
        Crisp.setSessionString("plan", "gold");
        Crisp.setSessionSegment("premium");
        SessionEvent event = new SessionEvent("signed_up", SessionEvent.Color.GREEN);
        event.setInt("step", 2);
        Crisp.pushSessionEvent(event);
    }

    private static void assertProfileAndSessionData(String sessionId) throws Exception {
        // A single condition waits for every piece, because the updates can arrive in any order
        // and separate waits could time out one after another.
        assertTrue("all of it to reach the session", backend.await(() -> backend.getEmail(sessionId) != null
                && backend.getPhone(sessionId) != null && backend.getNickname(sessionId) != null
                && backend.getAvatar(sessionId) != null && backend.getCompany(sessionId) != null
                && backend.getData(sessionId).size() == 3 && !backend.getSegments(sessionId).isEmpty()
                && !backend.getSessionEvents(sessionId).isEmpty(), 10000));
        assertEquals("ada@acme.test", backend.getEmail(sessionId));
        // The phone is stored as it was typed, spaces included; the normalising is used only to
        // validate it.
        assertEquals("+33 6 12 34 56 78", backend.getPhone(sessionId));
        assertEquals("Ada", backend.getNickname(sessionId));
        assertEquals("https://acme.test/ada.png", backend.getAvatar(sessionId));
        JsonObject company = backend.getCompany(sessionId);
        assertEquals("Acme", company.get("name").getAsString());
        assertEquals("Paris", company.getAsJsonObject("geolocation").get("city").getAsString());
        JsonObject data = backend.getData(sessionId);
        assertTrue(data.get("vip").getAsBoolean());
        assertEquals(3, data.get("orders").getAsInt());
        assertEquals("gold", data.get("plan").getAsString());
        assertEquals(Collections.singletonList("premium"), backend.getSegments(sessionId));
        JsonObject pushed = backend.getSessionEvents(sessionId).get(0);
        assertEquals("signed_up", pushed.get("text").getAsString());
        assertEquals("green", pushed.get("color").getAsString());
        assertEquals(2, pushed.getAsJsonObject("data").get("step").getAsInt());
    }

    /**
     * Closes the chat screen as Back does and waits until its socket is closed, as after leaving the app's chat.
     * socket.io's thread is held while the screen goes, so the socket closes after onDestroy, as
     * on a busy device.
     */
    private void closeChat() {
        CountDownLatch closed = new CountDownLatch(1);
        // The queued task blocks socket.io's event thread until the latch opens, so nothing on
        // that thread runs while the screen is going away.
        EventThread.exec(() -> {
            try {
                closed.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        chat.get().finish();
        chat.pause().stop().destroy();
        // The event thread is released only after onDestroy has run, and then the socket is
        // awaited until it is closed.
        closed.countDown();
        waitUntil("the socket to close", () -> !WebSocketManager.isConnected());
    }

    private String reopenChat() {
        chat = Robolectric.buildActivity(ChatActivity.class).setup();
        return awaitJoined();
    }

    private DebugDialogFragment debugDialog() {
        // Only a dialog whose view has been created is returned; until then the result is null,
        // which the wait in the test polls on.
        for (Fragment fragment : chat.get().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DebugDialogFragment && fragment.getView() != null) {
                return (DebugDialogFragment) fragment;
            }
        }
        return null;
    }
}
