/*
 * Per-frame listener for the height-collapse ValueAnimator that runs after a swipe dismissal; it
 * writes each animated value into the layout params and reapplies them to the swiped view.
 */
package com.tools.lgv30.floatingbar.util;

import android.animation.ValueAnimator;
import android.widget.FrameLayout;

final class HeightUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    final FrameLayout.LayoutParams params;
    private final SwipeDismissTouchListener touchListener;

    HeightUpdateListener(final SwipeDismissTouchListener swipeDismissTouchListener,
                         final FrameLayout.LayoutParams params) {
        touchListener = swipeDismissTouchListener;
        this.params = params;
    }

    @Override
    public void onAnimationUpdate(final ValueAnimator animation) {
        // The cast holds because the animator feeding this listener is built with
        // ValueAnimator.ofInt.
        params.height = (Integer) animation.getAnimatedValue();
        touchListener.targetView.setLayoutParams(params);
    }
}
