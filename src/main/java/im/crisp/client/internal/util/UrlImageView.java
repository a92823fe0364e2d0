package im.crisp.client.internal.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import im.crisp.client.internal.cache.AudioPlayerManager;

import java.net.URL;

/**
 * Image view that loads its picture from a URL lazily, on the first measure after the URL is set.
 */
public class UrlImageView extends AppCompatImageView {
    /**
     * Url of the image
     */
    private URL imageUrl;
    /**
     * Boolean flag, indicates whether an image has already been set
     */
    protected boolean loaded;
    
    public UrlImageView(Context context) {
        super(context);
        init(context);
    }
    
    public UrlImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    public UrlImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    /**
     * Perform init settings
     *
     * @param context context of the view
     */
    protected void init(Context context) {
        // Runs from every constructor. This happens before any subclass field initialisers have
        // run.
        setScaleType(ScaleType.CENTER_CROP);
    }
    
    /**
     * Initiate picture loading
     *
     * @param widthMeasureSpec  horizontal space requirements as imposed by the parent
     * @param heightMeasureSpec vertical space requirements as imposed by the parent
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The loaded flag keeps repeated measure passes from starting the load again. The view and
        // URL are handed to AudioPlayerManager.
        if (imageUrl != null && !loaded) {
            AudioPlayerManager.getInstance().load(this, imageUrl);
        }
    }
    
    /**
     * Sets a new URL for the existing imageView
     *
     * @param url Url of the image
     */
    public final void setImageURL(@NonNull URL url) {
        // The old image is cleared and the flag reset before requestLayout(). The next measure
        // then loads the new URL.
        setImageDrawable(null);
        imageUrl = url;
        loaded = false;
        
        requestLayout();
    }
    
    /**
     * Perform manual loading of the picture, specifying {@link Bitmap} image instance
     *
     * @param bitmap {@link Bitmap} image instance
     */
    public void setBitmap(@NonNull Bitmap bitmap) {
        // Marks the view loaded, so a later measure does not fetch the URL and overwrite this
        // bitmap.
        setImageBitmap(bitmap);
        loaded = true;
    }
    
    /**
     * Perform manual loading of the picture, specifying {@link Drawable} image instance
     *
     * @param drawable {@link Drawable} image instance
     */
    public final void setDrawable(@NonNull Drawable drawable) {
        setImageDrawable(drawable);
        loaded = true;
    }
    
}
