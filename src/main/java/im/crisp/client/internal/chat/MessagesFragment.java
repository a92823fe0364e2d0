/*
 * Shows the chat transcript in a RecyclerView and keeps it in step with message events from
 * CrispBus. onAttach builds the adapter from the cached messages grouped by date, onCreateView
 * binds it and scrolls to the last item, and onDetach unbinds and drops it. The listener is
 * registered only between onStart and onStop. Each callback posts its work to the UI thread and
 * re-checks the adapter there, because the fragment may have been detached by the time the post
 * runs.
 */
package im.crisp.client.internal.chat;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.cache.CacheStore;
import im.crisp.client.internal.bubble.MessageListAdapter;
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

import java.util.List;

public final class MessagesFragment extends Fragment {

    private RecyclerView recyclerView;
    private MessageListAdapter adapter;

    /**
     * Seven message callbacks and onAvailabilityType update the list; the remaining callbacks are
     * empty.
     */
    private final CrispBus.BusListener eventListener = new CrispBus.BusListener() {
        @Override
        public void onMessageSent(@NonNull final Message message) {
            final Activity activity = getActivity();
            // A null activity means the fragment is not attached, so the event is dropped.
            if (activity == null) {
                return;
            }

            activity.runOnUiThread(() -> {
                // onDetach sets adapter to null, so a runnable queued just before detach turns
                // into a no-op here.
                if (adapter != null) {
                    adapter.onMessageAdded(message);
                    // A sent message is appended like an added one, so the list follows it to the
                    // end.
                    scrollToBottom();
                }
            });
        }

        @Override
        public void onMessagesAcknowledged(@NonNull List<Long> ids) {
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }

            activity.runOnUiThread(() -> {
                if (adapter != null) {
                    // The acknowledged ids are handed to the adapter's removal path.
                    adapter.onMessagesRemoved(ids);
                }
            });
        }

        @Override
        public void onMessageUpdated(@NonNull final Message message) {
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }

            activity.runOnUiThread(() -> {
                if (adapter != null) {
                    adapter.onMessageUpdated(message);
                }
            });
        }

        @Override
        public void onMessageChanged(@NonNull final Message message) {
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }

            activity.runOnUiThread(() -> {
                if (adapter != null) {
                    adapter.onMessageChanged(message);
                }
            });
        }

        @Override
        public void onMessageDeleted(@NonNull final Message message) {
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }

            activity.runOnUiThread(() -> {
                if (adapter != null) {
                    adapter.onMessageDeleted(message);
                }
            });
        }

        @Override
        public void onMessageAdded(@NonNull final Message message) {
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }

            activity.runOnUiThread(() -> {
                if (adapter != null) {
                    adapter.onMessageAdded(message);
                    scrollToBottom();
                    // Only here is a message marked read after it is appended; onMessageSent
                    // appends and scrolls without this step.
                    CrispBus.getInstance().markMessageRead(message);
                }
            });
        }

        @Override
        public void onMessageFailed(@NonNull final Message message) {
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }

            activity.runOnUiThread(() -> {
                if (adapter != null) {
                    // A failure reaches the adapter as a status change, not through
                    // onMessageDeleted.
                    adapter.onMessageStatusChanged(message);
                }
            });
        }

        @Override
        public void onAvailabilityType(ChatPresence.ActionListener adapterListener) {
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }

            activity.runOnUiThread(() -> {
                if (adapter == null) {
                    return;
                }
                // -1 means the list has no identity item, and the listener is then not handed on.
                // If the item sits at position 12, the adapter receives the listener and the list
                // jumps to 12.
                int pos = adapter.getIdentityPosition();
                if (pos != -1) {
                    adapter.selectIdentityType(adapterListener);
                    recyclerView.scrollToPosition(pos);
                }
            });
        }

        @Override
        public void onError(@NonNull Throwable networkState) {}
        @Override
        public void onConnected() {}
        @Override
        public void onSessionJoined(@NonNull JoinedSession session) {}
        @Override
        public void onDisconnected() {}
        @Override
        public void onUploadInfo(@NonNull UploadInfo upload) {}
        @Override
        public void onOpenHelpdesk() {}
        @Override
        public void onAnimationsListed(@NonNull AnimationListedEvent event) {}
        @Override
        public void onSettings(@NonNull WebsiteSettings settings) {}
        @Override
        public void onArticleSearched(@NonNull ArticleModel article) {}
        @Override
        public void onArticleSuggested(@NonNull ArticleSuggestion suggestion) {}
        @Override
        public void onAnimationContent(AnimationContent animationContent) {}
        @Override
        public void onToggleMediaSelection(boolean isExpanded) {}
        @Override
        public void onSmileyPicked(ChatEventAdapter event) {}
        @Override
        public void onOpenGallery(@NonNull DownloadMessageContent downloadMessageContent) {}
        @Override
        public void onCloseGallery() {}
    };

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The adapter starts from the messages the cache holds at attach time; later changes
        // arrive through the bus callbacks above.
        adapter = new MessageListAdapter(CacheStore.peekInstance().getMessagesByDate());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.crisp_fragment_messages, container, false);
        recyclerView = view.findViewById(R.id.crisp_fragment_messages);
        recyclerView.setAdapter(adapter);
        // Opens the transcript at the newest item right after the adapter is bound.
        scrollToBottom();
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

    @Override
    public void onDetach() {
        super.onDetach();
        // Unbinds the adapter from the view before dropping the reference. With adapter null,
        // pending callbacks and scrollToBottom skip their work.
        recyclerView.setAdapter(null);
        adapter = null;
    }

    private void scrollToBottom() {
        if (adapter != null) {
            // The last index is the item count minus one: with 30 items the list scrolls to
            // position 29.
            recyclerView.scrollToPosition(adapter.getItemCount() - 1);
        }
    }
}
