/*
 * Base for the chat tests: it starts one back end for the whole run, points the library at it
 * through a system property, and after each test resets the library's static singletons and
 * Crisp's pending values through reflection so that the next test begins as a fresh process would.
 * Its helpers open and configure the chat the way an app does, and waitUntil idles the main looper
 * while polling, because socket events arrive on other threads.
 */
package im.crisp.client;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import im.crisp.client.internal.cache.AudioPlayerManager;
import im.crisp.client.internal.cache.CacheStore;
import im.crisp.client.internal.socket.CrispBus;
import im.crisp.client.internal.socket.WebSocketManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.ChatStandIn;

/**
 * Runs the library as a host app would, against one stand-in back end shared by the whole run:
 * the library reads the back end's address once, when its classes load.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ChatTestCase {

    protected static final String WEBSITE = ChatStandIn.DEFAULT_WEBSITE_ID;
    /**
     * Each waitUntil call gives up after 15 seconds.
     */
    private static final long TIMEOUT_MS = 15000;

    /**
     * Static so the back end and its address outlive each test instance; the library reads the
     * address only once.
     */
    protected static ChatStandIn backend;

    protected Context context;
    protected ActivityController<ChatActivity> chat;

    @Before
    public void startBackend() throws Exception {
        // It is started only once, and the property is set before the library's classes first
        // load.
        if (backend == null) {
            backend = ChatStandIn.start(0, 0);
            System.setProperty(ChatStandIn.SERVER_PROPERTY, backend.getBaseUrl());
        }
        // Called in every test, so each one has its website allowed whatever earlier tests did.
        backend.allowWebsite(WEBSITE, "Acme");
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * The library keeps its connection, bus and caches in static fields, which outlive a test in
     * Robolectric's shared class loader: each test starts from a process that never ran.
     */
    @After
    public void forgetProcess() throws Exception {
        if (chat != null) {
            // The screen is destroyed first, so it stops using the connection before the
            // connection is dropped.
            chat.pause().stop().destroy();
            // Timers the screen leaves behind fire in this process, not in the next test's.
            long end = System.currentTimeMillis() + 200;
            waitUntil("the screen's timers", () -> System.currentTimeMillis() > end);
        }
        // The instance is read before the singletons are cleared below, otherwise its connection
        // could no longer be reached to close it.
        Object manager = staticField(WebSocketManager.class, "instance").get(null);
        if (manager != null) {
            Method disconnect = WebSocketManager.class.getDeclaredMethod("disconnect");
            disconnect.setAccessible(true);
            disconnect.invoke(manager);
        }
        for (Class<?> type : new Class<?>[]{WebSocketManager.class, CrispBus.class, CacheStore.class, AudioPlayerManager.class}) {
            staticField(type, "instance").set(null, null);
        }
        // Crisp's pending website and token are cleared as well, so a token set in one test cannot
        // reach the next test's session.
        staticField(WebSocketManager.class, "loadCallbacks").set(null, null);
        for (String name : new String[]{"websiteId", "pendingWebsiteId", "pendingTokenId"}) {
            staticField(Crisp.class, name).set(null, null);
        }
    }

    /**
     * setAccessible gives access to private fields; the fields are static, so get and set are
     * passed null as their target.
     */
    private static Field staticField(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Configures the library and opens the chat screen, as a host app does. */
    protected ChatActivity openChat() {
        configure();
        // setup() runs the activity through create, start and resume.
        chat = Robolectric.buildActivity(ChatActivity.class).setup();
        return chat.get();
    }

    /** Configures the library as a host app does at its start, and waits for the settings it loads. */
    protected void configure() {
        Crisp.configure(context, WEBSITE);
        // The WebSocketManager singleton appearing is taken as the sign that configure has
        // finished loading.
        waitUntil("the settings to load", () -> {
            try {
                return staticField(WebSocketManager.class, "instance").get(null) != null;
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Opens the chat and waits until its session is joined and shown. */
    protected String joinChat() {
        openChat();
        return awaitJoined();
    }

    /** Waits until the open chat shows a joined session, and gives that session's id. */
    protected String awaitJoined() {
        waitUntil("the chat to show", () -> chatView().getVisibility() == View.VISIBLE);
        // The last id is taken, on the basis that the session just joined is the newest one the
        // back end lists.
        List<String> sessions = backend.getSessionIds(WEBSITE);
        return sessions.get(sessions.size() - 1);
    }

    protected View chatView() {
        return chat.get().getSupportFragmentManager().findFragmentById(R.id.crisp_fragment_chat_placeholder).getView();
    }

    /** Whether the view or one of its descendants shows a text holding the given one. */
    protected static boolean shows(View view, String text) {
        // Matches any TextView whose text contains the given text, and searches the view tree
        // depth first.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Runs the main looper until the condition holds; socket events arrive on other threads. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            // Idling runs the main-thread work that is queued, such as UI updates posted from
            // socket threads, before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, so the loop never continues past the timeout.
                fail("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
