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
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.model.ChatPresence;
import im.crisp.client.internal.model.Message;
import im.crisp.client.internal.content.AnimationContent;
import im.crisp.client.internal.content.DownloadMessageContent;
import im.crisp.client.internal.gif.GifAdapter;
import im.crisp.client.internal.model2.ArticleModel;
import im.crisp.client.internal.model2.ArticleSuggestion;
import im.crisp.client.internal.model2.AnimationListedEvent;
import im.crisp.client.internal.model2.JoinedSession;
import im.crisp.client.internal.model2.UploadInfo;
import im.crisp.client.internal.model2.WebsiteSettings;
import im.crisp.client.internal.socket.CrispBus;
import im.crisp.client.internal.util.ChatEventAdapter;
import im.crisp.client.internal.util.Utils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The view used to pick GIFs for the Crisp chat fragment.
 * <p>This view is composed of:</p>
 * <ul>
 *     <li>A search bar ({@link #searchView}).</li>
 *     <li>A 5-column gallery ({@link #recyclerView}).</li>
 * </ul>
 * <p>The content of the {@link RecyclerView} for this fragment uses {@link GifAdapter} as its
 * {@link RecyclerView.Adapter}.
 *
 * @see GifAdapter
 * @see RecyclerView
 * @see SearchView
 */
public final class GifsFragment extends Fragment {

    // MARK: Constants

    private static final String TAG = GifsFragment.class.getSimpleName();

    /**
     * Both the starting query and the value written when the search is cleared.
     */
    private static final String EMPTY_QUERY = "";

    /**
     * Debounce delay. Each keystroke restarts this 100 ms wait.
     */
    private static final int SEARCH_DELAY_MS = 100;

    // MARK: Properties (UI)

    /**
     * The search bar used to find GIFs.
     */
    private SearchView searchView;

    /**
     * The grid of available GIFs, also used to render search results by keyword.
     */
    private RecyclerView recyclerView;

    // MARK: Properties (Helpers)

    /**
     * Set to {@code true} if the GIF results have been successfully fetched at least once.
     */
    private boolean hasLoaded;

    /**
     * A timer used to delay the search for GIFs while the user is typing.
     */
    private final Timer searchTimer = new Timer();

    /**
     * The timer task that will perform the search for GIFs with the current keyword.
     */
    private TimerTask searchTask;

    /**
     * The keyword the user entered on the search bar, used as the query for GIF searches.
     */
    private String query = EMPTY_QUERY;

    // MARK: Properties (Collaborators)

    /**
     * The instance of the {@link RecyclerView.LayoutManager} matching the GIF grid rendered by this view.
     */
    private GridLayoutManager layoutManager;

    /**
     * The instance of the {@link RecyclerView.Adapter} managing the content of the GIF grid for this view.
     */
    private GifAdapter adapter;

    /**
     * An instance of a {@link CrispBus.BusListener} that listens for new events to keep the content of
     * the {@link #adapter} and of the search bar up to date.
     *
     * @see CrispBus
     */
    private final CrispBus.BusListener chatListener = new CrispBus.BusListener() {

        @Override
        public void onSettings(@NonNull WebsiteSettings websiteSettings) {
            Activity activity = GifsFragment.this.getActivity();
            if (activity != null) {
                // Views are only touched on the UI thread, so the work is posted there. Nothing
                // runs while no activity is attached.
                activity.runOnUiThread(GifsFragment.this::refreshGifs);
            }
        }

        @Override
        public void onAnimationsListed(@NonNull AnimationListedEvent event) {
            // The list is read before posting, so the UI thread only receives the list.
            final List<AnimationContent> animations = event.getAnimations();
            Activity activity = GifsFragment.this.getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    // adapter is null after onDetach. hasLoaded becomes true only when results
                    // actually reach an adapter, so the initial search in onStart repeats until
                    // then.
                    if (adapter != null) {
                        hasLoaded = true;
                        adapter.setItems(animations);
                    }
                });
            }
        }

        @Override
        public void onAnimationContent(AnimationContent animationContent) {
            // An incoming animation resets both the stored query and the search bar text, on the
            // UI thread.
            Activity activity = GifsFragment.this.getActivity();
            if (activity != null) {
                activity.runOnUiThread(GifsFragment.this::clearSearch);
            }
        }

        @Override
        public void onConnected() {
        }

        @Override
        public void onSessionJoined(@NonNull JoinedSession session) {
        }

        @Override
        public void onMessageChanged(@NonNull Message message) {
        }

        @Override
        public void onMessageSent(@NonNull Message message) {
        }

        @Override
        public void onError(@NonNull Throwable throwable) {
        }

        @Override
        public void onToggleMediaSelection(boolean active) {
        }

        @Override
        public void onCloseGallery() {
        }

        @Override
        public void onUploadInfo(@NonNull UploadInfo uploadInfo) {
        }

        @Override
        public void onArticleSuggested(@NonNull ArticleSuggestion article) {
        }

        @Override
        public void onArticleSearched(@NonNull ArticleModel model) {
        }

        @Override
        public void onDisconnected() {
        }

        @Override
        public void onMessagesAcknowledged(@NonNull List<Long> fingerprints) {
        }

        @Override
        public void onMessageUpdated(@NonNull Message message) {
        }

        @Override
        public void onMessageFailed(@NonNull Message message) {
        }

        @Override
        public void onAvailabilityType(ChatPresence.ActionListener action) {
        }

        @Override
        public void onMessageAdded(@NonNull Message message) {
        }

        @Override
        public void onOpenGallery(@NonNull DownloadMessageContent downloadMessageContent) {
        }

        @Override
        public void onSmileyPicked(ChatEventAdapter event) {
        }

        @Override
        public void onOpenHelpdesk() {
        }

        @Override
        public void onMessageDeleted(@NonNull Message message) {
        }
    };

    private void refreshGifs() {

    }

    /**
     * Assembles a new {@link GifsFragment fragment instance} to be added to the current
     * {@code FragmentManager}.
     */
    public GifsFragment() {
    }

    // MARK: UI

    /**
     * Configures the {@link #searchView search bar}'s behavior to debounce user input and perform a new
     * search as soon as the delay is expired.
     */
    private void setupSearch() {
        // The click listener is cleared so taps fall through to the SearchView's own handling.
        searchView.setOnClickListener(null);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false keeps the SearchView's default submit behaviour. Searching is
                // driven only by text changes.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // The query is stored in a field because the timer task reads it on the Timer
                // thread when it fires, not when it was scheduled.
                query = s;
                scheduleSearch();
                return false;
            }
        });
    }

    /**
     * Clears the whole search bar content.
     */
    private void clearSearch() {
        query = EMPTY_QUERY;
        // Passing false sets the text without submitting. If the text actually changes,
        // onQueryTextChange still runs and schedules a search for the empty query.
        searchView.setQuery(EMPTY_QUERY, false);
    }

    /**
     * Schedules the search with the current keyword to be executed in {@value #SEARCH_DELAY_MS} ms.
     */
    private void scheduleSearch() {
        // Any pending search is cancelled so only the last change within 100 ms is sent. Typing
        // "c", "ca", "cat" quickly sends one search for "cat".
        if (searchTask != null) {
            searchTask.cancel();
            searchTask = null;
        }
        searchTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's background thread.
                CrispBus.getInstance().searchAnimations(query);
            }
        };
        // A cancelled TimerTask cannot be scheduled again, so scheduleSearch always builds a new
        // task and reuses the single Timer.
        searchTimer.schedule(searchTask, SEARCH_DELAY_MS);
    }

    // MARK: Fragment Lifecycle

    /**
     * {@inheritDoc}
     * <p>Assigns the values of all lifecycle independent properties for this instance based on
     * the given {@link Context}.</p>
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The adapter is created on attach, so it outlives view recreation. It is released in
        // onDetach.
        adapter = new GifAdapter();
    }

    /**
     * {@inheritDoc}
     * <p>Attaches all the necessary views to their respective sections in this fragment instance, and
     * registers all necessary listeners for callbacks in their respective events.</p>
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.crisp_fragment_gifs, container, false);
        searchView = view.findViewById(R.id.crisp_search_gifs);
        recyclerView = view.findViewById(R.id.crisp_recycler_gifs);
        // The 5 columns must match GRID_SPAN_COUNT, which ItemSpacingDecoration uses to compute
        // rows. A layout manager serves one RecyclerView only, so each new view gets its own.
        layoutManager = new GridLayoutManager(inflater.getContext(), 5);
        recyclerView.setLayoutManager(layoutManager);
        // Horizontal spacing is 5dp, split between each item's two sides. Rows after the first get
        // 3dp on top.
        recyclerView.addItemDecoration(new ItemSpacingDecoration(
                (int) Utils.dpToPx(5),
                (int) Utils.dpToPx(3)
        ));
        recyclerView.setAdapter(adapter);
        refreshGifs();
        setupSearch();
        return view;
    }

    /**
     * {@inheritDoc}
     * <p>Register this {@link Fragment}'s {@link CrispBus.BusListener} for Crisp events.</p>
     */
    @Override
    public void onStart() {
        super.onStart();
        CrispBus.getInstance().addListener(chatListener);
        // The first search is only scheduled until results have loaded once. Later starts keep the
        // grid already shown.
        if (!hasLoaded) {
            scheduleSearch();
        }
    }

    /**
     * {@inheritDoc}
     * <p>Remove this {@link Fragment}'s {@link CrispBus.BusListener} for Crisp events.</p>
     */
    @Override
    public void onStop() {
        super.onStop();
        CrispBus.getInstance().removeListener(chatListener);
    }

    /**
     * {@inheritDoc}
     * <p>Stops the search timer's thread, with any search still waiting on it.</p>
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        searchTimer.cancel();
    }

    /**
     * {@inheritDoc}
     * <p>Clears all reference assigned for lifecycle dependent properties to avoid memory leaks.</p>
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // The adapter is detached from the grid before being dropped, so the RecyclerView no
        // longer points at it.
        recyclerView.setAdapter(null);
        adapter = null;
    }

    // MARK: Inner Classes

    private static final int GRID_SPAN_COUNT = 5;

    private static final int ITEM_SPACING_DP = 3;

    private static final int PREVIEW_COLUMNS = 5;

    /**
     * Adds spacing between the gif previews in the grid.
     */
    private static final class ItemSpacingDecoration extends RecyclerView.ItemDecoration {

        // MARK: Properties

        private final int spacingPx;

        private final int topSpacingPx;

        // MARK: Constructor

        /**
         * Assembles a new instance of {@link ItemSpacingDecoration}.
         *
         * @param spacingPx    The space, in pixels, to be added between grid items.
         * @param topSpacingPx The space, in pixels, to be added on the top of each grid item below the first row.
         */
        ItemSpacingDecoration(int spacingPx, int topSpacingPx) {
            this.spacingPx = spacingPx;
            this.topSpacingPx = topSpacingPx;
        }

        // MARK: RecyclerView.ItemDecoration

        @Override
        public void getItemOffsets(@NonNull Rect outRect,
                                   @NonNull View view,
                                   @NonNull RecyclerView parent,
                                   @NonNull RecyclerView.State state) {
            // Half the spacing goes on each side, so neighbours are one full spacing apart.
            // Integer division rounds down, so 5 px gives 2 + 2 = 4 px.
            outRect.right = spacingPx / 2;
            outRect.bottom = 0;
            outRect.left = spacingPx / 2;
            // The row is the layout position divided by the span count. With 5 columns, position 7
            // is row 1 and gets the top spacing.
            int row = parent.getChildLayoutPosition(view) / GRID_SPAN_COUNT;
            if (row == 0) {
                outRect.top = 0;
            } else {
                outRect.top = topSpacingPx;
            }
        }
    }
}
