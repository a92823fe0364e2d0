package im.crisp.client.internal.chat;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import im.crisp.client.R;
import im.crisp.client.internal.cache.CacheStore;
import im.crisp.client.internal.content.DownloadMessageContent;
import im.crisp.client.internal.gallery.PreviewPagerAdapter;
import im.crisp.client.internal.gallery.ZoomableImageView;
import im.crisp.client.internal.socket.CrispBus;
import im.crisp.client.internal.util.ActivityTracker;
import im.crisp.client.internal.util.LockableViewPager;
import im.crisp.client.internal.util.RoundedBackgroundDrawable;
import im.crisp.client.internal.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A fragment to display a list of images.
 */
public class ImageGalleryFragment extends Fragment
        implements
        ZoomableImageView.Listener,
        ActivityTracker.PermissionResultListener {

    // MARK: Constants

    private static final int WRITE_STORAGE_REQUEST_CODE = 0x00003000;

    // MARK: Properties

    /**
     * The current position of the viewpager.
     */
    private int position;

    /**
     * The model displayed by the gallery.
     */
    private final List<DownloadMessageContent> items;

    /**
     * The {@link LockableViewPager} item.
     */
    private LockableViewPager pager;

    /**
     * The top margin of the controls layout. Need to be saved by item because when swiping
     * zoomable image views, the top margin need to be saved.
     */
    private final List<Integer> topMargins;

    /**
     * The controls layout.
     */
    private FrameLayout controlsLayout;

    /**
     * Previous button to go to the previous image.
     */
    private AppCompatImageButton previousButton;

    /**
     * Download button to download the file.
     */
    private AppCompatImageButton downloadButton;

    /**
     * Close button to close and go back to the chat.
     */
    private AppCompatImageButton closeButton;

    /**
     * Next button to go to the next image.
     */
    private AppCompatImageButton nextButton;

    /**
     * Zoom button to reset a zoomed image.
     */
    private AppCompatImageButton zoomButton;

    /**
     * The last zoomed image.
     */
    private ZoomableImageView zoomedImage;

    // MARK: Constructors and initialisation

    /**
     * Default constructor.
     */
    public ImageGalleryFragment() {
        // The framework recreates fragments through this no-argument constructor, so a recreated
        // gallery always opens on the first image.
        this(null);
    }

    /**
     * Created a gallery with a given start point.
     *
     * @param content The download image content to start with.
     */
    private ImageGalleryFragment(@Nullable DownloadMessageContent content) {
        // Items are read from the cache once, at construction. topMargins keeps one entry per item
        // at the same index, and every entry starts at 0.
        items = CacheStore.peekInstance().getImages();
        topMargins = new ArrayList<>(Collections.nCopies(items.size(), 0));

        // Find the index of the image to start with.
        int index;
        if (content != null) {
            // indexOf compares with equals, so content only needs to equal a cached item, not be
            // the same instance. It returns -1 when no item matches.
            index = items.indexOf(content);
        } else {
            index = -1;
        }
        // Content that is null or absent from the list falls back to the first image. For example,
        // a null argument with 4 cached items opens at index 0.
        if (index == -1) {
            index = 0;
        }
        position = index;
    }

    /**
     * Create the gallery with a start point.
     *
     * @param content The optional download message content to start with the first element.
     * @return The assembled fragment.
     */
    public static ImageGalleryFragment newInstance(@Nullable DownloadMessageContent content) {
        return new ImageGalleryFragment(content);
    }

    /**
     * Reduce a file name to its last path segment so that it names a file directly inside the
     * destination directory.
     *
     * @param fileName The file name of the downloaded content.
     * @return The last path segment of the given file name.
     */
    @Nullable
    private static String toLocalFileName(@Nullable String fileName) {
        if (fileName == null) {
            return null;
        }
        // lastIndexOf returns -1 when there is no separator, so +1 keeps the whole name. Both '/'
        // and '\\' count as separators, so "a\\b/cat.png" becomes "cat.png".
        int separator = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        String name = fileName.substring(separator + 1);
        // A bare "." or ".." would name the Downloads directory itself or its parent. They become
        // "_" and "__" so the download stays inside Downloads.
        if (".".equals(name) || "..".equals(name)) {
            name = name.replace('.', '_');
        }
        return name;
    }

    // MARK: UI

    /**
     * Apply the normal background to every button.
     */
    private void applyButtonBackgrounds() {
        // Build the background shared by all the buttons.
        int color = getResources().getColor(R.color.crisp_chat_imagegallery_button_normal_background);
        // Radius is 40dp converted to pixels. One drawable instance is set on all five buttons.
        int radius = (int) Utils.dpToPx(40);
        Drawable shapeDrawable = new RoundedBackgroundDrawable(color, radius);

        previousButton.setBackgroundDrawable(shapeDrawable);
        downloadButton.setBackgroundDrawable(shapeDrawable);
        closeButton.setBackgroundDrawable(shapeDrawable);
        nextButton.setBackgroundDrawable(shapeDrawable);
        zoomButton.setBackgroundDrawable(shapeDrawable);
    }

    /**
     * Setup every listener for the fragment.
     */
    private void setupListeners() {
        // If more than one item then setup the on page change listener.
        if (items.size() > 1) {
            // The page listener is only registered when there is more than one item, because a
            // single image cannot be swiped.
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // This parameter shadows the field, so the field is written explicitly. It
                    // must be set before updateTopMargin and updateNavButtons, which both read it.
                    ImageGalleryFragment.this.position = position;
                    updateTopMargin();
                    updateNavButtons();
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // Controls stay hidden while a page is dragged or settling and come back once
                    // the pager is idle.
                    switch (state) {
                        case ViewPager.SCROLL_STATE_IDLE:
                            // Show the controls at the end of a swipe.
                            showControls();
                            break;

                        case ViewPager.SCROLL_STATE_DRAGGING:
                        case ViewPager.SCROLL_STATE_SETTLING:
                            // Hide the controls while swiping.
                            hideControls();
                            break;
                    }
                }
            });

        }

        // Setup previous button listener.
        previousButton.setOnClickListener(view -> {
            // Navigate to previous item
            pager.setCurrentItem(position - 1, true);
        });

        // Setup next button listener.
        nextButton.setOnClickListener(view -> {
            // Navigate to next item
            pager.setCurrentItem(position + 1, true);
        });

        // Setup close button listener.
        closeButton.setOnClickListener(view -> {
            // Closing only posts a close on the bus; this fragment does not remove itself.
            CrispBus.getInstance().closeGallery();
        });

        // Setup download button listener.
        downloadButton.setOnClickListener(view -> {
            // requireActivity throws IllegalStateException when the fragment is not attached to an
            // activity. That case is caught, so the tap does nothing.
            try {
                // Ask for permission and download if granted.
                ActivityTracker.getInstance().requestPermission(
                        requireActivity(),
                        WRITE_STORAGE_REQUEST_CODE,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        getResources().getString(R.string.crisp_permission_writeexternalstorage_title),
                        getResources().getString(R.string.crisp_permission_writeexternalstorage_why),
                        this
                );
            } catch (final IllegalStateException e) {
                e.printStackTrace();
            }
        });

        // Setup reset zoom button listener.
        zoomButton.setOnClickListener(view -> {
            // The zoom button is only visible while zoomedImage is non-null (see updateZoomButton).
            // After the reset, zoomedImage is cleared so the next zoom sets it again.
            zoomedImage.resetToFit();
            zoomedImage = null;
            updateZoomButton();
        });
    }

    /**
     * Show control views.
     */
    private void showControls() {
        if (controlsLayout.getVisibility() != View.VISIBLE) {
            controlsLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hide control views.
     */
    private void hideControls() {
        if (controlsLayout.getVisibility() != View.GONE) {
            controlsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Set the controls margin top to the current item specified one if needed.
     */
    private void updateTopMargin() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) controlsLayout.getLayoutParams();
        // Each page keeps its own reported margin, so switching pages restores that page's value.
        // position must be a valid index into topMargins.
        params.topMargin = topMargins.get(position);
        controlsLayout.setLayoutParams(params);
    }

    /**
     * Show/hide a navigation button depending on the current position of the opened item.
     */
    private void updateNavButtons() {
        // With one item, position is both 0 and the last index. This first branch wins and hides
        // both buttons. With 3 items, position 1 shows both.
        if (position == 0) {
            previousButton.setVisibility(View.GONE);
            nextButton.setVisibility(items.size() > 1 ? View.VISIBLE : View.GONE);
        } else if (position == items.size() - 1) {
            nextButton.setVisibility(View.GONE);
            previousButton.setVisibility(items.size() > 1 ? View.VISIBLE : View.GONE);
        } else {
            previousButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Show or hide the "reset zoom" button when needed.
     */
    private void updateZoomButton() {
        // While an image is zoomed, the pager is disabled so panning the image does not change
        // page. The controls give way to the reset button.
        if (zoomedImage != null) {
            // an image is zoomed.
            pager.setEnabled(false);
            hideControls();
            zoomButton.setVisibility(View.VISIBLE);
        } else {
            // no more image zoomed.
            pager.setEnabled(true);
            showControls();
            zoomButton.setVisibility(View.GONE);
        }
    }

    // MARK: Events

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.crisp_fragment_gallery, container, false);
        pager = new LockableViewPager(inflater.getContext());

        // Setup pager.
        PreviewPagerAdapter adapter = new PreviewPagerAdapter(getContext(), items, this);
        pager.setAdapter(adapter);
        // This must follow setAdapter, because ViewPager ignores setCurrentItem when it has no
        // adapter.
        pager.setCurrentItem(position);

        // Setup views and layouts.
        FrameLayout placeholder = view.findViewById(R.id.crisp_gallery_pager_placeholder);
        placeholder.addView(pager, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        controlsLayout = view.findViewById(R.id.crisp_gallery_controls);
        previousButton = view.findViewById(R.id.crisp_gallery_previous);
        downloadButton = view.findViewById(R.id.crisp_gallery_download);
        closeButton = view.findViewById(R.id.crisp_gallery_close);
        nextButton = view.findViewById(R.id.crisp_gallery_next);
        zoomButton = view.findViewById(R.id.crisp_gallery_zoom);

        // Setup buttons.
        applyButtonBackgrounds();
        // The page listener only fires on later selections, so the buttons are set here for the
        // starting position.
        updateNavButtons();

        // Setup listeners.
        setupListeners();

        return view;
    }

    @Override
    public void onPositionChanged(int position, int topMargin) {
        // Every page reports its margin, including pages that are not on screen. The margin is
        // stored for all of them but applied immediately only for the current page.
        topMargins.set(position, topMargin);
        if (position == this.position) {
            updateTopMargin();
            showControls();
        }
    }

    @Override
    public void onZoomStarted(@NonNull ZoomableImageView view) {
        // The zoomed view is kept so the reset button can call resetToFit on it.
        zoomedImage = view;
        updateZoomButton();
    }

    /**
     * {@inheritDoc}
     * <p>Check request ok for writing into external storage permission</p>
     */
    @Override
    public void onRequestPermissionsResult(
            @NonNull Context context,
            int requestCode,
            @NonNull String permission,
            int grantResult
    ) {
        // Results for any other request code or permission are ignored.
        if (requestCode == WRITE_STORAGE_REQUEST_CODE && permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                // Enqueue the download to the DownloadManager service.
                DownloadMessageContent content = items.get(position);
                Uri uri = Uri.parse(content.getUrl().toString());
                String fileName = content.getFileName();
                DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Request request = new DownloadManager.Request(uri)
                        .setTitle(fileName)
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, toLocalFileName(fileName));
                downloadManager.enqueue(request);// Permission granted, we can download
            } else {
                // Show that we need the permission in a toast.
                Toast.makeText(
                        context,
                        getResources().getText(R.string.crisp_permission_writeexternalstorage_failed),
                        Toast.LENGTH_LONG
                ).show();
            }
        }
    }
}
