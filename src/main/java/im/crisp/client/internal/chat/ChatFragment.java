/*
 * Hosts the chat screen. It inflates a layout with a dead-session banner, an offline banner, an
 * alert strip, a media-selection container and a debug button, and adds header, messages and
 * compose child fragments. Dialogs and the image gallery go on the parent fragment manager.
 * CrispBus events and NetworkUtils connectivity callbacks arrive through two listener fields,
 * registered in onStart and removed in onStop; each handler posts its view work to the UI thread
 * through the activity. Views are bound in onCreateView, and handlers that touch them rely on it
 * having run first.
 */
package im.crisp.client.internal.chat;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import im.crisp.client.R;
import im.crisp.client.internal.cache.CacheStore;
import im.crisp.client.internal.content.AnimationContent;
import im.crisp.client.internal.content.DownloadMessageContent;
import im.crisp.client.internal.dialog.DebugDialogFragment;
import im.crisp.client.internal.dialog.ErrorDialogFragment;
import im.crisp.client.internal.dialog.InfoDialogFragment;
import im.crisp.client.internal.dialog.PrimaryDialogFragment;
import im.crisp.client.internal.exception.RetryableException;
import im.crisp.client.internal.model.ChatPresence;
import im.crisp.client.internal.model.ContactChannels;
import im.crisp.client.internal.model.Message;
import im.crisp.client.internal.model.SessionStatus;
import im.crisp.client.internal.model2.AnimationListedEvent;
import im.crisp.client.internal.model2.ArticleModel;
import im.crisp.client.internal.model2.ArticleSuggestion;
import im.crisp.client.internal.model2.JoinedSession;
import im.crisp.client.internal.model2.UploadInfo;
import im.crisp.client.internal.model2.WebsiteSettings;
import im.crisp.client.internal.network.NetworkUtils;
import im.crisp.client.internal.socket.CrispBus;
import im.crisp.client.internal.socket.WebSocketManager;
import im.crisp.client.internal.util.ChatEventAdapter;
import im.crisp.client.internal.util.InputValidator;
import im.crisp.client.internal.util.ThemeColors;

import java.util.Date;
import java.util.EnumSet;
import java.util.List;

/**
 * UI layer for displaying the chat
 */
public final class ChatFragment extends Fragment {
    /***
     * Time-out in milliseconds before displaying dead session banner.
     */
    private static final int DEAD_SESSION_TIMEOUT_MS = 180000;
    /***
     * Reference tag for the primary dialog.
     */
    private static final String DIALOG_TAG = "im.crisp.client.dialog";
    /***
     * Reference tag for gallery back stack.
     */
    private static final String GALLERY_TAG = "Gallery";
    /***
     * Reference key for media selection UI state
     */
    private static final String MEDIA_SELECTION_SHOWN_KEY = "mediaSelectionShown";
    private AppCompatTextView alertText;
    /**
     * Theme resource id recorded on the first applyTheme call. 0 means none has been recorded yet;
     * a later, different id causes the activity to be recreated.
     */
    private int themeId = 0;
    // Banner
    private LinearLayout deadBanner;
    private View deadSeparator;
    private LinearLayout offlineBanner;
    private View offlineSeparator;
    /**
     * Its visibility is the only record of whether media selection is open: toggleMediaSelection
     * and onSaveInstanceState both read it.
     */
    private FrameLayout mediaSelectionContainer;
    //DEBUG
    private FloatingActionButton debugFab;
    /***
     * Listener that manages changes in device connectivity
     */
    private final NetworkUtils.ConnectivityListener connectionListener = new NetworkUtils.ConnectivityListener() {
        /***
         * Called when connectivity is regained
         */
        @Override
        public void onAvailable() {
            // A null activity means the fragment is detached, so the event is dropped. Otherwise
            // the view update is posted to the UI thread because the callback thread is not
            // guaranteed.
            final FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    // Regaining the network alone does not hide the banner: the socket must also
                    // be connected. onConnected does the reverse check, so the banner clears only
                    // when both hold.
                    if (WebSocketManager.isConnected())
                        setOfflineBannerVisible(false);
                });
            }
        }

        /***
         * Called when connectivity is lost
         */
        @Override
        public void onLost() {
            final FragmentActivity activity = getActivity();
            if (activity != null) {
                // Losing the network shows the banner regardless of socket state.
                activity.runOnUiThread(() -> setOfflineBannerVisible(true));
            }
        }
    };
    /***
     * Listener that manages incoming events
     */
    private final CrispBus.BusListener eventListener = new CrispBus.BusListener() {
        // Presence, message, article, upload and animation-list events are left as empty
        // overrides; only the handlers below change this fragment's views.
        @Override
        public void onAvailabilityType(ChatPresence.ActionListener action) {
        }

        @Override
        public void onMessageDeleted(@NonNull Message message) {
        }

        @Override
        public void onMessageAdded(@NonNull Message message) {

        }

        @Override
        public void onMessageUpdated(@NonNull Message message) {
        }

        @Override
        public void onMessagesAcknowledged(@NonNull List<Long> value) {
        }

        @Override
        public void onError(@NonNull Throwable e) {
            // Only retryable errors open a dialog, and the exception's retry action becomes the
            // dialog's positive action. Other errors are ignored here.
            if (e instanceof RetryableException) {
                final FragmentActivity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> showCallbackDialog(((RetryableException) e).getRetryAction()));
                }
            }
        }

        @Override
        public void onMessageSent(@NonNull Message message) {
        }

        @Override
        public void onConnected() {
            final FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    // A connected socket on an offline device keeps the banner shown.
                    if (NetworkUtils.isNetworkAvailable(activity.getApplicationContext()))
                        setOfflineBannerVisible(false);
                });
            }
        }

        @Override
        public void onDisconnected() {
            final FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> setOfflineBannerVisible(true));
            }
        }

        @Override
        public void onCloseGallery() {
            final FragmentActivity activity = getActivity();
            if (activity != null) {
                // Closes the gallery by popping its back stack entry.
                activity.runOnUiThread(() -> popGallery());
            }
        }

        @Override
        public void onArticleSearched(@NonNull ArticleModel value) {
        }

        @Override
        public void onMessageChanged(@NonNull Message message) {
        }

        @Override
        public void onMessageFailed(@NonNull Message message) {

        }

        @Override
        public void onArticleSuggested(@NonNull ArticleSuggestion value) {
        }

        @Override
        public void onSettings(@NonNull WebsiteSettings value) {
            final FragmentActivity activity = getActivity();
            if (activity != null) {
                // New settings may change the theme colors. applyTheme recolors the separators and
                // may recreate the activity if the theme id changed.
                activity.runOnUiThread(() -> applyTheme());
            }
        }

        @Override
        public void onSessionJoined(@NonNull JoinedSession session) {
            final FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    // Once a session is joined, the primary dialog shown in onCreateView is
                    // dismissed and the fragment view is made visible.
                    View chatFragmentView = getView();
                    if (chatFragmentView != null) {
                        dismissDialog();
                        chatFragmentView.setVisibility(View.VISIBLE);
                    }
                });

                // The dead-banner check runs on the calling thread; only showBanner is posted to
                // the UI thread.
                final SessionStatus sessionStatus = session.getStatus();
                final WebsiteSettings website = CacheStore.peekInstance().getSettings();
                // All of these must hold: cached settings exist, the dead banner is enabled, a
                // status exists, and its state is DEAD.
                if (website != null && website.settings.deadBannerEnabled && sessionStatus != null &&
                        sessionStatus.getState() == SessionStatus.State.DEAD) {
                    Date currentDate = new Date();
                    // Age of the status in milliseconds. With a status 200000 ms old, 200000 >
                    // 180000, so the banner shows; at exactly 180000 ms it does not.
                    long diff = currentDate.getTime() - sessionStatus.getDate().getTime();
                    if (diff > DEAD_SESSION_TIMEOUT_MS)
                        activity.runOnUiThread(() -> showBanner(activity, website.channels.getStatusChannel()));
                }

                // The alert depends on session flags, so it is refreshed on every join.
                activity.runOnUiThread(() -> updateAlert());
            }
        }

        @Override
        public void onOpenHelpdesk() {
            final FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> showInfoDialog());
            }
        }

        @Override
        public void onUploadInfo(@NonNull UploadInfo value) {
        }

        @Override
        public void onToggleMediaSelection(boolean visible) {
            final FragmentActivity activity = getActivity();
            if (activity != null) {
                // The state flips from the container's current visibility; the passed flag is not
                // read.
                activity.runOnUiThread(() -> toggleMediaSelection());
            }
        }

        @Override
        public void onSmileyPicked(ChatEventAdapter event) {
            final FragmentActivity activity = getActivity();
            if (activity != null) {
                // Picking a smiley closes the media selection.
                activity.runOnUiThread(() -> hideMediaSelection());
            }
        }

        @Override
        public void onAnimationContent(AnimationContent event) {
            final FragmentActivity activity = getActivity();
            if (activity != null) {
                // Choosing an animation closes the media selection the same way.
                activity.runOnUiThread(() -> hideMediaSelection());
            }
        }

        @Override
        public void onAnimationsListed(@NonNull AnimationListedEvent event) {
        }

        @Override
        public void onOpenGallery(@NonNull DownloadMessageContent event) {
            final FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> showGallery(event));
            }
        }
    };

    /***
     * Adds placeholder fragments
     */
    private void addPlaceholderFragments() {
        // All three children go in one transaction. onCreateView calls this only when there is no
        // saved state, because on restore the child manager recreates them and adding them again
        // would duplicate them.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        Fragment fragment;
        fragment = new ChatHeaderFragment();
        transaction.add(R.id.crisp_fragment_header_placeholder, fragment);
        fragment = new MessagesFragment();
        transaction.add(R.id.crisp_fragment_messages_placeholder, fragment);
        fragment = new ComposeFragment();
        transaction.add(R.id.crisp_fragment_compose_placeholder, fragment);
        transaction.commit();
    }

    /***
     * Applies the theme
     */
    private void applyTheme() {
        // The 600 shade at 18% alpha is shared by both separators and the debug button.
        int colorAlpha = ThemeColors.ThemeColor.addAlpha(
                ThemeColors.ThemeColor.getThemeColor().getShade600(), 0.18F
        );
        deadSeparator.setBackgroundColor(colorAlpha);
        offlineSeparator.setBackgroundColor(colorAlpha);
        debugFab.setBackgroundColor(colorAlpha);

        // The first call only records the id. A later call with a different id dismisses the
        // primary dialog, so it is not restored with the fragment manager, then recreates the
        // activity so layouts reinflate with the new theme.
        if (themeId == 0) {
            themeId = ThemeColors.getThemeResId();
        } else if (ThemeColors.getThemeResId() != themeId) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                dismissDialog();
                activity.recreate();
            }
        }
    }

    /***
     * Hides the media selection UI
     */
    private void hideMediaSelection() {
        // getChildFragmentManager throws when the fragment is not attached, hence the guard. The
        // container is hidden first. If no fragment is present, the lookup returns null and only
        // the container changes.
        if (isAdded()) {
            mediaSelectionContainer.setVisibility(View.GONE);
            final FragmentManager fm = getChildFragmentManager();
            Fragment mediaSelectionFragment = fm.findFragmentById(R.id.crisp_fragment_media_selection_placeholder);
            if (mediaSelectionFragment != null) {
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.remove(mediaSelectionFragment);
                transaction.commit();
            }
        }
    }

    /***
     * Shows the media selection UI
     */
    private void showMediaSelection() {
        // Each call adds a new fragment. toggleMediaSelection calls it only while the container is
        // hidden, after hideMediaSelection has removed the previous one.
        if (isAdded()) {
            Fragment fragment = new MediaSelectionFragment();
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(R.id.crisp_fragment_media_selection_placeholder, fragment);
            transaction.commit();
            mediaSelectionContainer.setVisibility(View.VISIBLE);
        }
    }

    /***
     * Toggles the media selection UI
     */
    private void toggleMediaSelection() {
        final boolean shown = mediaSelectionContainer.getVisibility() == View.VISIBLE;
        if (shown) {
            hideMediaSelection();
        } else {
            showMediaSelection();
        }
    }

    /***
     * Removes the old dialog, if any, before another is shown under the same tag.
     *
     * @param fm Fragment manager.
     */
    private void removeDialog(@NonNull FragmentManager fm) {
        // The transaction is committed even when nothing was found, which leaves it empty.
        // Removing first keeps a later lookup by DIALOG_TAG from finding the old dialog.
        FragmentTransaction transaction = fm.beginTransaction();
        Fragment previousDialog = fm.findFragmentByTag(DIALOG_TAG);
        if (previousDialog != null) {
            transaction.remove(previousDialog);
        }
        transaction.commit();
    }

    /***
     * Shows the main dialog.
     */
    private void showPrimaryDialog() {
        if (isAdded()) {
            // Dialogs live on the parent manager, next to this fragment rather than inside it.
            FragmentManager fm = getParentFragmentManager();
            removeDialog(fm);
            DialogFragment newDialog = PrimaryDialogFragment.newInstance();
            newDialog.show(fm, DIALOG_TAG);
        }
    }

    /***
     * Dismisses the main dialog.
     */
    private void dismissDialog() {
        if (isAdded()) {
            FragmentManager fm = getParentFragmentManager();
            DialogFragment previousDialog = (DialogFragment) fm.findFragmentByTag(DIALOG_TAG);
            // Only the primary dialog is dismissed; an error or info dialog under the same tag
            // stays open.
            if (previousDialog instanceof PrimaryDialogFragment) {
                previousDialog.dismiss();
            }
        }
    }

    /***
     * Shows the error dialog.
     *
     * @param callback Action that runs on retry.
     */
    private void showCallbackDialog(Runnable callback) {
        if (isAdded()) {
            FragmentManager fm = getParentFragmentManager();
            removeDialog(fm);
            // The positive button reruns the failed action. The negative button finishes the
            // activity, closing the chat.
            DialogFragment newDialog = ErrorDialogFragment.newInstance(new ErrorDialogFragment.Listener() {
                @Override
                public void onPositive() {
                    callback.run();
                }

                @Override
                public void onNegative() {
                    final FragmentActivity activity = getActivity();
                    if (activity != null) {
                        activity.finish();
                    }
                }
            });
            newDialog.show(fm, DIALOG_TAG);
        }
    }

    /***
     * Shows the info dialog.
     */
    private void showInfoDialog() {
        if (isAdded()) {
            FragmentManager fm = getParentFragmentManager();
            removeDialog(fm);
            DialogFragment newDialog = InfoDialogFragment.newInstance();
            newDialog.show(fm, DIALOG_TAG);
        }
    }

    /***
     * Shows the image gallery UI
     */
    private void showGallery(@NonNull DownloadMessageContent file) {
        if (isAdded()) {
            Fragment fragment = ImageGalleryFragment.newInstance(file);
            // The gallery is added to the parent's gallery container and put on the back stack
            // under GALLERY_TAG, so Back or popGallery removes it.
            FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
            transaction.add(R.id.crisp_fragment_gallery, fragment);
            transaction.addToBackStack(GALLERY_TAG);
            transaction.commit();
        }
    }

    /***
     * Closes the image gallery UI
     */
    private void popGallery() {
        if (isAdded()) {
            // INCLUSIVE pops the GALLERY_TAG entry itself and anything above it. Immediate runs
            // the pop synchronously instead of scheduling it.
            getParentFragmentManager().popBackStackImmediate(GALLERY_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /***
     * Show the dead status banner
     *
     * @param context Context to reference.
     * @param link    Channel link to open when clicking.
     */
    private void showBanner(@NonNull Context context, @NonNull ContactChannels.ChannelLink link) {
        if (isAdded()) {
            // The click listener captures the given context and link, and opens the status channel
            // when tapped.
            deadBanner.setOnClickListener((View view) -> link.open(context));
            deadBanner.setVisibility(View.VISIBLE);
        }
    }

    /***
     * Hide the dead status banner
     */
    private void hideBanner() {
        // Clearing the listener drops the captured context and link along with hiding the banner.
        deadBanner.setOnClickListener(null);
        deadBanner.setVisibility(View.GONE);
    }

    /***
     * Sets the offline banner's visibility
     *
     * @param visible True to make it visible else false.
     */
    private void setOfflineBannerVisible(boolean visible) {
        offlineBanner.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /***
     * Updates the alert
     */
    private void updateAlert() {
        // Precedence: the invalid email alert wins over the reply warning. When neither flag is
        // set, or settings or session are missing, the strip is hidden and its listener cleared.
        if (isAdded()) {
            CacheStore cacheStore = CacheStore.peekInstance();
            JoinedSession session = cacheStore.getSession();
            WebsiteSettings settings = cacheStore.getSettings();
            if (settings != null && session != null) {
                Resources resources = getResources();
                if (session.isEmailInvalidShown()) {
                    alertText.setBackgroundColor(resources.getColor(R.color.crisp_chat_alert_red_background));
                    alertText.setText(resources.getText(R.string.crisp_chat_chat_alerts_email_invalid));
                    // Tapping the red alert asks the bus to show the identity prompt.
                    alertText.setOnClickListener(view -> CrispBus.getInstance().showIdentityPrompt());
                    alertText.setVisibility(View.VISIBLE);
                } else if (session.isWarnReplyShown()) {
                    EnumSet<ChatPresence.ActionListener> contactReplyMethods = settings.settings.getContactMethods();
                    // True only when PHONE is the sole contact method. {PHONE} gives the phone
                    // text and phone identity selection; {PHONE, EMAIL} falls to the email branch.
                    boolean phoneOnly = contactReplyMethods.contains(ChatPresence.ActionListener.PHONE) &&
                            contactReplyMethods.size() == 1;
                    // A forced reply picks the _force string variant; otherwise the _default
                    // variant is used.
                    boolean forced = settings.settings.isReplyForced();
                    alertText.setBackgroundColor(resources.getColor(R.color.crisp_chat_alert_yellow_background));
                    if (phoneOnly) {
                        alertText.setText(resources.getText(forced ? R.string.crisp_chat_chat_alerts_warn_reply_phone_force : R.string.crisp_chat_chat_alerts_warn_reply_phone_default));
                        alertText.setOnClickListener(view -> CrispBus.getInstance().selectIdentityType(ChatPresence.ActionListener.PHONE));
                    } else {
                        alertText.setText(resources.getText(forced ? R.string.crisp_chat_chat_alerts_warn_reply_email_force : R.string.crisp_chat_chat_alerts_warn_reply_email_default));
                        alertText.setOnClickListener(view -> CrispBus.getInstance().selectIdentityType(ChatPresence.ActionListener.EMAIL));
                    }
                    alertText.setVisibility(View.VISIBLE);
                } else {
                    alertText.setOnClickListener(null);
                    alertText.setVisibility(View.GONE);
                }
            } else {
                alertText.setOnClickListener(null);
                alertText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.crisp_fragment_chat, container, false);
        deadBanner = rootView.findViewById(R.id.crisp_banner_status_dead);

        AppCompatTextView deadBannerLink;
        deadBannerLink = rootView.findViewById(R.id.crisp_link_banner_dead);
        // The link text from the layout is reformatted through InputValidator.formatLink before
        // display.
        String link = deadBannerLink.getText().toString();
        deadBannerLink.setText(InputValidator.formatLink(link));
        deadSeparator = rootView.findViewById(R.id.crisp_separator_banner_dead);

        offlineBanner = rootView.findViewById(R.id.crisp_banner_offline);
        offlineSeparator = rootView.findViewById(R.id.crisp_separator_banner_offline);

        alertText = rootView.findViewById(R.id.crisp_alert);

        mediaSelectionContainer = rootView.findViewById(R.id.crisp_fragment_media_selection_placeholder);

        debugFab = rootView.findViewById(R.id.crisp_fab_debug);
        // The debug button starts hidden. Its dialog is shown with no tag, so removeDialog and
        // dismissDialog never touch it.
        debugFab.setVisibility(View.GONE);
        debugFab.setOnClickListener(view -> {
            if (isAdded()) {
                DialogFragment debugDialog = DebugDialogFragment.newInstance();
                FragmentManager fm = getParentFragmentManager();
                debugDialog.show(fm, null);
            }
        });

        if (savedInstanceState != null) {
            final boolean mediaSelectionShown = savedInstanceState.getBoolean(MEDIA_SELECTION_SHOWN_KEY);
            if (mediaSelectionShown) {
                // The child fragment manager has restored the media selection fragment too.
                mediaSelectionContainer.setVisibility(View.VISIBLE);
            } else {
                // Hides the container and removes any media selection fragment the child manager
                // restored.
                hideMediaSelection();
            }
        } else {
            // Fresh start: add the children, then make sure media selection begins closed.
            addPlaceholderFragments();
            hideMediaSelection();
        }

        // Records themeId before any settings event arrives, so a later onSettings can detect a
        // theme change.
        applyTheme();
        // The primary dialog appears on every view creation and stays until a session is joined.
        showPrimaryDialog();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listeners are active only between onStart and onStop, after views are bound, so handlers
        // can touch them.
        CrispBus.getInstance().addListener(eventListener);
        NetworkUtils.addListener(connectionListener);
    }

    @Override
    public void onStop() {
        // Unregistering before super.onStop stops events from reaching a fragment that is leaving
        // the started state.
        CrispBus.getInstance().removeListener(eventListener);
        NetworkUtils.removeListener(connectionListener);
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only container visibility is saved; the child manager saves the fragment itself, and
        // onCreateView reads this flag back.
        final boolean mediaSelectionShown = mediaSelectionContainer.getVisibility() == View.VISIBLE;
        outState.putBoolean(MEDIA_SELECTION_SHOWN_KEY, mediaSelectionShown);
    }
}
