/*
 * Presents a two-tab picker that hosts the smileys and GIFs child fragments in two placeholder
 * frames and shows only one of them at a time. onCreateView binds the views, adds the child
 * fragments only on first creation, then syncs the tabs with selectedTab, applies theme colours
 * and wires the listeners. The checkboxes act as tabs: checking one writes selectedTab, and
 * updateSelection derives both checkboxes' state and the placeholders' visibility from that field.
 * Between onStart and onStop the fragment listens on CrispBus, where settings events re-theme the
 * tabs and animation-content events switch back to smileys.
 */
package im.crisp.client.internal.chat;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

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
import im.crisp.client.internal.socket.CrispBus;
import im.crisp.client.internal.util.ChatEventAdapter;
import im.crisp.client.internal.util.RoundedBackgroundDrawable;
import im.crisp.client.internal.util.ThemeColors.ThemeColor;
import im.crisp.client.internal.util.Utils;

import java.util.List;

public final class MediaSelectionFragment extends Fragment {

    private FrameLayout backgroundFrame;
    private View separator;
    /**
     * The checked state of these two boxes marks the open tab and selects the tint from the list
     * built in applyThemeColors.
     */
    private AppCompatCheckBox smileysCheckBox;
    private AppCompatCheckBox gifsCheckBox;

    /**
     * Containers for the two child fragments; updateSelection makes the one for selectedTab
     * VISIBLE and the other GONE.
     */
    private FrameLayout smileysPlaceholder;
    private FrameLayout gifsPlaceholder;

    /**
     * The one field every tab change goes through; nothing here writes it to the saved state
     * bundle, so a newly created instance starts on SMILEYS.
     */
    private Tab selectedTab = Tab.SMILEYS;

    /**
     * Only onSettings and onAnimationContent react; every other callback has an empty body. Both
     * reacting callbacks touch views, so they post their work with runOnUiThread.
     */
    private final CrispBus.BusListener eventListener = new CrispBus.BusListener() {

        @Override
        public void onSettings(@NonNull WebsiteSettings settings) {
            // A null activity means the fragment is not attached, and the event is dropped.
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }

            // Re-reads the current theme colour and re-tints the separator and both tabs.
            activity.runOnUiThread(() -> applyThemeColors());
        }

        @Override
        public void onAnimationContent(AnimationContent animationContent) {
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            // Go back to the smileys tab
            activity.runOnUiThread(() -> {
                // The field is set first because updateSelection reads nothing else to decide
                // which tab to show.
                selectedTab = Tab.SMILEYS;
                updateSelection();
            });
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
        public void onMessageChanged(@NonNull Message message) {}
        @Override
        public void onMessageAdded(@NonNull Message message) {}
        @Override
        public void onMessageFailed(@NonNull Message message) {}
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
    };

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        final View view = inflater.inflate(R.layout.crisp_fragment_media_selection, container, false);

        backgroundFrame = view.findViewById(R.id.crisp_background_media_selection);
        separator = view.findViewById(R.id.crisp_separator_media_selection);

        smileysCheckBox = view.findViewById(R.id.crisp_checkbox_smileys);
        gifsCheckBox = view.findViewById(R.id.crisp_checkbox_gifs);

        smileysPlaceholder = view.findViewById(R.id.crisp_fragment_smileys_placeholder);
        gifsPlaceholder = view.findViewById(R.id.crisp_fragment_gifs_placeholder);

        // A null bundle means first creation. On restore the child FragmentManager re-adds the
        // saved children itself, so adding them again would stack a second copy in each
        // placeholder.
        if (savedInstanceState == null) {
            addChildFragments();
        }

        // Runs before setupListeners, so the setChecked calls of this first sync reach no change
        // listener.
        updateSelection();
        applyThemeColors();
        setupListeners();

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

    private void addChildFragments() {
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        SmileysFragment smileysFragment = new SmileysFragment();
        fragmentTransaction.add(R.id.crisp_fragment_smileys_placeholder, smileysFragment);
        GifsFragment gifsFragment = new GifsFragment();
        fragmentTransaction.add(R.id.crisp_fragment_gifs_placeholder, gifsFragment);
        fragmentTransaction.commit();
    }

    private void applyThemeColors() {
        // This method is also reached from a posted bus callback that can run after the fragment
        // is detached, when getResources would throw.
        if (!isAdded()) {
            return;
        }

        final ThemeColor themeColor = ThemeColor.getThemeColor();
        int primaryColor = themeColor.getRegular();
        int white = getResources().getColor(R.color.crisp_white_regular);
        separator.setBackgroundColor(themeColor.getShade600());
        // Both tabs get the same white rounded background, which the tint list below then
        // recolours by checked state.
        smileysCheckBox.setBackgroundDrawable(new RoundedBackgroundDrawable(white, Utils.dpToPx(2)));
        gifsCheckBox.setBackgroundDrawable(new RoundedBackgroundDrawable(white, Utils.dpToPx(2)));

        // ColorStateList takes the first matching state set. The checked entry must come before
        // the empty set, which matches any state, so a checked tab gets the primary colour and an
        // unchecked one white.
        ColorStateList tabColors = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[]{}
                },
                new int[]{
                        primaryColor,
                        white
                }
        );

        ViewCompat.setBackgroundTintList(smileysCheckBox, tabColors);
        ViewCompat.setBackgroundTintList(gifsCheckBox, tabColors);
    }

    private void setupListeners() {
        // Tapping the background area asks for the media selection to close.
        backgroundFrame.setOnClickListener(v -> {
            CrispBus.getInstance().toggleMediaSelection(false);
        });

        // Only a check acts. Unchecks come from updateSelection itself, and ignoring them is what
        // keeps updateSelection from re-entering.
        smileysCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                selectedTab = Tab.SMILEYS;
                updateSelection();
            }
        });

        gifsCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                selectedTab = Tab.GIFS;
                updateSelection();
            }
        });
    }

    /**
     * For example, tapping GIFs checks gifsCheckBox and its listener sets GIFS. This method then
     * unchecks smileys, whose listener ignores false, and re-checks gifs, which changes nothing
     * and fires no listener. It disables gifs so a second tap cannot uncheck the open tab, enables
     * smileys and swaps the placeholders.
     */
    private void updateSelection() {
        switch (selectedTab) {
            case SMILEYS:
                gifsCheckBox.setChecked(false);
                smileysCheckBox.setChecked(true);
                gifsCheckBox.setEnabled(true);
                smileysCheckBox.setEnabled(false);
                gifsPlaceholder.setVisibility(View.GONE);
                smileysPlaceholder.setVisibility(View.VISIBLE);
                break;
            case GIFS:
                smileysCheckBox.setChecked(false);
                gifsCheckBox.setChecked(true);
                gifsCheckBox.setEnabled(false);
                smileysCheckBox.setEnabled(true);
                smileysPlaceholder.setVisibility(View.GONE);
                gifsPlaceholder.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Two tabs, and updateSelection's switch has a case for each.
     */
    enum Tab {
        SMILEYS,
        GIFS,
    }
}
