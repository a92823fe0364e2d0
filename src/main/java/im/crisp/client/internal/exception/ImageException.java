/*
 * Turns an image failure into a message: an HTTP status becomes "http_" plus the number, so 404
 * gives "http_404".
 */
package im.crisp.client.internal.exception;

import androidx.annotation.NonNull;

/**
 * An image could not be loaded: an HTTP status, an undecodable body or a transport failure.
 */
public final class ImageException extends CrispException {

    public ImageException(int httpCode) {
        super("http_" + httpCode);
    }

    public ImageException(@NonNull String message) {
        super(message);
    }

    public ImageException(@NonNull Throwable cause) {
        super(cause);
    }
}
