package im.crisp.client.internal.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.model.ChatPresence;
import im.crisp.client.internal.model.Message;
import im.crisp.client.internal.model.User;
import im.crisp.client.internal.cache.AudioPlayerManager;
import im.crisp.client.internal.cache.CacheStore;
import im.crisp.client.internal.channel.ChannelAdapter;
import im.crisp.client.internal.channel.OperatorAdapter;
import im.crisp.client.internal.content.AnimationContent;
import im.crisp.client.internal.content.DownloadMessageContent;
import im.crisp.client.internal.model2.ArticleModel;
import im.crisp.client.internal.model2.ArticleSuggestion;
import im.crisp.client.internal.model2.AnimationListedEvent;
import im.crisp.client.internal.model2.JoinedSession;
import im.crisp.client.internal.model2.UploadInfo;
import im.crisp.client.internal.model2.WebsiteSettings;
import im.crisp.client.internal.socket.CrispBus;
import im.crisp.client.internal.util.ChatEventAdapter;
import im.crisp.client.internal.util.DateUtils;
import im.crisp.client.internal.util.ThemeColors;
import im.crisp.client.internal.util.TiledDrawable;
import im.crisp.client.internal.util.Utils;

import java.util.List;

/**
 * The header of the Crisp chat fragment, composed of:
 * <ul>
 *     <li>A top "tile" using the theme colors, with an optional tiled pattern background.</li>
 *     <li>A "close" button to destroy the current activity on tap.</li>
 *     <li>A list of the operators.</li>
 *     <li>A dynamically updated status indicator showing the current availability of the operator to answer
 *     a message.</li>
 * </ul>
 */
public final class ChatHeaderFragment extends Fragment {

    private FrameLayout tileContainer;

    private LinearLayout openedLayout;

    private AppCompatTextView openedNameView;

    private AppCompatTextView openedStatusView;

    private RecyclerView operatorAvatars;

    private LinearLayout ongoingLayout;

    private AppCompatImageView ongoingAvatar;

    private AppCompatTextView ongoingNameView;

    private AppCompatTextView ongoingStatusView;

    private RecyclerView channelsList;

    /**
     * Settings, session join and new messages each re-render the whole header from the cache. All
     * other events are ignored.
     */
    private final CrispBus.BusListener chatListener = new CrispBus.BusListener() {
        @Override
        public void onSettings(@NonNull WebsiteSettings websiteSettings) {
            final Activity activity = ChatHeaderFragment.this.getActivity();
            if (activity != null) {
                // A null anchor makes updateHeader fall back to getView(), which is set once
                // onCreateView has returned.
                activity.runOnUiThread(() -> ChatHeaderFragment.this.updateHeader(activity, null));
            }
        }

        @Override
        public void onConnected() {
        }

        @Override
        public void onSessionJoined(@NonNull JoinedSession session) {
            final Activity activity = ChatHeaderFragment.this.getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> ChatHeaderFragment.this.updateHeader(activity, null));
            }
        }

        @Override
        public void onMessageAdded(@NonNull Message message) {
            final Activity activity = ChatHeaderFragment.this.getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> ChatHeaderFragment.this.updateHeader(activity, null));
            }
        }

        @Override
        public void onMessageChanged(@NonNull Message message) {
        }

        @Override
        public void onMessageUpdated(@NonNull Message message) {
        }

        @Override
        public void onMessageFailed(@NonNull Message message) {

        }

        @Override
        public void onMessagesAcknowledged(@NonNull List<Long> fingerprints) {

        }

        @Override
        public void onMessageSent(@NonNull Message message) {

        }

        @Override
        public void onMessageDeleted(@NonNull Message message) {

        }

        @Override
        public void onUploadInfo(@NonNull UploadInfo uploadInfo) {

        }

        @Override
        public void onError(@NonNull Throwable throwable) {

        }

        @Override
        public void onToggleMediaSelection(boolean active) {
        }

        @Override
        public void onAvailabilityType(ChatPresence.ActionListener action) {

        }

        @Override
        public void onAnimationsListed(@NonNull AnimationListedEvent event) {

        }

        @Override
        public void onSmileyPicked(ChatEventAdapter event) {
        }

        @Override
        public void onArticleSearched(@NonNull ArticleModel model) {
        }

        @Override
        public void onArticleSuggested(@NonNull ArticleSuggestion article) {

        }

        @Override
        public void onAnimationContent(AnimationContent animationContent) {

        }

        @Override
        public void onDisconnected() {
        }

        @Override
        public void onCloseGallery() {
        }

        @Override
        public void onOpenHelpdesk() {

        }

        @Override
        public void onOpenGallery(@NonNull DownloadMessageContent downloadMessageContent) {

        }
    };

    /**
     * Assembles a new {@link ChatHeaderFragment fragment instance} to be added to the current
     * {@code FragmentManager}.
     */
    public ChatHeaderFragment() {
    }

    /**
     * Configures the "close" button to finish the parent activity when tapped.
     *
     * @param anchorView The view acting as the inflated {@code View} for this fragment.
     */
    private void setupCloseButton(@NonNull View anchorView) {
        final View closeButton = anchorView.findViewById(R.id.crisp_button_chat_header_close);
        closeButton.setOnClickListener(view -> {
            final Activity activity = ChatHeaderFragment.this.getActivity();
            if (activity != null) {
                // Closing finishes the host activity, not just this fragment. Nothing happens when
                // no activity is attached.
                activity.finish();
            }
        });
    }

    /**
     * Render the content of the header based on the data held in the {@link CacheStore}.
     * <p>This method renders the following content:</p>
     * <ul>
     *     <li>Uses {@link ChatHeaderFragment#openedLayout}, {@link ChatHeaderFragment#openedNameView}, and
     *     {@link ChatHeaderFragment#openedStatusView} to render the theme text and the availability status
     *     when no operator is assigned to the session.</li>
     *     <li>Uses {@link ChatHeaderFragment#operatorAvatars} to render a list of operators avatars.</li>
     *     <li>Uses {@link ChatHeaderFragment#ongoingAvatar}, {@link ChatHeaderFragment#ongoingNameView},
     *     and {@link ChatHeaderFragment#ongoingStatusView} to render the currently assigned operator for
     *     an ongoing session, and {@link ChatHeaderFragment#channelsList} to render the channels.</li>
     * </ul>
     *
     * @param activity   The {@link Activity} anchoring this fragment - required to access resources.
     * @param anchorView The optional view to use instead of {@link Fragment#getView()}.
     */
    private void updateHeader(@NonNull Activity activity, @Nullable View anchorView) {
        // Re-renders are posted to the UI thread and may run after the fragment has left its
        // activity, so they stop here.
        if (!isAdded()) {
            // Fragment is not currently attached to an Activity.
            return;
        }
        final CacheStore cacheStore = CacheStore.peekInstance();
        final WebsiteSettings websiteSettings = cacheStore.getSettings();
        final JoinedSession session = cacheStore.getSession();
        final User operator = cacheStore.getOperator();
        // Nothing is rendered until website settings are cached. With settings but no session,
        // only the background is updated.
        if (websiteSettings != null) {
            final View view;
            // During onCreateView, getView() still returns null, so the freshly inflated view is
            // passed in instead.
            if (anchorView != null) {
                view = anchorView;
            } else {
                view = getView();
            }

            final ThemeColors.ThemeColor themeColor = ThemeColors.ThemeColor.getThemeColor();
            final int topColor = themeColor.getRegular();
            final int bottomColor = themeColor.getShade900();

            final String tile = websiteSettings.settings.tile;
            int drawableId = 0;
            if (tile != null) {
                // Resource names cannot contain '-', so hyphens become underscores. A tile "a-b"
                // looks up "crisp_tile_a_b". A null tile leaves the id at 0.
                drawableId = Utils.getDrawableResId("crisp_" + "tile_" + tile.replace('-', '_'));
            }
            // A gradient with a repeating pattern is only used when the tile is not "default" and
            // its drawable was found (id other than 0). Otherwise the header gets a flat theme
            // colour.
            if (!"default".equals(tile) && drawableId != 0) {
                if (view != null) {
                    view.setBackground(new GradientDrawable(
                            GradientDrawable.Orientation.TL_BR,
                            new int[]{topColor, bottomColor}
                    ));
                }

                final Drawable marketingTile = ContextCompat.getDrawable(activity, drawableId);
                tileContainer.setBackground(new TiledDrawable(marketingTile, Shader.TileMode.REPEAT));
            } else {
                if (view != null) {
                    view.setBackgroundColor(topColor);
                }
            }

            if (session != null) {
                // Whether an operator is cached decides which of the two layouts is shown. Exactly
                // one of the opened and ongoing layouts is visible after this.
                if (operator != null) {
                    // An operator has been associated to this session.
                    openedLayout.setVisibility(View.GONE);
                    ongoingAvatar.setVisibility(View.VISIBLE);
                    ongoingLayout.setVisibility(View.VISIBLE);
                    ongoingNameView.setText(operator.getFirstName());
                    ongoingStatusView.setText(
                            buildStatusText(activity, session, true, websiteSettings.settings.showMetrics)
                    );

                    // Loads the operator avatar in the "ongoing" header for operators with assigned sessions.
                    AudioPlayerManager.getInstance().loadAvatar(
                            activity,
                            ongoingAvatar,
                            (int) Utils.dpToPx(42),
                            operator
                    );

                    // Render list of channels
                    final ChannelAdapter channelAdapter = new ChannelAdapter(activity, websiteSettings.channels.getChannels());
                    // A new adapter is set on every update, so the channel list is rebuilt each
                    // time.
                    channelsList.setAdapter(channelAdapter);
                } else {
                    // No operator has been associated to this session. Render the "opened" version for this header.
                    openedLayout.setVisibility(View.VISIBLE);
                    ongoingAvatar.setVisibility(View.GONE);
                    ongoingLayout.setVisibility(View.GONE);
                    final String text = websiteSettings.settings.themeText;
                    // The theme text names a string resource: "x" looks up
                    // "crisp_theme_text_x_chat". An id of 0 falls back to the default text. A null
                    // theme text becomes "null" in the concatenation.
                    final int textId = Utils.getStringResId("crisp_theme_text_" + text + "_chat");
                    openedNameView.setText(textId != 0 ? textId : R.string.crisp_theme_text_default_chat);
                    openedStatusView.setText(buildStatusText(activity, session, false, websiteSettings.settings.showMetrics));

                    // Render list of operators
                    final OperatorAdapter operatorAdapter = new OperatorAdapter(websiteSettings.operators);
                    operatorAvatars.setAdapter(operatorAdapter);
                }
            }
        }
    }

    /**
     * Builds the status text string for the header status based on the following inputs:
     *
     * @param context            The {@link Context} used to access the resources.
     * @param session            The {@link JoinedSession} associated with this chat instance.
     * @param ongoingSession     If {@code true}, the operators are currently assigned to the current session.
     * @param showMetricsSetting If {@code true}, the current session settings allow operators to show metrics.
     * @return The text used as the status in the header.
     */
    @SuppressLint("StringFormatInvalid")
    private String buildStatusText(final Context context,
                                   final JoinedSession session,
                                   final boolean ongoingSession,
                                   final boolean showMetricsSetting) {
        final boolean isAvailable = session.isUsersAvailable();
        final Resources resources = context.getResources();
        // Metrics only appear in the opened header when the setting allows them. Otherwise the
        // status is just online or away.
        if (ongoingSession || !showMetricsSetting) {
            return isAvailable
                    ? resources.getString(R.string.crisp_chat_chat_header_ongoing_status_online)
                    : resources.getString(R.string.crisp_chat_chat_header_ongoing_status_away);
        }
        // When available, the text shows the time of the last response. When away, it shows the
        // time of last availability. Both are formatted as time ago.
        return isAvailable
                ? resources.getString(
                R.string.crisp_chat_chat_header_ongoing_status_metrics,
                DateUtils.formatTimeAgo(context, session.getResponseMetrics().getLastResponseDate())
        )
                : resources.getString(
                R.string.crisp_chat_chat_header_ongoing_status_last,
                DateUtils.formatTimeAgo(context, session.getLastAvailable())
        );
    }


    // MARK: Fragment Lifecycle

    /**
     * {@inheritDoc}
     * <p>Attaches all the necessary views to their respective sections in this fragment instance, and
     * registers all necessary {@link android.view.View.OnClickListener listeners} for callbacks in
     * their respective events.</p>
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        final View anchorView = inflater.inflate(R.layout.crisp_fragment_header, container, false);
        tileContainer = anchorView.findViewById(R.id.crisp_tile_chat_header);
        openedLayout = anchorView.findViewById(R.id.crisp_chat_header_opened);
        openedNameView = anchorView.findViewById(R.id.crisp_text_chat_header_opened_text);
        openedStatusView = anchorView.findViewById(R.id.crisp_text_chat_header_opened_status);
        operatorAvatars = anchorView.findViewById(R.id.crisp_recycler_chat_header_operator_avatar);
        ongoingLayout = anchorView.findViewById(R.id.crisp_chat_header_ongoing);
        ongoingAvatar = anchorView.findViewById(R.id.crisp_image_chat_header_ongoing_operator_avatar);
        ongoingNameView = anchorView.findViewById(R.id.crisp_text_chat_header_ongoing_from);
        ongoingStatusView = anchorView.findViewById(R.id.crisp_text_chat_header_ongoing_status);
        channelsList = anchorView.findViewById(R.id.crisp_recycler_chat_header_channels);

        // Updates all the dynamic texts using the cache store as the model for displaying it.
        final Activity activity = getActivity();
        // The header is rendered into the new view only when an activity is attached.
        if (activity != null) {
            updateHeader(activity, anchorView);
        }
        setupCloseButton(anchorView);
        return anchorView;
    }

    /**
     * {@inheritDoc}
     * <p>Register this {@link Fragment}'s {@link CrispBus.BusListener} for Crisp events.</p>
     */
    @Override
    public void onStart() {
        super.onStart();
        // The listener is active only between onStart and onStop. Events arriving while stopped do
        // not update the header.
        CrispBus.getInstance().addListener(chatListener);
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
}
