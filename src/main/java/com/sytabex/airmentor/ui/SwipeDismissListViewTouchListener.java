/*
 * Turns a sideways drag on a ListView row into a dismissal. onTouch follows one gesture at a time,
 * from ACTION_DOWN to ACTION_UP or ACTION_CANCEL, and keeps the touched row, its start point and a
 * VelocityTracker in fields. At ACTION_UP it decides whether the row slides out or slides back.
 * Each slide-out raises mRunningAnimations. When a slide-out finishes, onSlideOutEnd queues its
 * position and view. When the count reaches zero, every queued position goes to onDismiss in one
 * call and the queued views are restored. setEnabled and the listener from makeScrollListener both
 * write mPaused, which ACTION_DOWN and ACTION_MOVE check.
 */
package com.sytabex.airmentor.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lets the user swipe a ListView row sideways to dismiss it. A row moved more than half the list
 * width, or flung sideways, slides out; the callbacks then get its position. Rows that slide out
 * while others are still moving are reported together, highest position first.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    public interface DismissCallbacks {
        /**
         * Whether the row at this position may be swiped at all.
         */
        boolean canDismiss(int position);

        /**
         * The rows have slid out; positions are in descending order.
         */
        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    private final ListView mListView;
    private final DismissCallbacks mCallbacks;

    private final int mSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private final long mAnimationTime;

    // Set while the list scrolls; no swipe starts then.
    private boolean mPaused = false;

    // The row under the finger, from ACTION_DOWN until the gesture ends.
    private View mDownView = null;
    private int mDownPosition = ListView.INVALID_POSITION;
    private float mDownX;
    private float mDownY;
    private boolean mSwiping = false;
    private VelocityTracker mVelocityTracker = null;

    // Rows sliding out and rows that have finished, reported when the last one finishes.
    private int mRunningAnimations = 0;
    private final List<Integer> mDismissedPositions = new ArrayList<Integer>();
    private final List<View> mDismissedViews = new ArrayList<View>();

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        mListView = listView;
        mCallbacks = callbacks;

        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        mSlop = vc.getScaledTouchSlop();
        // A flick has to reach sixteen times the platform's minimum fling speed to count, so a
        // slow release is judged only by the half-width distance rule.
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        // config_shortAnimTime is in milliseconds and serves as the duration of both the
        // slide-back and the slide-out animations.
        mAnimationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    public void setEnabled(boolean enabled) {
        mPaused = !enabled;
    }

    /**
     * A scroll listener for the same ListView: swiping is paused while the list is being scrolled.
     */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only SCROLL_STATE_TOUCH_SCROLL pauses swiping; idle and fling states turn it
                // back on. Any value a caller passed to setEnabled is therefore overwritten at the
                // next scroll-state change.
                setEnabled(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (mPaused) {
                    return false;
                }
                // pointToPosition takes coordinates local to the list and returns an adapter
                // position. getChildAt indexes only the visible children, so the first visible
                // position is subtracted: with position 10 first on screen, touching position 12
                // gives child 2.
                int position = mListView.pointToPosition((int) event.getX(), (int) event.getY());
                if (position != ListView.INVALID_POSITION && mCallbacks.canDismiss(position)) {
                    mDownView = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
                    if (mDownView != null) {
                        mDownPosition = position;
                        mDownX = event.getRawX();
                        mDownY = event.getRawY();
                        // The tracker doubles as the marker of a live gesture. MOVE, UP and CANCEL
                        // do nothing while it is null, which happens when the press missed a row
                        // or the row refused dismissal.
                        mVelocityTracker = VelocityTracker.obtain();
                        mVelocityTracker.addMovement(event);
                    }
                }
                // The list still gets the press, for clicks and scrolling.
                return false;
            }

            case MotionEvent.ACTION_MOVE: {
                if (mVelocityTracker == null || mPaused) {
                    break;
                }
                mVelocityTracker.addMovement(event);
                float deltaX = event.getRawX() - mDownX;
                float deltaY = event.getRawY() - mDownY;
                // The swipe starts only once the horizontal move passes the touch slop and the
                // vertical move is under half of it. With a slop of 16, dx 30 and dy 14 starts a
                // swipe, while dx 30 and dy 16 leaves the gesture to the list.
                if (!mSwiping && Math.abs(deltaX) > mSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    mSwiping = true;
                    // This stops the ListView's parents from intercepting the rest of the gesture
                    // once it is a swipe.
                    mListView.requestDisallowInterceptTouchEvent(true);
                    // Ends the list's own handling of the gesture (press state, long click).
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    mListView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                if (mSwiping) {
                    mDownView.setTranslationX(deltaX);
                    // Alpha falls linearly from 1 to 0 at half the list width and is clamped. With
                    // a width of 1000, dx 250 gives 0.5 and any dx of 500 or more gives 0.
                    mDownView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / mListView.getWidth())));
                    // Consuming the move keeps the list from scrolling while the row follows the
                    // finger.
                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (mVelocityTracker == null) {
                    break;
                }
                float deltaX = event.getRawX() - mDownX;
                mVelocityTracker.addMovement(event);
                // A unit of 1000 gives pixels per second, the same unit as mMinFlingVelocity and
                // mMaxFlingVelocity.
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocityX = mVelocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(mVelocityTracker.getYVelocity());

                // A swipe dismisses either when it ends past half the width or when it is a mostly
                // horizontal fling inside the velocity limits. In the fling case the fling must
                // point the same way as the drag, so flicking back toward the start slides the row
                // back.
                boolean dismiss = false;
                boolean toRight = false;
                if (mSwiping && Math.abs(deltaX) > mListView.getWidth() / 2) {
                    dismiss = true;
                    toRight = deltaX > 0;
                } else if (mSwiping && absVelocityX >= mMinFlingVelocity && absVelocityX <= mMaxFlingVelocity
                        && absVelocityY < absVelocityX && (velocityX > 0) == (deltaX > 0)) {
                    dismiss = true;
                    toRight = velocityX > 0;
                }

                // mSwiping is captured before resetGesture clears it, so the UP that ended a swipe
                // is still consumed.
                boolean swiped = mSwiping;
                if (dismiss) {
                    // The row and position are handed over now because resetGesture nulls
                    // mDownView and mDownPosition just after. The slide-out keeps its own copies.
                    slideOut(mDownView, mDownPosition, toRight);
                } else if (mSwiping) {
                    slideBack(mDownView);
                }
                // After the reset a new gesture can start on another row while this slide-out is
                // still running. That is how several rows come to be reported together.
                resetGesture();
                if (swiped) {
                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (mVelocityTracker == null) {
                    break;
                }
                if (mSwiping) {
                    slideBack(mDownView);
                }
                resetGesture();
                break;
            }
        }
        return false;
    }

    private void resetGesture() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
        }
        mVelocityTracker = null;
        mDownView = null;
        mDownPosition = ListView.INVALID_POSITION;
        mDownX = 0;
        mDownY = 0;
        mSwiping = false;
    }

    private void slideBack(View view) {
        view.animate()
                .translationX(0)
                .alpha(1)
                .setDuration(mAnimationTime)
                .setListener(null);
    }

    private void slideOut(final View view, final int position, boolean toRight) {
        // The count is raised before the animation starts, and each slide-out lowers it exactly
        // once in onSlideOutEnd. The batch is therefore reported only after the last row started
        // has finished.
        mRunningAnimations++;
        view.animate()
                .translationX(toRight ? mListView.getWidth() : -mListView.getWidth())
                .alpha(0)
                .setDuration(mAnimationTime)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // ViewPropertyAnimator keeps its listener for later animations on the same
                        // view. Clearing it stops a reused row from calling onSlideOutEnd again.
                        view.animate().setListener(null);
                        onSlideOutEnd(view, position);
                    }
                });
    }

    private void onSlideOutEnd(View view, int position) {
        mDismissedPositions.add(position);
        mDismissedViews.add(view);
        mRunningAnimations--;
        // While other rows are still sliding, the finished row waits in the lists. Nothing is
        // reported yet.
        if (mRunningAnimations > 0) {
            return;
        }

        // Rows finishing in the order 3, 7, 5 arrive as [7, 5, 3]. Descending order lets a caller
        // remove each row from its adapter in turn without shifting the positions still to be
        // removed.
        Collections.sort(mDismissedPositions, Collections.reverseOrder());
        int[] reverseSortedPositions = new int[mDismissedPositions.size()];
        for (int i = 0; i < reverseSortedPositions.length; i++) {
            reverseSortedPositions[i] = mDismissedPositions.get(i);
        }
        mCallbacks.onDismiss(mListView, reverseSortedPositions);

        // The list reuses row views, so put the dismissed ones back in place.
        for (View dismissedView : mDismissedViews) {
            dismissedView.setTranslationX(0);
            dismissedView.setAlpha(1);
        }
        mDismissedPositions.clear();
        mDismissedViews.clear();
    }
}
