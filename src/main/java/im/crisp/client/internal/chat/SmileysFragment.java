/*
 * Shows the smiley list as an eight-column grid inside the media picker. onAttach builds one
 * SmileyAdapter from ChatEventAdapter.getList(), and each onCreateView gives a new RecyclerView a
 * fresh grid layout manager, a spacing decoration and that adapter, then calls refresh. From
 * onStart to onStop the fragment listens on CrispBus, and only a settings event acts, by posting
 * refresh to the UI thread.
 */
package im.crisp.client.internal.chat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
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
import im.crisp.client.internal.smiley.SmileyAdapter;
import im.crisp.client.internal.socket.CrispBus;
import im.crisp.client.internal.util.ChatEventAdapter;
import im.crisp.client.internal.util.Utils;

import java.util.List;

public final class SmileysFragment extends Fragment {

    private static final String TAG = SmileysFragment.class.getSimpleName();

    /**
     * Gap between cells in dp, converted to pixels once when the decoration is created.
     */
    private static final int SPACING_DP = 10;
    /**
     * Used both by the grid layout manager and by the decoration's row arithmetic, so the two
     * always agree on where a row starts.
     */
    private static final int COLUMN_COUNT = 8;

    private GridLayoutManager layoutManager;
    private SmileyAdapter adapter;

    /**
     * onSettings is the only callback with a body; the rest are empty.
     */
    private final CrispBus.BusListener eventListener = new CrispBus.BusListener() {

        @Override
        public void onSettings(@NonNull WebsiteSettings settings) {
            final Activity activity = getActivity();
            // With no activity the fragment is detached, and the settings event is ignored.
            if (activity != null) {
                activity.runOnUiThread(() -> refresh());
            }
        }

        @Override
        public void onConnected() {}
        @Override
        public void onDisconnected() {}
        @Override
        public void onError(@NonNull Throwable networkState) {}
        @Override
        public void onSessionJoined(@NonNull JoinedSession session) {}
        @Override
        public void onOpenHelpdesk() {}
        @Override
        public void onAvailabilityType(ChatPresence.ActionListener listener) {}
        @Override
        public void onMessageSent(@NonNull Message message) {}
        @Override
        public void onMessageUpdated(@NonNull Message message) {}
        @Override
        public void onMessageDeleted(@NonNull Message message) {}
        @Override
        public void onMessagesAcknowledged(@NonNull List<Long> ids) {}
        @Override
        public void onMessageAdded(@NonNull Message message) {}
        @Override
        public void onMessageFailed(@NonNull Message message) {}
        @Override
        public void onMessageChanged(@NonNull Message message) {}
        @Override
        public void onUploadInfo(@NonNull UploadInfo upload) {}
        @Override
        public void onToggleMediaSelection(boolean isExpanded) {}
        @Override
        public void onSmileyPicked(ChatEventAdapter event) {}
        @Override
        public void onAnimationsListed(@NonNull AnimationListedEvent event) {}
        @Override
        public void onArticleSearched(@NonNull ArticleModel article) {}
        @Override
        public void onArticleSuggested(@NonNull ArticleSuggestion suggestion) {}
        @Override
        public void onOpenGallery(@NonNull DownloadMessageContent downloadMessageContent) {}
        @Override
        public void onCloseGallery() {}
        @Override
        public void onAnimationContent(AnimationContent animationContent) {}
    };

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Created on attach. onCreateView hands this same adapter to each new RecyclerView.
        adapter = new SmileyAdapter(ChatEventAdapter.getList());
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.crisp_fragment_smileys, container, false);

        RecyclerView recyclerView = view.findViewById(R.id.crisp_recycler_smileys);
        // A layout manager serves one RecyclerView only, so each new view gets its own.
        layoutManager = new GridLayoutManager(inflater.getContext(), COLUMN_COUNT);
        recyclerView.setLayoutManager(layoutManager);
        // Each onCreateView works on a newly inflated RecyclerView, so decorations are added to a
        // fresh view and do not pile up.
        recyclerView.addItemDecoration(new SpacingItemDecoration((int) Utils.dpToPx(SPACING_DP)));
        recyclerView.setAdapter(adapter);
        refresh();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        CrispBus.getInstance().addListener(eventListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        CrispBus.getInstance().removeListener(eventListener);
    }

    private void refresh() {}

    /**
     * Each cell gets half the spacing on its left and right, so neighbours end up one full spacing
     * apart. With 10 px that is 5 + 5 between cells and 5 at the outer edges. Every row after the
     * first gets the full spacing above it.
     */
    private static final class SpacingItemDecoration extends RecyclerView.ItemDecoration {
        private final int spacing;

        SpacingItemDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            outRect.right = spacing / 2;
            // No bottom inset; the vertical gap comes from the top inset of the next row.
            outRect.bottom = 0;
            outRect.left = spacing / 2;

            // Integer division by the column count gives the row: positions 0 to 7 are row 0 and
            // position 8 starts row 1. A NO_POSITION result of -1 also divides to 0 and is treated
            // as the first row.
            int row = parent.getChildLayoutPosition(view) / COLUMN_COUNT;
            if (row == 0) {
                // First row
                outRect.top = 0;
            } else {
                outRect.top = spacing;
            }
        }
    }
}
