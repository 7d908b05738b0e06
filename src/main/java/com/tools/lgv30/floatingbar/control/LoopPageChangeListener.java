/*
 * Wraps a ViewPager listener so that, when looping, the pager's adapter positions are turned into
 * logical page indices before the delegate sees them. Selecting an edge page later jumps silently
 * to its counterpart inside the range.
 */
package com.tools.lgv30.floatingbar.control;

import android.support.v4.view.ViewPager;

public final class LoopPageChangeListener implements ViewPager.OnPageChangeListener {
    ViewPager pager;
    public boolean looping;
    private ViewPager.OnPageChangeListener delegate;

    public LoopPageChangeListener(ViewPager pager, ViewPager.OnPageChangeListener delegate, boolean looping) {
        this.pager = pager;
        this.delegate = delegate;
        this.looping = looping;
    }

    private void dispatchPageSelected(int position) {
        if (delegate != null) {
            if (looping) {
                // Example with an adapter count of 5: position 0 maps to 2, position 4 maps to 0,
                // and positions 1 to 3 map to 0 to 2.
                int pagerLength = pager.getAdapter().getCount() - 1;
                if (position == 0) {
                    delegate.onPageSelected(pagerLength - 2);
                } else if (position == pagerLength) {
                    delegate.onPageSelected(0);
                } else {
                    delegate.onPageSelected(position - 1);
                }
            } else {
                delegate.onPageSelected(position);
            }
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
        if (delegate != null) {
            delegate.onPageScrollStateChanged(state);
        }
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (delegate != null) {
            // Only the position is shifted by one here; edge positions are not remapped as they
            // are in dispatchPageSelected, so position 0 arrives as -1.
            delegate.onPageScrolled(looping ? position - 1 : position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public final void onPageSelected(final int position) {
        if (looping) {
            // The jump runs 300 ms after selection and without animation. It fires onPageSelected
            // again with an inner position, so the delegate gets the same logical index a second
            // time.
            pager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int last = pager.getAdapter().getCount() - 1;
                    if (position == 0) {
                        pager.setCurrentItem(last - 1, false);
                    } else if (position == last) {
                        pager.setCurrentItem(1, false);
                    }
                }
            }, 300);
            dispatchPageSelected(position);
        } else {
            dispatchPageSelected(position);
        }
    }
}
