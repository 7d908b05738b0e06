/*
 * Runs when the height-collapse animation ends and returns the swiped view to its resting look:
 * full alpha, no X translation, zero margins and its original height.
 */
package com.tools.lgv30.floatingbar.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.widget.FrameLayout;

final class SwipeEndListener extends AnimatorListenerAdapter {
    final int state;
    final FrameLayout.LayoutParams params;
    final int height;
    final SwipeDismissTouchListener touchListener;

    SwipeEndListener(final SwipeDismissTouchListener swipeDismissTouchListener, final int state,
                     final FrameLayout.LayoutParams params, final int height) {
        touchListener = swipeDismissTouchListener;
        this.state = state;
        this.params = params;
        this.height = height;
    }

    @Override
    public void onAnimationEnd(final Animator animation) {
        touchListener.targetView.setAlpha(1.f);
        touchListener.targetView.setTranslationX(0);
        // height is the size captured before the collapse began, so the view regains its
        // pre-dismiss size even though the animator ended at 1 pixel.
        params.height = height;
        params.setMargins(0, 0, 0, 0);
        touchListener.targetView.setLayoutParams(params);
    }
}
