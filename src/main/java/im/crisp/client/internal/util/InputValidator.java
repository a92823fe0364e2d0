/*
 * Stateless static checks for email, phone and URL input, plus small text helpers for durations,
 * whitespace and link styling. Each validator returns false or null on null input instead of
 * throwing, and the phone check normalises the text before it applies its pattern.
 */
package im.crisp.client.internal.util;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Checks of user input and small text formatters. None of them throws.
 */
public final class InputValidator {

    /**
     * One "@", no spaces, and a dot in the domain part, e.g. "ada@acme.test".
     */
    private static final Pattern EMAIL = Pattern.compile("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$");

    /**
     * An optional "+" and 6 to 15 digits, once spaces, dots, dashes and parentheses are removed.
     */
    private static final Pattern PHONE = Pattern.compile("^\\+?[0-9]{6,15}$");

    private InputValidator() {}

    /**
     * @return the URL, or null when it does not parse or is not http(s) with a host.
     */
    @Nullable
    public static URL parseUrl(@Nullable String url) {
        if (url == null) {
            return null;
        }
        try {
            // The URL constructor also rejects unknown protocols, which are caught below and give
            // null like any other failure.
            final URL parsed = new URL(url);
            final String protocol = parsed.getProtocol();
            if ((protocol.equals("http") || protocol.equals("https")) && !parsed.getHost().isEmpty()) {
                return parsed;
            }
        } catch (MalformedURLException ignored) {
        }
        return null;
    }

    public static boolean isValidEmail(@Nullable String email) {
        return email != null && EMAIL.matcher(email).matches();
    }

    /**
     * "+33 1 00 00 00 00" and "(555) 010-9999" are valid; "12345" is too short.
     */
    public static boolean isValidPhone(@Nullable String phone) {
        // Separators are removed first: "+33 6 12 34 56 78" becomes "+33612345678", a plus sign
        // and 11 digits.
        return phone != null && PHONE.matcher(phone.replaceAll("[\\s.()-]", "")).matches();
    }

    /**
     * Minutes and seconds, e.g. 75 gives "1:15". Negative values count as 0.
     */
    @NonNull
    public static String formatSeconds(long seconds) {
        final long clamped = Math.max(seconds, 0);
        // Minutes are never turned into hours: 3600 gives "60:00", and -5 gives "0:00".
        return String.format(Locale.ROOT, "%d:%02d", clamped / 60, clamped % 60);
    }

    /**
     * Trims the text and folds every run of whitespace, line breaks included, into one space.
     */
    @NonNull
    public static String sanitize(@NonNull String text) {
        return text.trim().replaceAll("\\s+", " ");
    }

    /**
     * The text underlined, so it reads as a link.
     */
    @NonNull
    public static CharSequence formatLink(@NonNull String text) {
        final SpannableString link = new SpannableString(text);
        // With exclusive bounds, text later added at either end is not underlined.
        link.setSpan(new UnderlineSpan(), 0, link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return link;
    }
}
