/*
 * Shows a helpdesk search dialog whose views are built in onCreateDialog and whose bus listener is
 * attached only between onStart and onStop. Typing drives the loop: the watcher sends each
 * non-blank query to CrispBus, and the bus answers through onArticleSearched and
 * onArticleSuggested. Those post the result list and the suggestion line back to the UI thread.
 * Tapping the suggestion writes it into the field, which runs the watcher again. Tapping an
 * article opens its URL if some app can handle it.
 */
package im.crisp.client.internal.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.article.ArticleAdapter;
import im.crisp.client.internal.content.AnimationContent;
import im.crisp.client.internal.content.DownloadMessageContent;
import im.crisp.client.internal.model.ChatPresence;
import im.crisp.client.internal.model.Message;
import im.crisp.client.internal.model2.AnimationListedEvent;
import im.crisp.client.internal.model2.ArticleModel;
import im.crisp.client.internal.model2.ArticleSuggestion;
import im.crisp.client.internal.model2.JoinedSession;
import im.crisp.client.internal.model2.UploadInfo;
import im.crisp.client.internal.model2.WebsiteSettings;
import im.crisp.client.internal.socket.CrispBus;
import im.crisp.client.internal.util.ChatEventAdapter;

import java.util.Collections;
import java.util.List;

/**
 * In-app helpdesk: every change of the search field searches the articles on the bus, the first
 * suggestion is offered under the field, and a tapped article opens in the browser.
 */
public final class InfoDialogFragment extends DialogFragment {

    /**
     * These three views are set in onCreateDialog, and the listener and the watcher expect it to
     * have run.
     */
    private AppCompatEditText searchField;
    private AppCompatTextView suggestionText;
    /**
     * Replaced on every onCreateDialog, so the listener always fills the current dialog's list.
     */
    private ArticleAdapter adapter;

    /**
     * Bus events arrive off the main thread; views are only touched from runOnUiThread.
     */
    private final CrispBus.BusListener eventListener = new CrispBus.BusListener() {
        @Override
        public void onArticleSearched(@NonNull ArticleModel model) {
            // getActivity is null once the fragment is detached, and the result is then dropped.
            final FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> adapter.setArticles(model.getResults()));
            }
        }

        @Override
        public void onArticleSuggested(@NonNull ArticleSuggestion articles) {
            final FragmentActivity activity = getActivity();
            if (activity != null) {
                // Only the first suggestion is used, and showSuggestion hides it when it equals
                // the current query.
                activity.runOnUiThread(() -> showSuggestion(articles.getFirstResult()));
            }
        }

        // The remaining callbacks are not used by this dialog and do nothing.
        @Override
        public void onConnected() {}

        @Override
        public void onDisconnected() {}

        @Override
        public void onSettings(@NonNull WebsiteSettings settings) {}

        @Override
        public void onSessionJoined(@NonNull JoinedSession joinedSession) {}

        @Override
        public void onCloseGallery() {}

        @Override
        public void onOpenHelpdesk() {}

        @Override
        public void onMessageSent(@NonNull Message message) {}

        @Override
        public void onMessageChanged(@NonNull Message message) {}

        @Override
        public void onMessageDeleted(@NonNull Message message) {}

        @Override
        public void onMessageAdded(@NonNull Message message) {}

        @Override
        public void onMessageUpdated(@NonNull Message message) {}

        @Override
        public void onMessagesAcknowledged(@NonNull List<Long> list) {}

        @Override
        public void onMessageFailed(@NonNull Message message) {}

        @Override
        public void onOpenGallery(@NonNull DownloadMessageContent download) {}

        @Override
        public void onAnimationContent(AnimationContent animation) {}

        @Override
        public void onToggleMediaSelection(boolean isTyping) {}

        @Override
        public void onAvailabilityType(ChatPresence.ActionListener type) {}

        @Override
        public void onSmileyPicked(ChatEventAdapter state) {}

        @Override
        public void onError(@NonNull Throwable error) {}

        @Override
        public void onUploadInfo(@NonNull UploadInfo info) {}

        @Override
        public void onAnimationsListed(@NonNull AnimationListedEvent animations) {}
    };

    /**
     * The public no-arg constructor lets the framework recreate the fragment.
     */
    public InfoDialogFragment() {
    }

    @NonNull
    public static InfoDialogFragment newInstance() {
        return new InfoDialogFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Inflated with a null parent because the AlertDialog supplies its container through
        // setView.
        final View root = LayoutInflater.from(requireContext()).inflate(R.layout.crisp_ui_dialog_info, null);
        searchField = root.findViewById(R.id.crisp_ui_text_info_search);
        suggestionText = root.findViewById(R.id.crisp_ui_text_info_suggestion);

        adapter = new ArticleAdapter(article -> openArticle(article));
        final RecyclerView articlesList = root.findViewById(R.id.crisp_ui_recycler_info_articles);
        articlesList.setLayoutManager(new LinearLayoutManager(requireContext()));
        articlesList.setAdapter(adapter);

        // The watcher fires on every edit, including the setText done by the suggestion click.
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            /**
             * A blank field clears the results instead of searching.
             */
            @Override
            public void afterTextChanged(Editable s) {
                // Trimmed, so " faq " searches "faq" and a field of spaces counts as blank.
                final String query = s.toString().trim();
                if (query.isEmpty()) {
                    // Cleared on the spot, with no bus request for a blank query.
                    adapter.setArticles(Collections.emptyList());
                    showSuggestion(null);
                } else {
                    // Results come back later through eventListener, and only while it is attached
                    // between onStart and onStop.
                    CrispBus.getInstance().searchArticles(query);
                }
            }
        });

        // A tapped suggestion becomes the query, which searches it through the watcher.
        suggestionText.setOnClickListener(v -> {
            searchField.setText(suggestionText.getText());
            final Editable text = searchField.getText();
            // Puts the cursor after the inserted text; a null Editable falls back to position 0.
            searchField.setSelection(text != null ? text.length() : 0);
        });

        // The dialog has no title or buttons; only the inflated layout is set.
        return new AlertDialog.Builder(requireContext())
                .setView(root)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Attached here and removed in onStop, so the singleton bus neither calls a stopped dialog
        // nor keeps a reference to it.
        CrispBus.getInstance().addListener(eventListener);
    }

    @Override
    public void onStop() {
        // Removed before super.onStop, so no bus event is handled while the fragment stops.
        CrispBus.getInstance().removeListener(eventListener);
        super.onStop();
    }

    /**
     * Hidden when there is no suggestion or it is already the query.
     */
    private void showSuggestion(@Nullable String suggestion) {
        final Editable query = searchField.getText();
        // Compared with the trimmed query, e.g. the suggestion "faq" is hidden while the field
        // holds " faq".
        if (suggestion == null || (query != null && suggestion.equals(query.toString().trim()))) {
            suggestionText.setVisibility(View.GONE);
        } else {
            suggestionText.setText(suggestion);
            suggestionText.setVisibility(View.VISIBLE);
        }
    }

    private void openArticle(@NonNull ArticleModel.ArticleItem article) {
        final String url = article.getUrl();
        // An article without a URL does nothing when tapped.
        if (url == null) {
            return;
        }
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // BROWSABLE limits resolution to activities that accept links from a browser.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // Without a resolving activity startActivity would throw ActivityNotFoundException, so the
        // tap is ignored instead.
        if (intent.resolveActivity(requireContext().getPackageManager()) != null) {
            startActivity(intent);
        }
    }
}
