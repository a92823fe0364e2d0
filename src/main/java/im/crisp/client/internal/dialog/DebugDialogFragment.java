/*
 * Shows a developer dialog whose inputs and buttons push values into the Crisp SDK: website ID,
 * token ID, session data, session events with key/value data, segment, session reset, and user
 * avatar, company, email, nickname and phone. onCreate must run before onCreateView, because it
 * opens the static SharedPreferences that onCreateView and the token handlers read. onCreateView
 * binds the input fields and wires each button to a private handler that reads the fields. The two
 * spinners report choices to onItemSelected, which stores the chosen company and event color for
 * setCompany and setEvent. Event data typed across several addEventData calls collects in
 * eventData until setEvent sends it.
 */
package im.crisp.client.internal.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.DialogFragment;

import im.crisp.client.Crisp;
import im.crisp.client.R;
import im.crisp.client.data.Company;
import im.crisp.client.data.Employment;
import im.crisp.client.data.Geolocation;
import im.crisp.client.data.SessionEvent;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * A simple {@link DialogFragment} subclass.
 * Use the {@link DebugDialogFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class DebugDialogFragment extends DialogFragment implements AdapterView.OnItemSelectedListener {
    /**
     * The token key is derived from the preferences file name, so both live in the same namespace.
     */
    private static final String PREFERENCES_NAME = "im.crisp.client.DEBUG_PREFERENCES";
    private static final String TOKEN_ID_KEY = PREFERENCES_NAME + ".TOKEN_ID";
    /**
     * Static, so it is shared by every instance of this dialog and opened only once, by the first
     * onCreate. setTokenId, resetTokenId and onCreateView use it without a null check.
     */
    @Nullable
    private static SharedPreferences preferences;

    /**
     * onItemSelected uses the color spinner's position as an index into this list, so its order
     * must match the R.array.crisp_debug_event_colors resource entry for entry.
     */
    private static final List<SessionEvent.Color> EVENT_COLORS = Arrays.asList(
            SessionEvent.Color.BLACK,
            SessionEvent.Color.BLUE,
            SessionEvent.Color.BROWN,
            SessionEvent.Color.GREEN,
            SessionEvent.Color.GREY,
            SessionEvent.Color.ORANGE,
            SessionEvent.Color.PINK,
            SessionEvent.Color.PURPLE,
            SessionEvent.Color.RED,
            SessionEvent.Color.YELLOW);
    /**
     * Two sample companies that the company spinner can pick, built once when the class loads.
     */
    private static Company EXAMPLE_COMPANY, GOOGLE_COMPANY;
    private static final List<Company> COMPANIES;

    static {
        // Each company is built in its own try, because the URL constructor throws the checked
        // MalformedURLException, and one failing URL must not stop the other company from being
        // built.
        try {
            EXAMPLE_COMPANY = new Company("Example Company", new URL("https://company.example/en/"), "Give your customer experience a human touch",
                    new Employment("CTO", "Software Engineer"), new Geolocation("Sampleville", "FR"));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        try {
            GOOGLE_COMPANY = new Company("Google", new URL("https://www.google.com/"), "I'm Feeling Lucky",
                    new Employment("CEO", "Earth owner"), new Geolocation("Palo Alto", "US"));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // Spinner positions index this list directly, so its order must match
        // R.array.crisp_debug_companies.
        COMPANIES = Arrays.asList(EXAMPLE_COMPANY, GOOGLE_COMPANY);
    }


    /**
     * All of these stay null until onCreateView binds them, and the handlers dereference them
     * without checks, so the handlers can only run from the buttons wired there.
     */
    @Nullable
    private AppCompatEditText websiteInput, tokenIdInput, sessionKeyInput, sessionValueInput,
            eventNameInput,
            eventKeyInput, eventValueInput,
            segmentInput,
            avatarInput,
            mailInput,
            nicknameInput,
            phoneInput;
    @Nullable
    private AppCompatSpinner companySpinner;
    @Nullable
    private AppCompatSpinner eventColorSpinner;

    /**
     * Both are set only by onItemSelected; until a spinner reports a selection they are null, and
     * setCompany and setEvent refuse to send.
     */
    private Company selectedCompany;
    private SessionEvent.Color selectedEventColor;
    /**
     * Key/value pairs collected by addEventData for the next event; null means none. setEvent
     * resets it to null after pushing.
     */
    @Nullable
    private HashMap<String, Object> eventData;


    public DebugDialogFragment() {
    }

    /**
     * Use this factory method to create an instance of this fragment.
     *
     * @return A new instance of fragment {@link DebugDialogFragment}.
     */
    public static DebugDialogFragment newInstance() {
        return new DebugDialogFragment();
    }

    /**
     * Sends the website ID to Crisp.configure with the application context. A failed or absent
     * context makes this a no-op.
     */
    private void configureWebsite() {
        final Context context = getContext();
        if (context == null) {
            return;
        }
        final String websiteId;
        final Editable editable = websiteInput.getText();
        if (editable != null) {
            websiteId = editable.toString();
        } else {
            websiteId = null;
        }
        // Only a null Editable is rejected here. Any text, including empty text, goes to
        // Crisp.configure.
        if (websiteId == null) {
            websiteInput.setError(getString(R.string.crisp_debug_website_error));
        } else {
            Crisp.configure(context.getApplicationContext(), websiteId);
            websiteInput.setError(null);
            Toast.makeText(context, "Website set", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses the typed token, or generates a random UUID when the field is empty. The UUID is
     * written back to the field and saved to preferences, so it reappears the next time the dialog
     * opens. A typed token is passed to Crisp but not saved.
     */
    private void setTokenId() {
        String tokenId = null;
        final Editable editable = tokenIdInput.getText();
        if (editable != null && editable.length() > 0) {
            tokenId = editable.toString();
        }
        if (tokenId == null) {
            tokenId = UUID.randomUUID().toString();
            tokenIdInput.setText(tokenId);
            preferences.edit().putString(TOKEN_ID_KEY, tokenId).apply();
        }
        Crisp.setTokenID(tokenId);
        Toast.makeText(getContext(), "Token set", Toast.LENGTH_SHORT).show();
    }

    /**
     * Undoes setTokenId fully by clearing the field, the stored preference and the token held by
     * Crisp.
     */
    private void resetTokenId() {
        tokenIdInput.setText(null);
        preferences.edit().remove(TOKEN_ID_KEY).apply();
        Crisp.setTokenID(null);
        Toast.makeText(getContext(), "Token reset", Toast.LENGTH_SHORT).show();
    }

    /**
     * Sends one session key/value pair. The value's type is chosen from the text: "42" becomes an
     * int, "TRUE" or "false" a boolean, and anything else, such as "4.2", a string.
     */
    private void setSessionData() {
        final Context context = getContext();
        if (context == null) {
            return;
        }
        String sessionKey = null;
        String sessionValue = null;
        Editable editable = sessionKeyInput.getText();
        if (editable != null && editable.length() > 0) {
            sessionKey = editable.toString();
        }
        editable = sessionValueInput.getText();
        if (editable != null && editable.length() > 0) {
            sessionValue = editable.toString();
        }
        // Both fields must hold non-empty text; otherwise nothing is sent and a toast reports it.
        if (sessionKey != null && sessionValue != null) {
            // Integer.parseInt is tried first. A value out of int range, such as "3000000000",
            // also throws NumberFormatException, so it falls through and is stored as a string.
            try {
                final int value = Integer.parseInt(sessionValue);
                Crisp.setSessionInt(sessionKey, value);
            } catch (NumberFormatException e) {
                // The boolean checks ignore case, so "True" and "FALSE" both count.
                if ("true".equalsIgnoreCase(sessionValue)) {
                    Crisp.setSessionBool(sessionKey, true);
                } else if ("false".equalsIgnoreCase(sessionValue)) {
                    Crisp.setSessionBool(sessionKey, false);
                } else {
                    Crisp.setSessionString(sessionKey, sessionValue);
                }
            }
            Toast.makeText(context, "Session data set", Toast.LENGTH_SHORT).show();
            // Fields are cleared only after a successful send, so a rejected entry stays editable.
            sessionKeyInput.setText(null);
            sessionValueInput.setText(null);
        } else {
            Toast.makeText(context, "Empty session data key and/or value", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adds one pair to the pending event data using the same int, boolean and string rules as
     * setSessionData. Nothing is sent to Crisp until setEvent runs.
     */
    private void addEventData() {
        final Context context = getContext();
        if (context == null) {
            return;
        }
        String eventKey = null;
        String eventValue = null;
        Editable editable = eventKeyInput.getText();
        if (editable != null && editable.length() > 0) {
            eventKey = editable.toString();
        }
        editable = eventValueInput.getText();
        if (editable != null && editable.length() > 0) {
            eventValue = editable.toString();
        }
        if (eventKey != null && eventValue != null) {
            // Created lazily on the first pair, and again after setEvent has reset it.
            if (eventData == null) {
                eventData = new HashMap<>(1);
            }
            // Entries go into a HashMap, so adding an existing key replaces its earlier value.
            try {
                final int value = Integer.parseInt(eventValue);
                eventData.put(eventKey, value);
            } catch (NumberFormatException e) {
                if ("true".equalsIgnoreCase(eventValue)) {
                    eventData.put(eventKey, true);
                } else if ("false".equalsIgnoreCase(eventValue)) {
                    eventData.put(eventKey, false);
                } else {
                    eventData.put(eventKey, eventValue);
                }
            }
            Toast.makeText(context, "Event data set(" + eventKey + ", " + eventValue + ')', Toast.LENGTH_SHORT).show();
            eventKeyInput.setText(null);
            eventValueInput.setText(null);
        } else {
            Toast.makeText(context, "Event data key and/or value empty", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a SessionEvent from the typed name and the selected color, copies in any pending
     * event data, and pushes it to Crisp. It requires both a non-empty name and a selected color.
     */
    private void setEvent() {
        final Context context = getContext();
        if (context == null) {
            return;
        }
        String eventName = null;
        Editable editable = eventNameInput.getText();
        if (editable != null && editable.length() > 0) {
            eventName = editable.toString();
        }
        if (eventName != null && selectedEventColor != null) {
            final SessionEvent event = new SessionEvent(eventName, selectedEventColor);

            // Each stored value is dispatched on its runtime type. addEventData stores only
            // Integer, Boolean or String, so the final cast to String holds for every entry it
            // adds.
            if (eventData != null) {
                for (Map.Entry<String, Object> entry : eventData.entrySet()) {
                    final Object entryValue = entry.getValue();
                    if (entryValue instanceof Integer) {
                        event.setInt(entry.getKey(), (Integer) entryValue);
                    } else if (entryValue instanceof Boolean) {
                        event.setBool(entry.getKey(), (Boolean) entryValue);
                    } else {
                        event.setString(entry.getKey(), (String) entryValue);
                    }
                }
            }
            Crisp.pushSessionEvent(event);
            Toast.makeText(context, "Event set", Toast.LENGTH_SHORT).show();
            eventNameInput.setText(null);
            // Pending data is discarded after the push, so each event carries only the pairs added
            // since the last event. The key and value fields were already cleared by addEventData.
            eventData = null;
        } else {
            Toast.makeText(context, "Empty event name and/or color", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the segment text to Crisp.setSessionSegment. Unlike the session and event handlers,
     * empty text is not rejected; only a null Editable shows the error.
     */
    private void setSegment() {
        final Context context = getContext();
        if (context == null) {
            return;
        }
        final String segment;
        final Editable editable = segmentInput.getText();
        if (editable != null) {
            segment = editable.toString();
        } else {
            segment = null;
        }
        if (editable == null) {
            segmentInput.setError(getString(R.string.crisp_debug_segment_error));
        } else {
            Crisp.setSessionSegment(segment);
            segmentInput.setError(null);
            Toast.makeText(context, "Segment set", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The toast is shown first, then the session reset runs with the application context.
     */
    private void resetChatSession() {
        final Context context = getContext();
        if (context == null) {
            return;
        }
        Toast.makeText(context, "Reset Chat Session", Toast.LENGTH_SHORT).show();
        Crisp.resetChatSession(context.getApplicationContext());
    }

    /**
     * Crisp.setUserAvatar reports whether it accepted the URL, and a false result shows the error
     * on the field.
     */
    private void setAvatar() {
        final Context context = getContext();
        if (context == null) {
            return;
        }
        final String avatarUrl;
        final Editable editable = avatarInput.getText();
        if (editable != null) {
            avatarUrl = editable.toString();
        } else {
            avatarUrl = null;
        }
        // The null check comes first, so setUserAvatar is not called when there is no Editable.
        if (editable == null || !Crisp.setUserAvatar(avatarUrl)) {
            avatarInput.setError(getString(R.string.crisp_debug_avatar_error));
        } else {
            avatarInput.setError(null);
            Toast.makeText(context, "Avatar set", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the company chosen in the spinner. It returns true only when a company was sent, and
     * false when there is no context or no selection.
     */
    private boolean setCompany() {
        final Context context = getContext();
        if (context == null) {
            return false;
        }
        if (selectedCompany != null) {
            Crisp.setUserCompany(selectedCompany);
        } else {
            Toast.makeText(context, "No company selected, cancel", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Follows the same pattern as setAvatar: setUserEmail's boolean result decides between showing
     * the error and the toast.
     */
    private void setMail() {
        final Context context = getContext();
        if (context == null) {
            return;
        }
        final String mail;
        final Editable editable = mailInput.getText();
        if (editable != null) {
            mail = editable.toString();
        } else {
            mail = null;
        }
        if (editable == null || !Crisp.setUserEmail(mail)) {
            mailInput.setError(getString(R.string.crisp_debug_mail_error));
        } else {
            mailInput.setError(null);
            Toast.makeText(context, "Mail set", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Unlike email and phone, setUserNickname returns no result here, so any non-null text counts
     * as success.
     */
    private void setNickname() {
        final Context context = getContext();
        if (context == null) {
            return;
        }
        final String nickname;
        final Editable editable = nicknameInput.getText();
        if (editable != null) {
            nickname = editable.toString();
        } else {
            nickname = null;
        }
        if (editable == null) {
            nicknameInput.setError(getString(R.string.crisp_debug_nickname_error));
        } else {
            Crisp.setUserNickname(nickname);
            nicknameInput.setError(null);
            Toast.makeText(context, "Nickname set", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The null check short-circuits before setUserPhone, and a false result from it marks the
     * field invalid.
     */
    private void setPhone() {
        final Context context = getContext();
        if (context == null) {
            return;
        }
        final String phone;
        final Editable editable = phoneInput.getText();
        if (editable != null) {
            phone = editable.toString();
        } else {
            phone = null;
        }
        if (editable == null || !Crisp.setUserPhone(phone)) {
            phoneInput.setError(getString(R.string.crisp_debug_phone_error));
        } else {
            phoneInput.setError(null);
            Toast.makeText(context, "Phone set", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Applies the debug dialog theme and opens the shared preferences once for all instances.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Context applicationContext = requireContext().getApplicationContext();
        // The theme is looked up by name at runtime in the app's package. If it is not found,
        // getIdentifier returns 0, and setStyle then chooses a default theme for STYLE_NORMAL.
        setStyle(DialogFragment.STYLE_NORMAL,
                getResources().getIdentifier("CrispTheme.Dialog.Debug", "style", applicationContext.getPackageName()));
        if (preferences == null) {
            preferences = applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        }
    }

    /**
     * Inflates the layout, fills both spinners from resource arrays, binds every input and wires
     * each button to its handler.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The title feature must be removed before the inflated view becomes the dialog's content,
        // so this runs before anything else. It throws if the fragment has no dialog or window.
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).requestFeature(Window.FEATURE_NO_TITLE);

        View root = inflater.inflate(R.layout.crisp_fragment_dialog_debug, container, false);

        final Context context = requireContext();
        final ArrayAdapter<CharSequence> companiesAdapter = ArrayAdapter.createFromResource(context, R.array.crisp_debug_companies, android.R.layout.simple_spinner_item);
        companiesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        companySpinner = root.findViewById(R.id.crisp_spinner_company);
        companySpinner.setAdapter(companiesAdapter);
        companySpinner.setOnItemSelectedListener(this);

        final ArrayAdapter<CharSequence> colorsAdapter = ArrayAdapter.createFromResource(context, R.array.crisp_debug_event_colors, android.R.layout.simple_spinner_item);
        colorsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        eventColorSpinner = root.findViewById(R.id.crisp_spinner_event_color);
        eventColorSpinner.setAdapter(colorsAdapter);
        eventColorSpinner.setOnItemSelectedListener(this);

        websiteInput = root.findViewById(R.id.crisp_text_website);
        tokenIdInput = root.findViewById(R.id.crisp_text_token_id);
        // Restores a token ID saved earlier by setTokenId; the field stays empty if none was
        // saved.
        final String tokenId = preferences.getString(TOKEN_ID_KEY, null);
        tokenIdInput.setText(tokenId);
        sessionKeyInput = root.findViewById(R.id.crisp_text_session_data_key);
        sessionValueInput = root.findViewById(R.id.crisp_text_session_data_value);
        eventNameInput = root.findViewById(R.id.crisp_text_event_name);
        eventKeyInput = root.findViewById(R.id.crisp_text_event_key);
        eventValueInput = root.findViewById(R.id.crisp_text_event_value);
        segmentInput = root.findViewById(R.id.crisp_text_segment);
        avatarInput = root.findViewById(R.id.crisp_text_avatar);
        mailInput = root.findViewById(R.id.crisp_text_mail);
        nicknameInput = root.findViewById(R.id.crisp_text_nickname);
        phoneInput = root.findViewById(R.id.crisp_text_phone);

        // Each button calls exactly one handler, and the handlers read the fields bound above.
        root.findViewById(R.id.crisp_button_website_set).setOnClickListener(v -> configureWebsite());
        root.findViewById(R.id.crisp_button_set_token_id).setOnClickListener(v -> setTokenId());
        root.findViewById(R.id.crisp_button_reset_token_id).setOnClickListener(v -> resetTokenId());
        root.findViewById(R.id.crisp_button_set_session_data).setOnClickListener(v -> setSessionData());
        root.findViewById(R.id.crisp_button_add_event_data).setOnClickListener(v -> addEventData());
        root.findViewById(R.id.crisp_button_set_event).setOnClickListener(v -> setEvent());
        root.findViewById(R.id.crisp_button_set_segment).setOnClickListener(v -> setSegment());
        root.findViewById(R.id.crisp_button_reset_session).setOnClickListener(v -> resetChatSession());
        root.findViewById(R.id.crisp_button_avatar_set).setOnClickListener(v -> setAvatar());
        root.findViewById(R.id.crisp_button_set_company).setOnClickListener(v -> setCompany());
        root.findViewById(R.id.crisp_button_nickname_set).setOnClickListener(v -> setNickname());
        root.findViewById(R.id.crisp_button_mail_set).setOnClickListener(v -> setMail());
        root.findViewById(R.id.crisp_button_phone_set).setOnClickListener(v -> setPhone());

        return root;
    }

    /**
     * Shared by both spinners. The position indexes the matching static list, and a position past
     * the list's end would throw IndexOutOfBoundsException.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Both checks compare against the spinner fields bound in onCreateView, so a callback from
        // any other view changes nothing.
        if (parent.equals(companySpinner)) {
            selectedCompany = COMPANIES.get(pos);
        }
        if (parent.equals(eventColorSpinner)) {
            selectedEventColor = EVENT_COLORS.get(pos);
        }
    }

    /**
     * The previous selection is kept, so a cleared spinner still leaves its last value in place.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing.
    }

}
