package com.velnenor.home;

import android.graphics.Canvas;

/**
 * On draw listener for the MainView.
 */
public interface OnDrawListener {

    /**
     * Called when the MainView is being drawn.
     *
     * @param canvas The canvas
     */
    void onDrawStart(Canvas canvas);

}
