package com.velnenor.flix.components;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public abstract class TouchableArea extends Component implements Scene.Touchable {

    protected class LongPressRunnable implements Runnable {
        @Override
        public void run() {
            // Long press
            notifyTouch(4, mTouchingInside, null);
        }
    }

    protected boolean mEnabled;

    protected float mPadLeft;
    protected float mPadTop;
    protected float mPadRight;
    protected float mPadBottom;

    protected int mTouchSlopSq;

    protected boolean mHandlingEvents;
    protected boolean mTouchingInside;
    protected boolean mHoveringInside;

    protected boolean mWithinTouchSlop;
    protected boolean mTrackTouchFromOutside;
    protected boolean mTrackDragging;

    protected float mLastX;
    protected float mLastY;
    protected float mPressedX;
    protected float mPressedY;
    protected float[] mTempFloats;
    protected float[] mLocalLatest;

    protected boolean mLongPressEnabled;
    protected LongPressRunnable mLongPressRunnable;
    protected long mLongPressDelay;
    protected boolean mLongPressing;

    public TouchableArea(Scene scene) {
        super(scene);
        init(scene);
    }

    public TouchableArea(Scene scene, float width, float height) {
        super(scene);
        setSize(width, height);
        init(scene);
    }

    private void init(Scene scene) {
        mLocalLatest = new float[2];

        setEnabled(true);
        setTouchSlop(-1);
        setLongPressDelay(-1);
        setKeepUpdatedTransformMatrix(true);
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public void setTouchPadding(float pad) {
        setTouchPadding(pad, pad, pad, pad);
    }

    public void setTouchPadding(float left, float top, float right, float bottom) {
        mPadLeft = left;
        mPadTop = top;
        mPadRight = right;
        mPadBottom = bottom;
    }

    public void setTouchSlop(int touchSlop) {
        // -1 picks the system scaled touch slop, which needs the scene context. Other negative
        // values give zero slop, so any move leaves it.
        if (touchSlop == -1) {
            touchSlop = ViewConfiguration.get(mScene.getContext()).getScaledTouchSlop();
        }
        // The slop is stored squared to match the squared distance test in onTouchEvent.
        mTouchSlopSq = touchSlop < 0 ? 0 : (touchSlop * touchSlop);
    }

    public void setLongPressEnabled(boolean longPressEnabled) {
        if (longPressEnabled != mLongPressEnabled) {
            if (!longPressEnabled) {
                cancelLongPress();
            }
            mLongPressEnabled = longPressEnabled;
            // The runnable exists only while long press is enabled. Posting happens only when it
            // is enabled, so a null runnable is never posted.
            mLongPressRunnable = longPressEnabled ? new LongPressRunnable() : null;
        }
    }

    public void setLongPressDelay(long longPressDelay) {
        mLongPressDelay = longPressDelay;
    }

    /**
     * If <code>true</code>, a touch gesture that starts outside of this area is also tracked.
     * @param track True to track touch gestures starting outside of this area.
     */
    public void setTrackTouchFromOutside(boolean track) {
        mTrackTouchFromOutside = track;
    }

    /**
     * If <code>true</code>, notifies when a touch is dragged into or out of this area.
     */
    public void setTrackTouchDragging(boolean track) {
        mTrackDragging = track;
    }

    /**
     * If this component is currently pressed.
     */
    public boolean isTouched() {
        return mTouchingInside;
    }

    /**
     * Tells whether the last motion event's x and y is within the tap slop (see
     * {@link ViewConfiguration#getScaledTouchSlop()}) from the down action's position.
     */
    public boolean isWithinTouchSlop() {
        return mWithinTouchSlop;
    }

    /**
     * If currently in a touch gesture, stop handling it without any notification.
     */
    public void abortTouchGesture() {
        // Clears state with no notification, so onTouch never sees a release or cancel for this
        // gesture.
        cancelLongPress();
        mHandlingEvents = false;
        mTouchingInside = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mEnabled) {
            return false;
        }

        boolean handled = false;

        final int actionMasked = ev.getAction();

        // After a DOWN that was not claimed, later events of that gesture are ignored. A new DOWN
        // always resets the tracking state.
        if (mHandlingEvents || actionMasked == MotionEvent.ACTION_DOWN) {
            final float x = ev.getX();
            final float y = ev.getY();
            mLastX = x;
            mLastY = y;

            switch (actionMasked) {
                case MotionEvent.ACTION_DOWN:
                    // With tracking from outside, any DOWN starts handling, even outside the area.
                    // Local coordinates are then computed regardless of position.
                    if (mTrackTouchFromOutside) {
                        mTouchingInside = transformToLocalCoordinates(x, y, true, mLocalLatest);
                        mHandlingEvents = true;
                    } else {
                        mTouchingInside = transformToLocalCoordinates(x, y, false, mLocalLatest);
                        mHandlingEvents = mTouchingInside;
                    }

                    if (mHandlingEvents) {
                        mPressedX = x;
                        mPressedY = y;
                        mWithinTouchSlop = true;

                        if (mLongPressEnabled) {
                            mLongPressing = true;
                            // A delay of -1 means the system long-press timeout is used.
                            long delay = mLongPressDelay != -1 ? mLongPressDelay
                                    : ViewConfiguration.getLongPressTimeout();
                            mScene.getHandler().postDelayed(mLongPressRunnable, delay);
                        }

                        // Press
                        handled |= notifyTouch(1, mTouchingInside, ev);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    cancelLongPress();
                    // The inside state is captured before it is cleared, so the release
                    // notification reports where the finger was when it lifted.
                    boolean inside = mTouchingInside;
                    mTouchingInside = false;
                    // Release
                    handled |= notifyTouch(0, inside, ev);
                    mHandlingEvents = false;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    cancelLongPress();
                    inside = mTouchingInside;
                    mTouchingInside = false;
                    // Cancelled
                    handled |= notifyTouch(15, inside, ev);
                    mHandlingEvents = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Once the finger leaves the slop, it is never counted as within slop again
                    // for this gesture, even if it moves back. Long press is cancelled at that
                    // point.
                    if (mWithinTouchSlop) {
                        float dx = x - mPressedX;
                        float dy = y - mPressedY;
                        float dSq = dx * dx + dy * dy;
                        // Squared distances avoid a square root. With a slop of 8, the squared
                        // threshold is 64, so a move of (6, 6), squared distance 72, leaves the
                        // slop.
                        if (dSq > mTouchSlopSq) {
                            cancelLongPress();
                            mWithinTouchSlop = false;
                        }
                    }

                    boolean dragChangeDone = false;
                    // Crossing the area edge produces enter or leave notifications in place of the
                    // move notification for that event.
                    if (mTrackDragging) {
                        inside = transformToLocalCoordinates(x, y, true, mLocalLatest);
                        if (!mTouchingInside) {
                            if (inside) {
                                mTouchingInside = true;
                                dragChangeDone = true;
                                // Dragged into the area
                                handled |= notifyTouch(6, true, ev);
                            }
                        } else if (!inside) {
                            mTouchingInside = false;
                            dragChangeDone = true;
                            // Dragged out of the area
                            handled |= notifyTouch(5, true, ev);
                        }
                    }
                    if (!dragChangeDone) {
                        // Moved within or beyond the touch slop
                        handled |= notifyTouch(mWithinTouchSlop ? 3 : 2,
                                mTouchingInside, ev);
                    }
                    break;
            }
        }
        return handled;
    }

    @Override
    public boolean onHoverEvent(MotionEvent ev) {
        final int actionMasked = ev.getAction();

        boolean handled = false;
        boolean enterExitChange = false;
        final float x = ev.getX();
        final float y = ev.getY();
        boolean inside = transformToLocalCoordinates(x, y, true, mLocalLatest);
        // Hover enter fires on ENTER, or on a MOVE inside the area. Exit fires on EXIT, or on a
        // MOVE outside the area. Plain move notifications are sent only for moves that did not
        // change the state.
        if (!mHoveringInside) {
            if (inside && (actionMasked == MotionEvent.ACTION_HOVER_ENTER
                    || actionMasked == MotionEvent.ACTION_HOVER_MOVE)) {
                mHoveringInside = true;
                // Hover enter
                handled |= notifyHover(17, true, ev);
                enterExitChange = true;
            }

        } else {
            if (actionMasked == MotionEvent.ACTION_HOVER_EXIT
                    || (!inside && actionMasked == MotionEvent.ACTION_HOVER_MOVE)) {
                mHoveringInside = false;
                // Hover exit
                handled |= notifyHover(16, true, ev);
                enterExitChange = true;
            }
        }
        if (!enterExitChange && actionMasked == MotionEvent.ACTION_HOVER_MOVE) {
            // Hovering
            handled |= notifyHover(18, mHoveringInside, ev);
        }
        return handled;
    }

    protected boolean notifyTouch(int event, boolean insideArea, MotionEvent sceneEvent) {
        return onTouch(event, insideArea, mLocalLatest[0], mLocalLatest[1], sceneEvent);
    }

    protected boolean notifyHover(int event, boolean insideArea, MotionEvent sceneEvent) {
        return onHover(event, insideArea, mLocalLatest[0], mLocalLatest[1], sceneEvent);
    }

    public abstract boolean onTouch(int event, boolean insideArea, float x, float y, MotionEvent sceneEvent);

    public abstract boolean onHover(int event, boolean insideArea, float x, float y, MotionEvent sceneEvent);

    /**
     * See {@link #transformToLocalCoordinates(float, float, boolean, float[])}.
     *
     * @param x The x coordinate to query.
     * @param y The y coordinate to query.
     * @return True if x,y is contained within this TouchableArea.
     */
    public boolean contains(float x, float y) {
        return transformToLocalCoordinates(x, y, false, null);
    }

    /**
     * Returns <code>true</code> if the given coordinates in the scene intersects this
     * TouchableArea's drawn area (also transformed if applicable), and populates outCoords
     * if applicable.
     * <p>
     * The <code>calcIfOutside</code> parameter is used to tell if the local coordinates should be
     * calculated regardless of whether the given coordinates were outside this TouchableArea's
     * area or not. When transformed, the local coordinates are calculated by projecting the
     * coordinates onto the rectangle of this TouchableArea's area (including padding).
     *
     * @param x The x coordinate in the scene to query.
     * @param y The y coordinate in the scene to query.
     * @param calcIfOutside If local coordinates should be calculated if given coordinates are
     *                      outside the TouchableArea's area.
     * @param outCoords Will be populated with x and y in this TouchableArea's coordinate system
     *                  if and only if given coordinates are inside this TouchableArea's
     *                  area or <code>calcIfOutside</code>
     *                  is true. Can be <code>null</code> if only the return value is of interest.
     * @return True if x,y is contained within this TouchableArea.
     */
    public boolean transformToLocalCoordinates(float x, float y, boolean calcIfOutside,
            float[] outCoords) {
        boolean isInside;
        if (mTransformMatrix != null) {
            isInside = projectPointOnArea(x, y, calcIfOutside, outCoords);
        } else if (mScaled) {
            // Padding is in unscaled units, so it is scaled along with the size. Local coordinates
            // are divided back by the scale, so they are measured from the padded top-left corner.
            float left = mDrawnLeft - mPadLeft * mScalingX;
            float top = mDrawnTop - mPadTop * mScalingY;
            float right = mDrawnLeft + (mWidth + mPadRight) * mScalingX;
            float bottom = mDrawnTop + (mHeight + mPadBottom) * mScalingY;
            isInside = (x >= left && y >= top && x <= right && y <= bottom);
            if (outCoords != null && (calcIfOutside || isInside)) {
                outCoords[0] = (x - left) / mScalingX;
                outCoords[1] = (y - top) / mScalingY;
            }
        } else {
            float left = mDrawnLeft - mPadLeft;
            float top = mDrawnTop - mPadTop;
            float right = mDrawnLeft + mWidth + mPadRight;
            float bottom = mDrawnTop + mHeight + mPadBottom;
            isInside = (x >= left && y >= top && x <= right && y <= bottom);
            if (outCoords != null && (calcIfOutside || isInside)) {
                // Local coordinates start at the padded corner. For example, with a left padding
                // of 5, a touch at the drawn left edge gives a local x of 5.
                outCoords[0] = x - left;
                outCoords[1] = y - top;
            }
        }
        return isInside;
    }

    protected boolean projectPointOnArea(float x, float y, boolean calcIfOutside,
            float[] outCoords) {
        float left = -mPadLeft;
        float top = -mPadTop;
        float right = mWidth + mPadRight;
        float bottom = mHeight + mPadBottom;

        boolean isInside;
        if (mTempFloats == null) {
            mTempFloats = new float[8];
        }

        ComponentTransform.transformRectangle(
                left, top, right, bottom,
                mTransformMatrix, mTempFloats);

        // When the caller wants coordinates for outside points, the bounding-rect prefilter is
        // skipped. Otherwise a cheap bounding-box test rejects far points before the exact
        // projection.
        if ((calcIfOutside && outCoords != null)
                || ComponentTransform.intersectPointWithBoundingRect(
                x, y, mTempFloats, 0, 8)) {
            isInside = ComponentTransform.projectPointOnRectangle(
                    x, y,
                    mTempFloats[0], mTempFloats[1],
                    mTempFloats[2], mTempFloats[3],
                    mTempFloats[4], mTempFloats[5],
                    mTempFloats);
            if (outCoords != null && (calcIfOutside || isInside)) {
                // The projection leaves normalized 0 to 1 positions in the first two slots. These
                // are scaled by the padded width and height to give local units.
                outCoords[0] = mTempFloats[0] * (right - left);
                outCoords[1] = mTempFloats[1] * (bottom - top);
            }
        } else {
            isInside = false;
        }

        return isInside;
    }

    /**
     * Removing the callback only when one is pending avoids touching the handler when no long
     * press was posted.
     */
    protected void cancelLongPress() {
        if (mLongPressing) {
            mLongPressing = false;
            mScene.getHandler().removeCallbacks(mLongPressRunnable);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

}
