/*
 * Turns raw touch events for one tracked pointer into press, drag, fling, click, long-press,
 * secondary-click and release callbacks, which go to an ordered list of GestureListeners.
 * onTouchEvent sends each masked action to a handleTouch* method. Those methods move a TouchState
 * machine from RESTING to PRESSED, then to DRAGGING, LONG_PRESSED or a disabled-drag state, and
 * handleTouchEnd brings it back to RESTING. A press posts a LongPressRunnable on the Handler, and
 * it acts only if the state is still PRESSED when it runs. The VelocityTracker exists only between
 * a press and handleTouchEnd.
 */
package com.velnenor.flix.util;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import java.util.ArrayList;

/**
 * Handles touches and determines the gestures performed.
 * This class can be used as a replacement for android.view.GestureDetector,
 * to get extended functionality.
 */
public class GestureDetector {

    /**
     * RESTING means no gesture is being tracked. DISABLED_DRAG means the finger passed the touch
     * slop along an axis whose dragging is turned off. DISABLED_DRAG_OUTSIDE_THRESHOLD means it
     * also moved past mDragSlop along that axis.
     */
    protected enum TouchState {
        RESTING, PRESSED, LONG_PRESSED, DRAGGING, DISABLED_DRAG, DISABLED_DRAG_OUTSIDE_THRESHOLD
    }

    protected TouchState mState;
    protected VelocityTracker mVelocityTracker;
    /**
     * Stored squared so it can be compared with the squared press distance without a square root;
     * a slop of 8 pixels is stored as 64.
     */
    protected int mTouchSlopSq;
    /**
     * A distance in pixels along a single axis, not squared. It is checked only along an axis
     * whose dragging is disabled.
     */
    protected int mDragSlop;
    /**
     * The press position is the origin for slop checks, and it is the position reported to onClick
     * and onLongPress.
     */
    protected float mPressX;
    protected float mPressY;
    /**
     * The previous position of the tracked pointer, so onDrag deltas are measured from one move to
     * the next.
     */
    protected float mLastX;
    protected float mLastY;
    protected ArrayList<GestureListener> mGestureListeners;
    protected Handler mHandler;
    protected LongPressRunnable mLongPressRunnable = new LongPressRunnable();
    protected boolean mHorizontalDraggingEnabled;
    protected boolean mVerticalDraggingEnabled;
    /**
     * A value of -1 means the system long-press timeout is used.
     */
    protected long mLongPressDelay;
    protected int mPointerId;
    /**
     * Marks mPointerId as belonging to the current gesture; handleTouchEnd clears it.
     */
    protected boolean mIsPointerIdInitialized;

    /**
     * Owns a copy of the down event for the pending long press and must recycle it when it
     * replaces or drops it.
     */
    protected final class LongPressRunnable implements Runnable {

        private MotionEvent mEvent;

        /**
         * Recycles any event it already holds before storing the new one, so passing null just
         * releases the held event.
         */
        public void setEvent(MotionEvent event) {
            if (mEvent != null) {
                mEvent.recycle();
            }
            mEvent = event;
        }

        @Override
        public void run() {
            // If a drag started or the touch ended before the delay passed, the state is no longer
            // PRESSED and nothing is delivered.
            if (mState == TouchState.PRESSED) {
                int nbrGestureListeners = mGestureListeners.size();
                for (int i = 0; i < nbrGestureListeners; i++) {
                    // Every listener is called even after one returns true. Any true result moves
                    // the state to LONG_PRESSED, which stops click on release and stops drag on
                    // move.
                    if (mGestureListeners.get(i).onLongPress(mPressX, mPressY, mEvent)) {
                        mState = TouchState.LONG_PRESSED;
                    }
                }
                // Releases the copied down event once the listeners have used it.
                setEvent(null);
            }
        }
    }

    /**
     * User gesture events callback interface.
     */
    public interface GestureListener {

        /** Called on the ACTION_DOWN event (button pressed). */
        public void onPress(float posX, float posY, MotionEvent sourceEvent);

        /**
         * Called when the ACTION_MOVE touch event has moved an appropriate distance from the
         * ACTION_DOWN event.
         */
        public void onDrag(float posX, float posY, float deltaX, float deltaY, MotionEvent sourceEvent);

        /** Called when the ACTION_UP event is triggered by the dragging of the finger. */
        public void onFling(float posX, float posY, float vx, float vy, MotionEvent sourceEvent);

        /**
         * Called when the ACTION_UP event is triggered without any large dragging of the finger
         * before that.
         */
        public void onClick(float posX, float posY, MotionEvent sourceEvent);

        /**
         * Called when the user has held a button pressed for a certain time.
         * If any {@link GestureListener} returns true for long press, then no click or drag
         * events will be delivered until the button is released.
         * @return <code>true</code> if the long press was handled.
         */
        public boolean onLongPress(float posX, float posY, MotionEvent sourceEvent);

        /** Called for the ACTION_POINTER_UP event. */
        public void onSecondaryClick(float posX, float posY, MotionEvent sourceEvent);

        /** Called once the drag has started. */
        public void onDraggingStarted();

        /** Called when the tracked touch sequence ends. */
        public void onReleased();
    }

    /**
     * GestureAdapter provides an adapter for {@link GestureListener} in case you do not
     * want to implement all the methods yourself.
     */
    public static class GestureAdapter implements GestureListener {

        @Override
        public void onPress(float posX, float posY, MotionEvent sourceEvent) {
        }

        @Override
        public void onDrag(float posX, float posY, float deltaX, float deltaY, MotionEvent sourceEvent) {
        }

        @Override
        public void onFling(float posX, float posY, float vx, float vy, MotionEvent sourceEvent) {
        }

        @Override
        public void onClick(float posX, float posY, MotionEvent sourceEvent) {
        }

        @Override
        public boolean onLongPress(float posX, float posY, MotionEvent sourceEvent) {
            return false;
        }

        @Override
        public void onSecondaryClick(float posX, float posY, MotionEvent sourceEvent) {
        }

        @Override
        public void onDraggingStarted() {
        }

        @Override
        public void onReleased() {
        }

    }

    /**
     * Uses the density-scaled system touch slop, and -1 to pick the system long-press timeout.
     */
    public GestureDetector(Context context) {
        int touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        init(touchSlop, -1L);
    }

    public void onDestroy() {
        clearGestureListeners();
    }

    /**
     * The drag slop is six times the raw slop, so a slop of 8 gives 48 pixels. The no-argument
     * Handler binds to the calling thread's Looper, so callbacks run on that thread.
     */
    protected void init(int touchSlop, long longPressDelay) {
        mGestureListeners = new ArrayList<GestureListener>();
        setTouchSlop(touchSlop);
        setDragSlop(6 * touchSlop);
        mLongPressDelay = longPressDelay;
        mHorizontalDraggingEnabled = true;
        mVerticalDraggingEnabled = true;
        mState = TouchState.RESTING;
        mHandler = new Handler();
    }

    public void addGestureListener(GestureListener listener) {
        mGestureListeners.add(listener);
    }

    public void removeGestureListener(GestureListener listener) {
        mGestureListeners.remove(listener);
    }

    public void clearGestureListeners() {
        mGestureListeners.clear();
    }

    /**
     * A slop of 10 pixels is stored as 100.
     */
    public void setTouchSlop(int touchSlop) {
        mTouchSlopSq = touchSlop * touchSlop;
    }

    public void setDragSlop(int pixels) {
        mDragSlop = pixels;
    }

    public void setVerticalDraggingEnabled(boolean drag) {
        mVerticalDraggingEnabled = drag;
    }

    /**
     * Releases the held down event and drops any pending long-press callback; removeCallbacks has
     * no effect when nothing is pending.
     */
    public void cancelLongPress() {
        mLongPressRunnable.setEvent(null);
        mHandler.removeCallbacks(mLongPressRunnable);
    }

    /**
     * Returns true for every event, null included, so the caller keeps getting the rest of the
     * touch sequence.
     */
    public boolean onTouchEvent(MotionEvent event) {

        if (event == null) {
            return true;
        }
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            handleTouchDown(event, event.getPointerId(0));
            break;
        case MotionEvent.ACTION_MOVE:
            handleTouchMove(event);
            break;
        case MotionEvent.ACTION_UP:
            handleTouchUp(event);
            break;
        // Extra fingers are not tracked when they land; only their release is handled.
        case MotionEvent.ACTION_POINTER_DOWN:
            break;
        case MotionEvent.ACTION_POINTER_UP:
            handleTouchPointerUp(event);
            break;
        // ACTION_CANCEL and any other action end the gesture as if it were released, but they send
        // no click or fling.
        default:
            handleTouchEnd();
            break;
        }
        return true;
    }

    /**
     * If the pointer is not in the event, nothing changes and no callbacks are sent. The state is
     * PRESSED before onPress runs, and the long-press timer starts after all listeners have run.
     */
    protected void handleTouchDown(MotionEvent event, int pointerId) {
        int index = event.findPointerIndex(pointerId);
        if (index != -1) {
            mVelocityTracker = VelocityTracker.obtain();
            mVelocityTracker.addMovement(event);
            float x = event.getX(index);
            float y = event.getY(index);
            mPointerId = pointerId;
            mIsPointerIdInitialized = true;
            mPressX = x;
            mPressY = y;
            mLastX = x;
            mLastY = y;
            mState = TouchState.PRESSED;
            int nbrGestureListeners = mGestureListeners.size();
            for (int i = 0; i < nbrGestureListeners; i++) {
                mGestureListeners.get(i).onPress(x, y, event);
            }
            // The runnable keeps a copy of the down event and hands it to onLongPress. It is cleared on
            // cancel and after the runnable runs, so it is not held past the gesture.
            mLongPressRunnable.setEvent(MotionEvent.obtain(event));

            long longPressDelay = mLongPressDelay != -1 ? mLongPressDelay : ViewConfiguration.getLongPressTimeout();
            mHandler.postDelayed(mLongPressRunnable, longPressDelay);
        }
    }

    /**
     * The RESTING check also keeps mVelocityTracker from being used after handleTouchEnd has
     * recycled it.
     */
    protected void handleTouchMove(MotionEvent event) {
        if (mState == TouchState.RESTING) {
            return;
        }
        int i = 0;
        int nbrGestureListeners = 0;
        mVelocityTracker.addMovement(event);
        int index = event.findPointerIndex(mPointerId);
        if (index != -1) {
            float x = event.getX(index);
            float y = event.getY(index);
            float lastX = mLastX;
            float lastY = mLastY;
            mLastX = x;
            mLastY = y;

            // DISABLED_DRAG is checked again because the total movement from the press may later
            // favour an enabled axis and start a drag.
            if (mState == TouchState.PRESSED || mState == TouchState.DISABLED_DRAG) {
                startDragIfNeeded(x, y);
            }

            // Deltas come from the previous move. For a press at x=100, an earlier move to 105 and
            // this move to 120, deltaX is 15, not 20.
            if (mState == TouchState.DRAGGING) {
                float deltaX = x - lastX;
                float deltaY = y - lastY;
                nbrGestureListeners = mGestureListeners.size();
                for (i = 0; i < nbrGestureListeners; i++) {
                    mGestureListeners.get(i).onDrag(x, y, deltaX, deltaY, event);
                }
            }
        }
    }

    protected void handleTouchUp(MotionEvent event) {
        if (mState == TouchState.RESTING) {
            return;
        }
        int nbrGestureListeners = 0;
        int i = 0;
        // The position is read from pointer index 0 of the up event.
        float x = event.getX();
        float y = event.getY();
        mLastX = x;
        mLastY = y;

        if (mState == TouchState.DRAGGING) {
            mVelocityTracker.addMovement(event);
            // The argument 1000 gives the velocity in pixels per second.
            mVelocityTracker.computeCurrentVelocity(1000);
            float velocityX = mVelocityTracker.getXVelocity();
            float velocityY = mVelocityTracker.getYVelocity();
            nbrGestureListeners = mGestureListeners.size();
            for (i = 0; i < nbrGestureListeners; i++) {
                mGestureListeners.get(i).onFling(x, y, velocityX, velocityY, event);
            }
        } else if (mState == TouchState.PRESSED) {
            nbrGestureListeners = mGestureListeners.size();
            for (i = 0; i < nbrGestureListeners; i++) {
                mGestureListeners.get(i).onClick(mPressX, mPressY, event);
            }
        }

        // Runs after velocity is read, because it recycles the tracker.
        handleTouchEnd();
    }

    protected void handleTouchPointerUp(MotionEvent event) {
        if (mState == TouchState.RESTING) {
            return;
        }

        // Submit secondary touch up event.
        int actionIndex = event.getActionIndex();
        int nbrGestureListeners = mGestureListeners.size();
        int i = 0;
        for (i = 0; i < nbrGestureListeners; i++) {
            // The coordinates are cut to whole numbers before they are passed on as floats. The
            // callback runs for whichever pointer lifts, the tracked one included.
            mGestureListeners.get(i).onSecondaryClick((int) event.getX(actionIndex), (int) event.getY(actionIndex), event);
        }

        // Switch pointer id in case going from 2 to 1 pointers
        int actionId = event.getPointerId(actionIndex);
        // When the tracked finger lifts while another stays down, the gesture restarts on the
        // remaining finger. Listeners get onReleased and then onPress, and a new long-press timer
        // starts. The new pointer is at index 1 if the lifting one is at index 0, and at index 0
        // otherwise.
        if (mIsPointerIdInitialized && actionId == mPointerId) {
            int newPointerId = event.getPointerId(actionIndex == 0 ? 1 : 0);
            handleTouchEnd();
            handleTouchDown(event, newPointerId);
        }
    }

    /**
     * The RESTING check makes a repeat call do nothing, so onReleased fires once per gesture.
     */
    protected void handleTouchEnd() {
        if (mState == TouchState.RESTING) {
            return;
        }
        cancelLongPress();
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        mState = TouchState.RESTING;
        mIsPointerIdInitialized = false;
        int nbrGestureListeners = mGestureListeners.size();
        for (int i = 0; i < nbrGestureListeners; i++) {
            mGestureListeners.get(i).onReleased();
        }
    }

    /**
     * The offsets are cut to whole numbers. With a slop of 8 (squared 64), a press at (100,100)
     * and a move to (106,106) give 72, so both axes enabled means DRAGGING. With vertical dragging
     * off, dx=6 and dy=6 favour neither axis. The dy check against a drag slop of 48 fails too, so
     * the long press is cancelled and the state becomes DISABLED_DRAG.
     */
    protected void startDragIfNeeded(float x, float y) {
        int deltaX = (int) (x - mPressX);
        int deltaY = (int) (y - mPressY);

        final int distanceSq = deltaX * deltaX + deltaY * deltaY;
        if (distanceSq > mTouchSlopSq) {
            if (mHorizontalDraggingEnabled && mVerticalDraggingEnabled) {
                mState = TouchState.DRAGGING;
            } else if (mHorizontalDraggingEnabled && (deltaX * deltaX) > (deltaY * deltaY)) {
                mState = TouchState.DRAGGING;
            } else if (mVerticalDraggingEnabled && (deltaY * deltaY) > (deltaX * deltaX)) {
                mState = TouchState.DRAGGING;
            }

            // onDraggingStarted runs before the first onDrag for the same move event.
            if (mState == TouchState.DRAGGING) {
                int nbrGestureListeners = mGestureListeners.size();
                for (int i = 0; i < nbrGestureListeners; i++) {
                    mGestureListeners.get(i).onDraggingStarted();
                }
            } else if (!mHorizontalDraggingEnabled && Math.abs(deltaX) > mDragSlop) {
                mState = TouchState.DISABLED_DRAG_OUTSIDE_THRESHOLD;
            } else if (!mVerticalDraggingEnabled && Math.abs(deltaY) > mDragSlop) {
                mState = TouchState.DISABLED_DRAG_OUTSIDE_THRESHOLD;
            } else if (mState == TouchState.PRESSED) {
                cancelLongPress();
                mState = TouchState.DISABLED_DRAG;
            }
        }
    }

}
