/*
 * Turns drags on one view into swipe-to-dismiss gestures: horizontal swipes slide the view
 * sideways and fade it, upward swipes slide it off the top, and downward swipes only nudge it
 * before it snaps back. onTouch is the single entry point and keeps the gesture state (down
 * position, latched direction, applied offsets) in fields between events, resetting it on
 * ACTION_UP or ACTION_CANCEL. After a dismiss slide ends, a ValueAnimator shrinks the view's
 * height, with HeightUpdateListener applying each frame and SwipeEndListener restoring height,
 * margins, alpha and translation so the view can be shown again. Touches outside the view are
 * forwarded to OutsideTouchListener.
 */
package com.tools.lgv30.floatingbar.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.os.Build;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public final class SwipeDismissTouchListener implements View.OnTouchListener {
    /**
     * Package-private so HeightUpdateListener and SwipeEndListener can reach the view being
     * swiped.
     */
    final View targetView;
    private final long animDuration;
    private final int touchSlop;
    private final int maxFlingVelocity;
    private final int minFlingVelocity;
    /**
     * Offset currently applied to the view by the drag, fed back into offsetLocation at the start
     * of every event so coordinates line up with the moved view; zeroed whenever a gesture ends.
     */
    private float deltaX;
    private float deltaY;
    /**
     * Signed touch slop recorded when a direction latches (+slop for right or down, -slop for left
     * or up); it is subtracted from the drag so the view does not jump by the slop distance.
     */
    private int slopOffset;
    /**
     * Values below 2 mean "not measured yet"; onTouch re-reads the size while they stay below 2,
     * so a view that still reports zero is measured again on the next event.
     */
    private int viewWidth = 1;
    private int viewHeight = 1;
    /**
     * Presence of the tracker marks a gesture in progress: MOVE, UP and CANCEL do nothing while it
     * is null, and UP and CANCEL recycle it and set it back to null.
     */
    private VelocityTracker velocityTracker;
    /**
     * At most one direction latches per gesture, because each latch condition in ACTION_MOVE
     * requires the other flag to be false.
     */
    private boolean horizontalSwiping;
    private boolean verticalSwiping;
    private boolean wasHorizontalSwiping;
    private boolean wasVerticalSwiping;
    private boolean enabled;
    private float downX;
    private float downY;
    private final Object lock;
    private final OutsideTouchListener callback;

    /**
     * Constructs a new swipe-to-dismiss touch listener for the given view.
     *
     * @param view     The view to make dismissable.
     * @param callback The listener to notify about touches outside the view.
     */
    public SwipeDismissTouchListener(final View view, final OutsideTouchListener callback) {
        final ViewConfiguration vc = ViewConfiguration.get(view.getContext());
        touchSlop = vc.getScaledTouchSlop();
        // Four times the platform minimum, so a fling has to be much faster than a normal system
        // fling before it counts as a dismissal.
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 4;
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        // Duration in milliseconds from the platform's short animation time, used for every slide,
        // snap-back and height collapse.
        animDuration = view.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        targetView = view;
        enabled = true;
        lock = null;
        this.callback = callback;
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent motion) {
        // offset because the view is translated during swipe
        motion.offsetLocation(deltaX, deltaY);

        // Example: a 1080-pixel-wide view is capped at 491, so the dismissal distance in ACTION_UP
        // is 491 / 2 = 245 pixels (integer division) and the slide-off distance is 982.
        if (viewWidth < 2) {
            viewWidth = targetView.getWidth();
            // limit the width used for swipe distances and thresholds
            if (viewWidth > 491) {
                viewWidth = 491;
            }
        }
        if (viewHeight < 2) {
            viewHeight = targetView.getHeight();
        }

        switch (motion.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Raw screen coordinates are used for all drag distances so the view's own
                // translation does not distort them; returning false lets the view handle the
                // press normally until a swipe latches.
                downX = motion.getRawX();
                downY = motion.getRawY();
                return false;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (velocityTracker != null) {
                    // The view animates back to rest and its margins are cleared when that
                    // finishes, while the tracker and gesture fields below are reset at once, not
                    // after the animation.
                    targetView.animate()
                            .translationX(0)
                            .translationY(0)
                            .alpha(1)
                            .setDuration(animDuration)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(final Animator animation) {
                                    final FrameLayout.LayoutParams params =
                                            (FrameLayout.LayoutParams) targetView.getLayoutParams();
                                    params.setMargins(0, 0, 0, 0);
                                    targetView.setLayoutParams(params);
                                }
                            });

                    velocityTracker.recycle();
                    velocityTracker = null;
                    deltaX = 0;
                    deltaY = 0;
                    downX = 0;
                    downY = 0;
                    horizontalSwiping = false;
                    verticalSwiping = false;
                }
                break;
            }

            case MotionEvent.ACTION_OUTSIDE: {
                // Outside touches are consumed and handed to the callback; they never start or
                // change a swipe.
                callback.onOutsideTouch();
                return true;
            }

            case MotionEvent.ACTION_UP: {
                if (velocityTracker == null) {
                    break;
                }

                // These locals shadow the fields of the same name: they are the total drag from
                // the ACTION_DOWN position, while the fields hold the offset applied to the view.
                final float deltaX = motion.getRawX() - downX;
                final float deltaY = motion.getRawY() - downY;
                // The final event is added before velocities are computed, in pixels per second.
                velocityTracker.addMovement(motion);
                velocityTracker.computeCurrentVelocity(1000); // 1000ms = 1s
                final float velocityX = velocityTracker.getXVelocity();
                final float velocityY = velocityTracker.getYVelocity();
                final float absVelocityX = Math.abs(velocityX);
                final float absVelocityY = Math.abs(velocityY);
                boolean dismiss = false;
                boolean toRight;
                boolean dismissUp = false;
                // Example: with viewWidth 491, releasing at deltaX = -300 during a horizontal
                // swipe gives 300 > 245, so dismiss is true and toRight false; the fling branch
                // needs a speed within [minFlingVelocity, maxFlingVelocity] that is larger in X
                // than in Y.
                if (Math.abs(deltaX) > viewWidth / 2 && horizontalSwiping) {
                    dismiss = true;
                    toRight = deltaX > 0;
                } else if (minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity
                        && absVelocityY < absVelocityX && absVelocityY < absVelocityX && horizontalSwiping) {
                    // dismiss only if flinging in the same direction as dragging
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    toRight = velocityTracker.getXVelocity() > 0;
                } else {
                    toRight = false;
                }

                final boolean toDown;
                if (Math.abs(deltaY) > viewHeight / 2 && verticalSwiping) {
                    dismissUp = true;
                    toDown = deltaY > 0;
                } else if (minFlingVelocity <= absVelocityY && absVelocityY <= maxFlingVelocity
                        && absVelocityX < absVelocityY && absVelocityX < absVelocityY && verticalSwiping) {
                    // dismiss only if flinging in the same direction as dragging
                    dismissUp = (velocityY < 0) == (deltaY < 0);
                    toDown = velocityTracker.getYVelocity() > 0;
                } else {
                    toDown = false;
                }

                // A horizontal dismissal wins; dismissUp is acted on only when dismiss is false.
                if (dismiss) {
                    // dismiss
                    targetView.animate()
                            .translationX(toRight ? viewWidth * 2 : -viewWidth * 2)
                            .alpha(0)
                            .setDuration(animDuration)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(final Animator animation) {
                                    // Both branches run the same height collapse and differ only
                                    // in the state passed to SwipeEndListener: 1 after a right
                                    // swipe, 0 after a left one.
                                    if (toRight) {
                                        final FrameLayout.LayoutParams params =
                                                (FrameLayout.LayoutParams) targetView.getLayoutParams();
                                        final int start = targetView.getHeight();
                                        // Height shrinks from its current value to 1 pixel;
                                        // SwipeEndListener later restores the starting height
                                        // captured here.
                                        final ValueAnimator values =
                                                ValueAnimator.ofInt(start, 1).setDuration(animDuration);
                                        values.addListener(new SwipeEndListener(SwipeDismissTouchListener.this,
                                                1, params, start));
                                        values.addUpdateListener(
                                                new HeightUpdateListener(SwipeDismissTouchListener.this, params));
                                        values.start();
                                    } else {
                                        final FrameLayout.LayoutParams params =
                                                (FrameLayout.LayoutParams) targetView.getLayoutParams();
                                        final int start = targetView.getHeight();
                                        final ValueAnimator values =
                                                ValueAnimator.ofInt(start, 1).setDuration(animDuration);
                                        values.addListener(new SwipeEndListener(SwipeDismissTouchListener.this,
                                                0, params, start));
                                        values.addUpdateListener(
                                                new HeightUpdateListener(SwipeDismissTouchListener.this, params));
                                        values.start();
                                    }
                                }
                            });
                } else if (dismissUp) {
                    // dismiss
                    targetView
                            .animate()
                            .translationY(toDown ? 0 : -viewHeight * 2)
                            .alpha(toDown ? 1f : 0f)
                            .setDuration(animDuration)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(final Animator animation) {
                                    final FrameLayout.LayoutParams params =
                                            (FrameLayout.LayoutParams) targetView.getLayoutParams();
                                    params.setMargins(0, 0, 0, 0);
                                    targetView.setLayoutParams(params);
                                    if (toDown) {
                                        targetView.setAlpha(1.f);
                                        // Only Y was animated here, so X translation is reset
                                        // explicitly as well.
                                        targetView.setTranslationX(0);
                                    } else {
                                        final FrameLayout.LayoutParams params2 =
                                                (FrameLayout.LayoutParams) targetView.getLayoutParams();
                                        final int start = targetView.getHeight();
                                        final ValueAnimator values =
                                                ValueAnimator.ofInt(start, 1).setDuration(animDuration);
                                        values.addListener(new SwipeEndListener(SwipeDismissTouchListener.this,
                                                2, params2, start));
                                        values.addUpdateListener(
                                                new HeightUpdateListener(SwipeDismissTouchListener.this, params2));
                                        values.start();
                                    }
                                }
                            });
                } else if (horizontalSwiping || verticalSwiping) {
                    // cancel
                    targetView.animate()
                            .translationX(0)
                            .translationY(0)
                            .alpha(1)
                            .setDuration(animDuration)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(final Animator animation) {
                                    final FrameLayout.LayoutParams params =
                                            (FrameLayout.LayoutParams) targetView.getLayoutParams();
                                    params.setMargins(0, 0, 0, 0);
                                    targetView.setLayoutParams(params);
                                }
                            });
                }
                // Runs for every ACTION_UP outcome, before any animation finishes, so the next
                // gesture starts from zeroed state while the previous animation may still be
                // running.
                velocityTracker.recycle();
                velocityTracker = null;
                this.deltaX = 0;
                this.deltaY = 0;
                downX = 0;
                downY = 0;
                horizontalSwiping = false;
                verticalSwiping = false;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (velocityTracker == null) {
                    break;
                }

                wasHorizontalSwiping = horizontalSwiping;
                wasVerticalSwiping = verticalSwiping;
                // Every move is fed to the tracker so the velocity read at ACTION_UP reflects the
                // whole drag.
                velocityTracker.addMovement(motion);
                final float deltaX = motion.getRawX() - downX;
                final float deltaY = motion.getRawY() - downY;
                // once a swipe starts, cancel the view's own handling of the gesture
                if (Math.abs(deltaX) > touchSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2 && !verticalSwiping) {
                    // Example with a touch slop of 24: deltaX 40 and deltaY 15 give 40 > 24 and 15
                    // < 40 / 2, so horizontal swiping latches.
                    horizontalSwiping = true;
                    slopOffset = deltaX > 0 ? touchSlop : -touchSlop;
                    // Keeps the parent from intercepting the rest of this gesture once a direction
                    // is latched.
                    targetView.getParent().requestDisallowInterceptTouchEvent(true);
                    // A copy of the current event is turned into ACTION_CANCEL, keeping its
                    // pointer-index bits, and sent to the view's own onTouchEvent so a pending
                    // press or click is dropped; the copy is recycled right after.
                    final MotionEvent cancelEvent = MotionEvent.obtain(motion);
                    cancelEvent.setAction(
                            MotionEvent.ACTION_CANCEL | (motion.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                    targetView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                    break;
                } else if (Math.abs(deltaY) > touchSlop && Math.abs(deltaX) < Math.abs(deltaY) / 2 && !horizontalSwiping) {
                    // Vertical mirror of the horizontal latch, guarded so it never latches once
                    // horizontal swiping has.
                    verticalSwiping = true;
                    slopOffset = deltaY > 0 ? touchSlop : -touchSlop;
                    targetView.getParent().requestDisallowInterceptTouchEvent(true);
                    final MotionEvent cancelEvent = MotionEvent.obtain(motion);
                    cancelEvent.setAction(
                            MotionEvent.ACTION_CANCEL | (motion.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                    targetView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                    break;
                }

                if (horizontalSwiping) {
                    this.deltaX = deltaX;
                    // Alpha falls linearly with distance: with viewWidth 491 and deltaX 491 it is
                    // 1 - 491 / 982 = 0.5, reaching 0 at twice the width, clamped to [0, 1].
                    targetView.setTranslationX(deltaX - slopOffset);
                    targetView.setAlpha(Math.max(0f,
                            Math.min(1f, 1f - (1f * Math.abs(deltaX)) / (viewWidth * 2))));
                    return true;
                }
                if (verticalSwiping) {
                    final float deltaY2;
                    // Downward drags are damped to 5 percent: with slopOffset 24 and deltaY 200,
                    // deltaY2 = 24 + 10 = 34 and the view moves 10 pixels; upward drags follow the
                    // finger, so slopOffset -24 and deltaY -200 move it -176.
                    if (deltaY > 0) {
                        deltaY2 = (float) (slopOffset + deltaY * 0.05);
                    } else {
                        deltaY2 = deltaY;
                    }
                    this.deltaY = deltaY2;
                    targetView.setTranslationY(deltaY2 - slopOffset);
                    return true;
                }
                break;
            }
        }
        // Unconsumed cases return false so the view keeps its normal touch handling.
        return false;
    }

    public interface OutsideTouchListener {
        /**
         * Called when a user interacts with the view outside its bounds.
         */
        void onOutsideTouch();
    }
}
