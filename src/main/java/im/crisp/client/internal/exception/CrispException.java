/*
 * A checked exception that the library's specific errors extend; each constructor passes a
 * message, a cause, or both straight to Exception.
 */
package im.crisp.client.internal.exception;

import androidx.annotation.NonNull;

/**
 * Base of the library's own errors.
 */
public class CrispException extends Exception {

    public CrispException(@NonNull String message) {
        super(message);
    }

    public CrispException(@NonNull String message, @NonNull Throwable cause) {
        super(message, cause);
    }

    public CrispException(@NonNull Throwable cause) {
        super(cause);
    }
}
