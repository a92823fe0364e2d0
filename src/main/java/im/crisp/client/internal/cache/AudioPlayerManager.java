/*
 * Caches pictures and hands them out for three kinds of target, each through its own pair of
 * methods: load and deliverImage, loadAvatar and deliverAvatar, register and deliverGif. Each
 * entry point records the target's latest key in a weak map and serves the memory cache if it can.
 * Otherwise it starts one shared download tracked in pending. The completion, back on the main
 * thread, caches the result and hands it to every target whose latest key still matches. All state
 * is guarded by the instance lock, which the main-thread completions take too. The key prefixes
 * "image:", "avatar:" and "gif:" let the three kinds share pending without clashing.
 */
package im.crisp.client.internal.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import im.crisp.client.Crisp;
import im.crisp.client.internal.content.AnimationContent;
import im.crisp.client.internal.image.AvatarLoader;
import im.crisp.client.internal.model.User;
import im.crisp.client.internal.network.NetworkUtils;
import im.crisp.client.internal.util.GifImage;
import im.crisp.client.internal.util.UrlImageView;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Loads pictures for views, despite its name: images behind a URL, user avatars and animated GIFs.
 * Downloads run on OkHttp threads and results reach the views on the main thread. Results are kept
 * in memory until clearAll().
 * <p>
 * Views and view holders are recycled, so each target remembers only the last thing asked for it;
 * a result that arrives for an older request is not shown.
 */
public final class AudioPlayerManager {

    /**
     * Created lazily under the class lock by getInstance and never reset.
     */
    private static AudioPlayerManager instance;

    /**
     * One client for every image and GIF download of this instance; avatars go through
     * AvatarLoader instead.
     */
    private final OkHttpClient client = NetworkUtils.createHttpClient();

    /**
     * Images by URL and avatars by user, sized in kilobytes: an eighth of the heap.
     */
    private final LruCache<String, Bitmap> bitmaps = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
        // Entries are weighed in kilobytes to match the capacity. With a 256 MB heap the limit is
        // 32768 KB, and a 200x200 ARGB_8888 bitmap (160000 bytes) counts as 156. Integer division
        // gives a bitmap under 1 KB a size of 0.
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount() / 1024;
        }
    };

    /**
     * GIF files by URL, kept encoded (a sixteenth of the heap). Every listener decodes its own
     * GifImage from them, so two players never advance the same frames.
     */
    private final LruCache<String, byte[]> animations = new LruCache<String, byte[]>((int) (Runtime.getRuntime().maxMemory() / 1024 / 16)) {
        // Weighed by encoded length in kilobytes; with a 256 MB heap the limit is 16384 KB.
        @Override
        protected int sizeOf(String key, byte[] value) {
            return value.length / 1024;
        }
    };

    // The last request of each target. URLs are kept as strings: URL.equals resolves host names.
    private final Map<UrlImageView, String> imageViews = new WeakHashMap<>();
    /**
     * Weak keys let a view no longer referenced elsewhere drop out without any unregister call;
     * the same holds for the listener map below.
     */
    private final Map<ImageView, AvatarRequest> avatarViews = new WeakHashMap<>();
    /**
     * Each listener maps to the GIF key it last registered for; stop() empties the whole map.
     */
    private final Map<AudioPlayerListener, String> listeners = new WeakHashMap<>();

    /**
     * Keys being downloaded, so a key is fetched once however many targets wait for it.
     */
    private final Set<String> pending = new HashSet<>();

    /**
     * Receives the GIF of the animation it was registered for.
     */
    public interface AudioPlayerListener {
        /**
         * Called on the main thread by deliverGif, with a new GifImage on every delivery.
         */
        void showGif(@NonNull GifImage gif);

        /**
         * Called by stop() on the main thread after the listener has already been unregistered.
         */
        void stop();

        void startAnimation();

        void cancelTimer();

        void release();
    }

    /**
     * Keeps the size with the key, because the circle is scaled when the avatar arrives, possibly
     * long after loadAvatar returned.
     */
    private static final class AvatarRequest {
        private final String key;
        private final int size;

        AvatarRequest(@NonNull String key, int size) {
            this.key = key;
            this.size = size;
        }
    }

    /**
     * Private, so getInstance is the only way to obtain the manager.
     */
    private AudioPlayerManager() {}

    /**
     * The caches live in memory only, so the context is not kept. Crisp.configure calls this to
     * create the instance up front.
     */
    @NonNull
    public static synchronized AudioPlayerManager getInstance(@NonNull Context context) {
        return getInstance();
    }

    @NonNull
    public static synchronized AudioPlayerManager getInstance() {
        // Both getInstance overloads are static synchronized on the class, so two first calls
        // cannot create two instances.
        if (instance == null) {
            instance = new AudioPlayerManager();
        }
        return instance;
    }

    /**
     * Drops every cached picture. Requests in flight still complete.
     */
    public void clearAll() {
        // Leaves pending and the target maps alone, so waiting targets still get their result,
        // which is then cached afresh.
        bitmaps.evictAll();
        animations.evictAll();
    }

    /**
     * Forgets every registered listener at once, so a GIF still downloading is not shown, and
     * tells them to stop on the main thread, where they play. A listener plays again once it
     * registers again.
     */
    public synchronized void stop() {
        // Copied before clearing, because the main-thread task runs later and would otherwise find
        // the map empty.
        final ArrayList<AudioPlayerListener> stopped = new ArrayList<>(listeners.keySet());
        listeners.clear();
        Crisp.runOnMainThread(() -> {
            for (AudioPlayerListener listener : stopped) {
                listener.stop();
            }
        });
    }

    /**
     * Hands the bitmap to the view with setBitmap, always from a later main-thread pass: this is
     * called while the view is being measured. A failed download is tried again on the next call.
     */
    public synchronized void load(@NonNull UrlImageView view, @NonNull URL url) {
        // Prefixed so an image and a GIF with the same URL do not share a pending entry.
        final String key = "image:" + url;
        // Skips only a repeat for the same view while its download runs. A repeat after a failure
        // reaches fetch again, because the failure removed the key from pending.
        if (key.equals(imageViews.get(view)) && pending.contains(key)) {
            return;
        }
        // Recorded before the cache check, so a view rebound to another URL ignores this URL's
        // later delivery.
        imageViews.put(view, key);
        final Bitmap cached = bitmaps.get(key);
        if (cached != null) {
            // deliverImage also removes the view from imageViews, leaving it with no outstanding
            // request.
            Crisp.runOnMainThread(() -> deliverImage(key, cached));
            return;
        }
        // fetch returns without downloading when another view already started this key; this view
        // then gets that download's result through deliverImage.
        fetch(key, url, new Download() {
            @Override
            public void onBytes(@Nullable byte[] bytes) {
                // Decoded here, off the main thread.
                final Bitmap bitmap = bytes != null ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length) : null;
                // A failed download or decode leaves the bitmap null. The key leaves pending but
                // nothing is cached or delivered, so waiting views keep their mapping and retry on
                // their next load.
                Crisp.runOnMainThread(() -> {
                    // The lock is taken inside the posted task, because it runs on the main thread
                    // after load has returned.
                    synchronized (AudioPlayerManager.this) {
                        pending.remove(key);
                        if (bitmap != null) {
                            bitmaps.put(key, bitmap);
                            deliverImage(key, bitmap);
                        }
                    }
                });
            }
        });
    }

    private synchronized void deliverImage(@NonNull String key, @NonNull Bitmap bitmap) {
        // Iterates a copy, since matching views are removed from the map inside the loop.
        for (UrlImageView view : new ArrayList<>(imageViews.keySet())) {
            if (key.equals(imageViews.get(view))) {
                imageViews.remove(view);
                view.setBitmap(bitmap);
            }
        }
    }

    /**
     * Shows the user's avatar as a circle of size pixels: the website avatar for a placeholder
     * user, otherwise the operator's. The view is cleared until the avatar arrives; on failure it
     * stays empty.
     */
    public synchronized void loadAvatar(@NonNull Context context, @NonNull ImageView view, int size, @NonNull User user) {
        // All placeholder users share one website key; any other user is keyed by id, e.g. id
        // "abc" gives "avatar:abc".
        final String key = user.isPlaceholder() ? "avatar:website" : "avatar:" + user.userId;
        final Bitmap cached = bitmaps.get(key);
        if (cached != null) {
            // Drops any older request, so an avatar still downloading for another user does not
            // overwrite this one.
            avatarViews.remove(view);
            view.setImageDrawable(toCircle(context, cached, size));
            return;
        }
        avatarViews.put(view, new AvatarRequest(key, size));
        // Cleared at once so a recycled view does not keep the previous user's avatar while it
        // waits.
        view.setImageDrawable(null);
        // pending.add returns false when this key is already downloading; the view is already
        // queued in avatarViews and that download will serve it.
        if (!pending.add(key)) {
            return;
        }
        // Callbacks may come on an OkHttp thread (or at once, for a missing session).
        final AvatarLoader.AvatarCallback callback = new AvatarLoader.AvatarCallback() {
            @Override
            public void onLoaded(@NonNull Bitmap bitmap) {
                Crisp.runOnMainThread(() -> deliverAvatar(context, key, bitmap));
            }

            @Override
            public void onError(@NonNull Throwable err) {
                // On failure only pending is cleared. The views stay in avatarViews, empty, and
                // are served if a later loadAvatar for the same key succeeds.
                Crisp.runOnMainThread(() -> {
                    synchronized (AudioPlayerManager.this) {
                        pending.remove(key);
                    }
                });
            }
        };
        if (user.isPlaceholder()) {
            AvatarLoader.loadWebsiteAvatar(callback);
        } else {
            AvatarLoader.loadOperatorAvatar(callback, user.userId);
        }
    }

    private synchronized void deliverAvatar(@NonNull Context context, @NonNull String key, @NonNull Bitmap bitmap) {
        pending.remove(key);
        bitmaps.put(key, bitmap);
        // Iterates a copy, since served views are removed inside the loop.
        for (ImageView view : new ArrayList<>(avatarViews.keySet())) {
            final AvatarRequest request = avatarViews.get(view);
            // The null check covers a view removed, or collected from the weak map, after the copy
            // was taken.
            if (request != null && key.equals(request.key)) {
                avatarViews.remove(view);
                view.setImageDrawable(toCircle(context, bitmap, request.size));
            }
        }
    }

    @NonNull
    private static RoundedBitmapDrawable toCircle(@NonNull Context context, @NonNull Bitmap bitmap, int size) {
        // Scaled to a size-by-size square first, so the circle's diameter is size pixels whatever
        // the source; a non-square source is stretched.
        final RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(
                context.getResources(),
                Bitmap.createScaledBitmap(bitmap, size, size, true)
        );
        drawable.setCircular(true);
        return drawable;
    }

    /**
     * Downloads the animation's GIF and passes it to the listener's showGif on the main thread.
     * Registering again, e.g. when a recycled holder binds another animation, replaces the earlier
     * registration.
     */
    public synchronized void register(@NonNull AnimationContent animation, @NonNull AudioPlayerListener listener) {
        final URL url = animation.getUrl();
        final String key = "gif:" + url;
        // A listener holds one key at a time: put replaces the earlier registration's key, so the
        // old GIF's delivery skips it.
        listeners.put(listener, key);
        final byte[] cached = animations.get(key);
        if (cached != null) {
            // deliverGif serves every listener currently registered for this key, so a cache hit
            // also re-sends the GIF to those already showing it.
            Crisp.runOnMainThread(() -> deliverGif(key, cached));
            return;
        }
        fetch(key, url, new Download() {
            @Override
            public void onBytes(@Nullable byte[] bytes) {
                Crisp.runOnMainThread(() -> {
                    synchronized (AudioPlayerManager.this) {
                        pending.remove(key);
                        // A failed download leaves the listeners registered with nothing shown;
                        // registering again retries, since the key has left pending.
                        if (bytes != null) {
                            animations.put(key, bytes);
                            deliverGif(key, bytes);
                        }
                    }
                });
            }
        });
    }

    /**
     * Listeners stay registered after delivery, so stop() can reach them while they play.
     */
    private synchronized void deliverGif(@NonNull String key, @NonNull byte[] bytes) {
        // Iterates a copy so the map can change while listeners run.
        for (AudioPlayerListener listener : new ArrayList<>(listeners.keySet())) {
            if (key.equals(listeners.get(listener))) {
                try {
                    listener.showGif(new GifImage(bytes));
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    private interface Download {
        /**
         * Called on an OkHttp thread; bytes are null when the download failed.
         */
        void onBytes(@Nullable byte[] bytes);
    }

    /**
     * Starts the download unless the same key is already being fetched.
     */
    private void fetch(@NonNull String key, @NonNull URL url, @NonNull Download download) {
        // fetch has no lock of its own and relies on load and register holding the instance lock.
        // The key stays pending until the caller's main-thread task removes it.
        if (!pending.add(key)) {
            return;
        }
        // enqueue runs the call on OkHttp's dispatcher threads, so fetch returns at once.
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                download.onBytes(null);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                byte[] bytes = null;
                // Closing the body in try-with-resources releases the connection back to OkHttp.
                try (ResponseBody body = response.body()) {
                    // A non-2xx status or a missing body yields null, handled like a network
                    // failure.
                    if (response.isSuccessful() && body != null) {
                        bytes = body.bytes();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Called once per response, outside the try, so a read error also reaches the
                // caller as null.
                download.onBytes(bytes);
            }
        });
    }
}
