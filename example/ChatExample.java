import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import im.crisp.client.ChatActivity;
import im.crisp.client.Crisp;
import im.crisp.client.R;
import im.crisp.client.internal.cache.CacheStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import standin.ChatStandIn;

/**
 * The host app's part, under Robolectric: start the stand-in back end, configure the library
 * with a website id, open the chat screen and print what it shows once its session is joined.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatExample {

    @Test
    public void openChat() throws Exception {
        ChatStandIn backend = ChatStandIn.start(0, 0);
        backend.allowWebsite(ChatStandIn.DEFAULT_WEBSITE_ID, "Acme");
        // Set before Crisp.configure, because the server property is read when the settings
        // request is built.
        System.setProperty(ChatStandIn.SERVER_PROPERTY, backend.getBaseUrl());

        // A host app configures the library at its start; the chat opens once the settings loaded.
        Application app = RuntimeEnvironment.getApplication();
        Crisp.configure(app, ChatStandIn.DEFAULT_WEBSITE_ID);
        // Polls until the cache holds settings, which come from an HTTP callback posted to the
        // main looper, so await has to run that looper.
        await(() -> CacheStore.peekInstance().getSettings() != null);
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class).setup().get();

        // The chat view shows once the session is joined.
        ViewGroup chat = activity.findViewById(R.id.crisp_fragment_chat_placeholder);
        // Gives up quietly after the await timeout; the test then prints whatever is visible
        // instead of failing here.
        await(() -> chat.getChildAt(0).getVisibility() == View.VISIBLE);

        System.out.println("== The chat screen shows:");
        print(activity.getWindow().getDecorView());
        backend.stop();
    }

    /** Runs the main looper until the condition holds; socket and HTTP answers arrive on other threads. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Deadline of 15 seconds of wall time; the loop ends on success or timeout without
        // throwing, so the caller cannot tell which.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // idle runs the tasks already posted to the paused main looper, and the sleep between
            // rounds lets network threads post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One last idle runs tasks posted during the final sleep before the caller reads the
        // views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(View view) {
        // A hidden view hides its whole subtree, so its children are skipped too.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped so the output only lists lines with content.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
