/*
 * Reports a missing session with a message chosen by the caller; it adds nothing to the base
 * class.
 */
package im.crisp.client.internal.exception;

import androidx.annotation.NonNull;

/**
 * A request needed a session that is not there.
 */
public final class SessionException extends CrispException {

    public SessionException(@NonNull String message) {
        super(message);
    }
}
