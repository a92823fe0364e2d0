/*
 * Drives the chat activity end to end for contact details and the chat's frame, using the shared
 * `chat`, `context` and `backend` that ChatTestCase provides. Each test joins a session with
 * joinChat, acts through views by typing and clicking, then polls views with waitUntil and the
 * back end's records with backend.await. Website settings edited for one test are put back in
 * finally blocks so that later joins see the defaults. Helpers find views by id and register one
 * app with intent filters, so links resolve and the started intents can be read back from
 * Robolectric's shadow application.
 */
package im.crisp.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import im.crisp.client.internal.cache.CacheStore;
import im.crisp.client.internal.dialog.InfoDialogFragment;
import im.crisp.client.internal.util.TiledDrawable;

import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;

/** Contact details and the chat's frame: identity prompt, alert strip, header, channels, helpdesk, banners. */
public class ContactTest extends ChatTestCase {

    /**
     * Walks the email path: a message brings up the identity picker, a malformed address keeps the
     * prompt open and never reaches the back end, a valid one is stored, and a later back-end
     * error reopens the prompt.
     */
    @Test
    public void promptRefusesABadEmailAndSendsAGoodOne() throws Exception {
        final String sessionId = joinChat();
        say("Hello");
        waitUntil("the identity prompt", () -> shown(R.id.crisp_pick_identity_message));
        // Choosing Email replaces the picker with the field step; option throws an AssertionError
        // if no laid-out row has exactly that label.
        option("Email").performClick();
        assertTrue(shown(R.id.crisp_ask_identity_message));

        // answer idles the main looper before returning, so the field step can be checked right
        // away without a wait.
        answer("bea@nowhere");
        assertTrue("a bad email closed the prompt", shown(R.id.crisp_ask_identity_message));
        answer("bea@acme.test");
        // Polls the back end for up to 5000 ms until the accepted email is stored for this
        // session.
        assertTrue(backend.await(() -> "bea@acme.test".equals(backend.getEmail(sessionId)), 5000));
        // Every set_email event the back end received is scanned, so the test fails if the
        // rejected value was ever sent, even though the final email is right.
        for (JsonObject sent : backend.getReceived("session:set_email")) {
            assertFalse("the bad email was sent", "bea@nowhere".equals(sent.get("email").getAsString()));
        }
        // Once the email is accepted, the prompt view must be gone from the hierarchy (null, not
        // just hidden) and the alert strip hidden.
        waitUntil("the prompt and the alert to go", () -> chat.get().findViewById(R.id.crisp_ask_identity_message) == null
                && !shown(R.id.crisp_alert));

        // The back end refuses it after all: the prompt comes back with its picker, not the last step
        backend.sendSessionError(sessionId, "email:invalid_format");
        waitUntil("the red alert", () -> shown(R.id.crisp_alert));
        // Tapping the alert is what reopens the prompt here.
        chat.get().findViewById(R.id.crisp_alert).performClick();
        waitUntil("the picker", () -> shown(R.id.crisp_pick_identity_message) && !shown(R.id.crisp_ask_identity_message));
    }

    /**
     * Makes the website accept phone only and force identification, then checks that the reply
     * field stays locked until a valid phone is stored.
     */
    @Test
    public void phoneOnlyWebsiteLocksTheReplyUntilThePromptGetsAPhone() throws Exception {
        // allowWebsite returns the website's JSON, and its settings object is edited in place; the
        // join below reads these values.
        final JsonObject settings = backend.allowWebsite(WEBSITE, "Acme").getAsJsonObject("settings");
        // The original contact_methods element is kept so that the finally block can put it back.
        final JsonElement methods = settings.get("contact_methods");
        try {
            final JsonArray phoneOnly = new JsonArray();
            phoneOnly.add("phone");
            settings.add("contact_methods", phoneOnly);
            // With force_identify on, the test expects the forced-phone alert text and a disabled
            // compose field.
            settings.addProperty("force_identify", true);
            final String sessionId = joinChat();
            final EditText input = chat.get().findViewById(R.id.crisp_edittext_compose);
            say("Call me");
            // The prompt, the alert and its text appear asynchronously after the message, so all
            // three are polled together.
            waitUntil("the phone step and alert", () -> shown(R.id.crisp_ask_identity_message) && shown(R.id.crisp_alert)
                    && text(R.string.crisp_chat_chat_alerts_warn_reply_phone_force).equals(((TextView) chat.get().findViewById(R.id.crisp_alert)).getText().toString()));
            assertEquals(text(R.string.crisp_chat_chat_message_text_identity_ask_phone),
                    ((TextView) chat.get().findViewById(R.id.crisp_title_ask_identity_message)).getText().toString());
            assertFalse("the reply is not locked", input.isEnabled());

            // A number that is too short should be refused locally, leaving the prompt open and
            // never reaching set_phone.
            answer("555 12");
            assertTrue("a short number closed the prompt", shown(R.id.crisp_ask_identity_message));
            answer("+33 6 12 34 56 78");
            assertTrue(backend.await(() -> "+33 6 12 34 56 78".equals(backend.getPhone(sessionId)), 5000));
            for (JsonObject sent : backend.getReceived("session:set_phone")) {
                assertFalse("the short number was sent", "555 12".equals(sent.get("phone").getAsString()));
            }
            // input is the view captured before the message, so its enabled state is read
            // directly; it must turn true only once the phone is accepted.
            waitUntil("the prompt and alert to go and the reply to unlock", () -> chat.get().findViewById(R.id.crisp_ask_identity_message) == null
                    && !shown(R.id.crisp_alert) && input.isEnabled());
        } finally {
            // Runs even on failure so later tests do not get the phone-only, forced setup;
            // force_identify goes back to false rather than to its earlier value.
            settings.add("contact_methods", methods);
            settings.addProperty("force_identify", false);
        }
    }

    /**
     * Checks both alert kinds and where a tap on each leads.
     */
    @Test
    public void alertStripWarnsAndLeadsToThePrompt() {
        final String sessionId = joinChat();
        final TextView alert = chat.get().findViewById(R.id.crisp_alert);
        // A freshly joined session starts with the strip hidden.
        assertEquals(View.GONE, alert.getVisibility());

        // Red: the back end refused an email; a tap asks again
        backend.sendSessionError(sessionId, "email:invalid_format");
        // Comparing with the string resource tells the red invalid-email alert apart from the
        // yellow reply warning.
        waitUntil("the red alert", () -> alert.isShown() && text(R.string.crisp_chat_chat_alerts_email_invalid).equals(alert.getText().toString()));
        // A tap on the red alert opens the picker, not a field step.
        alert.performClick();
        waitUntil("the prompt", () -> shown(R.id.crisp_pick_identity_message));

        // Yellow: a reply needs contact details; a tap opens the email step
        say("Hello");
        // After the visitor's first message, the strip switches to the default email warning.
        waitUntil("the yellow alert", () -> alert.isShown() && text(R.string.crisp_chat_chat_alerts_warn_reply_email_default).equals(alert.getText().toString()));
        alert.performClick();
        waitUntil("the email step", () -> shown(R.id.crisp_ask_identity_message));
        // The yellow tap skips the picker, and the step's title confirms that the email step is
        // the one open.
        assertEquals(text(R.string.crisp_chat_chat_message_text_identity_ask_email),
                ((TextView) chat.get().findViewById(R.id.crisp_title_ask_identity_message)).getText().toString());
    }

    /**
     * Checks the header: a non-default tile pattern, the metrics line and the avatar list, then
     * the answering operator's name, avatar and availability status.
     */
    @Test
    public void headerShowsTheTileTheAnsweringOperatorAndAvailability() {
        final JsonObject settings = backend.allowWebsite(WEBSITE, "Acme").getAsJsonObject("settings");
        settings.addProperty("tile", "dots");
        final String sessionId;
        try {
            sessionId = joinChat();
        } finally {
            // The tile is reset right after the join, yet the TiledDrawable check below still
            // passes, so the header kept the tile it got when the chat opened.
            settings.addProperty("tile", "default");
        }
        assertTrue(chat.get().findViewById(R.id.crisp_tile_chat_header).getBackground() instanceof TiledDrawable);
        final TextView metrics = chat.get().findViewById(R.id.crisp_text_chat_header_opened_status);
        // Formatting the metrics string with an empty argument gives its fixed prefix, and
        // startsWith accepts whatever value follows it; exactly one avatar is expected in the
        // operators list.
        waitUntil("the last reply and the operators' avatars", () -> metrics.getText().toString().startsWith(context.getString(R.string.crisp_chat_chat_header_ongoing_status_metrics, ""))
                && ((RecyclerView) chat.get().findViewById(R.id.crisp_recycler_chat_header_operator_avatar)).getChildCount() == 1);
        // An operator reply switches the header to the ongoing layout, which shows that operator's
        // name.
        backend.sendText(sessionId, "Hi, Ada here");
        final TextView name = chat.get().findViewById(R.id.crisp_text_chat_header_ongoing_from);
        final TextView status = chat.get().findViewById(R.id.crisp_text_chat_header_ongoing_status);
        final ImageView avatar = chat.get().findViewById(R.id.crisp_image_chat_header_ongoing_operator_avatar);
        waitUntil("the operator in the header", () -> name.isShown() && "Ada".equals(name.getText().toString()));
        // The avatar drawable is awaited on its own after the name shows.
        waitUntil("the operator's avatar", () -> avatar.getDrawable() != null);
        assertEquals(text(R.string.crisp_chat_chat_header_ongoing_status_online), status.getText().toString());
        try {
            // Turning availability off flips the status to away; the finally block turns it back
            // on so later tests see an available website.
            backend.setAvailable(WEBSITE, false);
            waitUntil("away", () -> text(R.string.crisp_chat_chat_header_ongoing_status_away).equals(status.getText().toString()));
        } finally {
            backend.setAvailable(WEBSITE, true);
        }
        waitUntil("online again", () -> text(R.string.crisp_chat_chat_header_ongoing_status_online).equals(status.getText().toString()));
    }

    /**
     * Checks that the header's contact channels start the right system activities.
     */
    @Test
    public void channelsOpenTheirLinks() {
        final String sessionId = joinChat();
        // Apps are registered before the clicks, so the implicit intents resolve and are recorded.
        installApps();
        backend.sendText(sessionId, "Reach us anywhere");
        // Three channels appear after an operator message; the assertions below show that position
        // 1 is email and position 2 is phone.
        waitUntil("the channels", () -> channels().getChildCount() == 3);

        channels().getChildAt(1).findViewById(R.id.crisp_image_channel).performClick();
        // Robolectric records started activities instead of launching them, and
        // getNextStartedActivity returns them in order.
        final Intent mail = shadowOf(application()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        // The recipient embeds the cached session's hash, so the expected address is built from
        // the same value rather than written out.
        final String hash = CacheStore.peekInstance().getSession().getSessionHash();
        assertArrayEquals(new String[]{"s." + hash + ".i@mail.acme.test"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        channels().getChildAt(2).findViewById(R.id.crisp_image_channel).performClick();
        final Intent dial = shadowOf(application()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+33100000000", dial.getDataString());
    }

    /**
     * Opens the helpdesk from the welcome bubble, searches it, and opens the single matching
     * article in a browser.
     */
    @Test
    public void helpdeskListsMatchingArticlesAndOpensOne() {
        joinChat();
        installApps();
        waitUntil("the welcome bubble's link", () -> shown(R.id.crisp_title_preview_message));
        chat.get().findViewById(R.id.crisp_title_preview_message).performClick();
        // Both checks are needed because a DialogFragment can be found in the manager before its
        // Dialog has been created.
        waitUntil("the helpdesk", () -> dialog() instanceof InfoDialogFragment && dialog().getDialog() != null);

        // The dialog's views live in its own window, not the activity's, so lookups go through its
        // decor view.
        final View root = dialog().getDialog().getWindow().getDecorView();
        ((EditText) root.findViewById(R.id.crisp_ui_text_info_search)).setText("password");
        final RecyclerView articles = root.findViewById(R.id.crisp_ui_recycler_info_articles);
        final TextView suggestion = root.findViewById(R.id.crisp_ui_text_info_suggestion);
        // The search should narrow the list to one row and show that same title as the suggestion.
        waitUntil("the matching article and suggestion", () -> articles.getChildCount() == 1
                && "How do I reset my password?".equals(((TextView) articles.getChildAt(0)).getText().toString())
                && suggestion.isShown() && "How do I reset my password?".equals(suggestion.getText().toString()));
        articles.getChildAt(0).performClick();
        final Intent open = shadowOf(application()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The article opens at the back end's base URL followed by the article's help path.
        assertEquals(backend.getBaseUrl() + "help/article/reset-password/", open.getDataString());
    }

    /**
     * Checks that the offline banner follows both the network callbacks and the socket, and that
     * the network coming back does not hide it while the socket is down.
     */
    @Test
    public void offlineBannerFollowsNetworkAndSocket() {
        final String sessionId = joinChat();
        final View banner = chat.get().findViewById(R.id.crisp_banner_offline);
        assertEquals(View.GONE, banner.getVisibility());
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Application.CONNECTIVITY_SERVICE);
        final Network network = cm.getActiveNetwork();

        // The shadow lists the network callbacks the chat registered; calling onLost on each
        // simulates losing the active network.
        shadowOf(cm).getNetworkCallbacks().forEach(callback -> callback.onLost(network));
        waitUntil("the banner", () -> banner.getVisibility() == View.VISIBLE);
        shadowOf(cm).getNetworkCallbacks().forEach(callback -> callback.onAvailable(network));
        waitUntil("the banner to go", () -> banner.getVisibility() == View.GONE);

        // The socket drops: the network alone does not hide the banner
        backend.disconnect(sessionId);
        waitUntil("the banner", () -> banner.getVisibility() == View.VISIBLE);
        shadowOf(cm).getNetworkCallbacks().forEach(callback -> callback.onAvailable(network));
        // Idling the main looper runs whatever the callbacks posted, so the plain assertion below
        // sees the settled state without a wait.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    /**
     * Marks the session dead at two ages and checks that the banner shows only for the older one,
     * and that a tap opens a status page.
     */
    @Test
    public void deadBannerShowsPastThreeMinutesAndOpensTheStatusPage() {
        final String sessionId = joinChat();
        installApps();
        // 150 000 ms is two and a half minutes, under three, so the reopened chat must keep the
        // banner hidden.
        backend.markDead(sessionId, System.currentTimeMillis() - 150_000);
        reopen();
        final View banner = chat.get().findViewById(R.id.crisp_banner_status_dead);
        // Checked at once, because reopen already waited 300 ms for the posted banner check.
        assertEquals(View.GONE, banner.getVisibility());

        // 240 000 ms is four minutes, past three.
        backend.markDead(sessionId, System.currentTimeMillis() - 240_000);
        reopen();
        // The view is looked up again because reopen destroyed the earlier activity and its views.
        final View oldBanner = chat.get().findViewById(R.id.crisp_banner_status_dead);
        waitUntil("the dead banner", () -> oldBanner.getVisibility() == View.VISIBLE);
        oldBanner.performClick();
        final Intent open = shadowOf(application()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The expected URL swaps the base URL's http scheme for https and appends status.
        assertEquals("https://" + backend.getBaseUrl().replaceFirst("http://", "") + "status", open.getDataString());
    }

    /* **** Helpers **** */

    /** Closes the chat and opens it again: it joins the same session anew. */
    private void reopen() {
        // Driving the activity to destroyed closes the current chat before joinChat builds a new
        // one.
        chat.pause().stop().destroy();
        joinChat();
        // The banner check is posted after the chat shows
        final long end = System.currentTimeMillis() + 300;
        // The condition becomes true only after 300 ms of wall time, and waitUntil keeps polling
        // until then.
        waitUntil("a moment", () -> System.currentTimeMillis() > end);
    }

    /**
     * Always clicks the attachment variant of the send button, without checking which variant is
     * shown.
     */
    private void say(String text) {
        ((EditText) chat.get().findViewById(R.id.crisp_edittext_compose)).setText(text);
        chat.get().findViewById(R.id.crisp_button_send_attachment).performClick();
    }

    /** Types into the prompt's field and submits. */
    private void answer(String value) {
        ((EditText) chat.get().findViewById(R.id.crisp_text_field_ask_identity_message)).setText(value);
        chat.get().findViewById(R.id.crisp_button_field_ask_identity_message).performClick();
        // Idling runs the submit's posted work, so callers can assert the prompt's state directly
        // after answer returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * False both when the view is absent from the hierarchy and when it or an ancestor is hidden.
     */
    private boolean shown(int id) {
        final View view = chat.get().findViewById(id);
        return view != null && view.isShown();
    }

    /**
     * Searches only the picker's laid-out children, so a row scrolled out of view is not found.
     */
    private TextView option(String label) {
        final RecyclerView options = chat.get().findViewById(R.id.crisp_picker_pick_identity_message);
        for (int i = 0; i < options.getChildCount(); i++) {
            final TextView option = (TextView) options.getChildAt(i);
            if (label.equals(option.getText().toString())) {
                return option;
            }
        }
        throw new AssertionError("no option " + label);
    }

    private RecyclerView channels() {
        return chat.get().findViewById(R.id.crisp_recycler_chat_header_channels);
    }

    private DialogFragment dialog() {
        // Returns null when no dialog with this tag is attached, which makes the instanceof check
        // in the helpdesk test false.
        return (DialogFragment) chat.get().getSupportFragmentManager().findFragmentByTag("im.crisp.client.dialog");
    }

    private String text(int id) {
        return context.getString(id);
    }

    /**
     * The context is cast so Robolectric's shadow application can report started activities.
     */
    private Application application() {
        return (Application) context;
    }

    /** A browser, a dialer and a mail app, so that links resolve. */
    private void installApps() {
        // Registers one activity and gives it filters for viewing http and https links, dialing
        // tel and sending to mailto.
        final ShadowPackageManager pm = shadowOf(context.getPackageManager());
        final ComponentName app = new ComponentName("test.apps", "test.apps.Main");
        pm.addActivityIfNotPresent(app);
        // Each row holds an action first, then the data schemes for it.
        final String[][] filters = {{Intent.ACTION_VIEW, "http", "https"}, {Intent.ACTION_DIAL, "tel"}, {Intent.ACTION_SENDTO, "mailto"}};
        for (String[] spec : filters) {
            final IntentFilter filter = new IntentFilter(spec[0]);
            // Both categories are added so the filter matches default-category implicit intents as
            // well as browsable links.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addCategory(Intent.CATEGORY_BROWSABLE);
            for (int i = 1; i < spec.length; i++) {
                filter.addDataScheme(spec[i]);
            }
            // Any failure to register becomes an AssertionError, so the test fails at once.
            try {
                pm.addIntentFilterForActivity(app, filter);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }
}
