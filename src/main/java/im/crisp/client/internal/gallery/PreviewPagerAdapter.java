/*
 * Supplies a ViewPager with one full-size ZoomableImageView per download item, each loading the
 * image at that item's URL. Pages are built on demand in instantiateItem and removed in
 * destroyItem. The page view itself is returned as the page key, which is why isViewFromObject can
 * compare by identity. All pages share one listener, held weakly.
 */
package im.crisp.client.internal.gallery;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import im.crisp.client.internal.content.DownloadMessageContent;

import java.lang.ref.WeakReference;
import java.util.List;

public class PreviewPagerAdapter extends PagerAdapter {

    private final Context context;
    private final List<DownloadMessageContent> items;
    private final WeakReference<ZoomableImageView.Listener> listenerRef;

    public PreviewPagerAdapter(Context context, List<DownloadMessageContent> items, ZoomableImageView.Listener listener) {
        this.context = context;
        this.items = items;
        // Held weakly, so if the listener is collected, listenerRef.get() yields null and pages
        // created after that get no listener.
        this.listenerRef = new WeakReference<>(listener);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        final ZoomableImageView preview = new ZoomableImageView(context);
        // The index is stored on the view so the listener's position callbacks can tell pages
        // apart.
        preview.setPosition(position);
        preview.setListener(listenerRef.get());
        preview.setImageURL(items.get(position).getUrl());
        final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        container.addView(preview, params);
        return preview;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Identity works only because instantiateItem returns the added view itself as the key.
        return view == object;
    }

    @Override
    public int getCount() {
        return items.size();
    }
}
