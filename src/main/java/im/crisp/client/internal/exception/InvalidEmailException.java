/*
 * Wraps the server's refusal of an email, so callers can catch it apart from other library errors.
 */
package im.crisp.client.internal.exception;

import androidx.annotation.NonNull;

/**
 * The server refused an email. The message is the server's error string, e.g.
 * "email:invalid_format".
 */
public final class InvalidEmailException extends CrispException {

    public InvalidEmailException(@NonNull String error) {
        super(error);
    }
}
