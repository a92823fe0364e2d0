package im.crisp.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import im.crisp.client.internal.dialog.PrimaryDialogFragment;

import org.junit.Test;

public class OpenChatTest extends ChatTestCase {

    @Test
    public void showsTheLoadingDialogThenTheJoinedChat() {
        ChatActivity activity = openChat();
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("im.crisp.client.dialog");
        assertTrue(dialog instanceof PrimaryDialogFragment);

        String sessionId = awaitJoined();
        assertTrue(backend.isJoined(sessionId));
        assertTrue(dialog.isRemoving() || !dialog.isAdded());
    }
}
