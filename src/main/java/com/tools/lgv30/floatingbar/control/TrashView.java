/*
 * A frame holding one round drop-target icon at the bottom centre. It animates in and out when its
 * visibility changes and is enlarged while a floating button is reported over it; callers report
 * that through the entered and exited methods.
 */
package com.tools.lgv30.floatingbar.control;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tools.lgv30.floatingbar.R;
import com.tools.lgv30.floatingbar.util.CommonUtils;

public final class TrashView extends FrameLayout {
    public boolean active = false;
    private boolean attached = false;

    public final void playAnimation(int animRes) {
        // Skips animator loading in the layout editor preview.
        if (!isInEditMode()) {
            AnimatorSet set = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), animRes);
            // Animators always target child 0, the icon added in the constructor.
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
        // Animations run only when the view is attached and the visibility really changes, so
        // repeated calls with the same value, or calls made before attachment, just set it.
        if (attached && visibility != getVisibility()) {
            if (visibility == View.VISIBLE) {
                playAnimation(R.anim.bubble_trash_shown_animator);
            } else {
                playAnimation(R.anim.bubble_trash_hide_animator);
            }
        }
        super.setVisibility(visibility);
    }

    public TrashView(Context context) {
        this(context, null);
    }

    /**
     * Child 0 is the drop target: a round remove icon at the bottom centre.
     */
    public TrashView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ImageView trash = new ImageView(context);
        trash.setImageResource(R.drawable.ic_rounded_remove);
        trash.setBackgroundResource(R.drawable.bg_circle);
        // 16dp padding inside a 64dp square, placed 48dp above the bottom edge, each converted to
        // pixels for the current density.
        int padding = CommonUtils.dipToPx(context, 16);
        trash.setPadding(padding, padding, padding, padding);
        int size = CommonUtils.dipToPx(context, 64);
        LayoutParams params = new LayoutParams(size, size, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        params.bottomMargin = CommonUtils.dipToPx(context, 48);
        addView(trash, params);
    }

    /**
     * Enlarges the target while the floating button is over it.
     */
    public final void onFloatingButtonEntered() {
        // The active flag keeps repeated enter or exit calls from restarting the 150 ms scale
        // animation; exit returns the scale to 1.
        if (!active) {
            active = true;
            getChildAt(0).animate().scaleX(1.25f).scaleY(1.25f).setDuration(150).start();
        }
    }

    public final void onFloatingButtonExited() {
        if (active) {
            active = false;
            getChildAt(0).animate().scaleX(1f).scaleY(1f).setDuration(150).start();
        }
    }
}
