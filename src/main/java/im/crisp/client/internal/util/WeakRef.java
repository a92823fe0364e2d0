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
        if (obj instanceof Reference) {
            // A Reference argument is compared by its referent. Anything else is compared
            // directly. Both sides need the referent still alive, since get() is null after
            // collection.
            return get().equals(((Reference) obj).get());
        }
        return get().equals(obj);
    }
    
    @Override
    public int hashCode() {
        return get().hashCode();
    }
    
}
