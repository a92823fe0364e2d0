package im.crisp.client.internal.util;

import androidx.annotation.Nullable;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/**
 * Compares and hashes by the referent, so two references to the same object match in collections.
 */
public final class WeakRef<T> extends WeakReference<T> {
    public WeakRef(T referent) {
        super(referent);
    }
    
    public WeakRef(T referent, ReferenceQueue<? super T> queue) {
        super(referent, queue);
    }
    
    @SuppressWarnings("rawtypes")
    @Override
    public boolean equals(@Nullable Object obj) {
        final T referent = get();
        // Once the referent is collected, get() is null and only identity is left to compare by.
        if (referent == null) {
            return this == obj;
        }
        if (obj instanceof Reference) {
            // A Reference argument is compared by its referent. Anything else is compared
            // directly.
            return referent.equals(((Reference) obj).get());
        }
        return referent.equals(obj);
    }
    
    @Override
    public int hashCode() {
        final T referent = get();
        return referent != null ? referent.hashCode() : System.identityHashCode(this);
    }
    
}
