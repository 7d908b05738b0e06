package com.tools.lgv30.floatingbar.control;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.view.View;
import android.widget.FrameLayout;

import com.tools.lgv30.floatingbar.R;

/**
 * Container whose first child animates when it is shown or hidden.
 */
public final class TrashView extends FrameLayout {
    public boolean active = false;
    private boolean attached = false;

    /**
     * Skipped in the layout editor. The animator targets only child 0.
     */
    public final void playAnimation(int animRes) {
        if (!isInEditMode()) {
            AnimatorSet set = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), animRes);
            set.setTarget(getChildAt(0));
            set.start();
        }
    }

    @Override
    protected final void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
    }

    @Override
    public final void setVisibility(int visibility) {
        // Animates only while attached and when the visibility actually changes. The check runs
        // before super, so getVisibility still returns the old value here.
        if (attached && visibility != getVisibility()) {
            if (visibility == View.VISIBLE) {
                playAnimation(R.anim.bubble_trash_shown_animator);
            } else {
                playAnimation(R.anim.bubble_trash_hide_animator);
            }
        }
        super.setVisibility(visibility);
    }

    protected TrashView() {
        super(null);
    }
}
