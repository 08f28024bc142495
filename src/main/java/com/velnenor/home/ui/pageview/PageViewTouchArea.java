package com.velnenor.home.ui.pageview;

import android.view.MotionEvent;

import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.TouchableArea;
import com.velnenor.flix.util.GestureDetector;

/**
 * A touchable area that is intended for pageview to handle click and longpress.
 */
public class PageViewTouchArea extends TouchableArea {

    protected TouchListener mTouchListener;
    protected GestureDetector mGestureDetector;

    /**
     * @param scene The scene.
     * @param width Width of the touch area
     * @param height Height of the touch area
     */
    public PageViewTouchArea(Scene scene, float width, float height) {
        super(scene, width, height);
        mGestureDetector = new GestureDetector(scene.getContext());
    }

    /**
     * @param scene The scene.
     */
    public PageViewTouchArea(Scene scene) {
        super(scene);
        mGestureDetector = new GestureDetector(scene.getContext());
    }

    /**
     * @param listener The listener to receive click and longpress events.
     */
    public void setTouchListener(PageViewTouchAreaListener listener) {
        // Null detaches the current wrapper from the gesture detector and drops it; a non-null
        // listener is wrapped and registered.
        if (listener == null) {
            mGestureDetector.removeGestureListener(mTouchListener);
            mTouchListener = null;
        } else {
            mTouchListener = new TouchListener(listener);
            mGestureDetector.addGestureListener(mTouchListener);
        }
    }

    @Override
    public boolean onTouch(int action, boolean insideBounds, float x, float y, MotionEvent event) {
        // Every event goes to the detector and is consumed, whether or not it is inside the
        // bounds. Clicks and long presses reach the page only through the listener.
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Returning false leaves hover events unconsumed, so they pass on.
     */
    @Override
    public boolean onHover(int action, boolean insideBounds, float x, float y, MotionEvent event) {
        // Do not extend onHover-functionality.
        return false;
    }

    class TouchListener extends GestureDetector.GestureAdapter {

        PageViewTouchAreaListener mListener;

        public TouchListener(PageViewTouchAreaListener listener) {
            mListener = listener;
        }

        @Override
        public void onClick(float x, float y, MotionEvent event) {
            if (mListener != null) {
                // Coordinates are truncated toward zero before delivery, so 12.7 becomes 12. The
                // raw values are the MotionEvent's raw coordinates.
                mListener.onClick((int) x, (int) y, (int) event.getRawX(), (int) event.getRawY());
            }
        }

        @Override
        public boolean onLongPress(float x, float y, MotionEvent event) {
            // With no listener, a long press is reported as not handled.
            return mListener != null ? mListener.onLongPress((int) x, (int) y,
                    (int) event.getRawX(), (int) event.getRawY()) : false;
        }
    }
}
