/*
 * Checks how the chat activity starts: the loading dialog giving way to a joined session, and a
 * second start rejoining the same session with messages sent while it was closed. It also covers
 * the error dialog's retry and close buttons when the backend refuses the website, and the error
 * when nothing was configured.
 */
package im.crisp.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import im.crisp.client.internal.dialog.ErrorDialogFragment;
import im.crisp.client.internal.dialog.PrimaryDialogFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

public class OpenChatTest extends ChatTestCase {

    @Test
    public void showsTheLoadingDialogThenTheJoinedChat() {
        // Checked after onStart: once the back end is warm, the join can land within setup()
        configure();
        chat = Robolectric.buildActivity(ChatActivity.class).create().start();
        Fragment dialog = chat.get().getSupportFragmentManager().findFragmentByTag("im.crisp.client.dialog");
        assertTrue(dialog instanceof PrimaryDialogFragment);

        // The rest of the lifecycle runs only after the loading dialog has been seen.
        chat.postCreate(null).resume().visible();
        String sessionId = awaitJoined();
        assertTrue(backend.isJoined(sessionId));
        // Joining must dismiss the loading dialog; it is either being removed or already detached.
        assertTrue(dialog.isRemoving() || !dialog.isAdded());
    }

    @Test
    public void aSecondStartRejoinsTheSessionWithItsMessages() {
        String sessionId = joinChat();
        backend.sendText(sessionId, "First answer");
        waitUntil("the first answer", () -> shows(chatView(), "First answer"));
        // Tearing the activity down fully must drop the client's socket, which the backend sees as
        // the session no longer being joined.
        chat.pause().stop().destroy();
        waitUntil("the chat to leave", () -> !backend.isJoined(sessionId));
        // This message is sent while no client is joined.
        backend.sendText(sessionId, "Answer while closed");

        chat = Robolectric.buildActivity(ChatActivity.class).setup();
        // The new activity must reuse the same session id rather than open a new session.
        assertEquals(sessionId, awaitJoined());
        waitUntil("both answers", () -> shows(chatView(), "First answer") && shows(chatView(), "Answer while closed"));
    }

    @Test
    public void retryOnTheErrorDialogConnectsOnceTheWebsiteAnswers() {
        // The website is refused before configure, so the first settings load fails.
        backend.refuseWebsite(WEBSITE);
        Crisp.configure(context, WEBSITE);
        chat = Robolectric.buildActivity(ChatActivity.class).setup();
        waitUntil("the error dialog", () -> errorDialog() != null);

        // The website answers again before Retry is pressed, so the retry can succeed.
        backend.allowWebsite(WEBSITE, "Acme");
        ((AlertDialog) errorDialog().getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(backend.isJoined(awaitJoined()));
    }

    @Test
    public void closeOnTheErrorDialogFinishesTheChat() {
        backend.refuseWebsite(WEBSITE);
        Crisp.configure(context, WEBSITE);
        chat = Robolectric.buildActivity(ChatActivity.class).setup();
        waitUntil("the error dialog", () -> errorDialog() != null);
        // It replaces the loading dialog
        assertTrue(chat.get().getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof PrimaryDialogFragment));

        ((AlertDialog) errorDialog().getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitUntil("the chat to finish", () -> chat.get().isFinishing());
    }

    @Test
    public void theChatStartedBeforeConfigureFailsWithTheCodesMessage() {
        // Starting the chat unconfigured throws an AssertionError, and its message is pinned word
        // for word.
        AssertionError error = assertThrows(AssertionError.class, () -> Robolectric.buildActivity(ChatActivity.class).setup());
        assertEquals("Crisp ChatBox SDK has not been configured yet. Please make sure to call Crisp.configure(String websiteID) first!",
                error.getMessage());
    }

    private ErrorDialogFragment errorDialog() {
        for (Fragment fragment : chat.get().getSupportFragmentManager().getFragments()) {
            // Only an added dialog counts, so one already dismissed is not mistaken for a current
            // error.
            if (fragment instanceof ErrorDialogFragment && fragment.isAdded()) {
                return (ErrorDialogFragment) fragment;
            }
        }
        return null;
    }
}
