/*
 * Keeps a weak reference to the last registered activity and runs runtime permission requests for
 * callers that pass in a FragmentActivity and a listener. requestPermission first reports the
 * permissions already held, then either shows a rationale dialog or goes straight to launch.
 * launch registers a one-off PermissionRequest with the activity's result registry, and that
 * request reports one result per permission and then unregisters itself. getInstance creates the
 * single instance lazily, and that instance shares requestCount across all requests.
 */
package im.crisp.client.internal.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Remembers the activity in the foreground and asks for runtime permissions on behalf of views
 * that cannot receive the results themselves.
 */
public final class ActivityTracker {

    /**
     * Created on the first getInstance call and reused for every later one.
     */
    private static ActivityTracker instance;

    /**
     * Weak, so a destroyed activity is not kept alive; there is no unregister.
     */
    @NonNull
    private WeakReference<Activity> activity = new WeakReference<>(null);

    /**
     * Makes every registry key unique, even for two requests with the same code.
     */
    private int requestCount = 0;

    public interface PermissionResultListener {
        /**
         * Called on the main thread once per requested permission.
         *
         * @param grantResult PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED.
         */
        void onRequestPermissionsResult(@NonNull Context context, int requestCode, @NonNull String permission, int grantResult);
    }

    @NonNull
    public static ActivityTracker getInstance() {
        if (instance == null) {
            instance = new ActivityTracker();
        }
        return instance;
    }

    public void register(@NonNull Activity activity) {
        // Each call replaces the activity tracked before.
        this.activity = new WeakReference<>(activity);
    }

    /**
     * Permissions already held are reported granted at once. For the others, when the system asks
     * for it, a dialog with the title and rationale comes first; declining it reports them denied.
     * The results go through the activity's result registry, so the activity needs no
     * onRequestPermissionsResult of its own.
     */
    public void requestPermission(
            @NonNull final FragmentActivity activity,
            final int requestCode,
            @NonNull final String[] permissions,
            @NonNull final String title,
            @NonNull final String rationale,
            @NonNull final PermissionResultListener listener
    ) {
        // missing collects the permissions that still need asking, in input order. showRationale
        // becomes true if the system wants a rationale for any one of them.
        final List<String> missing = new ArrayList<>();
        boolean showRationale = false;
        for (String permission : permissions) {
            // Example: with CAMERA granted and RECORD_AUDIO not, CAMERA is reported GRANTED here
            // at once, and only RECORD_AUDIO goes on to the request.
            if (isGranted(activity, permission)) {
                listener.onRequestPermissionsResult(activity, requestCode, permission, PackageManager.PERMISSION_GRANTED);
            } else {
                missing.add(permission);
                showRationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            }
        }
        // Every permission was already held, so the listener has all its results and no dialog or
        // launch follows.
        if (missing.isEmpty()) {
            return;
        }

        // Turned into an array because the dialog callbacks and RequestMultiplePermissions both
        // need a String[] holding only the missing permissions.
        final String[] requested = missing.toArray(new String[0]);
        if (showRationale) {
            // OK launches the request. Cancel calls dialog.cancel, which fires the cancel listener
            // just as a back press does, so every way of declining reports all missing permissions
            // as denied.
            new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(rationale)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> launch(activity, requestCode, requested, listener))
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel())
                    .setOnCancelListener(dialog -> {
                        for (String permission : requested) {
                            listener.onRequestPermissionsResult(activity, requestCode, permission, PackageManager.PERMISSION_DENIED);
                        }
                    })
                    .show();
        } else {
            // No rationale is needed, so the system prompt opens directly.
            launch(activity, requestCode, requested, listener);
        }
    }

    /**
     * From Android 10 the public Downloads folder is written through DownloadManager without
     * WRITE_EXTERNAL_STORAGE, and from Android 13 that permission can no longer be granted, so it
     * counts as held there.
     */
    private static boolean isGranted(@NonNull Context context, @NonNull String permission) {
        // Example: asking for WRITE_EXTERNAL_STORAGE on API 29 or later returns true without
        // asking the package manager, so that permission is reported granted and never requested.
        if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true;
        }
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Each call registers a fresh launcher, so several requests can be pending at the same time.
     */
    private void launch(
            @NonNull FragmentActivity activity,
            int requestCode,
            @NonNull String[] permissions,
            @NonNull PermissionResultListener listener
    ) {
        // The callback object is built first and gets its launcher afterwards, because register
        // needs the callback before the launcher exists. Example: requestCode 7 on the third
        // launch gives the key im.crisp.client.permission.7.3, so two pending requests with code 7
        // still get distinct keys.
        final PermissionRequest request = new PermissionRequest(activity, requestCode, permissions, listener);
        // The registry overload without a LifecycleOwner may be used after the activity started.
        request.launcher = activity.getActivityResultRegistry().register(
                "im.crisp.client.permission." + requestCode + "." + (++requestCount),
                new ActivityResultContracts.RequestMultiplePermissions(),
                request
        );
        // Opens the system prompt. The answer arrives later in request.onActivityResult.
        request.launcher.launch(permissions);
    }

    /**
     * One pending launch. It keeps what it needs to report each result, plus the launcher to
     * unregister when the answer arrives.
     */
    private static final class PermissionRequest implements ActivityResultCallback<Map<String, Boolean>> {
        private final Context context;
        private final int requestCode;
        private final String[] permissions;
        private final PermissionResultListener listener;
        @Nullable
        private ActivityResultLauncher<String[]> launcher;

        PermissionRequest(@NonNull Context context, int requestCode, @NonNull String[] permissions, @NonNull PermissionResultListener listener) {
            this.context = context;
            this.requestCode = requestCode;
            this.permissions = permissions;
            this.listener = listener;
        }

        /**
         * A permission missing from the result, e.g. when the request was interrupted, counts as
         * denied.
         */
        @Override
        public void onActivityResult(Map<String, Boolean> result) {
            // Unregisters first, so each registry entry serves exactly one result and its key does
            // not linger.
            if (launcher != null) {
                launcher.unregister();
            }
            // Loops over the requested permissions rather than the result map, so every requested
            // permission gets exactly one callback.
            for (String permission : permissions) {
                // Boolean.TRUE.equals accepts the null that a missing key gives, without unboxing,
                // and so counts it as denied.
                final boolean granted = Boolean.TRUE.equals(result.get(permission));
                listener.onRequestPermissionsResult(
                        context,
                        requestCode,
                        permission,
                        granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED
                );
            }
        }
    }
}
