/*
 * ViewPager whose touch paging follows its enabled flag: while disabled it neither intercepts nor
 * consumes touches, so swipes do not change pages, though touches still reach its children.
 */
package im.crisp.client.internal.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

public class LockableViewPager extends ViewPager {
    public LockableViewPager(@NonNull Context context) {
        super(context);
    }
    
    public LockableViewPager(@NonNull Context context,
                             @Nullable AttributeSet attributeSet) {
        super(context, attributeSet);
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The && short-circuits, so the pager's own drag handling never sees an event while the
        // view is disabled.
        return this.isEnabled() && super.onInterceptTouchEvent(ev);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return this.isEnabled() && super.onTouchEvent(ev);
    }
    
}
