/*
 * Provides the chat composer: a text field, a smiley toggle, an attachment button with a spinner,
 * and send buttons. onCreateView inflates and themes the views. The bus listener is active only
 * between onStart and onStop, and it reacts to settings, session locks, smiley picks and upload
 * info on the UI thread. While message preview is on, typing can push a whitespace-normalised
 * draft to the bus. Sending stores a pending message, and the field is cleared when the bus
 * reports that message updated. Attachments go from a bottom-sheet dialog to the system picker,
 * then into a cached FileUpload sent on the bus; the upload info that comes back starts an
 * ImageUploadTask, whose callbacks post a download message and hide the spinner.
 */
package im.crisp.client.internal.chat;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.view.ViewCompat;
import androidx.core.widget.CompoundButtonCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.snackbar.Snackbar;

import im.crisp.client.Crisp;
import im.crisp.client.R;
import im.crisp.client.internal.cache.CacheStore;
import im.crisp.client.internal.content.DownloadMessageContent;
import im.crisp.client.internal.content.AnimationContent;
import im.crisp.client.internal.content.TextContent;
import im.crisp.client.internal.dialog.AttachmentDialogFragment;
import im.crisp.client.internal.model.ChatPresence;
import im.crisp.client.internal.model.Message;
import im.crisp.client.internal.model2.AnimationListedEvent;
import im.crisp.client.internal.model2.ArticleModel;
import im.crisp.client.internal.model2.ArticleSuggestion;
import im.crisp.client.internal.model2.JoinedSession;
import im.crisp.client.internal.model2.UploadInfo;
import im.crisp.client.internal.model2.WebsiteSettings;
import im.crisp.client.internal.network.ImageUploadTask;
import im.crisp.client.internal.payload.FileUpload;
import im.crisp.client.internal.socket.CrispBus;
import im.crisp.client.internal.util.ChatEventAdapter;
import im.crisp.client.internal.util.ThemeColors;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A {@link Fragment} subclass that allows a user to compose and send a chat
 * message.
 */
public final class ComposeFragment extends Fragment implements ImageUploadTask.UploadListener {

    /**
     * Turns a request code into a single-item, local-only content picker intent and turns the
     * picker's answer into a Uri. A cancel and a missing result are reported differently so that
     * handleAttachmentResult can tell them apart.
     */
    private static final class AttachmentContract extends ActivityResultContract<Integer, Uri> {

        /**
         * These two codes only choose the MIME type in createIntent; they just need to differ from
         * each other.
         */
        private static final int REQUEST_ANY_FILE = 29155;
        private static final int REQUEST_IMAGE = 30105;

        @NonNull
        @Override
        public Intent createIntent(@NonNull Context context, Integer requestCode) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

            // Any other code leaves the intent with no type set.
            switch (requestCode) {
                case REQUEST_ANY_FILE:
                    intent.setType("*/*");
                    break;
                case REQUEST_IMAGE:
                    intent.setType("image/*");
                    break;
            }

            return intent;
        }

        @Nullable
        @Override
        public Uri parseResult(int resultCode, @Nullable Intent intent) {
            // Any result other than OK, including a cancel, becomes Uri.EMPTY rather than null, so
            // the caller ignores it without showing an error.
            if (resultCode != Activity.RESULT_OK) {
                return Uri.EMPTY;
            }
            // An OK result with no intent or no data gives null, which the caller reports as a
            // generic error.
            return intent != null ? intent.getData() : null;
        }

    }

    /**
     * These are the error kinds that showAttachmentError switches on; any unknown value falls back
     * to the generic message.
     */
    private static final int ERROR_GENERIC = 0;

    private static final int ERROR_QUOTA = 1;

    private static final int ERROR_SIZE = 2;

    private static final int ERROR_ACCESS = 3;

    /**
     * Registered in a field initialiser so the launcher exists before the fragment is created; the
     * callback receives whatever parseResult returned.
     */
    private final ActivityResultLauncher<Integer> attachmentPicker = registerForActivityResult(new AttachmentContract(), this::handleAttachmentResult);

    // The attachment dialog answers -2 for any file and -1 for an image.
    private final FragmentResultListener attachmentDialogListener = (requestKey, result) -> {
        // A result code other than file or photo launches nothing.
        final int resultCode = result.getInt(AttachmentDialogFragment.RESULT_KEY);
        switch (resultCode) {
            case AttachmentDialogFragment.RESULT_FILE:
                this.attachmentPicker.launch(AttachmentContract.REQUEST_ANY_FILE);
                break;
            case AttachmentDialogFragment.RESULT_PHOTO:
                this.attachmentPicker.launch(AttachmentContract.REQUEST_IMAGE);
                break;
        }
    };

    /**
     * Pushes composing drafts to the bus. bindListeners attaches it only while message preview is
     * enabled. The before and on callbacks record the replaced and inserted spans, and
     * afterTextChanged uses them to decide whether to send.
     */
    private final TextWatcher draftWatcher = new TextWatcher() {
        private final Pattern whitespacePattern = Pattern.compile("\\s");
        private final Pattern trailingWhitespacePattern = Pattern.compile("\\s+$");
        private final String leadingWhitespaceRegex = "^\\s+";
        private final String whitespaceRegex = "\\s+";
        private String lastDraft;
        private String previousText;
        private String changedText;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // This is the span about to be replaced; it is empty for a pure insertion.
            this.previousText = s.subSequence(start, start + count).toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // This is the newly inserted span; it is empty for a pure deletion.
            this.changedText = s.subSequence(start, start + count).toString();
        }

        @Override
        public void afterTextChanged(Editable s) {
            final String text = s.toString();
            final int length = text.length();
            // Whichever send button applies is shown only while the field holds at least one
            // character.
            updateSendButtons(length != 0);
            // Emptying the field after a draft was sent reports composing stopped once; resetting
            // lastDraft stops the report from repeating.
            if (length == 0 && this.lastDraft != null) {
                this.lastDraft = null;
                CrispBus.getInstance().sendComposing(null, false);
            } else if (this.whitespacePattern.matcher(this.previousText).matches() || this.whitespacePattern.matcher(this.changedText).matches()) {
                // Example: "  hello   world  " loses its leading spaces to become "hello   world
                // ". The trailing run starts at index 13, which leaves "hello   world", and
                // collapsing the inner spaces gives "hello world".
                final String stripped = text.replaceFirst(this.leadingWhitespaceRegex, "");
                int compositionEnd = stripped.length();
                // Text made only of whitespace strips to empty and sends nothing.
                if (compositionEnd > 0) {
                    final Matcher matcher = this.trailingWhitespacePattern.matcher(stripped);
                    if (matcher.find()) {
                        compositionEnd = matcher.start();
                    }
                    final String compressed = stripped.substring(0, compositionEnd).replaceAll(this.whitespaceRegex, " ");
                    // A draft that normalises to the same string as the last one is not resent, so
                    // extra spaces produce no duplicate event.
                    if (!compressed.equals(this.lastDraft)) {
                        this.lastDraft = compressed;
                        CrispBus.getInstance().sendComposing(compressed, true);
                    }
                }
            }
        }
    };

    /**
     * Callbacks may arrive off the main thread, so each UI change is posted with runOnUiThread.
     * Each handler is skipped when the fragment has no activity.
     */
    private final CrispBus.BusListener chatListener = new CrispBus.BusListener() {

        @Override
        public void onError(@NonNull Throwable throwable) {}

        @Override
        public void onConnected() {}

        @Override
        public void onDisconnected() {}

        @Override
        public void onOpenHelpdesk() {}

        // A settings change re-themes and re-binds. This re-evaluates whether attachments are
        // shown and whether the draft watcher is attached.
        @Override
        public void onSettings(@NonNull WebsiteSettings settings) {
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(() -> {
                applyThemeColors();
                bindListeners();
            });
        }

        @Override
        public void onSessionJoined(@NonNull JoinedSession session) {
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            // A reply-locked session disables and dims the composer.
            activity.runOnUiThread(() -> setInputEnabled(!session.isReplyLocked()));
        }

        @Override
        public void onMessageAdded(@NonNull Message message) {}

        @Override
        public void onMessageChanged(@NonNull Message message) {}

        @Override
        public void onMessageSent(@NonNull Message message) {}

        @Override
        public void onMessageDeleted(@NonNull Message message) {}

        @Override
        public void onSmileyPicked(ChatEventAdapter smiley) {
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(() -> {
                // Appends the smiley's text plus a trailing space, then closes the toggle.
                messageInput.getText().append(smiley.toText()).append(' ');
                // setChecked fires the change listener, and this flag makes that listener skip the
                // call so a toggle made in code is not reported to the bus.
                suppressCheckEvent = true;
                smileyCheckBox.setChecked(false);
            });
        }

        @Override
        public void onAnimationContent(AnimationContent animationContent) {
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(() -> {
                // Picking an animation also unchecks the toggle without sending the change back to
                // the bus.
                suppressCheckEvent = true;
                smileyCheckBox.setChecked(false);
            });
        }

        @Override
        public void onToggleMediaSelection(boolean isOpen) {
            // Only close notifications are handled; each one flips the checkbox and suppresses the
            // resulting callback.
            if (isOpen) {
                return;
            }
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(() -> {
                suppressCheckEvent = true;
                smileyCheckBox.setChecked(!smileyCheckBox.isChecked());
            });
        }

        @Override
        public void onMessageUpdated(@NonNull Message message) {
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(() -> {
                // Only the message this fragment last sent clears the field, so updates to other
                // messages leave the text alone; the match uses Message.equals.
                if (message.equals(pendingMessage)) {
                    pendingMessage = null;
                    messageInput.setText(null);
                }
            });
        }

        @Override
        public void onAvailabilityType(ChatPresence.ActionListener actionListener) {}

        @Override
        public void onMessageFailed(@NonNull Message message) {}

        @Override
        public void onMessagesAcknowledged(@NonNull List<Long> messageIds) {}

        @Override
        public void onArticleSearched(@NonNull ArticleModel articleModel) {}

        @Override
        public void onArticleSuggested(@NonNull ArticleSuggestion articleSuggestion) {}

        @Override
        public void onAnimationsListed(@NonNull AnimationListedEvent event) {}

        // Second step of an attachment: the bus answers the sendFileUpload made in
        // handleAttachmentResult. A missing context gives a generic error. A missing signed URL
        // gives a quota error, an oversized file gives a size error, and a failed cache update
        // gives a generic error. Each of these failures clears the cached upload.
        @Override
        public void onUploadInfo(@NonNull UploadInfo uploadInfo) {
            final CacheStore cache = CacheStore.peekInstance();
            final Context context = getContext();
            if (context == null) {
                showGenericError();
                cache.clearUpload();
                return;
            }
            final FileUpload upload = cache.getUpload();
            // Info for another upload id, or when no upload is cached, is ignored and the cache is
            // left untouched.
            if (upload == null || !upload.getId().equals(uploadInfo.getUploadId())) {
                return;
            }
            final int sizeLimit = uploadInfo.getSizeLimit();
            final int size = upload.getSize();
            // The limit is logged in MB by dividing by 1000 twice, so 20000000 logs as 20.
            Log.d("UPLOAD", "(limit: " + sizeLimit / 1000 / 1000 + "MB, resource: " + uploadInfo.getResourceUrl() + ", signed: " + uploadInfo.getSignedUrl() + ')');
            if (!uploadInfo.hasSignedUrl()) {
                showAttachmentError(ERROR_QUOTA);
                cache.clearUpload();
            } else if (size > sizeLimit) {
                showAttachmentError(ERROR_SIZE);
                cache.clearUpload();
            } else if (cache.updateUploadUrl(upload, uploadInfo.getResourceUrl())) {
                // The spinner is shown through the main thread because this callback may run
                // elsewhere. The task reports back through onSuccess and onError.
                Crisp.runOnMainThread(() -> showUploadProgress(true));
                uploadTask = new ImageUploadTask(context, upload.getUri(), uploadInfo.getSignedUrl(), upload.getType(), size, ComposeFragment.this);
                uploadTask.execute();
            } else {
                showGenericError();
                cache.clearUpload();
            }
        }

        @Override
        public void onOpenGallery(@NonNull DownloadMessageContent content) {}

        @Override
        public void onCloseGallery() {}

    };

    /**
     * Root view; setInputEnabled dims it as a whole.
     */
    private LinearLayout composeLayout;
    private View separator;
    private EditText messageInput;
    private AppCompatCheckBox smileyCheckBox;
    private FrameLayout attachmentContainer;
    private AppCompatImageButton attachmentButton;
    private ProgressBar attachmentProgress;
    private AppCompatImageButton sendWithoutAttachmentButton;
    private AppCompatImageButton sendWithAttachmentButton;
    /**
     * Kept so that onStop can cancel a running transfer.
     */
    private ImageUploadTask uploadTask;
    /**
     * Created once in onCreateView; showUploadProgress starts and ends it.
     */
    private ObjectAnimator progressAnimator;
    /**
     * One-shot flag: the next checked-change callback clears it and skips the bus call.
     */
    private boolean suppressCheckEvent;
    /**
     * The last text message sent; it is cleared, along with the field, when the bus reports the
     * same message updated.
     */
    private Message pendingMessage;

    /**
     * Rotates the spinner through 0, 180 and 360 degrees over 1000 ms and repeats forever. A null
     * interpolator gives linear timing, so the turns join without any easing.
     */
    private void startProgressAnimation() {
        final Keyframe rotateStart = Keyframe.ofFloat(0, 0);
        final Keyframe rotateMid = Keyframe.ofFloat(0.5f, 180);
        final Keyframe rotateEnd = Keyframe.ofFloat(1f, 360);
        final PropertyValuesHolder rotateHolder = PropertyValuesHolder.ofKeyframe("rotation", rotateStart, rotateMid, rotateEnd);
        progressAnimator = ObjectAnimator.ofPropertyValuesHolder(attachmentProgress, rotateHolder);
        progressAnimator.setDuration(1000);
        progressAnimator.setInterpolator(null);
        progressAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        progressAnimator.start();
    }

    /**
     * Called from onCreateView and on every settings event. The click, editor and checked-change
     * setters replace any earlier listener.
     */
    private void bindListeners() {
        smileyCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The flag is cleared here, so only one programmatic toggle is skipped. A toggle made
            // by the user always reports media selection to the bus.
            if (suppressCheckEvent) {
                suppressCheckEvent = false;
            } else {
                CrispBus.getInstance().toggleMediaSelection(true);
            }
        });
        attachmentButton.setOnClickListener(view -> {
            // getParentFragmentManager needs the fragment to be attached. The result listener is
            // owned by this fragment's lifecycle, so results arrive only while it is started.
            if (isAdded()) {
                final FragmentManager fm = getParentFragmentManager();
                fm.setFragmentResultListener(AttachmentDialogFragment.REQUEST_KEY, this, attachmentDialogListener);
                final BottomSheetDialogFragment dialog = AttachmentDialogFragment.newInstance();
                dialog.show(fm, null);
            }
        });
        sendWithAttachmentButton.setOnClickListener(view -> sendMessage());
        sendWithoutAttachmentButton.setOnClickListener(view -> sendMessage());
        // Returning false still lets the keyboard run its default handling after the send.
        messageInput.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendMessage();
            }
            return false;
        });
        // Missing settings count as preview disabled, so the watcher is removed.
        final WebsiteSettings settings = CacheStore.peekInstance().getSettings();
        if (settings != null && settings.settings.messagePreviewEnabled) {
            messageInput.addTextChangedListener(draftWatcher);
        } else {
            messageInput.removeTextChangedListener(draftWatcher);
        }
    }

    /**
     * Sends the field's current text as is. The field is cleared only when onMessageUpdated sees
     * this same message.
     */
    private void sendMessage() {
        final String text = messageInput.getText().toString();
        pendingMessage = Message.of(new TextContent(text));
        CrispBus.getInstance().sendMessage(pendingMessage);
    }

    /**
     * Tints every control with the theme's regular colour; the separator uses shade 600 at 18%
     * alpha.
     */
    private void applyThemeColors() {
        final ThemeColors.ThemeColor theme = ThemeColors.ThemeColor.getThemeColor();
        final int themeColor = theme.getRegular();
        separator.setBackgroundColor(ThemeColors.ThemeColor.addAlpha(theme.getShade600(), 0.18f));
        messageInput.setHintTextColor(themeColor);

        // Both states use the same colour, so the checkbox tint does not change when checked. The
        // empty state set matches anything, so it must come last.
        final int[][] checkStates = new int[][]{
                new int[]{android.R.attr.state_checked},
                new int[]{}
        };
        final int[] checkColors = new int[]{themeColor, themeColor};
        final ColorStateList checkColorsStates = new ColorStateList(checkStates, checkColors);
        CompoundButtonCompat.setButtonTintList(smileyCheckBox, checkColorsStates);

        final int[][] activeStates = new int[][]{new int[]{}};
        final int[] activeColors = new int[]{themeColor};
        final ColorStateList colorStates = new ColorStateList(activeStates, activeColors);
        ImageViewCompat.setImageTintList(attachmentButton, colorStates);
        ViewCompat.setBackgroundTintList(sendWithAttachmentButton, colorStates);
        ViewCompat.setBackgroundTintList(sendWithoutAttachmentButton, colorStates);
        // Newer API levels take tint lists directly. Older ones get SRC_IN colour filters on
        // whichever progress and background drawables exist.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            attachmentProgress.setProgressTintList(colorStates);
            attachmentProgress.setBackgroundTintList(colorStates);
        } else {
            final Drawable progressDrawable = attachmentProgress.getProgressDrawable();
            if (progressDrawable != null) {
                progressDrawable.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
            }
            final Drawable background = attachmentProgress.getBackground();
            if (background != null) {
                background.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
            }
        }
        // The attachment button and spinner are hidden when settings are missing or attachments
        // are disabled.
        attachmentContainer.setVisibility(isAttachmentEnabled() ? View.VISIBLE : View.GONE);
    }

    private boolean isAttachmentEnabled() {
        final WebsiteSettings settings = CacheStore.peekInstance().getSettings();
        return (settings != null && settings.settings.attachmentsEnabled);
    }

    /**
     * Only the send button that matches the attachment setting is toggled; the other one is left
     * as it is.
     */
    private void updateSendButtons(final boolean textReady) {
        (isAttachmentEnabled() ? sendWithAttachmentButton : sendWithoutAttachmentButton).setVisibility(textReady ? View.VISIBLE : View.GONE);
    }

    private void setInputEnabled(final boolean enabled) {
        messageInput.setEnabled(enabled);
        smileyCheckBox.setEnabled(enabled);
        attachmentButton.setEnabled(enabled);
        // A disabled composer is drawn at 25% opacity.
        composeLayout.setAlpha(enabled ? 1.0f : 0.25f);
    }

    /**
     * parseResult gives three cases here: null means failure, Uri.EMPTY means cancelled, and any
     * other Uri is a picked file.
     */
    private void handleAttachmentResult(@Nullable Uri uri) {
        if (uri == null) {
            showGenericError();
            return;
        }
        // An empty Uri means the picker was cancelled.
        if (Uri.EMPTY.equals(uri)) {
            return;
        }
        final Context context = getContext();
        if (context == null) {
            showGenericError();
            return;
        }
        // Either a Uri that can't be read into a FileUpload or the bus refusing it shows a generic
        // error. On success the flow continues in onUploadInfo.
        final FileUpload file = FileUpload.fromUri(context, uri);
        if (file == null || !CrispBus.getInstance().sendFileUpload(file)) {
            showGenericError();
        }
    }

    private void showGenericError() {
        showAttachmentError(ERROR_GENERIC);
    }

    /**
     * Returns without showing anything when the fragment is detached, because getResources needs a
     * host. The snackbar is anchored to the attachment button.
     */
    private void showAttachmentError(final int errorType) {
        if (!isAdded()) {
            return;
        }
        final Resources res = getResources();
        final int color = ThemeColors.ThemeColor.getThemeColor().getRegular();
        final int onColorPrimary = res.getColor(R.color.crisp_white_regular);
        final String errorString;
        switch (errorType) {
            case ERROR_SIZE:
                errorString = res.getString(R.string.crisp_chat_chat_form_attach_alert_size);
                break;
            case ERROR_QUOTA:
                errorString = res.getString(R.string.crisp_chat_chat_form_attach_alert_quota);
                break;
            case ERROR_ACCESS:
                errorString = res.getString(R.string.crisp_attachment_snackbar_error_access);
                break;
            default:
                errorString = res.getString(R.string.crisp_chat_chat_form_attach_alert_error);
        }
        final Snackbar snackbar = Snackbar.make(attachmentButton, errorString, Snackbar.LENGTH_LONG);
        snackbar.setBackgroundTint(color).setTextColor(onColorPrimary).show();
    }

    /**
     * Swaps the attachment button for the spinner, or back again, and starts or ends the rotation
     * to match.
     */
    private void showUploadProgress(final boolean visible) {
        if (visible) {
            attachmentProgress.setVisibility(View.VISIBLE);
            attachmentButton.setVisibility(View.GONE);
            progressAnimator.start();
        } else {
            attachmentButton.setVisibility(View.VISIBLE);
            attachmentProgress.setVisibility(View.GONE);
            progressAnimator.end();
        }
    }

    /**
     * Views must be looked up before applyThemeColors and bindListeners use them.
     * startProgressAnimation must run before showUploadProgress, which uses the animator.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        composeLayout = (LinearLayout) inflater.inflate(R.layout.crisp_fragment_compose, container, false);
        separator = composeLayout.findViewById(R.id.crisp_separator_compose);
        messageInput = composeLayout.findViewById(R.id.crisp_edittext_compose);
        messageInput.setImeOptions(EditorInfo.IME_ACTION_SEND);
        messageInput.setRawInputType(InputType.TYPE_CLASS_TEXT);
        smileyCheckBox = composeLayout.findViewById(R.id.crisp_button_smiley_add);
        attachmentContainer = composeLayout.findViewById(R.id.crisp_attachment_container);
        attachmentButton = composeLayout.findViewById(R.id.crisp_button_attachment_add);
        attachmentProgress = composeLayout.findViewById(R.id.crisp_progress_attachment);
        sendWithoutAttachmentButton = composeLayout.findViewById(R.id.crisp_button_send_noattachment);
        sendWithAttachmentButton = composeLayout.findViewById(R.id.crisp_button_send_attachment);
        applyThemeColors();
        bindListeners();
        startProgressAnimation();
        final FileUpload upload = CacheStore.peekInstance().getUpload();
        // A cached upload that already has a resource URL means a transfer was in progress, so the
        // spinner is restored for the new view.
        if (upload != null && upload.getUrl() != null) {
            showUploadProgress(true);
        }
        return composeLayout;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The listener added here is removed in onStop, so bus events reach the fragment only
        // while it is started.
        CrispBus.getInstance().addListener(chatListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        // clearUpload returning true means an upload was pending. Stopping abandons it: the task
        // is cancelled and the attachment button is shown again.
        if (CacheStore.peekInstance().clearUpload()) {
            if (uploadTask != null) {
                uploadTask.cancel(true);
                uploadTask = null;
            }
            Crisp.runOnMainThread(() -> showUploadProgress(false));
        }
        CrispBus.getInstance().removeListener(chatListener);
    }

    /**
     * Builds a download message from the cached upload's type, file name and stored resource URL,
     * and sends it. It then clears the cache and hides the spinner on the main thread.
     */
    @Override
    public void onSuccess() {
        final CacheStore cache = CacheStore.peekInstance();
        final FileUpload upload = cache.getUpload();
        final Message uploadMessage = Message.of(new DownloadMessageContent(upload.getType(), upload.getFileName(), upload.getUrl()));
        CrispBus.getInstance().sendMessage(uploadMessage);
        cache.clearUpload();
        uploadTask = null;
        Crisp.runOnMainThread(() -> showUploadProgress(false));
    }

    @Override
    public void onError(final int httpErrorCode) {
        showAttachmentError(ERROR_ACCESS);
        Log.d("UPLOAD", "FAILURE: " + httpErrorCode);
        CacheStore.peekInstance().clearUpload();
        uploadTask = null;
        Crisp.runOnMainThread(() -> showUploadProgress(false));
    }

}
