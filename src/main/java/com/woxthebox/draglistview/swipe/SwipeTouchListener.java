/*
 * Lets ListSwipeItem rows in a RecyclerView be dragged sideways by watching the list's touches,
 * and also acts as its scroll listener. handleTouchEvent, called from both the intercept and touch
 * callbacks, feeds every event to a GestureDetector and records the swipeable row under
 * ACTION_DOWN. The gesture listener turns horizontal scrolls into item moves and flings into item
 * fling speed. On release or cancel the item settles, other open rows are reset, and the
 * SwipeListener hears the final direction. recyclerView and touchSlop are public fields the
 * constructor does not set, so recyclerView must be assigned before touches arrive.
 */
package com.woxthebox.draglistview.swipe;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public final class SwipeTouchListener extends RecyclerView.OnScrollListener implements RecyclerView.OnItemTouchListener {
  private GestureDetector gestureDetector;
  private SwipeGestureListener gestureListener;
  public SwipeListener listener;
  public RecyclerView recyclerView;
  /**
   * Row under the current gesture; it is cleared after each up or cancel.
   */
  ListSwipeItem swipingItem;
  /**
   * A drag starts only once horizontal travel passes twice this value.
   */
  public int touchSlop;

  private final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
    /**
     * Reset on every down; once true, onInterceptTouchEvent returns true and the list hands the
     * rest of the gesture to this listener.
     */
    boolean dragging;

    private SwipeGestureListener() {
    }

    @Override
    public final boolean onDown(MotionEvent e) {
      this.dragging = false;
      return true;
    }

    @Override
    public final boolean onFling(MotionEvent motionEventStart, MotionEvent motionEventEnd, float velocityX, float velocityY) {
      // Flings reach the item only while the list is idle and the item supports some swipe
      // direction. Only the horizontal velocity is passed on.
      if (motionEventStart != null && motionEventEnd != null && SwipeTouchListener.this.swipingItem != null && SwipeTouchListener.this.recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE && SwipeTouchListener.this.swipingItem.getSupportedSwipeDirection() != ListSwipeItem.SwipeDirection.NONE) {
        SwipeTouchListener.this.swipingItem.setFlingSpeed(velocityX);
        return true;
      }
      return false;
    }

    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
      if (e1 != null && e2 != null && SwipeTouchListener.this.swipingItem != null) {
        if (SwipeTouchListener.this.recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
          float deltaX = Math.abs(e2.getX() - e1.getX());
          float deltaY = Math.abs(e2.getY() - e1.getY());
          // Example: with touchSlop 8, deltaX must exceed 16 and deltaY must stay under half of
          // deltaX. So deltaX 20 with deltaY 9 starts a drag, while deltaY 11 does not.
          if (!this.dragging && deltaX > SwipeTouchListener.this.touchSlop * 2 && 0.5f * deltaX > deltaY) {
            this.dragging = true;
            SwipeTouchListener.this.recyclerView.requestDisallowInterceptTouchEvent(true);
            SwipeTouchListener.this.swipingItem.handleSwipeMoveStarted(SwipeTouchListener.this.listener);
          }
          if (this.dragging) {
            // distanceX is the old x minus the new x, so negating it moves the item with the
            // finger.
            SwipeTouchListener.this.swipingItem.handleSwipeMove(-distanceX, SwipeTouchListener.this.recyclerView.getChildViewHolder(SwipeTouchListener.this.swipingItem));
            return true;
          }
        }
      }
      return false;
    }
  }

  /**
   * Adds an end-of-swipe report to the base swipe listener.
   */
  public interface SwipeListener extends ListSwipeHelper.OnSwipeListener {
    void onSwiped(ListSwipeItem swipeableItemView, ListSwipeItem.SwipeDirection swipedDirection);
  }

  /**
   * Leaves onSwiped empty, so users override only the callbacks they need.
   */
  public static abstract class SwipeListenerAdapter extends ListSwipeHelper.OnSwipeListenerAdapter implements SwipeListener {
    @Override
    public void onSwiped(ListSwipeItem item, ListSwipeItem.SwipeDirection swipedDirection) {
    }
  }

  public SwipeTouchListener(Context context, SwipeListener listener) {
    this.listener = listener;
    this.gestureListener = new SwipeGestureListener();
    this.gestureDetector = new GestureDetector(context, this.gestureListener);
  }

  /**
   * Resets every ListSwipeItem child except the given view; null resets all of them.
   */
  public final void closeOtherItems(View toBeShownItem) {
    int count = this.recyclerView.getChildCount();
    for (int i = 0; i < count; i++) {
      View child = this.recyclerView.getChildAt(i);
      if ((child instanceof ListSwipeItem) && child != toBeShownItem) {
        ((ListSwipeItem) child).resetSwipe(true);
      }
    }
  }

  @Override
  public final boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
    handleTouchEvent(rv, e);
    // Returning dragging claims the gesture once a horizontal drag starts, so later events arrive
    // through onTouchEvent.
    return this.gestureListener.dragging;
  }

  @Override
  public final void onTouchEvent(RecyclerView rv, MotionEvent e) {
    handleTouchEvent(rv, e);
  }

  private void handleTouchEvent(RecyclerView rv, MotionEvent e) {
    // The detector sees each event first, so onDown clears dragging before a new row is picked.
    this.gestureDetector.onTouchEvent(e);
    switch (e.getAction()) {
      case MotionEvent.ACTION_DOWN:
        View foundItem = null;
        float x = e.getX();
        float y = e.getY();
        foundItem = rv.findChildViewUnder(x, y);
        // A row is kept only if it supports some swipe direction; otherwise swipingItem keeps its
        // earlier value, which is null after an up or cancel.
        if ((foundItem instanceof ListSwipeItem) && ((ListSwipeItem) foundItem).getSupportedSwipeDirection() != ListSwipeItem.SwipeDirection.NONE) {
          this.swipingItem = (ListSwipeItem) foundItem;
          return;
        }
        return;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        // A release with no swipeable row resets every row.
        if (this.swipingItem == null) {
          closeOtherItems(null);
          break;
        }
        final ListSwipeItem item = this.swipingItem;
        // Let the released item settle, then report where it was swiped
        item.handleSwipeUp(new AnimatorListenerAdapter() {
          @Override
          public final void onAnimationEnd(Animator animation) {
            // Other rows close only when this item actually began a swipe.
            if (item.isSwipeStarted()) {
              closeOtherItems(item);
            }
            if (SwipeTouchListener.this.listener != null) {
              SwipeTouchListener.this.listener.onSwiped(item, item.getSwipedDirection());
            }
          }
        });
        break;
      // Moves and other actions return here, keeping the item and the disallow request until the
      // gesture ends.
      default:
        return;
    }
    // After up or cancel the item is dropped and the list may intercept again.
    this.swipingItem = null;
    this.recyclerView.requestDisallowInterceptTouchEvent(false);
  }

  @Override
  public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
    // Any change in scroll state resets all rows.
    closeOtherItems(null);
  }

  @Override
  public final void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    // Nothing to do: once a horizontal drag has started, this listener itself asks the list not
    // to intercept.
  }
}
