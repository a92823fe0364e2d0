/*
 * Holds the chat widget state exchanged as JSON: alert visibilities, the identity and game intent,
 * scroll position, draft text, operator and maximized flag. The getters tolerate null, so a state
 * with no alert or intent reports no alerts shown and no identity required. The mutators create a
 * missing AlertState or IntentState on demand and otherwise change the existing one in place.
 */
package im.crisp.client.internal.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.model.WidgetState.IntentState.IdentityStatus;

/**
 * Widget state exchanged as JSON. alert and intent stay null until initialize(),
 * markIdentityProvided(), showEmailInvalid() or setIdentityStatus() creates them.
 */
public final class WidgetState {

    @SerializedName("alert")
    @Nullable
    private AlertState alert;

    @SerializedName("intent")
    @Nullable
    private IntentState intent;

    @SerializedName("scroll")
    private float scroll;

    @SerializedName("textarea")
    @Nullable
    private String textarea;

    @SerializedName("operator")
    @Nullable
    private UserInfo operator;

    /**
     * Both flags are transient, so with Gson's default exclusion of transient fields they are
     * neither written nor read despite their SerializedName keys.
     */
    @SerializedName("isBottomScrollPosition")
    private transient boolean bottomScrollPosition;

    @SerializedName("showGame")
    private transient boolean gameVisible;

    @SerializedName("maximized")
    private boolean maximized;

    public WidgetState() {}

    public final void initialize(
        boolean alertWarnReply,
        IntentState.IdentityStatus identityStatus
    ) {
        // Replaces any existing alert and intent: only warn_reply can start shown, and the game
        // intent starts as ALREADY_PLAYED_OR_DECLINED.
        alert = new AlertState(alertWarnReply);
        intent = new IntentState(identityStatus);
    }

    public final boolean isInitialized() {
        return alert != null && intent != null;
    }

    // Alert

    @Nullable
    public final AlertState getAlert() {
        return alert;
    }

    public final boolean isEmailInvalid() {
        return alert != null && alert.isEmailInvalidShown();
    }

    public final boolean isWarnReply() {
        return alert != null && alert.isWarnReplyShown();
    }

    public final void setAlert(@Nullable AlertState alert) {
        this.alert = alert;
    }

    public final void markIdentityProvided() {
        /* **** Alert **** */

        if (alert == null) {
            // A new AlertState(false) already has warn_reply and email_invalid hidden, matching
            // what the else branch does to an existing alert.
            alert = new AlertState(false);
        } else {
            alert.setWarnReplyHidden(true);
            alert.setEmailInvalidHidden(true);
        }

        /* **** Intent **** */
        
        if (intent == null) {
            intent = new IntentState(IdentityStatus.PROVIDED_OR_NOT_REQUIRED);
        } else {
            intent.identityStatus = IdentityStatus.PROVIDED_OR_NOT_REQUIRED;
        }
    }

    public final void showEmailInvalid() {
        if (alert == null) {
            // Creates an alert with only email_invalid shown; an existing alert keeps its other
            // visibilities.
            alert = new AlertState(false, true);
        } else {
            alert.setEmailInvalidHidden(false);
        }
    }

    /**
     * Visibility values serialize as "show" and "hide", and each getter treats a null field as
     * hidden.
     */
    public static final class AlertState {

        @SerializedName("new_messages")
        private Visibility newMessages;

        @SerializedName("warn_reply")
        @Nullable
        private Visibility warnReply;

        @SerializedName("wait_reply")
        private Visibility waitReply;

        @SerializedName("email_invalid")
        @Nullable
        private Visibility emailInvalid;

        private AlertState(boolean shown) {
            this(shown, false);
        }

        /**
         * new_messages and wait_reply always start hidden, and this class has no setters for them.
         */
        private AlertState(boolean warnReplyShown, boolean emailInvalidShown) {
            newMessages = Visibility.HIDE;
            warnReply = warnReplyShown ? Visibility.SHOW : Visibility.HIDE;
            waitReply = Visibility.HIDE;
            emailInvalid = emailInvalidShown ? Visibility.SHOW : Visibility.HIDE;
        }

        public enum Visibility {
            @SerializedName("show") SHOW,
            @SerializedName("hide") HIDE
        }

        public final boolean isWarnReplyShown() {
            return warnReply != null && warnReply == Visibility.SHOW;
        }

        public final void setWarnReplyHidden(boolean hidden) {
            warnReply = hidden ? Visibility.HIDE : Visibility.SHOW;
        }

        public final boolean isEmailInvalidShown() {
            return emailInvalid != null && emailInvalid == Visibility.SHOW;
        }

        public final void setEmailInvalidHidden(boolean hidden) {
            emailInvalid = hidden ? Visibility.HIDE : Visibility.SHOW;
        }

        /**
         * After this, isEmailInvalidShown returns false, and the null field is left out of the
         * JSON unless the Gson instance serializes nulls.
         */
        public final void clearEmailInvalid() {
            emailInvalid = null;
        }
    }

    public static final class IntentState {

        @SerializedName("game")
        @Nullable
        private IntentStatus gameStatus;

        @SerializedName("identity")
        @Nullable
        private IdentityStatus identityStatus;

        /**
         * Every IntentState built here sets the game intent to ALREADY_PLAYED_OR_DECLINED; no code
         * in this class sets POSSIBLE.
         */
        private IntentState(@NonNull IdentityStatus identityStatus) {
            this.identityStatus = identityStatus;
            this.gameStatus = IntentStatus.ALREADY_PLAYED_OR_DECLINED;
        }

        public enum IntentStatus {
            POSSIBLE,
            ALREADY_PLAYED_OR_DECLINED
        }

        public enum IdentityStatus {
            UNDECIDED,
            EMAIL,
            PHONE,
            PROVIDED_OR_NOT_REQUIRED
        }
    }

    public final boolean isIdentityRequired() {
        return getIdentityStatus() != IdentityStatus.PROVIDED_OR_NOT_REQUIRED;
    }

    @NonNull
    public final IdentityStatus getIdentityStatus() {
        // A missing intent or identity status counts as PROVIDED_OR_NOT_REQUIRED, so a fresh
        // WidgetState reports isIdentityRequired false until, for example,
        // setIdentityStatus(EMAIL) makes it true.
        return (intent != null && intent.identityStatus != null)
            ? intent.identityStatus
            : IdentityStatus.PROVIDED_OR_NOT_REQUIRED;
    }

    public final void setIdentityStatus(@NonNull IdentityStatus identityStatus) {
        // Without an intent, one is created whose game status is ALREADY_PLAYED_OR_DECLINED.
        if (intent == null) {
            intent = new IntentState(identityStatus);
            return;
        }
        intent.identityStatus = identityStatus;
    }
}
