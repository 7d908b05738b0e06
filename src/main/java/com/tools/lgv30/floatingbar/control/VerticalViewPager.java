/*
 * Turns the horizontal ViewPager into a vertical one. Touch coordinates are swapped between the
 * axes before the base class sees them, and each page is shifted so that the pages stack
 * vertically.
 */
package com.tools.lgv30.floatingbar.control;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class VerticalViewPager extends ViewPager {

    public VerticalViewPager(Context context) {
        this(context, null);
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPageTransformer(true, new VerticalPageTransformer());
    }

    private MotionEvent swapAxes(MotionEvent ev) {
        float width = getWidth();
        float height = getHeight();

        // Maps proportionally rather than copying: in a 100 by 200 view, a touch at (25, 150)
        // becomes (75, 50), and a second call restores (25, 150). The event is changed in place.
        float swappedX = (ev.getY() / height) * width;
        float swappedY = (ev.getX() / width) * height;
        ev.setLocation(swappedX, swappedY);
        return ev;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercepted = super.onInterceptTouchEvent(swapAxes(ev));
        swapAxes(ev); // return touch coordinates to original reference frame for any child views
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(swapAxes(ev));
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        return false;
    }

    final class VerticalPageTransformer implements ViewPager.PageTransformer {
        @Override
        public final void transformPage(View view, float position) {
            // The X shift cancels the base layout's horizontal offset of position times width, and
            // the Y shift places the page that far above or below instead.
            view.setTranslationX(view.getWidth() * -position);
            view.setTranslationY(view.getHeight() * position);
        }
    }
}
