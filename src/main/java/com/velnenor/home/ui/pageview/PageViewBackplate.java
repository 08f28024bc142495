/*
 * Catches gestures on the page background: a gesture detector, fed by the touch area, turns clicks
 * and long presses into integer local and raw screen coordinates for a backplate listener.
 */
package com.velnenor.home.ui.pageview;

import android.view.MotionEvent;

import com.velnenor.flix.components.Scene;
import com.velnenor.flix.util.GestureDetector;

public class PageViewBackplate extends PageViewTouchArea {

    public PageViewBackplate(Scene scene, float width, float height) {
        super(scene, width, height);
        // The detector is created here, but no gesture listener is attached until setTouchListener
        // is called.
        mGestureDetector = new GestureDetector(scene.getContext());
    }

    public interface PageViewBackPlateListener extends PageViewTouchAreaListener {

    }

    public void setTouchListener(PageViewBackPlateListener listener) {
        mTouchListener = new TouchListener(listener);
        mGestureDetector.addGestureListener(mTouchListener);
    }

    class TouchListener extends PageViewTouchArea.TouchListener {
        public TouchListener(PageViewBackPlateListener listener) {
            super(listener);
        }

        @Override
        public void onClick(float x, float y, MotionEvent sourceEvent) {
            if (mListener != null) {
                // Float coordinates are truncated by the casts; for example, 12.7 becomes 12.
                mListener.onClick((int)x, (int)y, (int)sourceEvent.getRawX(), (int)sourceEvent.getRawY());
            }
        }

        @Override
        public boolean onLongPress(float x, float y, MotionEvent sourceEvent) {
            // With no listener, long presses are reported as not handled.
            return mListener != null ? mListener.onLongPress((int)x, (int)y, (int)sourceEvent.getRawX(), (int)sourceEvent.getRawY()) : false;
        }
    }
}
