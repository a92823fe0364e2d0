/*
 * Drives the chat screen under Robolectric through its media features and checks each outcome
 * twice: on screen, and in what the backend recorded (messages, received socket events, uploads
 * and stored files). Each test starts with joinChat and then polls with waitUntil, because UI,
 * socket and upload work land asynchronously. Attachments go through pick and attach. These open
 * the attachment sheet, capture the ACTION_GET_CONTENT intent it starts, and answer it with a
 * content Uri served by the nested Files provider. backend is static and outlives each test, so
 * the After hook puts back the upload limit that one test lowers.
 */
package im.crisp.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import im.crisp.client.internal.dialog.AttachmentDialogFragment;
import im.crisp.client.internal.util.GifImage;
import im.crisp.client.internal.util.UrlImageView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class MediaTest extends ChatTestCase {

    @Test
    public void aPickedSmileyLandsInTheComposeInput() {
        joinChat();
        chatView().findViewById(R.id.crisp_button_smiley_add).performClick();
        // The smiley list exists only while the media panel is open, which is why the test can
        // later treat its absence as the panel having closed.
        waitUntil("the media panel", () -> chatView().findViewById(R.id.crisp_recycler_smileys) != null);
        assertEquals(View.VISIBLE, chatView().findViewById(R.id.crisp_fragment_media_selection_placeholder).getVisibility());

        final RecyclerView smileys = chatView().findViewById(R.id.crisp_recycler_smileys);
        // findViewHolderForAdapterPosition finds nothing until the RecyclerView has laid out its
        // children, so the list is measured and laid out by hand first.
        layOut(smileys);
        // Position 1 is the second smiley; the assertion below pins which code it inserts.
        smileys.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.crisp_image_smiley).performClick();
        final EditText input = chatView().findViewById(R.id.crisp_edittext_compose);
        // The inserted code carries a trailing space, and the input must hold exactly that text.
        waitUntil("the smiley in the input", () -> input.getText().toString().equals(":grin: "));
        waitUntil("the panel to close", () -> chatView().findViewById(R.id.crisp_recycler_smileys) == null);
    }

    @Test
    public void theGifTabSearchesAnimationsAndSendsThePickedOne() {
        final String sessionId = joinChat();
        chatView().findViewById(R.id.crisp_button_smiley_add).performClick();
        waitUntil("the media panel", () -> chatView().findViewById(R.id.crisp_checkbox_gifs) != null);
        chatView().findViewById(R.id.crisp_checkbox_gifs).performClick();
        final RecyclerView gifs = chatView().findViewById(R.id.crisp_recycler_gifs);
        // The unfiltered animation list holds 3 items; the search below narrows it to 1.
        waitUntil("all animations", () -> gifs.getAdapter().getItemCount() == 3);

        ((SearchView) chatView().findViewById(R.id.crisp_search_gifs)).setQuery("cat", false);
        waitUntil("the matches for cat", () -> gifs.getAdapter().getItemCount() == 1);
        // lastSearch reads the "list" object of the most recent media:animation:list event, so
        // this shows the query actually reached the backend.
        assertEquals("cat", lastSearch().get("query").getAsString());
        layOut(gifs);
        final ImageView cell = gifs.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.crisp_image_gif);
        // A drawable in the cell means the GIF was downloaded and decoded before the click.
        waitUntil("the GIF to play in its cell", () -> cell.getDrawable() != null);

        cell.performClick();
        waitUntil("the panel to close", () -> chatView().findViewById(R.id.crisp_recycler_gifs) == null);
        final JsonObject sent = lastMessage(sessionId);
        assertEquals("animation", sent.get("type").getAsString());
        // The message carries the GIF's backend URL rather than its bytes.
        assertEquals(backend.getBaseUrl() + "media/gif/cat.gif", sent.getAsJsonObject("content").get("url").getAsString());
        // The animation bubble is drawn by the holder class named ImageMessageViewHolder. Uploaded
        // images below use ImageMessageHolder.
        waitUntil("the GIF to play in its bubble", () -> row("ImageMessageViewHolder") != null
                && ((ImageView) row("ImageMessageViewHolder").findViewById(R.id.crisp_image_message)).getDrawable() != null);
        // The search is cleared: the GIF tab opens again on every animation
        chatView().findViewById(R.id.crisp_button_smiley_add).performClick();
        waitUntil("the media panel", () -> chatView().findViewById(R.id.crisp_checkbox_gifs) != null);
        chatView().findViewById(R.id.crisp_checkbox_gifs).performClick();
        final RecyclerView again = chatView().findViewById(R.id.crisp_recycler_gifs);
        // Both must hold: all 3 items are back, and the newest list request carries no "query"
        // key, meaning reopening issued an unfiltered search.
        waitUntil("all animations again", () -> again.getAdapter().getItemCount() == 3 && !lastSearch().has("query"));
        assertEquals("", ((SearchView) chatView().findViewById(R.id.crisp_search_gifs)).getQuery().toString());
    }

    @Test
    public void pickedImagesAndFilesAreUploadedAndSentAsFileMessages() {
        final String sessionId = joinChat();
        final byte[] png = png();
        attach(R.id.crisp_button_attachment_photo, "image/*", "photo.png", "image/png", png);
        final JsonObject image = awaitFileMessage(sessionId, "photo.png");
        assertEquals("image/png", image.get("type").getAsString());
        // The URL in the message must be one the client PUT to, so the message points at the
        // uploaded bytes.
        assertTrue(backend.getUploads().contains(image.get("url").getAsString()));
        // The stored bytes must equal the picked ones exactly, so the upload neither re-encodes
        // nor truncates.
        assertArrayEquals(png, backend.getFile(image.get("url").getAsString()).bytes);
        waitUntil("the image in its bubble", () -> {
            final View row = row("ImageMessageHolder");
            // The bubble's image counts as shown only once some UrlImageView under the row has a
            // drawable.
            return row != null && find(row, UrlImageView.class, v -> v.getDrawable() != null) != null;
        });

        final byte[] pdf = "%PDF-1.4 notes".getBytes(StandardCharsets.US_ASCII);
        // The file button must launch a picker typed with the wildcard type.
        attach(R.id.crisp_button_attachment_file, "*/*", "notes.pdf", "application/pdf", pdf);
        final JsonObject file = awaitFileMessage(sessionId, "notes.pdf");
        assertEquals("application/pdf", file.get("type").getAsString());
        assertArrayEquals(pdf, backend.getFile(file.get("url").getAsString()).bytes);
        waitUntil("the file in its bubble", () -> row("DownloadMessageViewHolder") != null);
        assertEquals("notes.pdf", ((TextView) row("DownloadMessageViewHolder").findViewById(R.id.crisp_text_message)).getText().toString());
        // Tapping the download control hands the file's URL to the system DownloadManager.
        // Robolectric's shadow records the request instead of fetching it.
        row("DownloadMessageViewHolder").findViewById(R.id.crisp_download_message).performClick();
        final ShadowDownloadManager downloads = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        assertEquals(file.get("url").getAsString(), shadowOf(downloads.getRequest(0)).getUri().toString());
    }

    @Test
    public void anOverLimitFileShowsTheSizeError() {
        joinChat();
        final int uploads = backend.getUploads().size();
        // An 11-byte file against a 10-byte limit is one byte over, the smallest case that must be
        // refused.
        backend.setUploadSizeLimit(10);
        attach(R.id.crisp_button_attachment_file, "*/*", "big.bin", "application/octet-stream", new byte[11]);
        awaitSnackbar(context.getString(R.string.crisp_chat_chat_form_attach_alert_size));
        // The upload count is unchanged, so the oversized file was refused before any upload was
        // recorded.
        assertEquals(uploads, backend.getUploads().size());
    }

    @Test
    public void anImageOpensInTheGalleryOnLongPressAndDownloadsFromThere() {
        final String sessionId = joinChat();
        backend.sendFile(sessionId, "sunset.png", "image/png", png());
        waitUntil("the image message", () -> row("ImageMessageHolder") != null);
        // The file is taken as the session's first stored message, index 0.
        final String url = backend.getMessages(sessionId).get(0).getAsJsonObject("content").get("url").getAsString();

        // performLongClick returns true only if a long-click listener handled it.
        assertTrue(row("ImageMessageHolder").performLongClick());
        // The gallery is looked up by its container id and must be resumed before its buttons are
        // tapped.
        waitUntil("the gallery", () -> gallery() != null && gallery().isResumed());
        gallery().getView().findViewById(R.id.crisp_gallery_download).performClick();
        final DownloadManager downloads = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        final ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(0));
        assertEquals(url, request.getUri().toString());
        // The download is titled with the file's name, not with its URL.
        assertEquals("sunset.png", request.getTitle().toString());

        gallery().getView().findViewById(R.id.crisp_gallery_close).performClick();
        waitUntil("the gallery to close", () -> gallery() == null);
    }

    @Test
    public void aPickedChoiceReachesTheOperatorAsAnUpdate() {
        final String sessionId = joinChat();
        // The returned fingerprint identifies the picker message; awaitUpdate matches the
        // visitor's update by it.
        final long fingerprint = backend.sendPicker(sessionId, "plan", "Which plan?", "Basic", "Pro");
        waitUntil("the picker", () -> row("PickerMessageViewHolder") != null);
        final CheckBox pro = find(row("PickerMessageViewHolder"), CheckBox.class, v -> v.getText().toString().equals("Pro"));
        pro.performClick();

        final JsonObject update = awaitUpdate(fingerprint);
        assertEquals("plan", update.get("id").getAsString());
        // Options keep the order they were sent in (Basic, then Pro), so only index 1 may be
        // selected.
        assertFalse(update.getAsJsonArray("options").get(0).getAsJsonObject().get("selected").getAsBoolean());
        assertTrue(update.getAsJsonArray("options").get(1).getAsJsonObject().get("selected").getAsBoolean());
        // Once a choice is made, the other option is disabled, so the picker accepts a single
        // answer.
        assertFalse(find(row("PickerMessageViewHolder"), CheckBox.class, v -> v.getText().toString().equals("Basic")).isEnabled());
    }

    @Test
    public void aFieldAnswerReachesTheOperatorAsAnUpdate() {
        final String sessionId = joinChat();
        final long fingerprint = backend.sendField(sessionId, "order", "Your order number?", "e.g. 1234");
        waitUntil("the field", () -> row("TextFieldMessageViewHolder") != null);
        final View field = row("TextFieldMessageViewHolder");
        ((EditText) field.findViewById(R.id.crisp_text_field_message)).setText("A-42");
        field.findViewById(R.id.crisp_button_field_message).performClick();

        // The answer travels as a message:update for the field message's fingerprint, carrying the
        // field id and the typed value.
        final JsonObject update = awaitUpdate(fingerprint);
        assertEquals("order", update.get("id").getAsString());
        assertEquals("A-42", update.get("value").getAsString());
        // The check mark in the row confirms the answer was taken.
        assertEquals(View.VISIBLE, row("TextFieldMessageViewHolder").findViewById(R.id.crisp_check_field_message).getVisibility());
    }

    @Test
    public void anAudioMessagePlays() throws InterruptedException {
        final String sessionId = joinChat();
        backend.sendAudio(sessionId);
        waitUntil("the audio message", () -> row("AudioMessageViewHolder") != null);
        final View audio = row("AudioMessageViewHolder");
        final CheckBox play = audio.findViewById(R.id.crisp_audio_control);
        final TextView time = audio.findViewById(R.id.crisp_audio_time);
        final ProgressBar progress = audio.findViewById(R.id.crisp_audio_progress);
        // Before playback the time label shows the clip's length.
        assertEquals("0:02", time.getText().toString());

        play.performClick();
        // The player runs on the emulated clock; its progress ticks replace the duration shown
        for (int step = 0; !(play.isChecked() && (!time.getText().toString().equals("0:02") || progress.getProgress() > 0)); step++) {
            assertTrue("Timed out waiting for the playing state", step < 1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            Thread.sleep(20);
        }
    }

    @Test
    public void aLinkShowsItsPreviewAndOpensOnTap() {
        final String sessionId = joinChat();
        final String link = "https://docs.acme.test/start";
        // The intent is registered with the BROWSABLE category so that a package manager query for
        // an activity able to view the link finds one.
        final Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        final ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.applicationInfo = new ApplicationInfo();
        browser.activityInfo.packageName = browser.activityInfo.applicationInfo.packageName = "test.browser";
        browser.activityInfo.name = "test.browser.Browse";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(view, browser);

        backend.sendText(sessionId, "Read " + link + " first");
        // A preview matches only if it is the visible title-preview view and contains a TextView
        // reading the link's host.
        final Predicate<View> preview = v -> v.getId() == R.id.crisp_title_preview_message && v.getVisibility() == View.VISIBLE
                && find(v, TextView.class, title -> title.getText().toString().equals("docs.acme.test")) != null;
        waitUntil("the preview", () -> find(messages(), View.class, preview) != null);
        find(messages(), View.class, preview).performClick();

        // Opening the link must start a view activity through the application, which Robolectric
        // records instead of launching.
        final Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The started intent carries the full link, path included, not just the host.
        assertEquals(link, started.getDataString());
    }

    /* **** Rules the jobs rest on **** */

    @Test
    public void aCancelledPickIsIgnoredAndAnEmptyOneShowsTheError() {
        joinChat();
        // Counting upload-URL requests beforehand lets the end of the test show that neither pick
        // asked for one.
        final int requests = backend.getReceived("bucket:url:upload:generate").size();
        // A cancelled pick arrives with no data Intent at all.
        shadowOf(chat.get()).receiveResult(pick(R.id.crisp_button_attachment_file), Activity.RESULT_CANCELED, null);
        // Idling the main looper lets any reaction to the cancelled result run before the check
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        final String error = context.getString(R.string.crisp_chat_chat_form_attach_alert_error);
        // After a cancel, no view in the window may show the error text.
        assertNull(find(chat.get().getWindow().getDecorView(), TextView.class, v -> v.getText().toString().equals(error)));

        // An OK result whose Intent has no data Uri must produce the error.
        shadowOf(chat.get()).receiveResult(pick(R.id.crisp_button_attachment_photo), Activity.RESULT_OK, new Intent());
        awaitSnackbar(error);
        assertEquals(requests, backend.getReceived("bucket:url:upload:generate").size());
    }

    @Test
    public void gifImageDecodesEveryFrameOfTheStandInsGifs() throws IOException {
        // The GIF bytes are fetched over plain HTTP from the backend, so GifImage is tested on its
        // own, away from the chat screen.
        final GifImage cat = new GifImage(get(backend.getBaseUrl() + "media/gif/cat.gif"));
        assertEquals(120, cat.getWidth());
        assertEquals(90, cat.getHeight());
        assertEquals(2, cat.getFrameCount());
        assertEquals(1000, cat.getDuration());
        // Three nextFrame calls cover a 2-frame GIF, and the third expects the first colour again,
        // so the decoder must wrap to frame one after the last.
        for (int color : new int[]{0xFFE08A3C, 0xFF6B4226, 0xFFE08A3C}) {
            cat.nextFrame();
            assertEquals(color, cat.getFrame().getPixel(0, 0));
            // Pixel (119, 89) is the last of a 120 × 90 frame; matching both corners shows each
            // frame fills the whole canvas.
            assertEquals(color, cat.getFrame().getPixel(119, 89));
        }
    }

    /* **** Helpers **** */

    @After
    public void restoreUploadLimit() {
        // 10 × 1024 × 1024 = 10,485,760 bytes, the same limit the backend starts with. Without
        // this reset, the 10-byte limit set by the size test would refuse later attachments.
        backend.setUploadSizeLimit(10 * 1024 * 1024);
    }

    /**
     * Opens the attachment sheet, taps one of its buttons and answers the document picker with a
     * content Uri of these bytes.
     */
    private void attach(int button, String pickerType, String name, String type, byte[] bytes) {
        final Intent picker = pick(button);
        // Each attachment button must ask the picker for the matching type before it is answered.
        assertEquals(pickerType, picker.getType());
        // The file name is the Uri's last path segment, which Files.put stores as the display
        // name.
        final Uri uri = Uri.parse("content://" + Files.AUTHORITY + "/" + name);
        Files.put(uri, type, bytes);
        // Like a pipe, the stream tells nothing of what it holds before it is read
        shadowOf(context.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes) {
            @Override
            public synchronized int available() {
                return 0;
            }
        });
        // The picker result carries the content Uri as its data.
        shadowOf(chat.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Opens the attachment sheet, taps one of its buttons and gives the document picker started. */
    private Intent pick(int button) {
        chatView().findViewById(R.id.crisp_button_attachment_add).performClick();
        // The attachment sheet is added to the child fragment manager of the fragment in the chat
        // placeholder, not to the activity's own manager.
        final FragmentManager fm = chat.get().getSupportFragmentManager()
                .findFragmentById(R.id.crisp_fragment_chat_placeholder).getChildFragmentManager();
        waitUntil("the attachment sheet", () -> fm.getFragments().stream().anyMatch(f -> f instanceof AttachmentDialogFragment));
        final AttachmentDialogFragment sheet = (AttachmentDialogFragment) fm.getFragments().stream()
                .filter(f -> f instanceof AttachmentDialogFragment).findFirst().get();
        sheet.getView().findViewById(button).performClick();
        // Idling lets the click's work run so that the picker launch is recorded before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // This consumes the recorded launch, so each call to pick sees the picker started by its
        // own click.
        final Intent picker = shadowOf(chat.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        return picker;
    }

    /** Waits until a snackbar shows this text. */
    private void awaitSnackbar(String text) {
        // Any TextView in the whole window showing exactly this text counts, which is how the
        // snackbar is detected.
        waitUntil("the snackbar " + text, () -> find(chat.get().getWindow().getDecorView(), TextView.class,
                v -> v.getText().toString().equals(text)) != null);
    }

    /**
     * Waits for a file message with this name and returns the content object of the first one
     * found, which holds name, type and url.
     */
    private JsonObject awaitFileMessage(String sessionId, String name) {
        waitUntil("the file message " + name, () -> backend.getMessages(sessionId).stream().anyMatch(m ->
                m.get("type").getAsString().equals("file") && m.getAsJsonObject("content").get("name").getAsString().equals(name)));
        return backend.getMessages(sessionId).stream().filter(m -> m.get("type").getAsString().equals("file")
                && m.getAsJsonObject("content").get("name").getAsString().equals(name)).findFirst().get().getAsJsonObject("content");
    }

    /** Waits until the stand-in holds a message of the visitor, and gives the last one. */
    private static JsonObject lastMessage(String sessionId) {
        waitUntil("a message from the visitor", () -> backend.getMessages(sessionId).stream()
                .anyMatch(m -> m.get("from").getAsString().equals("visitor")));
        final List<JsonObject> messages = backend.getMessages(sessionId);
        return messages.get(messages.size() - 1);
    }

    private static JsonObject lastSearch() {
        // With no list request received yet, size - 1 is -1 and get throws.
        final List<JsonObject> searches = backend.getReceived("media:animation:list");
        return searches.get(searches.size() - 1).getAsJsonObject("list");
    }

    /** Waits for the visitor's message:update of this message, and gives its content. */
    private static JsonObject awaitUpdate(long fingerprint) {
        waitUntil("the update", () -> backend.getReceived("message:update").stream()
                .anyMatch(u -> u.get("fingerprint").getAsLong() == fingerprint));
        // When several updates share the fingerprint, the first one received is returned.
        return backend.getReceived("message:update").stream().filter(u -> u.get("fingerprint").getAsLong() == fingerprint)
                .findFirst().get().getAsJsonObject("content");
    }

    private static byte[] png() {
        // A 40 × 30 bitmap filled with a single colour is compressed to PNG, giving real image
        // bytes that decode.
        final Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static byte[] get(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop; every chunk before
            // that is copied in full.
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    /** The message list, laid out. */
    private RecyclerView messages() {
        final RecyclerView list = chatView().findViewById(R.id.crisp_fragment_messages);
        // The list is laid out again on every call so that its children reflect the rows now
        // bound.
        layOut(list);
        return list;
    }

    private Fragment gallery() {
        return chat.get().getSupportFragmentManager().findFragmentById(R.id.crisp_fragment_gallery);
    }

    /** The first row of the message list shown by this holder class, or null. */
    private View row(String holder) {
        final RecyclerView list = messages();
        // Only children attached after layout are scanned, so a row beyond the 1920-pixel height
        // is reported as null even if the adapter holds it.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildViewHolder(list.getChildAt(i)).getClass().getSimpleName().equals(holder)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The first view of this type under the root that matches. */
    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View root, Class<T> type, Predicate<T> matches) {
        // The search is depth-first and checks the root itself before its children, so an ancestor
        // that matches wins over a descendant.
        if (type.isInstance(root) && matches.test((T) root)) {
            return (T) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                final T found = find(((ViewGroup) root).getChildAt(i), type, matches);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void layOut(View view) {
        // Exact 1080 × 1920 specs give the view a fixed size whatever its layout parameters ask
        // for.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** The document picker's side: names, types and sizes of the files it hands out. */
    public static final class Files extends ContentProvider {
        static final String AUTHORITY = "im.crisp.client.test.files";
        /**
         * Each row holds display name, MIME type and byte size, in the order of the cursor's
         * columns. The map is static, so rows accumulate across tests.
         */
        private static final Map<Uri, Object[]> rows = new HashMap<>();

        static void put(Uri uri, String type, byte[] bytes) {
            rows.put(uri, new Object[]{uri.getLastPathSegment(), type, bytes.length});
            // The provider is registered under the authority again on every put.
            Robolectric.setupContentProvider(Files.class, AUTHORITY);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The projection, selection and sort order are ignored; every query returns these
            // three columns and a single row for the Uri.
            final MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.MIME_TYPE, OpenableColumns.SIZE});
            cursor.addRow(rows.get(uri));
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // The file's type reaches the caller only through the MIME_TYPE column of query, never
            // through getType.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
