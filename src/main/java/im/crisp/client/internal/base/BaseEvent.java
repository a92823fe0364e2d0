/*
 * Gives each outgoing event a socket event name kept apart from its JSON fields; subclasses assign
 * event and getName only reads it.
 */
package im.crisp.client.internal.base;

import androidx.annotation.NonNull;

/**
 * Base for outgoing socket events. event is the socket event name; it is transient, so it stays
 * out of the JSON body.
 */
public abstract class BaseEvent extends JsonModel {

    @NonNull
    protected transient String event;

    @NonNull
    public final String getName() {
        return event;
    }

}
