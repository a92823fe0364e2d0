/*
 * Carries the action that repeats a failed connection; its message is always "connection_failed",
 * and whoever catches it decides when to run the action.
 */
package im.crisp.client.internal.exception;

import androidx.annotation.NonNull;

/**
 * A connection failure that can be retried by running the retry action.
 */
public final class RetryableException extends CrispException {

    @NonNull
    private final Runnable retryAction;

    public RetryableException(@NonNull Runnable retryAction) {
        super("connection_failed");
        this.retryAction = retryAction;
    }

    @NonNull
    public Runnable getRetryAction() {
        return retryAction;
    }
}
